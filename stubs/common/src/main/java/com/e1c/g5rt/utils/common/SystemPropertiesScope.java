package com.e1c.g5rt.utils.common;

import java.util.Properties;

/**
 * Stand-in for the platform's scope that keeps the system properties and puts them back on close.
 */
public final class SystemPropertiesScope implements AutoCloseable
{
    private final Properties saved;

    private SystemPropertiesScope(Properties saved)
    {
        this.saved = saved;
    }

    public static SystemPropertiesScope open()
    {
        return new SystemPropertiesScope((Properties) System.getProperties().clone());
    }

    @Override
    public void close()
    {
        System.setProperties(saved);
    }
}
