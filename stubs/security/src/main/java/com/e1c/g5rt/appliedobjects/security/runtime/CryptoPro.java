package com.e1c.g5rt.appliedobjects.security.runtime;

/**
 * Plain stand-in for the handle of the GOST crypto provider, which these machines lack: it
 * registers no provider, so no GostTLS context can be built.
 */
public final class CryptoPro
{
    CryptoPro()
    {
    }

    /**
     * Sets the system properties under which HTTP requests use GOST TLS.
     */
    public void setHttpRequestSystemProperties()
    {
        System.setProperty("https.protocols", "GostTLS");
    }
}
