package com.e1c.g5rt.appliedobjects.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5rt.appliedobjects.httpclient.api.HttpClientException;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

import org.junit.jupiter.api.Test;

class PermissionsTest
{
    @Test
    void refusedConnectionsFailBeforeReachingTheServer() throws Exception
    {
        try (TestServer allowed = new TestServer(exchange -> TestServer.respond(exchange, 200, "ok"));
             TestServer refused = new TestServer(exchange -> TestServer.respond(exchange, 200, "ok")))
        {
            IHttpClient client = HttpClientFactory.createHttpClient(
                    (host, port) -> host.equals("127.0.0.1") && port == allowed.port());
            // The refused call must fail as IO_ERROR, and the refused server must record no
            // request.
            HttpClientException e = assertThrows(HttpClientException.class,
                    () -> client.createRequestGET(refused.url("/")).execute());
            assertEquals(HttpClientException.Reason.IO_ERROR, e.getReason());
            assertEquals(0, refused.requests.size());

            // The allowed server answers normally through the same client.
            assertEquals(200, client.createRequestGET(allowed.url("/")).execute().getStatusCode());
            // The server refused above is reachable through a client that uses the allow-all
            // provider.
            assertEquals(200, HttpClientFactory.createHttpClient(AllowAllHttpClientPermissionProvider.INSTANCE)
                    .createRequestGET(refused.url("/")).execute().getStatusCode());
        }
    }
}
