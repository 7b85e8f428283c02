package com.e1c.g5rt.appliedobjects.security.runtime;

import java.security.KeyStore;

/**
 * Stand-in for the platform's certificate store: the trusted certificates as a key store.
 */
public interface ICertificateStore
{
    KeyStore getKeyStore();
}
