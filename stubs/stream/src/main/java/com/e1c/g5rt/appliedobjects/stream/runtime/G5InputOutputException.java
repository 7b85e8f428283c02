package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the platform's unchecked wrapper of an IOException.
 */
public class G5InputOutputException extends UncheckedIOException
{
    private static final long serialVersionUID = 1L;

    public G5InputOutputException(IOException cause)
    {
        super(cause);
    }
}
