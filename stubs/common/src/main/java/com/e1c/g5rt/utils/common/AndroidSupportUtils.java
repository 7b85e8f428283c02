package com.e1c.g5rt.utils.common;

/**
 * Stand-in for the platform's checks of what the running Java offers.
 */
public final class AndroidSupportUtils
{
    /**
     * @return whether java.util.concurrent.CompletableFuture can be used on this runtime
     */
    public static boolean isCompletableFutureSupported()
    {
        try
        {
            Class.forName("java.util.concurrent.CompletableFuture");
            return true;
        } catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    private AndroidSupportUtils()
    {
    }
}
