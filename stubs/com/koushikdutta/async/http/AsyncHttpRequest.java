// Stand-in for AndroidAsync's AsyncHttpRequest (not served here): the address and method of a request.
package com.koushikdutta.async.http;

import android.net.Uri;

public class AsyncHttpRequest {

    private final Uri uri;
    private final String method;

    public AsyncHttpRequest(Uri uri, String method) {
        this.uri = uri;
        this.method = method;
    }

    public Uri getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    /** The stand-in writes no request log. */
    public void setLogging(String tag, int level) {
    }
}
