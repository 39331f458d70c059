/*
 * Opens a WebSocket to the box with the Autobahn client on the port fixed by the channel type and
 * turns its events into ChannelListener calls. connect runs under the object lock and starts a
 * worker thread that prepares a Looper, creates the connection and loops until onClose quits it.
 * The connecting flag blocks overlapping connects until open, close or a thrown connect error
 * clears it through connectDone, and the volatile closing flag separates a requested close from a
 * failure.
 */
package com.welvelia.android.tv.remote.transport;

import de.tavendo.autobahn.WebSocketOptions;

import android.os.Looper;

public class WsChannel extends BaseChannel {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WsChannel.class);

    /**
     * Subprotocol offered in the handshake, the same one LwsChannel requests.
     */
    private static String[] PROTOCOLS = {"lws-bidirectional-protocol"};

    private volatile de.tavendo.autobahn.WebSocketConnection socket = null;

    /**
     * Read and written only while holding the object's lock, in connect and connectDone.
     */
    private boolean connecting = false;

    private volatile boolean closing = false;

    public WsChannel(ChannelType type, String server, boolean security) {
        super(type, server, security);
    }

    @Override
    public synchronized void connect(final ChannelListener listener) {
        // Only starts a new connection when none exists or is being set up, or the current one reports not open.
        if (!connecting && (socket == null || !socket.isConnected())) {
            connecting = true;
            // Reset so a disconnect() on an earlier connection does not make a later failure look
            // like a requested close.
            closing = false;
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
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The new thread has no Looper of its own; preparing one here gives it the
                    // message loop that runs after connect until onClose quits it.
                    Looper.prepare();
                    final Looper looper = Looper.myLooper();
                    // socket is assigned before the handshake finishes, so isConnected() and
                    // send() see an unconnected socket until onOpen.
                    socket = new de.tavendo.autobahn.WebSocketConnection();
                    // If the connect call throws, the listener receives onError.
                    try {
                        WebSocketOptions options = new WebSocketOptions();
                        // With raw text off, incoming text arrives as a String through
                        // onTextMessage, the only text path that is forwarded.
                        options.setReceiveTextMessagesRaw(false);
                        options.setSocketConnectTimeout(3000);
                        if (!socket.isConnected()) {
                            socket.connect(websock, PROTOCOLS, new de.tavendo.autobahn.WebSocket.ConnectionHandler() {
                                @Override
                                public void onOpen() {
                                    // Clearing connecting on open lets a later connect() start
                                    // again once this connection drops.
                                    connectDone();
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

                                // The close that disconnect() asks for reaches the listener as
                                // onDisconnected; any other close or failure as onError.
                                @Override
                                public void onClose(int i, String s) {
                                    connectDone();
                                    looper.quit();
                                    if (closing) {
                                        listener.onDisconnected(channelType);
                                    } else {
                                        listener.onError(channelType);
                                    }
                                }
                            }, options);
                            // Blocks until looper.quit() in onClose; if connect throws, the loop
                            // is never entered and the thread ends after reporting onError.
                            Looper.loop();
                        }
                    } catch (de.tavendo.autobahn.WebSocketException ex) {
                        LOG.error("WebSocket connect failed", ex);
                        connectDone();
                        listener.onError(channelType);
                    }
                }
            }).start();
        }
    }

    private synchronized void connectDone() {
        connecting = false;
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            // closing is set before disconnect() so onClose reports onDisconnected instead of
            // onError.
            closing = true;
            socket.disconnect();
        }
    }

    @Override
    public boolean isConnected() {
        return socket != null ? socket.isConnected() : false;
    }

    @Override
    public void send(String request) {
        // Messages are dropped without notice unless the socket reports connected.
        if (socket != null && socket.isConnected()) {
            socket.sendTextMessage(request);
        }
    }

}
