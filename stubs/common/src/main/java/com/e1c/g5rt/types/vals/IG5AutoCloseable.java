package com.e1c.g5rt.types.vals;

/**
 * Stand-in for the platform's AutoCloseable whose close throws nothing checked.
 */
public interface IG5AutoCloseable extends AutoCloseable
{
    @Override
    void close();
}
