package com.e1c.g5.rt.http;

/**
 * Stand-in for the platform's read view of HTTP headers: one entry a value, in the order added.
 */
public interface IHttpHeaders extends Iterable<HttpHeaderEntry>
{
    /**
     * @return the type and charset of the Content-Type header, or null when there is none
     */
    HttpContentType contentType();
}
