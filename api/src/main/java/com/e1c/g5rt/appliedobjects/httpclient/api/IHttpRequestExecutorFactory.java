package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Создаёт исполнитель запросов для параметров защищённого соединения
 */
public interface IHttpRequestExecutorFactory
{
    IHttpRequestExecutor createExecutor(IHttpClientSslParameters sslParameters);
}
