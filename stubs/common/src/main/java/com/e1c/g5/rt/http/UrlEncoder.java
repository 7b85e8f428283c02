package com.e1c.g5.rt.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's URL encoder.
 */
public final class UrlEncoder
{
    /** The characters that a URI holds as they are; '%' keeps existing escapes. */
    private static final String KEPT = "-._~:/?#[]@!$&'()*+,;=%";

    /**
     * Percent-encodes, as UTF-8, every character that a URI can't hold, such as a space or a
     * non-ASCII letter, and keeps the rest.
     *
     * @throws MalformedURLException when the address has no known protocol
     */
    public static String encodeUrl(String url) throws MalformedURLException
    {
        new URL(url);
        StringBuilder result = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEPT.indexOf(c) >= 0)
            {
                result.append(c);
            } else
            {
                result.append('%').append(String.format("%02X", (int) c));
            }
        }
        return result.toString();
    }

    private UrlEncoder()
    {
    }
}
