/*
 * Checks how credentials reach a local server that answers 200 only to the Basic value for
 * user:secret, and 401 with a Basic challenge otherwise. Counting requests per call shows whether
 * credentials went out at once (one request) or after the challenge (two). Further tests check
 * that a context's authentication overrides the request's, and that Windows automatic
 * authentication fails before any request.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpAuthentication;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpWindowsAutomaticAuth;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpContext;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.common.types.HttpAuthenticationScheme;
import com.e1c.g5rt.appliedobjects.httpclient.internal.IMessagesList;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AuthenticationTest
{
    /**
     * Computed once because auth() always uses the password "secret", so only a request for user
     * "user" matches it.
     */
    private static final String USER_HEADER = basic("user:secret");

    private TestServer server;
    private IHttpClient client;

    /**
     * Base64-encodes the UTF-8 bytes of "user:password" and prefixes "Basic ", producing the same
     * value the client should send.
     */
    static String basic(String userAndPassword)
    {
        return "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A null scheme makes the client wait for the server's challenge before sending credentials.
     * The domain stays null.
     */
    static HttpAuthentication auth(String user, HttpAuthenticationScheme scheme)
    {
        return new HttpAuthentication(user, "secret".toCharArray(), null, scheme);
    }

    /** Answers 200 to user:secret and challenges anything else. */
    @BeforeEach
    void start() throws Exception
    {
        server = new TestServer(exchange ->
        {
            if (USER_HEADER.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                TestServer.respond(exchange, 200, "welcome");
            } else
            {
                TestServer.respond(exchange, 401, "", "WWW-Authenticate", "Basic realm=\"test\"");
            }
        });
        client = HttpClientFactory.createDefaultHttpClient();
    }

    @AfterEach
    void stop()
    {
        server.close();
    }

    /**
     * Clears the request log first, so a later check of requests.size() counts only this call. The
     * response is closed before the status is returned.
     */
    private int status(IHttpRequest request, IHttpContext context)
    {
        server.requests.clear();
        try (ICloseableHttpResponse response = request.execute(context))
        {
            return response.getStatusCode();
        }
    }

    @Test
    void basicIsSentAtOnceAndOtherSchemesAfterTheChallenge()
    {
        // The BASIC credentials set on the client are copied into the request and sent with the
        // first request, so one request reaches the server.
        assertEquals(200, status(client.withAuthenticate(auth("user", HttpAuthenticationScheme.BASIC))
                .createRequestGET(server.url("/")), null));
        assertEquals(1, server.requests.size());
        // Setting the same authentication on the request instead gives the same single-request
        // result.
        assertEquals(200, status(client.createRequestGET(server.url("/"))
                .setAuthentication(auth("user", HttpAuthenticationScheme.BASIC)), null));
        assertEquals(1, server.requests.size());

        // With a null scheme, the first request carries no Authorization header. The 401 challenge
        // then prompts a retry, so two requests in all.
        assertEquals(200, status(client.createRequestGET(server.url("/")).setAuthentication(auth("user", null)), null));
        assertEquals(2, server.requests.size());
        assertNull(server.requests.get(0).headers.getFirst("Authorization"));

        // With no authentication at all, the challenge comes back to the caller as a 401 status
        // rather than an exception.
        assertEquals(401, status(client.createRequestGET(server.url("/")), null));
    }

    @Test
    void contextAuthenticationReplacesTheRequests()
    {
        // The request's own credentials name "stranger", which the server rejects.
        IHttpRequest request = client.withAuthenticate(auth("stranger", HttpAuthenticationScheme.BASIC))
                .createRequestGET(server.url("/"));
        IHttpContext context = client.createHttpContext();
        // A fresh context holds no authentication, and this call still ends with 401.
        assertEquals(401, status(request, context));
        // Once the context carries the right user, its credentials win over the request's
        // "stranger". BASIC is sent at once, so one request suffices.
        context.setAuthentication(auth("user", HttpAuthenticationScheme.BASIC));
        assertEquals(200, status(request, context));
        assertEquals(1, server.requests.size());

        // An IHttpContext written outside the client must be rejected by execute with
        // IllegalArgumentException.
        IHttpContext foreign = new IHttpContext()
        {
            @Override
            public HttpAuthentication getAuthentication()
            {
                return null;
            }

            @Override
            public void setAuthentication(HttpAuthentication authentication)
            {
            }
        };
        assertThrows(IllegalArgumentException.class, () -> request.execute(foreign));
    }

    @Test
    void windowsAuthenticationFailsWhereItIsNotAvailable()
    {
        // Windows automatic authentication must fail with the WINDOWS_AUTH_NOT_AVAILABLE reason
        // and the shared message text.
        HttpClientException e = assertThrows(HttpClientException.class, () -> client.createRequestGET(server.url("/"))
                .setAuthentication(new HttpWindowsAutomaticAuth()).execute());
        assertEquals(HttpClientException.Reason.WINDOWS_AUTH_NOT_AVAILABLE, e.getReason());
        assertEquals(IMessagesList.Messages.win_auth_not_available(), e.getMessage());
        // start() gives each test a fresh server, so zero recorded requests means the failure
        // happened before anything was sent.
        assertEquals(0, server.requests.size());
    }
}
