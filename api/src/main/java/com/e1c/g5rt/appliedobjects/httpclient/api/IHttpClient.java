/*
 * Declares an immutable client configuration from which requests are made. The getters expose
 * timeouts, the redirect limit, base URL, authentication, proxy and SSL parameters. Each with*
 * method yields a client with one setting changed. The createRequest* methods build requests whose
 * URL may be absolute or relative to the base URL.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

import org.threeten.bp.Duration;

/**
 * Неизменяемый HTTP-клиент: методы with* возвращают клиент с изменённой настройкой
 */
public interface IHttpClient
{
    Duration getConnectionTimeout();

    Duration getRequestTimeout();

    int getMaxRedirects();

    String getBaseURL();

    HttpAuthentication getHttpAuthenticate();

    InternetProxy getProxy();

    IHttpClientSslParameters getSslParameters();

    /**
     * The receiver keeps its old setting, so the client returned by a with* call must be kept and
     * used.
     */
    IHttpClient withConnectionTimeout(Duration timeout);

    IHttpClient withRequestTimeout(Duration timeout);

    IHttpClient withMaxRedirects(int maxRedirects);

    IHttpClient withBaseURL(String url);

    IHttpClient withProxy(InternetProxy proxy);

    IHttpClient withAuthenticate(HttpAuthentication auth);

    /**
     * @param parameters параметры защищённого соединения платформы (SecureConnectionParams)
     */
    IHttpClient withSecurityParameters(Object parameters);

    IHttpClient withCryptoProTls(boolean useCryptoProTls);

    IHttpClient withSslParameters(IHttpClientSslParameters sslParameters);

    /**
     * Each named variant fixes the HTTP method; createRequest below takes the method as a string
     * and checks it.
     */
    IHttpRequest createRequestGET(String url);

    IHttpRequest createRequestPOST(String url);

    IHttpRequest createRequestPUT(String url);

    IHttpRequest createRequestHEAD(String url);

    IHttpRequest createRequestPATCH(String url);

    IHttpRequest createRequestOPTIONS(String url);

    IHttpRequest createRequestDELETE(String url);

    IHttpRequest createRequestTRACE(String url);

    IHttpRequest createRequestCONNECT(String url);

    /**
     * @param method имя метода, проверяется
     * @param url абсолютный URL или URL относительно базового
     */
    IHttpRequest createRequest(String method, String url);

    /**
     * A context passed to IHttpRequest.execute replaces the request's authentication.
     * AuthenticationTest expects IllegalArgumentException when execute gets a context implemented
     * elsewhere.
     */
    IHttpContext createHttpContext();
}
