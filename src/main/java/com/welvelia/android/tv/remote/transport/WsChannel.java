package com.welvelia.android.tv.remote.transport;

import de.tavendo.autobahn.WebSocketOptions;

import android.os.Looper;

public class WsChannel extends BaseChannel {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WsChannel.class);

    /**
     * Subprotocol requested from the server; it matches the one LwsChannel asks for.
     */
    private static String[] PROTOCOLS = {"lws-bidirectional-protocol"};

    private de.tavendo.autobahn.WebSocketConnection socket = null;

    public WsChannel(ChannelType type, String server, boolean security) {
        super(type, server, security);
    }

    @Override
    public void connect(final ChannelListener listener) {
        // Only starts a new connection when none exists or the current one reports not open.
        if (socket == null || !socket.isConnected()) {
            String address;
            if (secure) {
                address = "wss://" + host + ":";
            } else {
                address = "ws://" + host + ":";
            }
            switch (channelType) {
                case COMMAND:
                    address += "7682";
                    break;
                case NOTIFICATION:
                    address += "7684";
                    break;
            }
            final String websock = address;
            // Connecting runs on a new thread, so connect returns at once and socket may still be
            // the old value when the caller next checks it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Gives the worker thread a Looper; Android throws if a Handler is created on
                    // a thread without one.
                    Looper.prepare();
                    socket = new de.tavendo.autobahn.WebSocketConnection();
                    // If the connect call throws, the listener receives no callback.
                    try {
                        WebSocketOptions options = new WebSocketOptions();
                        options.setReceiveTextMessagesRaw(false);
                        options.setSocketConnectTimeout(3000);
                        if (!socket.isConnected()) {
                            socket.connect(websock, PROTOCOLS, new de.tavendo.autobahn.WebSocket.ConnectionHandler() {
                                @Override
                                public void onOpen() {
                                    listener.onConnected(channelType);
                                }

                                @Override
                                public void onTextMessage(String s) {
                                    listener.onMessage(channelType, s);
                                }

                                @Override
                                public void onRawTextMessage(byte[] bytes) {
                                    // binary messages are ignored
                                }

                                @Override
                                public void onBinaryMessage(byte[] bytes) {
                                    // binary messages are ignored
                                }

                                // Any close or failure code arrives here and reaches the listener
                                // only as onError.
                                @Override
                                public void onClose(int i, String s) {
                                    listener.onError(channelType);
                                }
                            }, options);
                        }
                    } catch (de.tavendo.autobahn.WebSocketException ex) {
                    }
                }
            }).start();
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null ? socket.isConnected() : false;
    }

    @Override
    public void send(String request) {
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(request);
        }
    }

}
