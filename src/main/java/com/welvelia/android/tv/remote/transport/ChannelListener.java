/*
 * Receives connection events and text messages from a RemoteChannel, each tagged with the channel
 * type that raised it.
 */
package com.welvelia.android.tv.remote.transport;

public interface ChannelListener {
    void onConnected(RemoteChannel.ChannelType type);

    void onMessage(RemoteChannel.ChannelType type, String message);

    void onDisconnected(RemoteChannel.ChannelType type);

    void onError(RemoteChannel.ChannelType type);
}
