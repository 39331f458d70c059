/*
 * Opens a WebSocket to the box through AndroidAsync on the port fixed by the channel type and
 * turns socket events into ChannelListener calls. connect starts the handshake asynchronously; its
 * callback stores the socket and installs text, binary and close handlers before reporting
 * onConnected. The volatile closing flag, set by disconnect, lets the close handler tell a
 * requested close from a failure, and send and isConnected both go through the stored socket.
 */
package com.welvelia.android.tv.remote.transport;

import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.welvelia.android.tv.remote.connection2.RemoteConstants;
import com.welvelia.android.tv.remote.connection2.SslSettings;

public class LwsChannel extends BaseChannel {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LwsChannel.class);

    private WebSocket socket = null;

    private volatile boolean closing = false;

    public LwsChannel(ChannelType type, String server, boolean security) {
        super(type, server, security);
    }

    @Override
    public void connect(final ChannelListener listener) {
        // When the current socket is open the call does nothing, and the listener gets no
        // onConnected.
        if (socket == null || !socket.isOpen()) {
            // Cleared so a disconnect() on an earlier socket does not make a later failure look
            // like a requested close.
            closing = false;
            String address;
            // The handshake starts as an HTTP GET, so the scheme is http or https rather than ws
            // or wss; COMMAND then takes port 7682 and NOTIFICATION 7684.
            if (secure) {
                address = "https://" + host + ":";
            } else {
                address = "http://" + host + ":";
            }
            switch (channelType) {
                case COMMAND:
                    address += "7682";
                    break;
                case NOTIFICATION:
                    address += "7684";
                    break;
            }

            com.koushikdutta.async.http.AsyncHttpRequest request = new com.koushikdutta.async.http.AsyncHttpGet(address);
            request.setLogging(null, 7);
            com.koushikdutta.async.http.AsyncHttpClient client = com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance();
            // When USE_LOCAL_CACHE is set, the SSL context, trust managers and hostname verifier
            // from SslSettings are applied to the client from getDefaultInstance before the
            // websocket request is made.
            if (RemoteConstants.USE_LOCAL_CACHE) {
                client.getSSLSocketMiddleware().setSSLContext(SslSettings.sslContext);
                client.getSSLSocketMiddleware().setTrustManagers(SslSettings.trustManagers);
                client.getSSLSocketMiddleware().setHostnameVerifier(SslSettings.hostnameVerifier());
            }
            // Offers the "lws-bidirectional-protocol" subprotocol; the connected socket or failure
            // arrives on the callback below, not as a return value.
            client.websocket(request, "lws-bidirectional-protocol", new com.koushikdutta.async.http.AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    // A null webSocket means the handshake failed; the exception is not inspected
                    // and the listener only gets onError.
                    if (webSocket != null) {
                        socket = webSocket;
                        socket.setStringCallback(new WebSocket.StringCallback() {
                            @Override
                            public void onStringAvailable(final String message) {
                                listener.onMessage(channelType, message);
                            }
                        });
                        socket.setDataCallback(new com.koushikdutta.async.callback.DataCallback() {
                            @Override
                            public void onDataAvailable(DataEmitter data, ByteBufferList info) {
                                // binary data is ignored
                            }
                        });
                        // The close that disconnect() asks for reaches the listener as onDisconnected;
                        // a close by the box or a socket error reaches it as onError.
                        socket.setClosedCallback(new com.koushikdutta.async.callback.CompletedCallback() {
                            @Override
                            public void onCompleted(Exception ex) {
                                if (closing) {
                                    listener.onDisconnected(channelType);
                                } else {
                                    listener.onError(channelType);
                                }
                            }
                        });
                        listener.onConnected(channelType);
                    } else {
                        listener.onError(channelType);
                    }
                }
            });
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            // closing is set before close() so the closed callback, which reads it, reports
            // onDisconnected.
            closing = true;
            socket.close();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null ? socket.isOpen() : false;
    }

    @Override
    public void send(String request) {
        // Requests made while no socket is open are dropped without notice.
        if (socket != null && socket.isOpen()) {
            socket.send(request);
        }
    }
}
