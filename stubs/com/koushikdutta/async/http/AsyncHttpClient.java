// Stand-in for AndroidAsync's AsyncHttpClient (not served here): opens websockets, each on a thread of its own,
// and tells the callback on that thread.
package com.koushikdutta.async.http;

import java.net.URI;

public class AsyncHttpClient {

    public interface WebSocketConnectCallback {
        void onCompleted(Exception ex, WebSocket webSocket);
    }

    private static final AsyncHttpClient DEFAULT = new AsyncHttpClient();

    private final AsyncSSLSocketMiddleware sslSocketMiddleware = new AsyncSSLSocketMiddleware();

    public static AsyncHttpClient getDefaultInstance() {
        return DEFAULT;
    }

    public AsyncSSLSocketMiddleware getSSLSocketMiddleware() {
        return sslSocketMiddleware;
    }

    /**
     * Returns nothing in this stub, unlike AndroidAsync, whose websocket() returns a Future of the
     * websocket that can be cancelled.
     */
    public void websocket(final AsyncHttpRequest request, final String protocol, final WebSocketConnectCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebSocketImpl webSocket;
                try {
                    URI uri = URI.create(request.getUri().toString());
                    boolean secure = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme());
                    // A connect timeout of 0 waits without limit here, while AndroidAsync applies
                    // the request's timeout.
                    webSocket = WebSocketImpl.open(uri, protocol, secure ? sslSocketMiddleware.sslContext() : null,
                            sslSocketMiddleware.hostnameVerifier(), 0);
                } catch (Exception e) {
                    callback.onCompleted(e, null);
                    return;
                }
                callback.onCompleted(null, webSocket);
                webSocket.start();
            }
        }, "websocket " + request.getUri()).start();
    }
}
