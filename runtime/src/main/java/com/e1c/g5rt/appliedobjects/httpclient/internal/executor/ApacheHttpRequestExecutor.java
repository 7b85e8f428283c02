/*
 * Executes runtime HTTP requests through one lazily built Apache client, following redirects
 * itself and letting the calling thread interrupt a request in flight. execute maps the request's
 * authentication into a client context. executeWithMaxRedirects then maps and sends the request,
 * reusing that context on every redirect hop. Each send goes through getOrCreateClient, which
 * builds the client once under a lock. Where CompletableFuture is available, the call runs on
 * another thread while the caller polls for interruption. I/O and URI failures reach the caller as
 * HttpClientException.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.IHttpClientPermissionProvider;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClientSslParameters;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpContext;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequestExecutor;
import com.e1c.g5rt.appliedobjects.httpclient.internal.HttpClientExceptionBuilder;
import com.e1c.g5rt.appliedobjects.httpclient.internal.IMessagesList;
import com.e1c.g5rt.appliedobjects.httpclient.internal.impl.G5HttpContextForApache;
import com.e1c.g5rt.appliedobjects.httpclient.internal.impl.HttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.internal.impl.HttpResponse;
import com.e1c.g5rt.appliedobjects.security.runtime.CryptoManager;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.e1c.g5rt.utils.common.AndroidSupportUtils;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.SystemPropertiesScope;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.win.WinHttpClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.io.CloseMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ApacheHttpRequestExecutor implements IHttpRequestExecutor
{
    // HTTP status codes for redirections
    private static final int HTTP_STATUSCODE_REDIRECT_301 = 301; //Moved permanently
    private static final int HTTP_STATUSCODE_REDIRECT_302 = 302; //Found
    private static final int HTTP_STATUSCODE_REDIRECT_303 = 303; //See other
    private static final int HTTP_STATUSCODE_REDIRECT_307 = 307; //Temporary redirect
    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpRequestExecutor.class);
    private final IHttpClientPermissionProvider permissionProvider;
    private final IHttpClientSslParameters sslParameters;
    /**
     * Built once by getOrCreateClient. It is volatile so that the unsynchronized first read sees a
     * fully built client published by another thread.
     */
    private volatile CloseableHttpClient httpClientImpl;

    /**
     * Создать обработчик http-запросов
     *
     * @param permissionProvider провайдер разрешений
     * @param sslParameters      параметры ssl
     */
    public ApacheHttpRequestExecutor(
            IHttpClientPermissionProvider permissionProvider,
            IHttpClientSslParameters sslParameters)
    {
        this.permissionProvider = permissionProvider;
        this.sslParameters = sslParameters;
    }

    @Override
    public @Nonnull
    IHttpClientSslParameters getSslParameters()
    {
        return sslParameters;
    }

    @Override
    public ICloseableHttpResponse execute(@Nonnull IHttpRequest request, @Nullable IHttpContext context) throws HttpClientException
    {
        G5Preconditions.checkArgumentNotNull(request, "request should be not null");

        // A given context must be the Apache-specific implementation, because the mapper reads its
        // authentication directly. Any other type is rejected.
        if (context != null && !(context instanceof G5HttpContextForApache))
        {
            throw new IllegalArgumentException();
        }

        if (LOGGER.isTraceEnabled())
        {
            LOGGER.trace("Execute request to url: {}", request.getURLString());
        }

        // One client context serves the whole redirect chain, so the credentials and any primed
        // Basic auth cache carry over to later hops.
        var clientContext = ApacheHttpClientContextMapper.from(request, (G5HttpContextForApache) context);
        return executeWithMaxRedirects(request, clientContext);
    }

    private ICloseableHttpResponse executeWithMaxRedirects(IHttpRequest request, HttpClientContext clientContext)
    {
        var requestURL = request.getURL();
        // The counter starts at the request's limit, drops by one per followed redirect, and the
        // loop runs while it is zero or more. Example: a limit of 2 allows requests at counts 2, 1
        // and 0; a third redirect drops it to -1 and ends in REDIRECT_ERROR. A negative limit
        // sends nothing and throws at once.
        int redirect = request.getMaxRedirects();
        while (redirect > -1)
        {
            // The request is re-mapped on every hop so that each attempt targets the current
            // requestURL.
            var apacheHttpRequest = ApacheHttpRequestMapper.fromG5Request(request, requestURL, clientContext);
            try
            {
                var apacheHttpResponse = executeRequest(clientContext, apacheHttpRequest);
                var response = HttpResponse.from(apacheHttpResponse);
                // A limit of zero returns the first response as it is, even when it has a redirect
                // status.
                if (request.getMaxRedirects() == 0)
                {
                    LOGGER.trace("Redirects not using. Return response");
                    return response;
                }
                int statusCode = response.getStatusCode();
                // Only these four statuses are followed; 308 and every other status are returned
                // to the caller.
                if (statusCode == HTTP_STATUSCODE_REDIRECT_301
                        || statusCode == HTTP_STATUSCODE_REDIRECT_302
                        || statusCode == HTTP_STATUSCODE_REDIRECT_303
                        || statusCode == HTTP_STATUSCODE_REDIRECT_307)
                {
                    // The redirect response is closed before the next hop, so it is not left open
                    // while the chain continues.
                    response.close();
                    var newLocation = response.getFirstHeader(HttpHeaders.LOCATION);
                    if (newLocation != null && !newLocation.isEmpty())
                    {
                        LOGGER.trace("Redirect header received ({}). New location: {}", response.getStatusCode(), newLocation);
                        // The new target is computed from the current URL and the Location value.
                        // A malformed Location throws URISyntaxException, which is converted to
                        // HttpClientException below.
                        requestURL = RedirectUriResolver.buildNewRequestUri(requestURL, new URI(newLocation));
                        //новый виток
                        redirect--;
                    } else
                    {
                        // A redirect status without a non-empty Location is treated as an error
                        // rather than returned as a response.
                        throw new HttpClientException(HttpClientException.Reason.REDIRECT_ERROR, IMessagesList.Messages.redirect_exception());
                    }
                } else
                {
                    //если условие о редиректе не попадает, то просто отдаем ответ
                    return response;
                }
            } catch (IOException | URISyntaxException e)
            {
                // Both I/O failures and bad redirect URIs are logged at debug level and converted,
                // so the caller never sees the raw exception.
                LOGGER.debug("Http request executing error. Uri: {}\nhttp method: {}\n error: {}", apacheHttpRequest.getRequestUri(), apacheHttpRequest.getMethod(), e);
                throw HttpClientExceptionBuilder.createException(e);
            }
        }
        // Reached only when the redirects ran out or the limit was negative.
        throw new HttpClientException(HttpClientException.Reason.REDIRECT_ERROR, IMessagesList.Messages.redirect_exception());
    }

    private CloseableHttpResponse executeRequest(HttpClientContext clientContext, HttpUriRequest apacheHttpRequest) throws IOException
    {
        CloseableHttpClient client = getOrCreateClient();
        // Where CompletableFuture is unavailable, the request runs directly on the calling thread
        // without the interruption polling.
        if (AndroidSupportUtils.isCompletableFutureSupported())
        {
            return executeInterruptableRequest(apacheHttpRequest, clientContext, client);
        } else
        {
            return client.execute(apacheHttpRequest, clientContext);
        }
    }

    private CloseableHttpResponse executeInterruptableRequest(HttpUriRequest request, HttpClientContext context,
                                                              CloseableHttpClient client) throws IOException
    {
        // supplyAsync without an executor runs the call on the common fork-join pool. A checked
        // IOException is wrapped in CompletionException to cross the lambda and is unwrapped after
        // join.
        final CompletableFuture<CloseableHttpResponse> futureResponse = CompletableFuture.supplyAsync(() ->
        {
            try
            {
                if (sslParameters.useCryptoProTls())
                {
                    // The CryptoPro system properties are set only while the SystemPropertiesScope
                    // is open, around this single execute call.
                    try (final SystemPropertiesScope ignored = SystemPropertiesScope.open())
                    {
                        CryptoManager.getInstance().getCryptoPro().setHttpRequestSystemProperties();
                        return client.execute(request, context);
                    }
                } else
                {
                    return client.execute(request, context);
                }
            } catch (final IOException e)
            {
                throw new CompletionException(e);
            }
        });

        // polling is done so that the thread is interrupted at the moment when it is called and not at the end.
        while (!futureResponse.isDone())
        {
            // Thread.interrupted clears the flag, so an interruption is acted on once. interrupt
            // always throws, which is what leaves this loop.
            if (Thread.interrupted())
            {
                interrupt(request, client);
            }

            try
            {
                // Checking every 50 ms bounds how long an interruption waits before the request is
                // aborted.
                Thread.sleep(50); // sleep, unlike Thread.yield(), throws InterruptedException
            } catch (final InterruptedException e)
            {
                interrupt(request, client);
            }
        }

        try
        {
            // join is reached only after the future has completed, so it does not block. A failure
            // arrives as CompletionException, and its cause is rethrown unwrapped.
            return futureResponse.join();
        } catch (final CompletionException e)
        {
            if (e.getCause() instanceof IOException)
            {
                throw (IOException) e.getCause();
            } else if (e.getCause() instanceof Error)
            {
                throw (Error) e.getCause();
            } else
            {
                throw (RuntimeException) e.getCause();
            }
        }
    }

    private void interrupt(HttpUriRequest request, CloseableHttpClient client)
    {
        LOGGER.debug("Interrupting request execution.");
        try
        {
            // abort stops the exchange in flight. UnsupportedOperationException from it is logged
            // and ignored, so the client is still closed.
            request.abort();
        } catch (final UnsupportedOperationException e)
        {
            LOGGER.warn("Error while aborting request", e);
        }
        // The client is closed immediately to drop its connections. Because the connection manager
        // is marked as shared, closing the client does not shut the pool down.
        client.close(CloseMode.IMMEDIATE);
        throw new G5InterruptedException();
    }

    /**
     * Ленивое создание клиента с double checked locking
     *
     * @return enterprise HttpClient
     */
    private CloseableHttpClient getOrCreateClient()
    {
        if (httpClientImpl != null)
        {
            return httpClientImpl;
        }

        synchronized (this)
        {
            if (httpClientImpl != null)
            {
                return httpClientImpl;
            }

            // The pool and its SSL setup are built once per executor, from the permission provider
            // and SSL parameters passed to the constructor.
            var connectionManager = ApacheHttpConnectionPoolService.create(this.permissionProvider, this.sslParameters);
            // System properties are honoured. Automatic retries and redirect handling are turned
            // off, because executeWithMaxRedirects follows redirects itself and each failure goes
            // straight back to the caller.
            final HttpClientBuilder builder = WinHttpClients.custom().
                    useSystemProperties().
                    setConnectionManager(connectionManager).
                    setConnectionManagerShared(true).
                    setUserAgent(HttpClient.USER_AGENT).
                    disableAutomaticRetries().
                    disableRedirectHandling();
            // Assigning the volatile field publishes the client to threads that take the fast path
            // above.
            httpClientImpl = builder.build();
            return httpClientImpl;
        }
    }
}
