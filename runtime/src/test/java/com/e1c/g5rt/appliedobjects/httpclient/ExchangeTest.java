/*
 * Round-trips a GET and a POST through a default client. The local server answers 201 with the
 * method in the body and an X-Answer header. The test then checks both the response and what the
 * server received.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import org.junit.jupiter.api.Test;

class ExchangeTest
{
    @Test
    void getAndPostThroughDefaultClient() throws Exception
    {
        try (TestServer server = new TestServer(exchange -> TestServer.respond(exchange, 201, "answer: "
                + exchange.getRequestMethod(), "X-Answer", "yes")))
        {
            IHttpClient client = HttpClientFactory.createDefaultHttpClient();
            try (ICloseableHttpResponse response = client.createRequestGET(server.url("/get")).execute())
            {
                assertEquals(201, response.getStatusCode());
                // The reason phrase must be the standard text for status 201.
                assertEquals("Created", response.getReason());
                // The header was sent as X-Answer but is looked up as x-answer, so getFirstHeader
                // must match names without regard to case.
                assertEquals("yes", response.getFirstHeader("x-answer"));
                assertEquals("answer: GET", response.readBodyAsString());
            }
            // A request that sets no User-Agent must still carry the client's default value.
            assertEquals("1C Enterprise.Element", server.last().headers.getFirst("User-Agent"));

            // The non-ASCII body must reach the server byte-for-byte as the same string, together
            // with the Content-Type exactly as given.
            try (ICloseableHttpResponse response = client.createRequestPOST(server.url("/post"))
                    .setHeaderContentType("text/plain; charset=utf-8")
                    .setContent("привет")
                    .execute())
            {
                assertEquals("answer: POST", response.readBodyAsString());
            }
            assertEquals("POST", server.last().method);
            assertEquals("/post", server.last().uri);
            assertEquals("привет", server.last().body);
            assertEquals("text/plain; charset=utf-8", server.last().headers.getFirst("Content-Type"));
        }
    }
}
