// Stand-in for AndroidAsync's WebSocket (not served here): an open websocket, its messages and its end.
package com.koushikdutta.async.http;

import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;

public interface WebSocket extends DataEmitter {

    interface StringCallback {
        void onStringAvailable(String s);
    }

    void send(String string);

    void setStringCallback(StringCallback callback);

    void setDataCallback(DataCallback callback);

    void setClosedCallback(CompletedCallback callback);

    boolean isOpen();

    void close();
}
