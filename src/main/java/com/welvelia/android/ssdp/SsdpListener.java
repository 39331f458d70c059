package com.welvelia.android.ssdp;

/**
 * Callback notified of the SSDP responses received.
 */
public interface SsdpListener {

    /**
     * Called at most once per device uuid in each SsdpReceiver run.
     */
    void onDeviceFound(SsdpResponse response);

    /**
     * Called when reception ends, whether it was stopped or hit a socket error.
     */
    void onFinished();
}
