package com.e1c.g5rt.appliedobjects.httpclient;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

/**
 * A server on 127.0.0.1 that records each request and answers it with the given handler.
 */
final class TestServer implements AutoCloseable
{
    static final class Recorded
    {
        final String method;
        final String uri;
        final Headers headers;
        final String body;

        /**
         * The request body is read to its end here, before the test handler runs, so handlers get
         * an already drained body stream.
         */
        Recorded(HttpExchange exchange) throws IOException
        {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            // This keeps the exchange's own header object rather than a copy.
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Exchanges run on pool threads while the test thread reads the list, so a copy-on-write list
     * is used.
     */
    final List<Recorded> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestServer(HttpHandler handler) throws IOException
    {
        this(null, handler);
    }

    /**
     * @param sslContext the server's TLS context for https, or null for http
     */
    TestServer(SSLContext sslContext, HttpHandler handler) throws IOException
    {
        // Port 0 lets the system choose a free port; port() reads the one actually bound.
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", 0);
        if (sslContext == null)
        {
            server = HttpServer.create(address, 0);
        } else
        {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        }
        server.createContext("/", exchange ->
        {
            requests.add(new Recorded(exchange));
            handler.handle(exchange);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    int port()
    {
        return server.getAddress().getPort();
    }

    String url(String path)
    {
        // The scheme follows the kind of server created, https when an SSLContext was given.
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + port() + path;
    }

    Recorded last()
    {
        // If nothing has been recorded, get(-1) throws IndexOutOfBoundsException.
        return requests.get(requests.size() - 1);
    }

    /**
     * Answers with the status, headers given as name and value pairs, and the body; an empty body
     * is sent without content.
     */
    static void respond(HttpExchange exchange, int status, String body, String... headers) throws IOException
    {
        // Headers come in name and value pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2)
        {
            exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    @Override
    public void close()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }
}
