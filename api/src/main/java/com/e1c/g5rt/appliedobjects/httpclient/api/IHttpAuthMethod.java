package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Способ аутентификации запроса: {@link HttpAuthentication} или {@link HttpWindowsAutomaticAuth}
 */
public interface IHttpAuthMethod
{
}
