package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Исполнитель HTTP-запросов с одним набором параметров защищённого соединения
 */
public interface IHttpRequestExecutor
{
    IHttpClientSslParameters getSslParameters();

    /**
     * @param request запрос
     * @param context контекст или null
     * @return ответ
     */
    ICloseableHttpResponse execute(IHttpRequest request, IHttpContext context);
}
