/*
 * Builds the request executor that HTTP clients use. Every call returns a new Apache-based
 * executor holding the given permission provider and SSL parameters, so no client or pool is
 * shared between calls.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequestExecutor;
import com.e1c.g5rt.appliedobjects.httpclient.internal.executor.ApacheHttpRequestExecutor;

public final class HttpRequestExecutorFactory
{
    public static IHttpRequestExecutor createHttpRequestExecutor(
            IHttpClientPermissionProvider permissionProvider,
            IHttpClientSslParameters sslParameters)
    {
        return new ApacheHttpRequestExecutor(permissionProvider, sslParameters);
    }

    private HttpRequestExecutorFactory()
    {
    }
}
