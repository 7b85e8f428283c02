/*
 * Describes one HTTP request that a client builds. The request holds copies of the client's
 * settings, which the set* methods change for this request alone. It also holds headers and an
 * optional body. execute sends it and returns a closeable response.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

import com.e1c.g5.rt.http.IHttpHeaders;

import java.io.File;
import java.net.URI;

import org.threeten.bp.Duration;

/**
 * HTTP-запрос; настройки клиента копируются в него при создании
 */
public interface IHttpRequest
{
    IHttpClientSslParameters getSslParameters();

    String getHttpMethod();

    /**
     * @return URL в декодированном виде
     */
    String getURLString();

    URI getURL();

    /**
     * The mutators return the request so calls chain, as ExchangeTest does with
     * setHeaderContentType, setContent and execute.
     */
    IHttpRequest addHeader(String name, Object value);

    IHttpRequest addHeaders(IHttpHeaders headers);

    IHttpRequest setHeader(String name, Object value);

    IHttpRequest setHeaders(IHttpHeaders headers);

    IHttpRequest removeHeader(String header);

    IHttpRequest clearHeaders();

    IHttpHeaders getHeaders();

    IHttpRequest setHeaderContentType(Object value);

    IHttpRequest setHeaderCookie(Object value);

    IHttpRequest setHeaderUserAgent(Object value);

    IHttpRequest setConnectionTimeout(Duration timeout);

    IHttpRequest setRequestTimeout(Duration timeout);

    IHttpRequest setMaxRedirects(int maxRedirects);

    /**
     * ProxyTest passes null here to send the request directly, bypassing the proxy copied from the
     * client.
     */
    IHttpRequest setProxy(InternetProxy proxy);

    IHttpRequest setAuthentication(IHttpAuthMethod authenticate);

    Duration getConnectionTimeout();

    Duration getRequestTimeout();

    int getMaxRedirects();

    InternetProxy getProxy();

    IHttpAuthMethod getHttpAuthenticate();

    /**
     * When the context carries an authentication, it replaces the one set here. The no-argument
     * form runs without a context.
     */
    ICloseableHttpResponse execute(IHttpContext context);

    ICloseableHttpResponse execute();

    /**
     * The body is held as a single object of one of three kinds, which getContent returns.
     */
    IHttpRequest setContent(String body);

    IHttpRequest setContent(IContentProducer content);

    IHttpRequest setContent(File file);

    /**
     * @return тело: String, File, IContentProducer или null
     */
    Object getContent();
}
