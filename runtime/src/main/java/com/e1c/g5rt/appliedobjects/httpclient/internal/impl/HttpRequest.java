/*
 * Mutable HTTP request created by HttpClient and executed through the executor it was bound to.
 * The static factory resolves the URL against the client's base URL, encodes it and parses it. The
 * constructor copies the client's timeouts, redirect limit, authentication and proxy. After that,
 * setters change only this request. Headers, body and settings are read back through the getters
 * when the executor maps the request, so they must be set before execute is called.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.impl;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5.rt.http.UrlEncoder;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IContentProducer;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpAuthMethod;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpContext;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequestExecutor;
import com.e1c.g5rt.appliedobjects.httpclient.api.InternetProxy;
import com.e1c.g5rt.appliedobjects.httpclient.internal.HttpClientExceptionBuilder;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

/**
 * HTTP request wrapper.
 * <br>
 * Thread-safety: <b>Not thread safe</b>. It must be used by one thread.
 */
public final class HttpRequest implements IHttpRequest {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequest.class);

    private final String method;
    /**
     * The header collection is created empty for each request and exposed directly through
     * getHeaders.
     */
    private final HttpHeaders headers;
    private final URI url;
    private final IHttpRequestExecutor executor;

    private Duration connectionTimeout;
    private Duration requestTimeout;
    private int maxRedirects;
    private IHttpAuthMethod authentication;
    private InternetProxy proxy;
    /**
     * Holds at most one body: a String, a File or an IContentProducer, whichever setContent was
     * called last. It is null when none was set.
     */
    private Object content;

    /**
     * Creates instance of HttpRequest.
     * @param executor - http request executor
     * @param client - http client
     * @param method - http method
     * @param url - http url
     * @return http request instance
     */
    public static HttpRequest create(IHttpRequestExecutor executor, HttpClient client, String method, String url) {
        // Each argument must be non-null. Failures in URL encoding or parsing are converted to
        // HttpClientException.
        G5Preconditions.checkArgumentNotNull(executor, "http request executor should be not null");
        G5Preconditions.checkArgumentNotNull(client,   "http client should be not null");
        G5Preconditions.checkArgumentNotNull(method,   "http method should be not null");
        G5Preconditions.checkArgumentNotNull(url,      "url should be not null");
        try {
            final String address;
            if (url.startsWith("https://") || url.startsWith("http://")) {
                address = url;
            } else {
                address = client.getBaseURL() + url;
            }
            // The address is encoded first and only then parsed as a URI, so spaces and other
            // characters that are not allowed in a URI must be handled by the encoder.
            final String preparedUrl = UrlEncoder.encodeUrl(address);
            final URI tmpUri = new URI(preparedUrl);
            LOGGER.debug("final prepared url: {}", tmpUri);
            return new HttpRequest(executor, client, method, tmpUri);
        } catch (MalformedURLException ex) {
            throw HttpClientExceptionBuilder.createException(ex);
        } catch (URISyntaxException e) {
            LOGGER.debug("parse url error: {}", url);
            throw HttpClientExceptionBuilder.createException(e);
        }
    }

    /**
     * The values are copied from the client once. Later with-calls on the client produce new
     * clients and do not affect this request.
     */
    private HttpRequest(IHttpRequestExecutor executor, HttpClient client, String method, URI url) {
        this.headers = new HttpHeaders();
        this.method = method;
        this.executor = executor;
        this.url = url;
        this.connectionTimeout = client.getConnectionTimeout();
        this.requestTimeout = client.getRequestTimeout();
        this.maxRedirects = client.getMaxRedirects();
        this.authentication = client.getHttpAuthenticate();
        this.proxy = client.getProxy();
    }

    @Nonnull
    public IHttpClientSslParameters getSslParameters() {
        // These are the SSL parameters of the executor bound at creation, i.e. those of the client
        // that created the request.
        return executor.getSslParameters();
    }

    @Override
    public String getHttpMethod() {
        return method;
    }

    @Override
    public String getURLString() {
        // Decodes the encoded URI as UTF-8 for display. URLDecoder also turns '+' into a space.
        try {
            return URLDecoder.decode(url.toString(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw HttpClientExceptionBuilder.createException(e);
        }
    }

    @Override
    public URI getURL() {
        return url;
    }

    /**
     * Rejects a null value. An Iterable is routed to the Iterable overload and any other object to
     * the single-value overload.
     */
    public IHttpRequest addHeader(String name, Object value) {
        G5Preconditions.checkArgumentNotNull(value, "value should be not null");
        if (value instanceof Iterable)
            this.headers.add(name, (Iterable<?>) value);
        else
            this.headers.add(name, value);
        return this;
    }

    public IHttpRequest addHeaders(IHttpHeaders headers) {
        this.headers.add(headers);
        return this;
    }

    /**
     * Uses the set overloads of the header collection, with the same Iterable routing as addHeader
     * but without the null check.
     */
    public IHttpRequest setHeader(String name, Object value) {
        if (value instanceof Iterable)
            this.headers.set(name, (Iterable<?>) value);
        else
            this.headers.set(name, value);
        return this;
    }

    public IHttpRequest setHeaders(IHttpHeaders headers) {
        this.headers.set(headers);
        return this;
    }

    public IHttpRequest removeHeader(String header) {
        this.headers.remove(header);
        return this;
    }

    public IHttpRequest clearHeaders() {
        this.headers.clear();
        return this;
    }

    @Override
    public IHttpHeaders getHeaders() {
        return headers;
    }

    /**
     * The mapper reads this header to pick the content type for File and IContentProducer bodies,
     * and falls back to application/octet-stream when the header is absent.
     */
    public IHttpRequest setHeaderContentType(Object value) {
        return setHeader("Content-Type", value);
    }

    public IHttpRequest setHeaderCookie(Object value) {
        return setHeader("Cookie", value);
    }

    public IHttpRequest setHeaderUserAgent(Object value) {
        return setHeader("User-Agent", value);
    }

    public IHttpRequest setConnectionTimeout(Duration timeout) {
        this.connectionTimeout = timeout;
        return this;
    }

    public IHttpRequest setRequestTimeout(Duration timeout) {
        this.requestTimeout = timeout;
        return this;
    }

    public IHttpRequest setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
        return this;
    }

    public IHttpRequest setProxy(@Nullable InternetProxy proxy) {
        this.proxy = proxy;
        return this;
    }

    /**
     * The value is only stored here. The mapper treats an HttpWindowsAutomaticAuth instance as a
     * request for Windows authentication.
     */
    public IHttpRequest setAuthentication(@Nullable IHttpAuthMethod authenticate) {
        this.authentication = authenticate;
        return this;
    }

    @Override
    public Duration getConnectionTimeout() {
        return connectionTimeout;
    }

    @Override
    public Duration getRequestTimeout() {
        return requestTimeout;
    }

    @Override
    public int getMaxRedirects() {
        return maxRedirects;
    }

    @Override
    @Nullable
    public InternetProxy getProxy() {
        return proxy;
    }

    @Override
    @Nullable
    public IHttpAuthMethod getHttpAuthenticate() {
        return authentication;
    }

    /**
     * Maps and sends the request with its current state. The context may be null, as in the
     * overload below.
     */
    public ICloseableHttpResponse execute(@Nullable IHttpContext context) {
        return executor.execute(this, context);
    }

    public ICloseableHttpResponse execute() {
        return executor.execute(this, null);
    }

    /**
     * Each setContent overload replaces any earlier body of any type.
     */
    public IHttpRequest setContent(String body) {
        this.content = body;
        return this;
    }

    public IHttpRequest setContent(IContentProducer content) {
        this.content = content;
        return this;
    }

    public IHttpRequest setContent(File file) {
        this.content = file;
        return this;
    }

    @Override
    public Object getContent() {
        return content;
    }
}
