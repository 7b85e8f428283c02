package com.e1c.g5rt.appliedobjects.httpclient;

import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.internal.impl.HttpClient;

/**
 * Фабрика для создания HttpClient в рамках Java
 */
public final class HttpClientFactory
{

    private HttpClientFactory()
    {
    }

    /**
     * Создаёт HttpClient с параметрами, сконфигурированным по умолчанию
     * @return Http-клиент
     */
    public static IHttpClient createDefaultHttpClient()
    {
        return new HttpClient(sslParameters -> HttpRequestExecutorFactory.createHttpRequestExecutor(
                AllowAllHttpClientPermissionProvider.INSTANCE,
                sslParameters
        ));
    }

    /**
     * Создаёт HttpClient с указанным IHttpClientPermissionProvider и параметрами, сконфигурированнными по умолчанию
     * @param permissionProvider провайдер разрешений
     * @return Http-клиент
     */
    public static IHttpClient createHttpClient(IHttpClientPermissionProvider permissionProvider)
    {
        return new HttpClient(sslParameters -> HttpRequestExecutorFactory.createHttpRequestExecutor(
                permissionProvider,
                sslParameters
        ));
    }
}
