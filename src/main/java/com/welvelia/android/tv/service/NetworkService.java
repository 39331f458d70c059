package com.welvelia.android.tv.service;

import android.content.Context;

import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of the device's connection, read when a screen warns about an unstable network.
 */
public class NetworkService {

    private final Context context;

    public NetworkService(Context context) {
        this.context = context;
    }

    /**
     * Reads the connection state now; each call gives a new status.
     */
    public Status getStatus() {
        List<String> reasons = new ArrayList<>();
        if (NetworkUtils.isAirplaneModeOn(context)) {
            reasons.add("airplane_mode");
        }
        if (!NetworkUtils.isEthernetConnected(context) && !NetworkUtils.isWifiConnected(context)) {
            reasons.add(NetworkUtils.isMobileConnected(context, false) ? "mobile_network" : "no_connection");
        }
        if (NetworkUtils.isRoaming(context)) {
            reasons.add("roaming");
        }
        return new Status(reasons);
    }

    public static class Status {

        private final List<String> unstableReasons;

        Status(List<String> unstableReasons) {
            this.unstableReasons = unstableReasons;
        }

        /**
         * Why the connection may not carry video well; empty when it is a fixed-line connection.
         */
        public List<String> getUnstableReasons() {
            return unstableReasons;
        }
    }
}
