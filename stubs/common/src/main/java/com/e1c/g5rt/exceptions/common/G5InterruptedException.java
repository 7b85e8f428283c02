package com.e1c.g5rt.exceptions.common;

/**
 * Stand-in for the platform's unchecked exception for an interrupted operation.
 */
public class G5InterruptedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
