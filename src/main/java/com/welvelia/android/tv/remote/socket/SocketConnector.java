/*
 * Opens a blocking TCP channel to host and port with keep-alive and a one-second linger, or throws
 * a CONNECTION_ERROR RemoteControlException when the attempt fails.
 */
package com.welvelia.android.tv.remote.socket;

import com.welvelia.android.tv.service.RemoteControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SocketConnector {

    private static final Logger LOG = LoggerFactory.getLogger(SocketConnector.class);

    public static SocketChannel connect(final String host, final int port, final int connectTimeout) throws RemoteControl.RemoteControlException {
        int retries = 0;
        // Exactly one attempt is made, since retries starts at 0 and the bound is 1; each attempt
        // uses a fresh channel.
        while (retries < 1) {
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(true);
                channel.socket().setSoTimeout(0);
                channel.socket().setSoLinger(true, 1);
                channel.socket().setKeepAlive(true);
                InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
                channel.connect(inetSocketAddress);
                final long start = System.currentTimeMillis();
                long elapsedTime = 0;
                // Polls every 300 ms until finishConnect reports success or connectTimeout ms
                // pass; in blocking mode connect returns only once connected or throws, so this
                // normally exits at once.
                while (!channel.finishConnect() && elapsedTime < connectTimeout) {
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Can ignore
                    }
                    elapsedTime = System.currentTimeMillis() - start;
                }
                if (channel.finishConnect()) {
                    return channel;
                }
            } catch (Exception e) {
                // Any failure, such as an unresolved host or a refused connection, is only logged
                // here; the cause is not carried into the thrown exception.
                LOG.debug("Connection attempt failed", e);
            }
            // A channel that did not connect is closed before the next attempt or the throw.
            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    LOG.debug("Closing channel failed", e);
                }
            }
            retries++;
        }
        throw new RemoteControl.RemoteControlException(RemoteControl.RemoteControlException.RemoteControlErrorCode.CONNECTION_ERROR);
    }
}
