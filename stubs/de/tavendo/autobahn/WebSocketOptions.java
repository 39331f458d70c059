// Stand-in for Autobahn|Android's WebSocketOptions (not served here): the options of a connection that the code
// sets.
package de.tavendo.autobahn;

public class WebSocketOptions {

    private boolean receiveTextMessagesRaw;
    private int socketConnectTimeout = 6000;

    /** When set, text messages are handed over as their UTF-8 bytes (onRawTextMessage). */
    public void setReceiveTextMessagesRaw(boolean enabled) {
        receiveTextMessagesRaw = enabled;
    }

    public boolean getReceiveTextMessagesRaw() {
        return receiveTextMessagesRaw;
    }

    public void setSocketConnectTimeout(int timeoutMs) {
        socketConnectTimeout = timeoutMs;
    }

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }
}
