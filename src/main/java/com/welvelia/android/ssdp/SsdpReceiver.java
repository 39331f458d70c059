package com.welvelia.android.ssdp;

import android.text.TextUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;

/**
 * Thread in charge of receiving multicast packets from SSDP devices.
 */
public class SsdpReceiver extends Thread {

    /** The tag for log purposes. */
    private static final String TAG = SsdpReceiver.class.getSimpleName();

    /** The dedicated socket. */
    private final DatagramSocket socket;

    /** The listener used when SSDP packets are received. */
    private final SsdpListener listener;

    /** The stop flag. */
    private boolean stopped;

    /**
     * @param socket the socket the packets are received on
     * @param listener the listener notified of the devices found
     * @see Thread#Thread(String)
     */
    public SsdpReceiver(final DatagramSocket socket, final SsdpListener listener) {
        super(SsdpReceiver.TAG);
        this.socket = socket;
        this.listener = listener;
    }

    @Override
    public void run() {
        final List<String> uuidList = new LinkedList<String>();

        try {
            // A datagram longer than 1024 bytes is truncated to fit the buffer, and its tail is
            // lost before parsing. The buffer is reused for every packet.
            final byte[] buffer = new byte[1024];
            while (!this.stopped) {
                final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                this.socket.receive(packet);

                // Decoded with the platform default charset.
                final String content = new String(packet.getData(), 0, packet.getLength());
                final SsdpResponse response = SsdpResponse.parse(content);
                if (response != null) {
                    final String[] parts = TextUtils.split(response.getUsn(), "::");
                    if (parts.length > 0) {
                        // Devices are deduplicated by the part of the USN before "::" for the
                        // whole run. Only the first AV or DIAL response for a uuid is reported,
                        // and later ones are ignored even if their type differs.
                        final String uuid = parts[0];
                        if (response.getServiceType() == SsdpResponse.ServiceType.AV
                                || response.getServiceType() == SsdpResponse.ServiceType.DIAL) {
                            if (!uuidList.contains(uuid)) {
                                uuidList.add(uuid);
                                this.listener.onDeviceFound(response);
                            }
                        }
                    }
                }
            }
        } catch (final IOException ex) {
            // receive() blocks until a packet arrives, so the loop ends through an IOException:
            // the close done by interrupt(), a socket timeout if one is set, or any other socket
            // error.
            if (!this.stopped) {
                if (!(ex instanceof SocketTimeoutException)) {
                    // an unexpected socket error ends the reception
                }
            }
        }
        // Reached on every IOException exit as well as after a stop, so listeners always get a
        // final signal in those cases.
        this.listener.onFinished();
    }

    @Override
    public void interrupt() {
        // The flag is set before the socket is closed so that run() sees the resulting exception
        // as a requested stop. Closing is what unblocks receive(), which the thread interrupt
        // alone does not do.
        this.stopped = true;
        this.socket.close();
        super.interrupt();
    }
}
