package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Автоматическая аутентификация Windows текущего пользователя
 */
public final class HttpWindowsAutomaticAuth implements IHttpAuthMethod
{
}
