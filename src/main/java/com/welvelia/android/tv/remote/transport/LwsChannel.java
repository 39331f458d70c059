package com.welvelia.android.tv.remote.transport;

import com.a.a.c.v;
import com.a.a.j;
import com.a.a.l;
import com.welvelia.android.tv.remote.connection2.RemoteConstants;
import com.welvelia.android.tv.remote.connection2.SslSettings;

public class LwsChannel extends BaseChannel {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LwsChannel.class);

    private v socket = null;

    public LwsChannel(ChannelType type, String server, boolean security) {
        super(type, server, security);
    }

    @Override
    public void connect(final ChannelListener listener) {
        // Only opens a new socket when none exists or the current one reports not open; otherwise
        // the call does nothing.
        if (socket == null || !socket.i()) {
            String address;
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

            com.a.a.c.c_2 request = new com.a.a.c.c_2(address);
            request.b(null, 7);
            com.a.a.c.a_2 client = com.a.a.c.a_2.a();
            // The SslSettings values are handed to the client only when
            // RemoteConstants.USE_LOCAL_CACHE is set.
            if (RemoteConstants.USE_LOCAL_CACHE) {
                client.b().a(SslSettings.sslContext);
                client.b().a(SslSettings.trustManagers);
                client.b().a(SslSettings.hostnameVerifier());
            }
            // The connection requests the "lws-bidirectional-protocol" subprotocol, the same one
            // WsChannel uses.
            client.a(request, "lws-bidirectional-protocol", new com.a.a.c.a_2.b_2() {
                @Override
                public void a(Exception ex, v webSocket) {
                    if (webSocket != null) {
                        socket = webSocket;
                        socket.a(new v.b_2() {
                            @Override
                            public void a(final String message) {
                                listener.onMessage(channelType, message);
                            }
                        });
                        socket.a(new com.a.a.a.d_2() {
                            @Override
                            public void a(l data, j info) {
                                // binary data is ignored
                            }
                        });
                        // Any socket error reaches the listener as onError with no details.
                        socket.a(new com.a.a.a.a_2() {
                            @Override
                            public void a(Exception ex) {
                                listener.onError(channelType);
                            }
                        });
                        listener.onDisconnected(channelType);
                    } else {
                        listener.onConnected(channelType);
                    }
                }
            });
        }
    }

    @Override
    public void disconnect() {
        // Does nothing if connect never produced a socket.
        if (socket != null) {
            socket.d();
        }
    }

    @Override
    public boolean isConnected() {
        // False before any socket exists.
        return socket != null ? socket.i() : false;
    }

    @Override
    public void send(String request) {
        // Requests made while not connected are dropped without notice.
        if (socket != null && socket.i()) {
            socket.a(request);
        }
    }
}
