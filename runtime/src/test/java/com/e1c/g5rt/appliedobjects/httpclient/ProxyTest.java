/*
 * Checks that an http request goes to the proxy set for the http scheme, and that setProxy(null)
 * bypasses it. It also checks that proxy credentials go out only after a 407 challenge, and only
 * as Proxy-Authorization. The proxy answers /open freely and challenges other paths that lack the
 * expected Proxy-Authorization value.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;
import com.e1c.g5rt.appliedobjects.httpclient.api.InternetProxy;

import org.junit.jupiter.api.Test;

class ProxyTest
{
    /**
     * Formats the response as "status body" so one assertion covers both. A 407 with an empty body
     * yields "407 ".
     */
    private static String body(IHttpRequest request)
    {
        try (ICloseableHttpResponse response = request.execute())
        {
            return response.getStatusCode() + " " + response.readBodyAsString();
        }
    }

    @Test
    void requestsGoThroughTheProxyOfTheirScheme() throws Exception
    {
        String proxyCredentials = AuthenticationTest.basic("proxy-user:secret");
        try (TestServer target = new TestServer(exchange -> TestServer.respond(exchange, 200, "direct"));
             TestServer proxy = new TestServer(exchange ->
             {
                 if (exchange.getRequestURI().getPath().equals("/open")
                         || proxyCredentials.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization")))
                 {
                     TestServer.respond(exchange, 200, "proxied " + exchange.getRequestURI());
                 } else
                 {
                     TestServer.respond(exchange, 407, "", "Proxy-Authenticate", "Basic realm=\"proxy\"");
                 }
             }))
        {
            InternetProxy open = new InternetProxy();
            open.set("http", "127.0.0.1", proxy.port(), null);
            IHttpClient client = HttpClientFactory.createDefaultHttpClient().withProxy(open);
            // The proxy echoes the URI it received, which must be the full target URL.
            assertEquals("200 proxied " + target.url("/open"), body(client.createRequestGET(target.url("/open"))));
            assertEquals("200 direct", body(client.createRequestGET(target.url("/open")).setProxy(null)));
            assertEquals("/open", target.last().uri);

            InternetProxy guarded = new InternetProxy();
            guarded.set("http", "127.0.0.1", proxy.port(), AuthenticationTest.auth("proxy-user", null));
            // The client still uses the open proxy without credentials, so /guarded gets a 407.
            assertEquals("407 ", body(client.createRequestGET(target.url("/guarded"))));
            // Clearing the proxy log makes the count below cover only the guarded call.
            proxy.requests.clear();
            assertEquals("200 proxied " + target.url("/guarded"),
                    body(HttpClientFactory.createDefaultHttpClient().createRequestGET(target.url("/guarded")).setProxy(guarded)));
            // Two proxy requests are expected: the first lacks Proxy-Authorization and gets 407,
            // then the retry carries it. The credentials never appear as Authorization.
            assertEquals(2, proxy.requests.size());
            assertNull(proxy.requests.get(0).headers.getFirst("Proxy-Authorization"));
            assertNull(proxy.last().headers.getFirst("Authorization"));
            // The only request the target saw is the direct one made with setProxy(null).
            assertEquals(1, target.requests.size());
        }
    }
}
