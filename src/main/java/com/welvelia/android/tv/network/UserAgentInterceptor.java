/*
 * OkHttp interceptor that builds a copy of each outgoing request with a fixed User-Agent and sends
 * that copy down the chain. Request.Builder.header replaces any User-Agent already set rather than
 * adding a second one.
 */
package com.welvelia.android.tv.network;

import okhttp3.Response;
import okhttp3.Interceptor;

import com.welvelia.android.tv.service.AppContext;

import org.slf4j.LoggerFactory;

import java.io.IOException;

public class UserAgentInterceptor implements Interceptor {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(UserAgentInterceptor.class);

    private final AppContext config;

    public UserAgentInterceptor(AppContext config) {
        this.config = config;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // forces the User-Agent header on every request
        return chain.proceed(chain.request().newBuilder()
                .header("User-Agent", "SFRWebkitLauncher")
                .build());
    }
}
