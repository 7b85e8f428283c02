/*
 * Immutable HTTP client settings that act as a factory for requests. The public constructor sets
 * defaults: 30 s connect timeout, 300 s request timeout, 10 redirects, an empty base URL, no
 * authentication or proxy, and the system certificate store with checks and CryptoPro TLS off.
 * Each with-method returns a new client that shares the same executor. Only a change of SSL
 * parameters asks the factory for a new executor. Requests copy the client's current values when
 * created and all run through that client's executor, so later client changes never reach requests
 * that already exist.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.impl;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpAuthentication;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpContext;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequestExecutor;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequestExecutorFactory;
import com.e1c.g5rt.appliedobjects.httpclient.api.InternetProxy;
import com.e1c.g5rt.appliedobjects.httpclient.internal.HttpClientExceptionBuilder;
import com.e1c.g5rt.appliedobjects.security.runtime.CryptoManager;
import com.e1c.g5rt.appliedobjects.security.runtime.SecureConnectionParams;
import com.e1c.g5rt.appliedobjects.security.runtime.SystemCertificateStore;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.security.KeyStore;

import java8.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public final class HttpClient implements IHttpClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpClient.class);

    public static final String USER_AGENT = "1C Enterprise.Element";

    private final Duration connectionTimeout;
    private final Duration requestTimeout;
    private final int maxRedirects;
    private final String baseURL;
    private final HttpAuthentication authenticate;
    private final InternetProxy proxy;
    private final IHttpClientSslParameters sslParameters;
    /**
     * The factory is kept so that withSslParameters can build an executor for new SSL parameters.
     */
    private final IHttpRequestExecutorFactory executorFactory;
    /**
     * This executor is shared by every client derived without an SSL change and by every request
     * those clients create.
     */
    private final IHttpRequestExecutor executor;

    /**
     * The executor is created eagerly here from the default SSL parameters.
     */
    public HttpClient(IHttpRequestExecutorFactory executorFactory) {
        this.connectionTimeout = Duration.ofSeconds(30);
        this.requestTimeout = Duration.ofSeconds(300);
        this.maxRedirects = 10;
        this.baseURL = "";
        this.authenticate = null;
        this.proxy = null;
        this.sslParameters = SslParameters.DEFAULT;
        this.executorFactory = executorFactory;
        this.executor = executorFactory.createExecutor(sslParameters);
    }

    /**
     * Used by the with-methods to copy every field and change one. The executor is passed in
     * rather than recreated.
     */
    private HttpClient(
        Duration connectionTimeout,
        Duration requestTimeout,
        int maxRedirects,
        String baseURL,
        @Nullable HttpAuthentication authenticate,
        @Nullable InternetProxy proxy,
        IHttpClientSslParameters sslParameters,
        IHttpRequestExecutorFactory executorFactory,
        IHttpRequestExecutor executor) {

        this.connectionTimeout = connectionTimeout;
        this.requestTimeout = requestTimeout;
        this.maxRedirects = maxRedirects;
        this.baseURL = baseURL;
        this.authenticate = authenticate;
        this.proxy = proxy;
        this.sslParameters = sslParameters;
        this.executorFactory = executorFactory;
        this.executor = executor;
    }

    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public String getBaseURL() {
        return baseURL;
    }

    @Nullable
    public HttpAuthentication getHttpAuthenticate() {
        return authenticate;
    }

    @Nullable
    public InternetProxy getProxy() {
        return proxy;
    }

    @Nonnull
    public IHttpClientSslParameters getSslParameters() {
        return sslParameters;
    }

    /**
     * The with-methods never change this instance. Requests already created keep the values they
     * copied.
     */
    public IHttpClient withConnectionTimeout(Duration timeout) {
        return new HttpClient(timeout, requestTimeout, maxRedirects, baseURL, authenticate, proxy,
            sslParameters, executorFactory, executor);
    }

    public IHttpClient withRequestTimeout(Duration timeout) {
        return new HttpClient(connectionTimeout, timeout, maxRedirects, baseURL, authenticate, proxy,
            sslParameters, executorFactory, executor);
    }

    public IHttpClient withMaxRedirects(int maxRedirects) {
        return new HttpClient(connectionTimeout, requestTimeout, maxRedirects, baseURL, authenticate, proxy,
            sslParameters, executorFactory, executor);
    }

    /**
     * The base URL is prefixed by plain string concatenation in HttpRequest.create, so any
     * separating slash must be part of it or of the request path.
     */
    public IHttpClient withBaseURL(String url) {
        return new HttpClient(connectionTimeout, requestTimeout, maxRedirects, url, authenticate, proxy,
            sslParameters, executorFactory, executor);
    }

    public IHttpClient withProxy(@Nullable InternetProxy proxy) {
        return new HttpClient(connectionTimeout, requestTimeout, maxRedirects, baseURL, authenticate, proxy,
            sslParameters, executorFactory, executor);
    }

    public IHttpClient withAuthenticate(@Nullable HttpAuthentication auth) {
        return new HttpClient(connectionTimeout, requestTimeout, maxRedirects, baseURL, auth, proxy,
            sslParameters, executorFactory, executor);
    }

    /**
     * The argument must be a SecureConnectionParams, because it is cast. Its store and
     * certificate-check flag replace the current ones, while the current CryptoPro TLS flag is
     * kept.
     */
    public IHttpClient withSecurityParameters(Object parameters) {
        return withSslParameters(new SslParameters(((SecureConnectionParams) parameters).getStore().getKeyStore(),
                                                   ((SecureConnectionParams) parameters).getWithoutCertificateCheck(),
                                                   sslParameters.useCryptoProTls()));
    }

    /**
     * Keeps the current trusted store and certificate-check flag and changes only the CryptoPro
     * TLS flag.
     */
    public IHttpClient withCryptoProTls(boolean useCryptoProTls) {
        CryptoManager.getInstance().getCryptoPro();
        return withSslParameters(new SslParameters(sslParameters.getTrustedCertificateStore(),
                                                   sslParameters.omitCertificateCheck(),
                                                   useCryptoProTls));
    }

    /**
     * Equal parameters, compared with SslParameters.equals, return this same client and executor.
     * Only different parameters cost a new executor.
     */
    public IHttpClient withSslParameters(IHttpClientSslParameters sslParameters) {
        if (this.sslParameters.equals(sslParameters)) {
            return this;
        }
        return new HttpClient(connectionTimeout, requestTimeout, maxRedirects, baseURL, authenticate, proxy,
            sslParameters, executorFactory, executorFactory.createExecutor(sslParameters));
    }

    public IHttpRequest createRequestGET(String url) throws HttpClientException {
        return createRequestInternal("GET", url);
    }

    public IHttpRequest createRequestPOST(String url) throws HttpClientException {
        return createRequestInternal("POST", url);
    }

    public IHttpRequest createRequestPUT(String url) throws HttpClientException {
        return createRequestInternal("PUT", url);
    }

    public IHttpRequest createRequestHEAD(String url) throws HttpClientException {
        return createRequestInternal("HEAD", url);
    }

    public IHttpRequest createRequestPATCH(String url) throws HttpClientException {
        return createRequestInternal("PATCH", url);
    }

    public IHttpRequest createRequestOPTIONS(String url) throws HttpClientException {
        return createRequestInternal("OPTIONS", url);
    }

    public IHttpRequest createRequestDELETE(String url) throws HttpClientException {
        return createRequestInternal("DELETE", url);
    }

    public IHttpRequest createRequestTRACE(String url) throws HttpClientException {
        return createRequestInternal("TRACE", url);
    }

    public IHttpRequest createRequestCONNECT(String url) throws HttpClientException {
        return createRequestInternal("CONNECT", url);
    }

    /**
     * Unlike the fixed-method helpers, a caller-supplied method name is validated first. The
     * IllegalArgumentException from the checker is converted to an HttpClientException. A null url
     * is rejected afterwards in createRequestInternal.
     */
    public IHttpRequest createRequest(String method, String url) throws HttpClientException {
        G5Preconditions.checkArgumentNotNull(method, "request method should be not null");
        try {
            HttpMethodNameChecker.check(method);
        } catch (IllegalArgumentException e) {
            throw HttpClientExceptionBuilder.createException(e);
        }
        return createRequestInternal(method, url);
    }

    /**
     * Passes this client so that the request copies its current timeouts, redirects,
     * authentication, proxy and base URL, and binds the request to this client's executor.
     */
    private IHttpRequest createRequestInternal(String method, String url) throws HttpClientException {
        G5Preconditions.checkArgumentNotNull(url, "url should be not null");
        return HttpRequest.create(executor, this, method, url);
    }

    /**
     * Checks that a method name consists of visible ASCII characters only and contains no separators.
     */
    private static final class HttpMethodNameChecker {

        /**
         * These are separator characters that a method token may not contain. The 0 entry is also
         * excluded by the range check in check.
         */
        private static final char[] IncorrectSymbols = new char[] {'(', ')', '<', '>', '@', ',', ';', ':', '\\',
            '"', '/', '[', ']', '?', '=', '{', '}', 0};

        /**
         * Scans every character and fails on the first bad one. For example, "GET" and "MKCOL"
         * pass, "MY METHOD" fails on the space, and "A/B" fails on '/'. An empty name has no
         * characters to scan and passes.
         */
        private static void check(String method) throws IllegalArgumentException {
            for (char methodChar : method.toCharArray()) {
                // Only printable ASCII from '!' (33) to '~' (126) is allowed, which excludes
                // space, control characters and non-ASCII letters.
                if (methodChar < 33 || methodChar > 126) {
                    LOGGER.debug("Invalid symbol '''{}''' in '''{}''' method", methodChar, method);
                    throw new IllegalArgumentException(method);
                }
                for (char c : IncorrectSymbols) {
                    if (c == methodChar) {
                        LOGGER.debug("Invalid symbol '''{}''' in '''{}''' method", methodChar, method);
                        throw new IllegalArgumentException(method);
                    }
                }
            }
        }
    }

    /**
     * A fresh context is returned on each call, so state kept in one context is not shared with
     * another.
     */
    public IHttpContext createHttpContext() {
        return new G5HttpContextForApache();
    }

    /**
     * Value object for the SSL settings an executor is built from. Equality decides whether
     * withSslParameters needs a new executor.
     */
    private static final class SslParameters implements IHttpClientSslParameters {

        /**
         * Built once when the class is initialised, from the system certificate store, with
         * certificate checks and CryptoPro TLS both off.
         */
        public static final SslParameters DEFAULT = new SslParameters(SystemCertificateStore.INSTANCE.getKeyStore(),
                                                                      false, false);

        private final KeyStore keyStore;
        private final boolean omitCertificateCheck;
        private final boolean useCryptoProTls;

        private SslParameters(KeyStore keyStore, boolean omitCertificateCheck, boolean useCryptoProTls) {
            this.keyStore = keyStore;
            this.omitCertificateCheck = omitCertificateCheck;
            this.useCryptoProTls = useCryptoProTls;
        }

        @Override
        public KeyStore getTrustedCertificateStore() {
            return keyStore;
        }

        @Override
        public boolean omitCertificateCheck() {
            return omitCertificateCheck;
        }

        @Override
        public boolean useCryptoProTls() {
            return useCryptoProTls;
        }

        /**
         * Compares against any IHttpClientSslParameters implementation through its accessors. The
         * key store is compared with Objects.equals, and KeyStore does not override equals, so two
         * parameters match only when they hold the same store object.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof IHttpClientSslParameters))
                return false;
            IHttpClientSslParameters that = (IHttpClientSslParameters) o;
            return omitCertificateCheck == that.omitCertificateCheck() &&
                   useCryptoProTls == that.useCryptoProTls() &&
                   Objects.equals(keyStore, that.getTrustedCertificateStore());
        }

        @Override
        public int hashCode() {
            // Hashes the same three values equals compares, so equal instances hash alike.
            return Objects.hash(keyStore, omitCertificateCheck, useCryptoProTls);
        }
    }
}
