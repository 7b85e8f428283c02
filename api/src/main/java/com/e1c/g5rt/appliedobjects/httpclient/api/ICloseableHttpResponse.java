/*
 * Describes a received HTTP response: the status code and reason phrase, header lookups by name,
 * and the body as a stream or read whole as a string. close() narrows AutoCloseable's signature so
 * it throws no checked exception, which lets try-with-resources blocks skip a catch clause.
 */
package com.e1c.g5rt.appliedobjects.httpclient.api;

import com.e1c.g5.rt.http.IHttpHeaders;

import java.io.InputStream;
import java.util.List;

/**
 * HTTP-ответ; закрывается без проверяемого исключения
 */
public interface ICloseableHttpResponse extends AutoCloseable
{
    IHttpHeaders getHeaders();

    int getStatusCode();

    String getReason();

    String getFirstHeader(String header);

    List<String> getAllHeaders(String header);

    boolean containsHeader(String header);

    /**
     * @return тело ответа; закрытие потока закрывает ответ
     */
    InputStream getBodyStream();

    boolean isClosed();

    String readBodyAsString();

    @Override
    void close();
}
