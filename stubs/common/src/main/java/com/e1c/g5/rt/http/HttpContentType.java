package com.e1c.g5.rt.http;

import java.nio.charset.Charset;

/**
 * Stand-in for the platform's parsed Content-Type value: the media type and its charset.
 */
public final class HttpContentType
{
    private final String type;
    private final Charset charset;

    HttpContentType(String value)
    {
        String[] parts = value.split(";");
        Charset found = null;
        for (int i = 1; i < parts.length; i++)
        {
            String[] parameter = parts[i].split("=", 2);
            if (parameter.length == 2 && parameter[0].trim().equalsIgnoreCase("charset"))
            {
                found = Charset.forName(parameter[1].trim().replace("\"", ""));
            }
        }
        this.type = parts[0].trim();
        this.charset = found;
    }

    /**
     * @return the media type without parameters, such as text/plain
     */
    public String getType()
    {
        return type;
    }

    /**
     * @return the charset parameter, or null when there is none
     */
    public Charset getCharset()
    {
        return charset;
    }
}
