package com.e1c.g5rt.appliedobjects.httpclient.internal.impl;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appliedobjects.httpclient.api.HttpAuthentication;
import com.e1c.g5rt.appliedobjects.httpclient.api.IHttpContext;

/**
 * The context that HttpClient.createHttpContext hands out. Its authentication, when set, is used
 * in place of the request's.
 */
public final class G5HttpContextForApache implements IHttpContext {
    private HttpAuthentication authentication;

    @Override
    @Nullable
    public HttpAuthentication getAuthentication() {
        return authentication;
    }

    @Override
    public void setAuthentication(@Nullable HttpAuthentication authentication) {
        this.authentication = authentication;
    }
}
