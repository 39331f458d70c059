package com.welvelia.android.tv.remote.discovery.task;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.welvelia.android.tv.remote.connection2.DeviceTypeResolver;
import com.welvelia.android.tv.remote.discovery.nsd.NsdDiscovery;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public class AvahiTask extends DiscoveryTask {

    private static final Logger log = LoggerFactory.getLogger(AvahiTask.class);

    /**
     * Field initializers run after super(context, latch), so context is already set here.
     */
    private NsdDiscovery discovery = new NsdDiscovery(context, "_ws._tcp.", new ServiceCallback() {
        @Override
        public void onResult(NsdServiceInfo info, InetAddress address) {
            // The address is written before any countDown, so a waiter released by the latch sees
            // it. Null marks a failure that counts down once.
            AvahiTask.this.address = address;
            // a found address releases the latch on its own
            if (address != null) {
                if (info != null) {
                    deviceType = DeviceTypeResolver.fromName(info.getServiceName());
                }
                latch.countDown();

            }
            latch.countDown();
        }
    });

    public AvahiTask(Context context, CountDownLatch latch) {
        super(context, latch);
        // This must come before run(), which may find a service at once.
        this.discovery.createResolveListener();
    }

    @Override
    public void run() {
        this.discovery.discover();
    }

    public void stop() {
        this.discovery.stopDiscovery();
    }

    public interface ServiceCallback {

        void onResult(NsdServiceInfo serviceInfo, InetAddress address);

    }

}
