/*
 * OkHttp interceptor that copies each outgoing request with its User-Agent set to the application
 * id from the given context, then passes the copy down the chain.
 */
package com.welvelia.android.tv.api.tv;

import com.welvelia.android.tv.service.AppContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header of every request.
 *
 */
public class UserAgentInterceptor implements Interceptor {

    private static final Logger LOG = LoggerFactory.getLogger(UserAgentInterceptor.class);


    private final AppContext userAgentProvider;


    /**
     * Constructor
     *
     * @param appContext User-Agent provider
     */
    public UserAgentInterceptor(AppContext appContext) {
        this.userAgentProvider = appContext;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();

        // header() replaces any existing User-Agent value rather than adding a second one, and
        // getAppId() is called anew for each request.
        final Request enhancedRequest = request.newBuilder()
                .header("User-Agent", userAgentProvider.getAppId())
                .build();

        // The original request is left as it is; only the rebuilt copy goes on to the next
        // interceptor or the network.
        return chain.proceed(enhancedRequest);
    }
}
