/*
 * Loads the running JDK's cacerts file once; an unreadable file fails class initialization.
 */
package com.e1c.g5rt.appliedobjects.security.runtime;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Stand-in for the platform's system certificate store: the certificates that this Java trusts.
 */
public enum SystemCertificateStore implements ICertificateStore
{
    INSTANCE;

    private final KeyStore keyStore;

    SystemCertificateStore()
    {
        File file = new File(System.getProperty("java.home"), "lib/security/cacerts");
        try
        {
            keyStore = KeyStore.getInstance(file, "changeit".toCharArray());
        } catch (IOException | GeneralSecurityException e)
        {
            throw new IllegalStateException("Can't read " + file, e);
        }
    }

    @Override
    public KeyStore getKeyStore()
    {
        return keyStore;
    }
}
