/*
 * Finds the device by resolving a fixed host name on a new background thread. The registered
 * listener gets exactly one onDeviceFound call, from that thread.
 */
package com.welvelia.android.tv.remote.discovery2;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;
import com.welvelia.android.tv.service.DeviceDiscovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;

public class DnsDiscovery implements DeviceDiscovery {

    private static final Logger log = LoggerFactory.getLogger(DnsDiscovery.class);


    @Override
    public void registerListener(DiscoveryListener listener) {
        // Each registration starts its own thread, so registerListener returns before any result
        // arrives.
        Thread thread = new Thread(new HostResolveTask(listener));
        thread.start();

    }

    private static class HostResolveTask implements Runnable {

        public HostResolveTask(DiscoveryListener listener) {
            this.listener = listener;
        }

        DiscoveryListener listener;

        @Override
        public void run() {
            InetAddress address = NetworkUtils.resolveHost("websocket.decoder.example");
            if (address != null) {
                listener.onDeviceFound(DecoderType.DECODEUR_FIBRE_ONE_BOX, address, DiscoveryMethod.DNS);
            } else {
                // Failure is reported as three nulls rather than by skipping the call, so the
                // listener always hears back.
                listener.onDeviceFound(null, null, null);
            }

        }
    }
}
