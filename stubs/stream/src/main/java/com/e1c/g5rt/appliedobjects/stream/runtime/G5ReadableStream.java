package com.e1c.g5rt.appliedobjects.stream.runtime;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the platform's readable stream: reads through another stream and runs an action
 * after closing it.
 */
public final class G5ReadableStream extends FilterInputStream
{
    private final Runnable closeAction;

    private G5ReadableStream(InputStream stream, Runnable closeAction)
    {
        super(stream);
        this.closeAction = closeAction;
    }

    public static G5ReadableStream wrap(InputStream stream, Runnable closeAction)
    {
        return new G5ReadableStream(stream, closeAction);
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        closeAction.run();
    }
}
