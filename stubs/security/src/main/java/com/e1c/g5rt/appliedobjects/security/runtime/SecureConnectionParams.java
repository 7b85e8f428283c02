package com.e1c.g5rt.appliedobjects.security.runtime;

/**
 * Stand-in for the platform's secure connection parameters: the trusted certificates and whether
 * the server certificate is left unchecked.
 */
public final class SecureConnectionParams
{
    private final ICertificateStore store;
    private final boolean withoutCertificateCheck;

    public SecureConnectionParams(ICertificateStore store, boolean withoutCertificateCheck)
    {
        this.store = store;
        this.withoutCertificateCheck = withoutCertificateCheck;
    }

    public ICertificateStore getStore()
    {
        return store;
    }

    public boolean getWithoutCertificateCheck()
    {
        return withoutCertificateCheck;
    }
}
