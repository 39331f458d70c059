package com.welvelia.android.tv.remote.transport;

import a.a.a.g;

import android.os.Looper;

public class WsChannel extends BaseChannel {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WsChannel.class);

    /**
     * Subprotocol requested from the server; it matches the one LwsChannel asks for.
     */
    private static String[] PROTOCOLS = {"lws-bidirectional-protocol"};

    private a.a.a.d_2 socket = null;

    public WsChannel(ChannelType type, String server, boolean security) {
        super(type, server, security);
    }

    @Override
    public void connect(final ChannelListener listener) {
        // Only starts a new connection when none exists or the current one reports not open.
        if (socket == null || !socket.a()) {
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
                    socket = new a.a.a.d_2();
                    // If the connect call throws, the listener receives no callback.
                    try {
                        g options = new g();
                        options.a(false);
                        options.a(3000);
                        if (!socket.a()) {
                            socket.a(websock, PROTOCOLS, new a.a.a.c_2.a_2() {
                                @Override
                                public void a() {
                                    listener.onDisconnected(channelType);
                                }

                                @Override
                                public void a(String s) {
                                    listener.onMessage(channelType, s);
                                }

                                @Override
                                public void a(byte[] bytes) {
                                    // binary messages are ignored
                                }

                                @Override
                                public void b(byte[] bytes) {
                                    // binary messages are ignored
                                }

                                // Any close or failure code arrives here and reaches the listener
                                // only as onError.
                                @Override
                                public void a(int i, String s) {
                                    listener.onError(channelType);
                                }
                            }, options);
                        }
                    } catch (a.a.a.e_2 ex) {
                    }
                }
            }).start();
        }
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            socket.b();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null ? socket.a() : false;
    }

    @Override
    public void send(String request) {
        if (socket != null && socket.a()) {
            socket.a(request);
        }
    }

}
