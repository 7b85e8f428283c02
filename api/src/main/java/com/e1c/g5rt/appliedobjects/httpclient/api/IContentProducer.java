package com.e1c.g5rt.appliedobjects.httpclient.api;

import java.io.InputStream;

/**
 * Источник тела запроса
 */
public interface IContentProducer
{
    /**
     * @return размер тела в байтах или null, если он неизвестен
     */
    Long getSize();

    InputStream getStream();
}
