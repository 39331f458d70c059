/*
 * Finds a device by browsing DNS-SD with the platform NsdManager for one service type and reports
 * to a ServiceCallback. Call createResolveListener before discover, so that found services can be
 * resolved. discover stops any earlier browse, builds a fresh discovery listener and starts
 * browsing. The first found service ends browsing. A matching one is resolved, and the callback
 * gets its info and host. Each failure or loss reports null info and a null address.
 */
package com.welvelia.android.tv.remote.discovery.nsd;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdManager.DiscoveryListener;
import android.net.nsd.NsdManager.ResolveListener;
import android.net.nsd.NsdServiceInfo;

import com.welvelia.android.tv.remote.discovery.task.AvahiTask.ServiceCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsdDiscovery {

    private static final Logger log = LoggerFactory.getLogger(NsdDiscovery.class);

    Context context;
    ResolveListener resolveListener;
    DiscoveryListener discoveryListener;
    private String serviceType;
    private ServiceCallback callback;

    NsdManager nsdManager;

    public NsdDiscovery(Context context, String serviceType, ServiceCallback callback) {
        this.context = context;
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.serviceType = serviceType;
        this.callback = callback;
    }

    public void startDiscovery() {

        this.discoveryListener = new DiscoveryListener() {

            @Override
            public void onDiscoveryStarted(String regType) {
            }

            @Override
            public void onServiceFound(NsdServiceInfo info) {

                // The reported type must equal the constructor's string exactly, or no resolve is
                // attempted.
                if (info.getServiceType().equals(serviceType)) {
                    try {
                        nsdManager.resolveService(info, resolveListener);
                    } catch (IllegalArgumentException e) {
                    }
                }
                // Runs whether or not the type matched, so browsing ends after the first found
                // service.
                stopDiscovery();
            }

            @Override
            public void onServiceLost(NsdServiceInfo info) {
                // Null info and a null address mark a failure, which AvahiTask counts down once.
                if (callback != null) {
                    callback.onResult(null, null);
                }
                stopDiscovery();
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onStartDiscoveryFailed(String regType, int errorCode) {
                if (callback != null) {
                    callback.onResult(null, null);
                }
                stopDiscovery();
            }

            @Override
            public void onStopDiscoveryFailed(String regType, int errorCode) {
                // This callback does not clear the fields, so a later stopDiscovery tries to stop
                // again.
                if (callback != null) {
                    callback.onResult(null, null);
                }
            }
        };


    }

    /**
     * Must run before discover: stopDiscovery clears this listener, so it has to be rebuilt for
     * each later resolve.
     */
    public void createResolveListener() {
        this.resolveListener = new ResolveListener() {

            @Override
            public void onResolveFailed(NsdServiceInfo info,
                                        int errorCode) {
                if (callback != null) {
                    callback.onResult(null, null);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                if (callback != null) {
                    callback.onResult(serviceInfo, serviceInfo.getHost());
                }
            }
        };
    }

    /**
     * stopDiscovery first makes discover safe to call again, since each discoverServices call
     * needs a new listener.
     */
    public void discover() {
        //Stop currently running service discoveries and start again
        stopDiscovery();
        startDiscovery();
        nsdManager.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, this.discoveryListener);
    }

    public void stopDiscovery() {
        // Null means nothing is running, so stopping twice or before any discover does nothing.
        if (this.discoveryListener != null) {
            try {
                this.nsdManager.stopServiceDiscovery(this.discoveryListener);
            } catch (IllegalArgumentException e) {

            }
            // Clearing both fields turns a later stopDiscovery into a no-op.
            this.discoveryListener = null;
            this.resolveListener = null;

        }

    }
}
