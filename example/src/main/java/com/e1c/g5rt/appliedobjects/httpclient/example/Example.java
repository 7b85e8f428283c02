/*
 * A command-line demo that sends a GET to the URL in args[0] through a default client. It prints
 * the status line, each header, a blank line, then the body as a string.
 */
package com.e1c.g5rt.appliedobjects.httpclient.example;

import com.e1c.g5.rt.http.HttpHeaderEntry;
import com.e1c.g5rt.appliedobjects.httpclient.HttpClientFactory;
import com.e1c.g5rt.appliedobjects.httpclient.api.ICloseableHttpResponse;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpClient;

/**
 * Выполняет GET по URL из аргумента и печатает статус, заголовки и тело ответа
 */
public final class Example
{
    public static void main(String[] args)
    {
        IHttpClient client = HttpClientFactory.createDefaultHttpClient();
        // If args[0] is absent, an ArrayIndexOutOfBoundsException ends the run. try-with-resources
        // closes the response even when printing throws.
        try (ICloseableHttpResponse response = client.createRequestGET(args[0]).execute())
        {
            System.out.println(response.getStatusCode() + " " + response.getReason());
            for (HttpHeaderEntry header : response.getHeaders())
            {
                System.out.println(header.getName() + ": " + header.getValue());
            }
            System.out.println();
            System.out.println(response.readBodyAsString());
        }
    }
}
