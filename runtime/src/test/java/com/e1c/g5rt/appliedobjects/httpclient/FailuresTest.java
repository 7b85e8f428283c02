/*
 * Exercises failure paths: request timeouts set on the client or on the request, a connection to a
 * port nobody listens on, and interruption of a thread blocked in execute. The local server delays
 * /slow by five seconds and answers other paths at once. That delay makes a 300 ms timeout fire
 * and leaves time to interrupt.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.threeten.bp.Duration;

class FailuresTest
{
    /** Answers /slow after five seconds, the rest at once. */
    private static TestServer slowServer() throws Exception
    {
        return new TestServer(exchange ->
        {
            if (exchange.getRequestURI().getPath().equals("/slow"))
            {
                try
                {
                    Thread.sleep(5000);
                } catch (InterruptedException e)
                {
                    // Restores the interrupt flag so the handler thread does not lose the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            }
            TestServer.respond(exchange, 200, "done");
        });
    }

    @Test
    void timeoutsAndRefusedConnectionsFail() throws Exception
    {
        IHttpClient client = HttpClientFactory.createDefaultHttpClient();
        try (TestServer server = slowServer())
        {
            // A timeout set on the client through withRequestTimeout must surface as
            // Reason.TIMEOUT. The next assertion checks the same 300 ms set on the request alone.
            HttpClientException e = assertThrows(HttpClientException.class,
                    () -> client.withRequestTimeout(Duration.ofMillis(300)).createRequestGET(server.url("/slow")).execute());
            assertEquals(HttpClientException.Reason.TIMEOUT, e.getReason());
            e = assertThrows(HttpClientException.class,
                    () -> client.createRequestGET(server.url("/slow")).setRequestTimeout(Duration.ofMillis(300)).execute());
            assertEquals(HttpClientException.Reason.TIMEOUT, e.getReason());
        }
        // Binding port 0 lets the system pick a free port. Closing the socket leaves nothing
        // listening there, so the connection attempt fails and must be reported as IO_ERROR.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        HttpClientException e = assertThrows(HttpClientException.class,
                () -> client.createRequestGET("http://127.0.0.1:" + freePort + "/").execute());
        assertEquals(HttpClientException.Reason.IO_ERROR, e.getReason());
    }

    @Test
    void interruptingTheCallerAbortsTheRequest() throws Exception
    {
        IHttpClient client = HttpClientFactory.createDefaultHttpClient();
        try (TestServer server = slowServer())
        {
            AtomicReference<Throwable> thrown = new AtomicReference<>();
            // execute runs on its own thread so the test can interrupt it. Any throwable is stored
            // for the assertions below.
            Thread caller = new Thread(() ->
            {
                try
                {
                    client.createRequestGET(server.url("/slow")).execute().close();
                } catch (Throwable t)
                {
                    thrown.set(t);
                }
            });
            long started = System.nanoTime();
            caller.start();
            // Waits 300 ms so the caller is most likely blocked in execute when it is interrupted.
            Thread.sleep(300);
            caller.interrupt();
            caller.join(5000);
            // Under 3 seconds is well below the 5-second delay. That shows the interrupt ended the
            // wait rather than the response arriving. The thrown type must be
            // G5InterruptedException.
            assertTrue(System.nanoTime() - started < 3_000_000_000L);
            assertTrue(thrown.get() instanceof G5InterruptedException, String.valueOf(thrown.get()));

            // A later request on the same client must still succeed after the aborted one.
            try (ICloseableHttpResponse response = client.createRequestGET(server.url("/fast")).execute())
            {
                assertEquals("done", response.readBodyAsString());
            }
        }
    }
}
