/*
 * Checks that requests built by the client reach a local TestServer with the expected method, URI,
 * headers and body. Each request goes through send(), which executes the request, closes the
 * response and reads back what the server recorded; the server answers 200 "ok" to everything.
 * Invalid method names and URLs fail as HttpClientException with a reason, while a null header
 * value throws IllegalArgumentException directly.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.rt.http.HttpHeaders;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.IContentProducer;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequestsTest
{
    private TestServer server;
    private IHttpClient client;

    @BeforeEach
    void start() throws Exception
    {
        server = new TestServer(exchange -> TestServer.respond(exchange, 200, "ok"));
        client = HttpClientFactory.createDefaultHttpClient();
    }

    @AfterEach
    void stop()
    {
        server.close();
    }

    /**
     * TestServer records the request before its handler answers, so once execute returns, last()
     * already holds this request.
     */
    private TestServer.Recorded send(IHttpRequest request)
    {
        request.execute().close();
        return server.last();
    }

    @Test
    void everyMethodIsSentAndCustomNamesAreChecked()
    {
        List<Function<String, IHttpRequest>> factories = Arrays.asList(client::createRequestGET,
                client::createRequestPOST, client::createRequestPUT, client::createRequestHEAD,
                client::createRequestPATCH, client::createRequestOPTIONS, client::createRequestDELETE,
                client::createRequestTRACE);
        List<String> names = Arrays.asList("GET", "POST", "PUT", "HEAD", "PATCH", "OPTIONS", "DELETE", "TRACE");
        // Factories and method names are paired by index, so the two lists must stay in the same
        // order.
        for (int i = 0; i < names.size(); i++)
        {
            IHttpRequest request = factories.get(i).apply(server.url("/m"));
            assertEquals(names.get(i), request.getHttpMethod());
            assertEquals(names.get(i), send(request).method);
        }
        // CONNECT is only built and checked by name, never sent.
        assertEquals("CONNECT", client.createRequestCONNECT(server.url("/m")).getHttpMethod());
        // Any valid token is accepted as a custom method and sent as given.
        assertEquals("PROPFIND", send(client.createRequest("PROPFIND", server.url("/m"))).method);

        // A space, a slash, a colon or non-ASCII letters each make the name invalid, and it is
        // rejected when the request is created, before anything is sent.
        for (String bad : new String[] { "MY METHOD", "A/B", "GET:", "ПОЛУЧИТЬ" })
        {
            HttpClientException e = assertThrows(HttpClientException.class,
                    () -> client.createRequest(bad, server.url("/m")));
            assertEquals(HttpClientException.Reason.INVALID_ARGUMENT, e.getReason());
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
    }

    @Test
    void urlsAreJoinedEncodedAndChecked()
    {
        // A relative address is appended to the base: /api plus /items?q=1 gives /api/items?q=1,
        // while a full URL ignores the base, as /other shows.
        IHttpClient withBase = client.withBaseURL(server.url("/api"));
        assertEquals("/api/items?q=1", send(withBase.createRequestGET("/items?q=1")).uri);
        assertEquals("/other", send(withBase.createRequestGET(server.url("/other"))).uri);

        // getURLString shows the escape %41 decoded to A, but the request line keeps %41 and
        // percent-encodes the space and the Cyrillic letters as UTF-8.
        IHttpRequest encoded = client.createRequestGET(server.url("/a b/дом?x=%41"));
        assertEquals(server.url("/a b/дом?x=A"), encoded.getURLString());
        assertEquals("/a%20b/%D0%B4%D0%BE%D0%BC?x=%41", send(encoded).uri);

        // A relative address without a base URL cannot be resolved.
        HttpClientException relative = assertThrows(HttpClientException.class, () -> client.createRequestGET("/items"));
        assertEquals(HttpClientException.Reason.INVALID_URL, relative.getReason());
        // %zz is not a valid escape, so the URL fails to parse.
        HttpClientException unparsed = assertThrows(HttpClientException.class,
                () -> client.createRequestGET(server.url("/bad%zz")));
        assertEquals(HttpClientException.Reason.INVALID_URL, unparsed.getReason());
    }

    @Test
    void headersAreAddedSetRemovedAndCleared()
    {
        HttpHeaders more = new HttpHeaders();
        more.add("X-More", "m1");
        more.add("X-Multi", "replaced");
        // The chain exercises every kind of change. The int 1 is sent as text. Both list items
        // become values. Removal and set match names without case. addHeaders appends "replaced"
        // after a and b instead of replacing them.
        TestServer.Recorded recorded = send(client.createRequestGET(server.url("/h"))
                .addHeader("X-One", 1)
                .addHeader("X-Multi", Arrays.asList("a", "b"))
                .addHeader("X-Gone", "g")
                .removeHeader("x-gone")
                .setHeader("X-Set", "old")
                .setHeader("x-set", "new")
                .addHeaders(more)
                .setHeaderCookie("c=1")
                .setHeaderUserAgent("tester"));
        assertEquals("1", recorded.headers.getFirst("X-One"));
        assertEquals(Arrays.asList("a", "b", "replaced"), recorded.headers.get("X-Multi"));
        assertFalse(recorded.headers.containsKey("X-Gone"));
        assertEquals(Arrays.asList("new"), recorded.headers.get("X-Set"));
        assertEquals("m1", recorded.headers.getFirst("X-More"));
        assertEquals("c=1", recorded.headers.getFirst("Cookie"));
        assertEquals("tester", recorded.headers.getFirst("User-Agent"));

        // Unlike addHeaders, setHeaders drops the existing values of each name that it brings, so
        // only "replaced" is left for X-Multi.
        recorded = send(client.createRequestGET(server.url("/h"))
                .addHeader("X-Multi", Arrays.asList("a", "b"))
                .setHeaders(more));
        assertEquals(Arrays.asList("replaced"), recorded.headers.get("X-Multi"));

        recorded = send(client.createRequestGET(server.url("/h")).addHeader("X-One", 1).clearHeaders());
        assertNull(recorded.headers.getFirst("X-One"));
        // A null value is rejected before the request is built or sent.
        assertThrows(IllegalArgumentException.class,
                () -> client.createRequestGET(server.url("/h")).addHeader("X-Null", null));
    }

    @Test
    void bodiesAreSentWithTheirType(@TempDir Path dir) throws Exception
    {
        // The later setContent(file) replaces the earlier string, and the explicit Content-Type is
        // kept rather than replaced by a default.
        Path file = Files.write(dir.resolve("body.bin"), "file body".getBytes(StandardCharsets.UTF_8));
        TestServer.Recorded recorded = send(client.createRequestPUT(server.url("/b"))
                .setHeaderContentType("text/csv; charset=windows-1251")
                .setContent("ignored")
                .setContent(file.toFile()));
        assertEquals("file body", recorded.body);
        assertEquals("text/csv; charset=windows-1251", recorded.headers.getFirst("Content-Type"));

        // A producer with a known size gets a Content-Length header and the
        // application/octet-stream type.
        recorded = send(client.createRequestPOST(server.url("/b")).setContent(producer("sized", 5L)));
        assertEquals("sized", recorded.body);
        assertEquals("5", recorded.headers.getFirst("Content-Length"));
        assertEquals("application/octet-stream", recorded.headers.getFirst("Content-Type"));

        // A null size means the length is unknown, so the body goes out with chunked transfer
        // encoding.
        recorded = send(client.createRequestPOST(server.url("/b")).setContent(producer("streamed", null)));
        assertEquals("streamed", recorded.body);
        assertEquals("chunked", recorded.headers.getFirst("Transfer-Encoding"));

        // String content defaults to UTF-8 text, which is why the Cyrillic body comes back intact.
        recorded = send(client.createRequestPOST(server.url("/b")).setContent("текст"));
        assertEquals("текст", recorded.body);
        assertEquals("text/plain; charset=UTF-8", recorded.headers.getFirst("Content-Type"));
    }

    /**
     * Each call to getStream returns a fresh stream over the same bytes; size may be null.
     */
    private static IContentProducer producer(String body, Long size)
    {
        return new IContentProducer()
        {
            @Override
            public Long getSize()
            {
                return size;
            }

            @Override
            public InputStream getStream()
            {
                return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
