package com.e1c.g5rt.appliedobjects.httpclient.api;

/**
 * Ошибка HTTP-клиента
 */
public class HttpClientException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Причина ошибки
     */
    public enum Reason
    {
        /** недопустимый аргумент, например имя метода */
        INVALID_ARGUMENT,
        /** URL не разобран */
        INVALID_URL,
        /** истекло время ожидания */
        TIMEOUT,
        /** ошибка защищённого соединения */
        SSL_ERROR,
        /** ошибка соединения или ввода-вывода */
        IO_ERROR,
        /** слишком много перенаправлений или перенаправление без адреса */
        REDIRECT_ERROR,
        /** аутентификация Windows недоступна */
        WINDOWS_AUTH_NOT_AVAILABLE,
        /** прочие ошибки */
        UNKNOWN
    }

    private final Reason reason;

    public HttpClientException(Reason reason, String message)
    {
        this(reason, message, null);
    }

    public HttpClientException(Reason reason, String message, Throwable cause)
    {
        super(message, cause);
        this.reason = reason;
    }

    public Reason getReason()
    {
        return reason;
    }
}
