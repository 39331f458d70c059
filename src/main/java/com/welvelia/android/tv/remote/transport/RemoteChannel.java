/*
 * Contract for one connection to the box: connect with a listener, send text, check the link and
 * disconnect.
 */
package com.welvelia.android.tv.remote.transport;

public interface RemoteChannel {

    enum ChannelType {
        COMMAND,
        NOTIFICATION
    }

    void connect(final ChannelListener listener);

    void disconnect();

    void send(final String request);

    boolean isConnected();
}
