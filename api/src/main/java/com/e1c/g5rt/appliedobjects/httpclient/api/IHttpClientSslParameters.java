package com.e1c.g5rt.appliedobjects.httpclient.api;

import com.e1c.g5rt.appliedobjects.security.runtime.SystemCertificateStore;

import java.security.KeyStore;

/**
 * Параметры защищённого соединения
 */
public interface IHttpClientSslParameters
{
    KeyStore getTrustedCertificateStore();

    boolean omitCertificateCheck();

    boolean useCryptoProTls();

    /**
     * @return true для параметров по умолчанию: системное хранилище, проверка сертификата, без CryptoPro
     */
    default boolean isDefault()
    {
        return getTrustedCertificateStore() == SystemCertificateStore.INSTANCE.getKeyStore()
            && !omitCertificateCheck() && !useCryptoProTls();
    }
}
