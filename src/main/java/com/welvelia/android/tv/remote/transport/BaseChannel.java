/*
 * Holds the channel type, host and secure flag that subclasses use to build the scheme, host and
 * port they connect to.
 */
package com.welvelia.android.tv.remote.transport;

public abstract class BaseChannel implements RemoteChannel {

    protected ChannelType channelType = null;
    protected boolean secure = false;
    protected String host = null;

    public BaseChannel(ChannelType type, String server, boolean security) {
        channelType = type;
        host = server;
        secure = security;
    }
}
