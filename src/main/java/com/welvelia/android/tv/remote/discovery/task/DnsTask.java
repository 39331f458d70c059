/*
 * Looks up a fixed host name on its own thread and sets the device type and address when the
 * lookup succeeds.
 */
package com.welvelia.android.tv.remote.discovery.task;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.remote.connection2.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;

public class DnsTask extends DiscoveryTask {

    private static final Logger log = LoggerFactory.getLogger(DnsTask.class);


    public DnsTask(CountDownLatch latch) {
        super(null, latch);
    }

    @Override
    public void run() {
        address = NetworkUtils.resolveHost("websocket.decoder.example");
        // a found address releases the latch on its own
        if (address != null) {
            deviceType = DecoderType.DECODEUR_FIBRE_ONE_BOX;
            latch.countDown();
        }
        // Runs on every path, so a failed lookup still counts down once and the count of two opens
        // only if the other task also reports.
        latch.countDown();
    }
}
