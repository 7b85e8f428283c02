/*
 * Adds nothing to PushbackInputStream.
 */
package com.e1c.g5rt.appliedobjects.stream.runtime.util;

import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Stand-in for the platform's pushback stream.
 */
public class G5PushBackInputStream extends PushbackInputStream
{
    public G5PushBackInputStream(InputStream stream, int size)
    {
        super(stream, size);
    }
}
