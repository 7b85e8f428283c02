/*
 * Turns a request and an optional execution context into an Apache HttpClientContext that carries
 * credentials for the request's host. Credentials from the context take precedence; the request's
 * own authentication settings are used only when the context has none. Either source yields an
 * NTCredentials-based provider scoped to the scheme, host and port of the request URL. For the
 * Basic scheme an auth cache is also primed, so the first request already carries credentials
 * instead of waiting for a challenge. A fresh context is built on every call and nothing is kept
 * between calls.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpAuthentication;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpWindowsAutomaticAuth;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.common.types.HttpAuthenticationScheme;
import com.e1c.g5rt.appliedobjects.httpclient.internal.impl.G5HttpContextForApache;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.Credentials;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.impl.auth.BasicAuthCache;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.auth.BasicScheme;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс с методами для формирования контекста для {@link HttpClientContext} из запроса
 */
final class ApacheHttpClientContextMapper
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpClientContextMapper.class);

    /**
     * Called by the executor once per execute call. A null context means only request-level
     * authentication is considered.
     */
    static HttpClientContext from(@Nonnull IHttpRequest request, @Nullable G5HttpContextForApache context)
    {
        return createHttpClientContext(request, context);
    }

    private static HttpClientContext createHttpClientContext(
            @Nonnull IHttpRequest request,
            @Nullable G5HttpContextForApache context)
    {
        HttpClientContext clientContext = HttpClientContext.create();
        var httpHost = getHost(request.getURL());
        // One scope serves the whole request: the credentials are bound to the scheme, host and
        // port of the original request URL.
        AuthScope authScope = new AuthScope(httpHost);

        //на уровне контекста можно задать только http-аутентификацию
        if (context != null && context.getAuthentication() != null)
        {
            HttpAuthentication authentication = context.getAuthentication();
            var credsProvider = createBasicCredentialProvider(authentication, authScope);
            clientContext.setCredentialsProvider(credsProvider);
            addAuthCacheToContextIfBasicAuth(clientContext, authentication.getScheme(), httpHost, authScope, credsProvider);
        } else
        {
            CredentialsProvider credentialsProvider = createCredentialProviderFrom(request);
            if (credentialsProvider != null)
            {
                LOGGER.trace("using request authentication");
                clientContext.setCredentialsProvider(credentialsProvider);
                // The cast holds because createCredentialProviderFrom returns a non-null provider
                // only for an HttpAuthentication.
                var authentication = (HttpAuthentication) request.getHttpAuthenticate();
                addAuthCacheToContextIfBasicAuth(clientContext, authentication.getScheme(), httpHost, authScope, credentialsProvider);
            }
        }
        return clientContext;
    }

    @Nullable
    private static CredentialsProvider createCredentialProviderFrom(
            @Nonnull IHttpRequest request)
    {
        // There are three outcomes. No authentication and Windows automatic authentication both
        // yield null, so the caller sets no provider. An HttpAuthentication yields a provider. Any
        // other implementation is rejected with IllegalStateException.
        if (request.getHttpAuthenticate() == null)
        {
            LOGGER.trace("authentication for request to url: {} not set", request.getURLString());
            return null;
        }
        if (request.getHttpAuthenticate() instanceof HttpWindowsAutomaticAuth )
        {
            LOGGER.trace("using windows authentication for request to url: {}", request.getURLString());
            return null;
        }
        if (request.getHttpAuthenticate() instanceof HttpAuthentication)
        {
            HttpAuthentication authentication = (HttpAuthentication) request.getHttpAuthenticate();
            var url = request.getURL();
            // The scope is rebuilt here from the same URL, so it matches the one the caller built.
            var authScope = new AuthScope(getHost(url));
            var credsProvider = createBasicCredentialProvider(authentication, authScope);
            LOGGER.trace("Created credentials provider for request to url: {}", request.getURLString());
            return credsProvider;
        }
        else
        {
            throw new IllegalStateException();
        }
    }

    @Nonnull
    private static BasicCredentialsProvider createBasicCredentialProvider(HttpAuthentication authentication, AuthScope authScope)
    {
        // User, password and domain are copied from the settings, and the workstation argument is
        // passed as null.
        var credentials = new NTCredentials(
                authentication.getUser(), authentication.getPassword(), null, authentication.getDomain());
        var credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(authScope, credentials);
        return credsProvider;
    }

    private static void addAuthCacheToContextIfBasicAuth(@Nonnull HttpClientContext clientContext,
                                                         @Nullable HttpAuthenticationScheme authScheme,
                                                         @Nonnull HttpHost httpHost,
                                                         @Nonnull AuthScope authScope,
                                                         @Nonnull CredentialsProvider credsProvider)
    {
        // Only BASIC primes the cache. For any other scheme, or a null one, the context gets only
        // the credentials provider.
        if (authScheme == HttpAuthenticationScheme.BASIC)
        {
            //предварительная (preemptive) базовая аутентификация через кэш
            Credentials creds = credsProvider.getCredentials(authScope, clientContext);
            BasicScheme basicScheme = new BasicScheme(StandardCharsets.UTF_8);
            basicScheme.initPreemptive(creds);
            BasicAuthCache authCache = new BasicAuthCache();
            authCache.put(httpHost, basicScheme);
            // resetAuthExchange marks the host's exchange as already using this scheme, and the
            // cache keeps the scheme for the host. Together they make the first request send
            // credentials.
            clientContext.resetAuthExchange(httpHost, basicScheme);
            clientContext.setAuthCache(authCache);
        }
    }

    @Nonnull
    private static HttpHost getHost(@Nonnull URI url)
    {
        // URI.getPort returns -1 when the URL has no explicit port, and that value is passed
        // through unchanged.
        return new HttpHost(url.getScheme(), url.getHost(), url.getPort());
    }
}
