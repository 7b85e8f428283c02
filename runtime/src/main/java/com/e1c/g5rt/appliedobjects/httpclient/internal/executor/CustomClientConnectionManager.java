/*
 * A connection pool for http and https that asks an IHttpClientPermissionProvider before each new
 * socket is opened. The constructor wraps a registry of the two socket factories in a
 * PermissionCheckingOperator and hands that operator to Apache's pooling manager. The operator's
 * connect checks the host and port first. A refused pair raises ConnectException before any socket
 * exists, so the server receives nothing. ConnectException is an IOException, which
 * HttpClientExceptionBuilder reports as IO_ERROR; PermissionsTest expects that reason.
 */
package com.e1c.g5rt.appliedobjects.httpclient.internal.executor;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.IHttpClientPermissionProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;

import org.apache.hc.client5.http.impl.io.DefaultHttpClientConnectionOperator;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.io.ManagedHttpClientConnection;
import org.apache.hc.client5.http.socket.ConnectionSocketFactory;
import org.apache.hc.client5.http.socket.PlainConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.config.RegistryBuilder;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.pool.PoolConcurrencyPolicy;
import org.apache.hc.core5.pool.PoolReusePolicy;
import org.apache.hc.core5.util.TimeValue;
import org.apache.hc.core5.util.Timeout;

/**
 * Пул соединений http и https, который спрашивает провайдер разрешений перед каждым соединением
 */
final class CustomClientConnectionManager extends PoolingHttpClientConnectionManager
{
    /**
     * @param permissionProvider провайдер разрешений
     * @param sslSocketFactory фабрика сокетов https или null для фабрики по умолчанию
     */
    CustomClientConnectionManager(
            @Nonnull IHttpClientPermissionProvider permissionProvider,
            @Nullable SSLConnectionSocketFactory sslSocketFactory)
    {
        // A null factory falls back to SSLConnectionSocketFactory.getSocketFactory(). LIFO reuse
        // hands out the most recently returned idle connection first. A negative time-to-live puts
        // no age limit on pooled connections.
        super(new PermissionCheckingOperator(permissionProvider, sslSocketFactory != null
                        ? sslSocketFactory : SSLConnectionSocketFactory.getSocketFactory()),
                PoolConcurrencyPolicy.STRICT, PoolReusePolicy.LIFO, TimeValue.NEG_ONE_MILLISECOND, null);
    }

    private static final class PermissionCheckingOperator extends DefaultHttpClientConnectionOperator
    {
        private final IHttpClientPermissionProvider permissionProvider;

        private PermissionCheckingOperator(IHttpClientPermissionProvider permissionProvider,
                                           SSLConnectionSocketFactory sslSocketFactory)
        {
            // Only the http and https schemes are registered, so a URL with any other scheme has
            // no socket factory. The two nulls leave the port resolver and DNS resolver at their
            // library defaults.
            super(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSocketFactory)
                    .build(), null, null);
            this.permissionProvider = permissionProvider;
        }

        /**
         * The pool calls this only to open a new connection, not when it reuses a pooled one. The
         * provider gets the port as the host holds it, which its contract allows to be -1.
         */
        @Override
        public void connect(ManagedHttpClientConnection conn, HttpHost host, InetSocketAddress localAddress,
                            Timeout connectTimeout, SocketConfig socketConfig, Object attachment,
                            HttpContext context) throws IOException
        {
            // The check comes before super.connect, so a refused host never gets a TCP connection.
            // The exception message includes the host for diagnosis.
            if (!permissionProvider.isConnectionAllowed(host.getHostName(), host.getPort()))
            {
                throw new ConnectException("Connection to " + host + " is not allowed");
            }
            super.connect(conn, host, localAddress, connectTimeout, socketConfig, attachment, context);
        }
    }
}
