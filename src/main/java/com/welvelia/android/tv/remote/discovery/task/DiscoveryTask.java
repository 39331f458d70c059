/*
 * Shared state for discovery runnables, which write address and deviceType and then count down a
 * latch shared with their waiter.
 */
package com.welvelia.android.tv.remote.discovery.task;

import android.content.Context;

import com.welvelia.android.tv.model.remote.DecoderType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

public abstract class DiscoveryTask implements Runnable {

    private static Logger log = LoggerFactory.getLogger(DiscoveryTask.class);

    public InetAddress getAddress() {
        return this.address;
    }

    protected Context context;
    protected CountDownLatch latch;
    /**
     * Stays null until a subclass finds a host. Null means not found, and ParallelDiscovery reads
     * it after the latch opens.
     */
    protected InetAddress address;

    public DecoderType getDeviceType() {
        return deviceType;
    }

    protected DecoderType deviceType = null;

    public DiscoveryTask(Context context, CountDownLatch latch) {
        this.context = context;
        this.latch = latch;
        this.address = null;
    }
}
