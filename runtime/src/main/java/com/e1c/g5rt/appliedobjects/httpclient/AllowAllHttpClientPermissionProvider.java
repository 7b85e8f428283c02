/*
 * A singleton provider whose check returns true for any host and port, so it refuses nothing.
 */
package com.e1c.g5rt.appliedobjects.httpclient;

/**
 * Провайдер, разрешающий все соединения
 */
public enum AllowAllHttpClientPermissionProvider implements IHttpClientPermissionProvider
{
    INSTANCE;

    @Override
    public boolean isConnectionAllowed(String host, int port)
    {
        return true;
    }
}
