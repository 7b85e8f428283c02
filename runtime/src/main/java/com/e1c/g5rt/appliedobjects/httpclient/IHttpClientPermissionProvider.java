package com.e1c.g5rt.appliedobjects.httpclient;

/**
 * Провайдер разрешений на соединения HTTP-клиента
 */
public interface IHttpClientPermissionProvider
{
    /**
     * Спрашивается перед установкой соединения
     * @param host хост, с которым соединяется клиент
     * @param port порт или -1, если он не указан в URL
     * @return true, если соединение разрешено
     */
    boolean isConnectionAllowed(String host, int port);
}
