package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Контекст выполнения запроса; его аутентификация заменяет аутентификацию запроса
 */
public interface IHttpContext
{
    HttpAuthentication getAuthentication();

    void setAuthentication(HttpAuthentication authentication);
}
