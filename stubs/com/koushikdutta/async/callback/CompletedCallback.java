// Stand-in for AndroidAsync's CompletedCallback (not served here): told when something ends, with the error if any.
package com.koushikdutta.async.callback;

public interface CompletedCallback {
    void onCompleted(Exception ex);
}
