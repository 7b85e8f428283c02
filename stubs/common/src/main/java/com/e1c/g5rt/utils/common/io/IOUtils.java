package com.e1c.g5rt.utils.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the platform's stream helpers.
 */
public final class IOUtils
{
    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String readAsString(InputStream stream)
    {
        try
        {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private IOUtils()
    {
    }
}
