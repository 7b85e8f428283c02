package com.e1c.g5rt.appliedobjects.security.runtime;

/**
 * Stand-in for the platform's crypto manager. The GOST crypto provider that it hands out is not on
 * these machines, so {@link CryptoPro} is a plain stand-in too.
 */
public final class CryptoManager
{
    private static final CryptoManager INSTANCE = new CryptoManager();

    private final CryptoPro cryptoPro = new CryptoPro();

    private CryptoManager()
    {
    }

    public static CryptoManager getInstance()
    {
        return INSTANCE;
    }

    public CryptoPro getCryptoPro()
    {
        return cryptoPro;
    }
}
