/*
 * Builds the pooled connection manager used by each request executor, wiring in the permission
 * provider and an SSL socket factory chosen from the SSL parameters. Absent or default parameters
 * use the library's default socket factory. Otherwise a custom SSL context is assembled, with
 * optional GOST TLS and a trust source taken from the parameters. If building that context throws,
 * a manager is still created without a custom socket factory, and a warning is logged.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.IHttpClientPermissionProvider;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.security.runtime.CryptoManager;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;
import org.apache.hc.core5.ssl.SSLContextBuilder;
import org.apache.hc.core5.ssl.SSLContexts;
import org.apache.hc.core5.util.TimeValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApacheHttpConnectionPoolService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpConnectionPoolService.class);
    private static final TrustManager INSECURE_TRUST_MANAGER = new X509TrustManager()
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Accepting a client certificate: " + chain[0].getSubjectDN());
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("Accepting a server certificate: " + chain[0].getSubjectDN());
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    };

    static PoolingHttpClientConnectionManager create(
            @Nonnull final IHttpClientPermissionProvider permissionProvider,
            @Nullable final IHttpClientSslParameters sslParameters)
    {
        try
        {
            final PoolingHttpClientConnectionManager connectionManager =
                    new CustomClientConnectionManager(permissionProvider, sslSocketFactoryFrom(sslParameters));
            // Pool limits: at most 500 open connections overall and 50 per route. A pooled
            // connection idle for more than one second is validated before it is reused.
            connectionManager.setMaxTotal(500);
            connectionManager.setDefaultMaxPerRoute(50);
            connectionManager.setValidateAfterInactivity(TimeValue.of(1, TimeUnit.SECONDS));
            return connectionManager;
        } catch (final NoSuchAlgorithmException | KeyManagementException | KeyStoreException ex)
        {
            LOGGER.warn("Failed to build ssl context by custom parameters.", ex);
            // The caller gets a manager either way; only the log shows that the custom SSL
            // parameters were not applied.
            return new CustomClientConnectionManager(permissionProvider, null);
        }
    }

    @Nonnull
    private static SSLConnectionSocketFactory sslSocketFactoryFrom(@Nullable final IHttpClientSslParameters sslParameters)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException
    {
        // Null parameters are treated the same as default ones.
        if (sslParameters == null || sslParameters.isDefault())
        {
            return SSLConnectionSocketFactory.getSocketFactory();
        }
        final SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create();
        final SSLContextBuilder contextBuilder = SSLContexts.custom();
        if (sslParameters.useCryptoProTls())
        {
            CryptoManager.getInstance().getCryptoPro(); // ensure initialized
            // GOST TLS is requested by protocol name. The trust manager factory below switches to
            // the GOST algorithm under the same flag.
            contextBuilder.setProtocol("GostTLS");
        }
        // This stays null when neither skipping the check nor a trusted store is configured. In
        // that case SSLContext.init falls back to the provider's default trust managers.
        TrustManager[] trustManagers = null;
        if (sslParameters.omitCertificateCheck())
        {
            trustManagers = new TrustManager[] { INSECURE_TRUST_MANAGER };
        } else
        {
            KeyStore trustedCertificateStore = sslParameters.getTrustedCertificateStore();
            if (trustedCertificateStore != null)
            {
                final TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(sslParameters.useCryptoProTls() ? "GostX509" : "SunX509");
                trustManagerFactory.init(trustedCertificateStore);
                trustManagers = trustManagerFactory.getTrustManagers();
            }
        }

        final SSLContext context = contextBuilder.build();
        // The built context is initialised again with null key managers and a null SecureRandom,
        // which means provider defaults for both. The trust managers chosen above are the ones
        // that take effect.
        context.init(null, trustManagers, null);
        builder.setSslContext(context);
        return builder.build();
    }
}
