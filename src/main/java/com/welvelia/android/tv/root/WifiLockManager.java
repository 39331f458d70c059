/*
 * Keeps one full-mode Wi-Fi lock per mode string, created on the first request and reused
 * afterwards, so acquire and release for the same string act on the same lock object.
 */
package com.welvelia.android.tv.root;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiLockManager {

    private static final Logger log = LoggerFactory.getLogger(WifiLockManager.class);
    private final Context context;
    private HashMap<String, WifiLock> wifiLocks;

    public WifiLockManager(Context ctx) {
        context = ctx;
        wifiLocks = new HashMap<>();
    }

    private WifiLock getWifiLock(String wifimode) {
        WifiLock volatileWifiLock;
        volatileWifiLock = wifiLocks.get(wifimode);
        if (volatileWifiLock == null) {
            volatileWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "mywificastlock");
            // Not reference counted: several acquire calls are undone by a single release.
            volatileWifiLock.setReferenceCounted(false);
            wifiLocks.put(wifimode, volatileWifiLock);
        }

        return volatileWifiLock;
    }

    public void acquireWifiLock(String wifiStr) {
        WifiLock volatileWifiLock = getWifiLock(wifiStr);
        if (volatileWifiLock != null) {
            volatileWifiLock.acquire();
        }
    }

    public void releaseWifiLock(String wifiStr) {
        // Releasing a string that was never acquired still creates and stores its lock, which is
        // not held, so nothing is released.
        WifiLock volatileWifiLock = getWifiLock(wifiStr);
        if ((volatileWifiLock != null) && volatileWifiLock.isHeld()) {
            volatileWifiLock.release();
        }
    }

}
