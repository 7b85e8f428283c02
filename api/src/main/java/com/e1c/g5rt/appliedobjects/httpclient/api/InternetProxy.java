package com.e1c.g5rt.appliedobjects.httpclient.api;

import java.util.HashMap;
import java.util.Map;

/**
 * Прокси-серверы по схемам URL (http, https)
 */
public final class InternetProxy
{
    private final Map<String, String> servers = new HashMap<>();
    private final Map<String, Integer> ports = new HashMap<>();
    private final Map<String, HttpAuthentication> authentications = new HashMap<>();

    /**
     * Задаёт прокси-сервер для схемы
     * @param scheme схема URL
     * @param server адрес прокси-сервера
     * @param port порт прокси-сервера
     * @param authentication учётные данные прокси-сервера или null
     */
    public void set(String scheme, String server, int port, HttpAuthentication authentication)
    {
        servers.put(scheme, server);
        ports.put(scheme, port);
        authentications.put(scheme, authentication);
    }

    public String getServer(String scheme)
    {
        return servers.get(scheme);
    }

    public int getPort(String scheme)
    {
        return ports.getOrDefault(scheme, -1);
    }

    public HttpAuthentication getAuthentication(String scheme)
    {
        return authentications.get(scheme);
    }
}
