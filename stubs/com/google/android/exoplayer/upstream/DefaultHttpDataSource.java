// Stand-in for ExoPlayer r1.x's DefaultHttpDataSource: the OkHttp source over one shared default client. The
// content type filter is not applied (the callers pass none).
package com.google.android.exoplayer.upstream;

import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;

import okhttp3.OkHttpClient;

public class DefaultHttpDataSource extends OkHttpDataSource {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate) {
        this(userAgent, contentTypePredicate, null);
    }

    public DefaultHttpDataSource(String userAgent, Object contentTypePredicate, TransferListener listener) {
        super(CLIENT, userAgent, listener);
    }
}
