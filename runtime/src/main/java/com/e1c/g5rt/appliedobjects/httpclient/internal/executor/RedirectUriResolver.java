package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import java.net.URI;

/**
 * Адрес запроса после перенаправления
 */
final class RedirectUriResolver
{
    /**
     * @param requestUri адрес запроса
     * @param location адрес из заголовка Location, абсолютный или относительный
     * @return абсолютный адрес нового запроса
     */
    static URI buildNewRequestUri(URI requestUri, URI location)
    {
        return requestUri.resolve(location);
    }

    private RedirectUriResolver()
    {
    }
}
