package com.e1c.g5rt.appliedobjects.httpclient.common.types;

/**
 * Схема HTTP-аутентификации, которая отправляется сразу, не дожидаясь запроса сервера
 */
public enum HttpAuthenticationScheme
{
    BASIC
}
