// Stand-in for Autobahn|Android's WebSocketConnection (not served here): connects on a thread of its own over the
// websocket client of the AndroidAsync stand-in, and tells its handler on the main thread.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocketImpl;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

public class WebSocketConnection implements WebSocket {

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile WebSocketImpl socket;
    private volatile boolean connecting;

    public boolean isConnected() {
        return socket != null && socket.isOpen();
    }

    public void connect(String wsUri, final String[] wsSubprotocols, final ConnectionHandler handler,
                        final WebSocketOptions options) throws WebSocketException {
        if (isConnected() || connecting) {
            throw new WebSocketException("already connected");
        }
        final URI uri;
        try {
            uri = new URI(wsUri);
        } catch (Exception e) {
            throw new WebSocketException("invalid WebSockets URI");
        }
        if (!"ws".equals(uri.getScheme()) && !"wss".equals(uri.getScheme())) {
            throw new WebSocketException("unsupported scheme for WebSockets URI");
        }
        connecting = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final WebSocketImpl opened;
                try {
                    // Only the first subprotocol is offered in the handshake, whereas Autobahn
                    // sends the whole list.
                    String protocol = wsSubprotocols != null && wsSubprotocols.length > 0 ? wsSubprotocols[0] : null;
                    // Of the options, this stub reads only the connect timeout here and raw text
                    // delivery below; Autobahn also applies its frame and message size limits,
                    // client frame masking, UTF-8 validation and the receive timeout.
                    opened = WebSocketImpl.open(uri, protocol, "wss".equals(uri.getScheme()) ? SSLContext.getDefault() : null,
                            null, options.getSocketConnectTimeout());
                } catch (final Exception e) {
                    connecting = false;
                    post(handler, ConnectionHandler.CLOSE_CANNOT_CONNECT, e.toString());
                    return;
                }
                opened.setStringCallback(new com.koushikdutta.async.http.WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(final String s) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                if (options.getReceiveTextMessagesRaw()) {
                                    handler.onRawTextMessage(s.getBytes(StandardCharsets.UTF_8));
                                } else {
                                    handler.onTextMessage(s);
                                }
                            }
                        });
                    }
                });
                opened.setDataCallback(new DataCallback() {
                    @Override
                    public void onDataAvailable(DataEmitter emitter, final ByteBufferList bb) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                handler.onBinaryMessage(bb.getAllByteArray());
                            }
                        });
                    }
                });
                opened.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        // A lost connection is not retried in this stub, unlike Autobahn, which
                        // schedules a reconnect when its options set a reconnect interval.
                        post(handler, ex == null ? ConnectionHandler.CLOSE_NORMAL : ConnectionHandler.CLOSE_CONNECTION_LOST,
                                ex == null ? null : ex.toString());
                    }
                });
                socket = opened;
                connecting = false;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
                opened.start();
            }
        }, "websocket connect " + wsUri).start();
    }

    private void post(final ConnectionHandler handler, final int code, final String reason) {
        main.post(new Runnable() {
            @Override
            public void run() {
                handler.onClose(code, reason);
            }
        });
    }

    public void disconnect() {
        WebSocketImpl current = socket;
        if (current != null) {
            current.close();
        }
    }

    public void sendTextMessage(String payload) {
        WebSocketImpl current = socket;
        if (current != null) {
            current.send(payload);
        }
    }
}
