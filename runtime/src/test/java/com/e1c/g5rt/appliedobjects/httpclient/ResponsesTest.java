/*
 * Checks how a response exposes its headers and body, and when it counts as closed. The local
 * server sends two X-Two headers on every answer and a body of "body", except for /empty, which
 * gets no content.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5.rt.http.HttpHeaderEntry;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ResponsesTest
{
    @Test
    void responsesAreReadAndClosed() throws Exception
    {
        try (TestServer server = new TestServer(exchange -> TestServer.respond(exchange, 200,
                exchange.getRequestURI().getPath().equals("/empty") ? "" : "body", "X-Two", "1", "X-Two", "2")))
        {
            IHttpClient client = HttpClientFactory.createDefaultHttpClient();

            ICloseableHttpResponse empty = client.createRequestGET(server.url("/empty")).execute();
            // A response without a body is already closed when execute returns, and its stream is
            // at end-of-stream at once.
            assertTrue(empty.isClosed());
            assertEquals(-1, empty.getBodyStream().read());

            ICloseableHttpResponse response = client.createRequestGET(server.url("/full")).execute();
            assertFalse(response.isClosed());
            // Header names match without case, and every value of a repeated header is returned in
            // order.
            assertEquals(Arrays.asList("1", "2"), response.getAllHeaders("x-two"));
            assertTrue(response.containsHeader("X-TWO"));
            assertFalse(response.containsHeader("X-Three"));
            int twos = 0;
            // getHeaders yields one entry per value, so the two X-Two values count as 2.
            for (HttpHeaderEntry header : response.getHeaders())
            {
                twos += header.getName().equalsIgnoreCase("X-Two") ? 1 : 0;
            }
            assertEquals(2, twos);
            try (InputStream body = response.getBodyStream())
            {
                assertEquals('b', body.read());
            }
            // Closing the body stream, even after reading only one byte, closes the response, and
            // the close() that follows does not throw.
            assertTrue(response.isClosed());
            response.close();

            try (ICloseableHttpResponse next = client.createRequestGET(server.url("/full")).execute())
            {
                assertEquals("body", next.readBodyAsString());
            }
        }
    }
}
