/*
 * Fetches the active network's info, sleeping and retrying while the system reports none, and
 * throws NetworkException once the retries run out. isNetworkAvailable instead answers from a
 * single check without waiting.
 */
package com.welvelia.android.util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkHelper {

    private static final Logger logger = LoggerFactory.getLogger(NetworkHelper.class);

    public static NetworkInfo getActiveNetworkInfo(Context context) throws NetworkException {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both public overloads start the retry count at zero.
        return getActiveNetworkInfoWithRetry(connectivityManager, 0);
    }

    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager connectivityManager) throws NetworkException {
        return getActiveNetworkInfoWithRetry(connectivityManager, 0);
    }

    /**
     * Recurses with retryCount 0, 1 and 2, each sleeping three seconds before trying again. A
     * network that never appears therefore costs four queries and about nine seconds before the
     * throw at retryCount 3.
     */
    private static NetworkInfo getActiveNetworkInfoWithRetry(ConnectivityManager connectivityManager, int retryCount) throws NetworkException {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            if (retryCount > 2) {
                throw new NetworkException("Max number of retry reach (" + 2 + ")");
            } else {
                retryCount++;
                // An interrupt cuts the waits short and stays set on the thread; the retries continue.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                networkInfo = getActiveNetworkInfoWithRetry(connectivityManager, retryCount);
            }
        }
        return networkInfo;
    }

    /**
     * Whether a network is connected now, without waiting for one.
     */
    public static boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is present but not yet connected, such as one still connecting, counts as
        // unavailable.
        return networkInfo != null && networkInfo.isConnected();
    }

}
