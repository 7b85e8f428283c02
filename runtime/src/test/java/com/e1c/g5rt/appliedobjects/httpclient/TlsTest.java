/*
 * Checks the client's certificate handling and its CryptoPro TLS mode. The tests run against one
 * HTTPS server that all of them share, started once with a self-signed certificate, plus a
 * KeyStore that trusts only that certificate. The tests pass security settings either as
 * IHttpClientSslParameters or as SecureConnectionParams; each with... call returns a client with
 * the new settings, or the same client when the settings are unchanged.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.security.runtime.SecureConnectionParams;
import com.e1c.g5rt.appliedobjects.security.runtime.SystemCertificateStore;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TlsTest
{
    private static TestServer server;
    private static KeyStore trusted;

    /** An https server with the self-signed certificate of 127.0.0.1 in server.p12, and a store that trusts it. */
    @BeforeAll
    static void start() throws Exception
    {
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsTest.class.getResourceAsStream("/server.p12"))
        {
            // The same password opens the PKCS12 file and, below, its private key.
            serverKeys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(serverKeys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave those to the defaults; only the
        // server key is configured here.
        context.init(keyManagers.getKeyManagers(), null, null);
        server = new TestServer(context, exchange -> TestServer.respond(exchange, 200, "secure"));

        trusted = KeyStore.getInstance("PKCS12");
        // Loading from null creates an empty store, which then holds just the server certificate
        // under the alias server.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", serverKeys.getCertificate("server"));
    }

    @AfterAll
    static void stop()
    {
        server.close();
    }

    private static String body(IHttpClient client)
    {
        try (ICloseableHttpResponse response = client.createRequestGET(server.url("/")).execute())
        {
            return response.readBodyAsString();
        }
    }

    @Test
    void untrustedTrustedAndUncheckedCertificates()
    {
        IHttpClient client = HttpClientFactory.createDefaultHttpClient();
        assertTrue(client.getSslParameters().isDefault());
        // The default settings reject the self-signed certificate, and the failure is reported as
        // SSL_ERROR.
        HttpClientException e = assertThrows(HttpClientException.class, () -> body(client));
        assertEquals(HttpClientException.Reason.SSL_ERROR, e.getReason());

        IHttpClient trusting = client.withSslParameters(new IHttpClientSslParameters()
        {
            @Override
            public KeyStore getTrustedCertificateStore()
            {
                return trusted;
            }

            @Override
            public boolean omitCertificateCheck()
            {
                return false;
            }

            @Override
            public boolean useCryptoProTls()
            {
                return false;
            }
        });
        assertEquals("secure", body(trusting));

        IHttpClient secured = client.withSecurityParameters(new SecureConnectionParams(() -> trusted, false));
        assertEquals("secure", body(secured));
        // Settings equal to the current ones give back the same client instance, whether they come
        // as SecureConnectionParams or as the ssl parameters of another client.
        assertSame(secured, secured.withSecurityParameters(new SecureConnectionParams(() -> trusted, false)));
        assertSame(secured, secured.withSslParameters(trusting.getSslParameters()));
        assertSame(client, client.withSslParameters(client.getSslParameters()));

        // With the system store and true as the second argument, the request succeeds, even though
        // the default client failed above.
        IHttpClient unchecked = client.withSecurityParameters(
                new SecureConnectionParams(SystemCertificateStore.INSTANCE, true));
        assertNotSame(client, unchecked);
        assertEquals("secure", body(unchecked));
    }

    @Test
    void cryptoProRequestsRunInsideTheirSystemPropertiesAndFallBack() throws Exception
    {
        try (TestServer plain = new TestServer(exchange ->
                TestServer.respond(exchange, 200, String.valueOf(System.getProperty("https.protocols")))))
        {
            IHttpClient client = HttpClientFactory.createDefaultHttpClient().withCryptoProTls(true);
            assertTrue(client.getSslParameters().useCryptoProTls());
            try (ICloseableHttpResponse response = client.createRequestGET(plain.url("/")).execute())
            {
                // The property holds GostTLS during the request, even though the address is plain
                // HTTP.
                assertEquals("GostTLS", response.readBodyAsString());
            }
            // After the request, the property is back to its earlier state; this check expects it
            // to have been unset beforehand.
            assertNull(System.getProperty("https.protocols"));
        }
    }
}
