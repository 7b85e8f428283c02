/*
 * Wraps any throwable in an HttpClientException that keeps it as the cause, and chooses the Reason
 * by the throwable's type. String.valueOf turns a null cause message into the text "null".
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException.Reason;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;

import javax.net.ssl.SSLException;

/**
 * Строит HttpClientException с причиной по виду исходного исключения
 */
public final class HttpClientExceptionBuilder
{
    public static HttpClientException createException(Throwable cause)
    {
        return new HttpClientException(reasonOf(cause), String.valueOf(cause.getMessage()), cause);
    }

    /**
     * The checks run from specific to general. SocketTimeoutException, SSLException and
     * MalformedURLException are all IOExceptions, so testing IOException first would report them
     * all as IO_ERROR.
     */
    private static Reason reasonOf(Throwable cause)
    {
        if (cause instanceof MalformedURLException || cause instanceof URISyntaxException)
        {
            return Reason.INVALID_URL;
        }
        if (cause instanceof IllegalArgumentException)
        {
            return Reason.INVALID_ARGUMENT;
        }
        if (cause instanceof SocketTimeoutException)
        {
            return Reason.TIMEOUT;
        }
        if (cause instanceof SSLException)
        {
            return Reason.SSL_ERROR;
        }
        return cause instanceof IOException ? Reason.IO_ERROR : Reason.UNKNOWN;
    }

    private HttpClientExceptionBuilder()
    {
    }
}
