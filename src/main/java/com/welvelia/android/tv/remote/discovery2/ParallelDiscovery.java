/*
 * Runs the DNS and NSD tasks on two threads against one latch of count two, and blocks the caller
 * until the latch opens or the timeout ends. It then reports exactly one result on the calling
 * thread, in this order: NSD, then DNS, then three nulls.
 */
package com.welvelia.android.tv.remote.discovery2;

import android.content.Context;

import com.welvelia.android.tv.remote.discovery.task.AvahiTask;
import com.welvelia.android.tv.remote.discovery.task.DnsTask;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.DeviceDiscovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ParallelDiscovery implements DeviceDiscovery {

    private static final Logger log = LoggerFactory.getLogger(ParallelDiscovery.class);

    private Context context;
    private Long timeoutMs;

    public ParallelDiscovery(Context context, Long timeoutMs) {
        this.context = context;
        if (timeoutMs != null) {
            this.timeoutMs = timeoutMs;
        } else {
            // A null timeout falls back to five seconds.
            this.timeoutMs = 5000L;
        }

    }

    public ParallelDiscovery(AppContext ctx, Long timeoutMs) {
        this(ctx.getApplication(), timeoutMs);
    }

    @Override
    public void registerListener(DiscoveryListener listener) {

        // A found address counts down twice and opens the latch alone. A failure counts down once,
        // so both tasks must fail before it opens without a find.
        final CountDownLatch latch = new CountDownLatch(2);

        DnsTask dnsT = new DnsTask(latch);
        AvahiTask avahiT = new AvahiTask(context, latch);

        Thread dnsThread = new Thread(dnsT);
        Thread avahiThread = new Thread(avahiT);
        dnsThread.start();
        avahiThread.start();
        System.currentTimeMillis();
        try {
            // Returns on release or after timeoutMs. An interrupt is swallowed, and either way the
            // addresses are checked as they stand.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        // an avahi result is preferred over the dns one
        if (avahiT.getAddress() != null) {
            dnsThread.interrupt();
            listener.onDeviceFound(avahiT.getDeviceType(), avahiT.getAddress(), DiscoveryMethod.AVAHI);
            avahiT.stop();

        } else if (dnsT.getAddress() != null) {
            avahiT.stop();
            listener.onDeviceFound(dnsT.getDeviceType(), dnsT.getAddress(), DiscoveryMethod.DNS);
        } else {
            avahiT.stop();
            // Neither task set an address in time, so the listener gets all nulls.
            listener.onDeviceFound(null, null, null);

        }

    }
}
