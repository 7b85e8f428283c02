/*
 * Turns a request built by the runtime into an Apache HttpClient classic request that is ready to
 * execute. The single entry point, fromG5Request, works in a fixed order. It resolves a proxy host
 * for the target scheme and, if the proxy has credentials, stores them in the caller's client
 * context. It then checks Windows authentication, builds the request config, copies headers and
 * attaches the body. The helpers are stateless static methods. The only state they change is the
 * credentials provider inside the HttpClientContext passed in.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5.rt.http.HttpHeaderEntry;
import com.e1c.g5.rt.http.IHttpHeaders;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpAuthentication;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpWindowsAutomaticAuth;
import com.e1c.g5rt.appliedobjects.httpclient.api.IContentProducer;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.api.InternetProxy;
import com.e1c.g5rt.appliedobjects.httpclient.internal.IMessagesList;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.CredentialsProvider;
import org.apache.hc.client5.http.auth.NTCredentials;
import org.apache.hc.client5.http.classic.methods.HttpUriRequest;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.win.WinHttpClients;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.FileEntity;
import org.apache.hc.core5.http.io.entity.InputStreamEntity;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a high-level {@link IHttpRequest} to an Apache {@link HttpUriRequest}.
 * <p>
 * This class handles:
 * <ul>
 * <li>Header mapping</li>
 * <li>Subclass-specific logic (WinAuth, Content types)</li>
 * </ul>
 */
final class ApacheHttpRequestMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttpRequestMapper.class);

    /**
     * Converts the unified request into an Apache-specific request ready for execution.
     *
     * @param request       The unified request object.
     * @param url           The target URL.
     * @param clientContext The client context (containing credentials provider).
     * @return A configured {@link HttpUriRequest}.
     */
    static HttpUriRequest fromG5Request(IHttpRequest request, URI url, HttpClientContext clientContext) {
        LOGGER.trace("build request to url: {}", url);

        // Proxy
        HttpHost proxyHost = getProxyHost(url, request.getProxy());
        // Proxy credentials are added before targetAuthenticationEnabled is computed, so a
        // credentials provider created here also turns authentication on for the request.
        if (proxyHost != null) {
            addProxyAuthToClientContextCredentialsProvider(proxyHost, request, clientContext);
        }

        // Auth and Timeouts
        boolean isWindowsAuth = request.getHttpAuthenticate() instanceof HttpWindowsAutomaticAuth;

        // Windows automatic authentication is requested by setting an HttpWindowsAutomaticAuth
        // instance as the request's authentication. It is rejected early with
        // WINDOWS_AUTH_NOT_AVAILABLE when the platform cannot perform it, before anything else is
        // built.
        if (isWindowsAuth) {
            if (!WinHttpClients.isWinAuthAvailable()) {
                throw new HttpClientException(
                    HttpClientException.Reason.WINDOWS_AUTH_NOT_AVAILABLE,
                    IMessagesList.Messages.win_auth_not_available());
            }
        }

        // Если настроен провайдер, то он используется для аунтефикации, так что дополнительно включать аунтификацию не нужно.
        // Однако, Windows Auth так не делает, поэтому нужно принудительно включить аунтификации.
        boolean targetAuthenticationEnabled = (clientContext != null && clientContext.getCredentialsProvider() != null) || isWindowsAuth;

        // Durations are converted to whole milliseconds: the 30-second default connect timeout
        // becomes 30000 ms. A null proxyHost leaves the connection direct.
        RequestConfig.Builder configBld = RequestConfig.custom()
            .setAuthenticationEnabled(targetAuthenticationEnabled)
            .setConnectTimeout(Timeout.ofMilliseconds(request.getConnectionTimeout().toMillis()))
            .setResponseTimeout(Timeout.ofMilliseconds(request.getRequestTimeout().toMillis()))
            .setProxy(proxyHost);

        // The method string is passed unchanged, and the URI is already encoded by
        // HttpRequest.create.
        HttpUriRequestBase apacheRequest = new HttpUriRequestBase(request.getHttpMethod(), url);
        apacheRequest.setConfig(configBld.build());

        // Headers
        IHttpHeaders headers = request.getHeaders();
        // Headers are appended with addHeader in iteration order, so a name with several values
        // becomes several header lines. Content-Type is copied here too.
        for (HttpHeaderEntry header : headers) {
            apacheRequest.addHeader(header.getName(), header.getValue());
        }

        // Entity (Content)
        ContentType contentType = (headers.contentType() != null)
            ? ContentType.create(headers.contentType().getType(), headers.contentType().getCharset())
            : ContentType.create("application/octet-stream");

        // Only String, File and IContentProducer bodies are expected, because the HttpRequest
        // setters store nothing else. A null body sends no entity.
        Object content = request.getContent();

        if (content != null) {
            if (content instanceof String) {
                // A string body is encoded as UTF-8, and the contentType computed above is not
                // passed to this entity.
                apacheRequest.setEntity(new StringEntity((String) content, StandardCharsets.UTF_8));
            } else if (content instanceof File) {
                apacheRequest.setEntity(new FileEntity((File) content, contentType));
            } else if (content instanceof IContentProducer) {
                apacheRequest.setEntity(getInputStreamEntity(contentType, (IContentProducer) content));
            } else {
                // Any other body type means the request object was filled some other way, and it
                // is reported as an internal error.
                throw new IllegalStateException("Internal error: unexpected content provider " + content.getClass().toString());
            }
        }

        return apacheRequest;
    }

    /**
     * Registers the proxy user for the proxy's host and port in the context's credentials
     * provider. It does nothing when there is no proxy, when the proxy has no authentication for
     * the URL's scheme, or when the context is null.
     */
    private static void addProxyAuthToClientContextCredentialsProvider(HttpHost proxyHost,
                                                                       IHttpRequest request,
                                                                       @Nullable HttpClientContext clientContext) {
        InternetProxy internetProxy = request.getProxy();
        if (internetProxy == null) {
            LOGGER.trace("InternetProxy is empty. Dont append proxy credentials");
            return;
        }

        // Authentication is looked up by the request URL's scheme, the same key getProxyHost uses
        // for server and port.
        HttpAuthentication authentication = internetProxy.getAuthentication(request.getURL().getScheme());
        if (authentication == null) {
            LOGGER.trace("InternetProxy authentications is empty. Dont append proxy credentials");
            return;
        }

        if (clientContext != null) {
            // If a provider already exists, it must be a BasicCredentialsProvider, because it is
            // cast to one below. A missing provider is created and stored back into the context so
            // that later execution sees it.
            CredentialsProvider credentialsProvider = clientContext.getCredentialsProvider();
            if (credentialsProvider == null) {
                LOGGER.trace("CredentialProvider doesn not exist. Create BasicCredentialsProvider");
                credentialsProvider = new BasicCredentialsProvider();
                clientContext.setCredentialsProvider(credentialsProvider);
            }
            LOGGER.trace("Append credentials for proxy authentication proxy: {}, user: {}", proxyHost, authentication.getUser());
            // The scope is built from the proxy HttpHost, so these credentials apply only to that
            // proxy host and port, not to the target server.
            AuthScope authScope = new AuthScope(proxyHost);
            // The NT credentials carry the user, password and domain, with a null workstation.
            NTCredentials credentials = new NTCredentials(authentication.getUser(),
                                                          authentication.getPassword(),
                                                          null,
                                                          authentication.getDomain());
            ((BasicCredentialsProvider) credentialsProvider).setCredentials(authScope, credentials);
        }
    }

    /**
     * Returns the proxy to route through for this URL, or null when no proxy is configured.
     */
    @Nullable
    private static HttpHost getProxyHost(URI url, @Nullable InternetProxy proxy) {
        G5Preconditions.checkArgumentNotNull(url, "url should be not null");

        LOGGER.trace("Analyzing proxy for request to url: {}", url);

        if (proxy == null) {
            LOGGER.trace("proxy not set");
            return null;
        }

        String targetUrlScheme = url.getScheme();
        // The connection to the proxy always uses the "http" scheme, whatever the target's scheme.
        // Only the server and port are chosen by the target's scheme, so an https target uses
        // proxy.getServer("https") and proxy.getPort("https").
        HttpHost proxyHost = new HttpHost("http",
            proxy.getServer(targetUrlScheme),
            proxy.getPort(targetUrlScheme));

        LOGGER.debug("Using proxy: '{}' for request to url: '{}'", proxyHost, url);

        return proxyHost;
    }

    /**
     * Wraps a producer's stream as the request body with the given content type.
     */
    @Nonnull
    private static InputStreamEntity getInputStreamEntity(ContentType contentType, IContentProducer content) {
        // When the producer reports a size, it becomes the entity length. Otherwise the entity is
        // created with length -1, meaning unknown.
        if (content.getSize() != null) {
            return new InputStreamEntity(content.getStream(), content.getSize(), contentType);
        }
        return new InputStreamEntity(content.getStream(), contentType);
    }
}
