package com.e1c.g5rt.appliedobjects.httpclient.api;

import com.e1c.g5rt.appliedobjects.httpclient.common.types.HttpAuthenticationScheme;

/**
 * Аутентификация по имени пользователя и паролю
 */
public final class HttpAuthentication implements IHttpAuthMethod
{
    private final String user;
    private final char[] password;
    private final String domain;
    private final HttpAuthenticationScheme scheme;

    /**
     * @param user имя пользователя
     * @param password пароль
     * @param domain домен или null
     * @param scheme схема, которая отправляется сразу, или null, чтобы дождаться запроса сервера
     */
    public HttpAuthentication(String user, char[] password, String domain, HttpAuthenticationScheme scheme)
    {
        this.user = user;
        this.password = password;
        this.domain = domain;
        this.scheme = scheme;
    }

    public String getUser()
    {
        return user;
    }

    public char[] getPassword()
    {
        return password;
    }

    public String getDomain()
    {
        return domain;
    }

    public HttpAuthenticationScheme getScheme()
    {
        return scheme;
    }
}
