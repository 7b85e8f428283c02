/*
 * Checks how the HTTP client follows redirects, against a local TestServer whose handler turns the
 * request path into a status code and a Location header. The redirect limit is set on the client
 * with withMaxRedirects or on one request with setMaxRedirects. A chain longer than the limit, or
 * a redirect without a Location, ends in REDIRECT_ERROR.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.internal.IMessagesList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RedirectsTest
{
    private TestServer server;
    private IHttpClient client;

    /**
     * /code/N/path answers N with Location /path, or path when it starts with http; /chain/N
     * redirects N times, each to the relative x/N-1, and then answers its path; the rest answer
     * "final".
     */
    @BeforeEach
    void start() throws Exception
    {
        server = new TestServer(exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            String[] parts = path.split("/", 4);
            // The last character, read as a digit, gives the redirects still left in a chain, so
            // /chain/3 gives 3.
            int left = path.charAt(path.length() - 1) - '0';
            if (parts[1].equals("code"))
            {
                // A path with only three parts, such as /code/302, is answered with no Location at
                // all.
                String location = parts.length < 4 ? null : parts[3].startsWith("http") ? parts[3] : "/" + parts[3];
                TestServer.respond(exchange, Integer.parseInt(parts[2]), "",
                        location == null ? new String[0] : new String[] { "Location", location });
            } else if (parts[1].equals("chain") && left > 0)
            {
                // The client resolves the relative Location against the current path: /chain/3
                // leads to /chain/x/2, then /chain/x/x/1, then /chain/x/x/x/0, where left is 0 and
                // the path is returned.
                TestServer.respond(exchange, 302, "", "Location", "x/" + (left - 1));
            } else
            {
                TestServer.respond(exchange, 200, parts[1].equals("chain") ? path : "final");
            }
        });
        client = HttpClientFactory.createDefaultHttpClient();
    }

    @AfterEach
    void stop()
    {
        server.close();
    }

    private static String body(IHttpRequest request)
    {
        try (ICloseableHttpResponse response = request.execute())
        {
            return response.getStatusCode() + " " + response.readBodyAsString();
        }
    }

    @Test
    void redirectsAreFollowed()
    {
        for (String code : new String[] { "301", "302", "303", "307" })
        {
            assertEquals("200 final", body(client.createRequestGET(server.url("/code/" + code + "/final"))));
            assertEquals("200 final", body(client.createRequestGET(server.url("/code/" + code + "/" + server.url("/final")))));
        }
        // Three hops fit exactly in a limit of 3.
        assertEquals("200 /chain/x/x/x/0", body(client.withMaxRedirects(3).createRequestGET(server.url("/chain/3"))));
        // The request's own limit of 3 overrides the client's limit of 1.
        assertEquals("200 /chain/x/x/x/0", body(client.withMaxRedirects(1).createRequestGET(server.url("/chain/3"))
                .setMaxRedirects(3)));
    }

    @Test
    void tooManyRedirectsOrNoLocationFail()
    {
        // The first two requests need 3 redirects against a limit of 2, set on the client or on
        // the request; the third gets a 302 with no Location.
        for (IHttpRequest request : new IHttpRequest[] {
                client.withMaxRedirects(2).createRequestGET(server.url("/chain/3")),
                client.createRequestGET(server.url("/chain/3")).setMaxRedirects(2),
                client.createRequestGET(server.url("/code/302")) })
        {
            HttpClientException e = assertThrows(HttpClientException.class, request::execute);
            assertEquals(HttpClientException.Reason.REDIRECT_ERROR, e.getReason());
            assertEquals(IMessagesList.Messages.redirect_exception(), e.getMessage());
        }
    }

    @Test
    void zeroMaxRedirectsReturnsTheRedirect()
    {
        // With a limit of 0, the 301 itself comes back with its relative Location.
        try (ICloseableHttpResponse response = client.withMaxRedirects(0)
                .createRequestGET(server.url("/code/301/final")).execute())
        {
            assertEquals(301, response.getStatusCode());
            assertEquals("/final", response.getFirstHeader("Location"));
        }
    }
}
