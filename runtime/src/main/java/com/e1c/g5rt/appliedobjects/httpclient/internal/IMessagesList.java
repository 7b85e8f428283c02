/*
 * Error texts sit behind an interface whose single constant Messages returns fixed English
 * strings. AuthenticationTest compares an exception's message against win_auth_not_available().
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal;

/**
 * Тексты сообщений об ошибках HTTP-клиента
 */
public interface IMessagesList
{
    IMessagesList Messages = new IMessagesList()
    {
        @Override
        public String redirect_exception()
        {
            return "Too many redirects, or a redirect without a Location header";
        }

        @Override
        public String win_auth_not_available()
        {
            return "Windows authentication is not available";
        }
    };

    String redirect_exception();

    String win_auth_not_available();
}
