/*
 * Returns a non-null argument; null throws IllegalArgumentException.
 */
package com.e1c.g5rt.utils.common;

/**
 * Stand-in for the platform's argument checks.
 */
public final class G5Preconditions
{
    public static <T> T checkArgumentNotNull(T value)
    {
        return checkArgumentNotNull(value, "argument should be not null");
    }

    public static <T> T checkArgumentNotNull(T value, String message)
    {
        if (value == null)
        {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    private G5Preconditions()
    {
    }
}
