/*
 * Forwards network broadcasts to the application's lifecycle dispatcher on its task executor, not
 * on the broadcast thread. A Wi-Fi state change triggers dispatchStart, a connectivity change
 * triggers dispatchStop, and an RSSI change passes the new signal level to dispatchProgress.
 * Nothing is dispatched when the intent is null, the application context is not the app's
 * application class, or the application is not yet initialized.
 */
package com.welvelia.android.mobiletv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.welvelia.android.mobiletv.SFRTVApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WifiReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory
            .getLogger(WifiReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            // The action is held in a final local so the anonymous Runnable can still read it
            // after onReceive has returned.
            final String action = intent.getAction();
            Context applicationContext = context.getApplicationContext();
            if (context != null && applicationContext != null
                    && applicationContext instanceof SFRTVApplication) {

                final SFRTVApplication application = (SFRTVApplication) applicationContext;

                // Events that arrive before initialization are dropped, not queued for later.
                if (application.isInitialized()) {

                    // The action is compared inside the Runnable, so an action that matches none
                    // of the three branches still submits a task that does nothing.
                    application.getTaskExecutor().execute(new Runnable() {

                        @Override
                        public void run() {
                            if (WifiManager.WIFI_STATE_CHANGED_ACTION
                                    .equals(action)) {
                                application.getLifecycleDispatcher().dispatchStart();
                            }
                            else if (ConnectivityManager.CONNECTIVITY_ACTION
                                    .equals(action)) {
                                application.getLifecycleDispatcher().dispatchStop();
                            }
                            else if (WifiManager.RSSI_CHANGED_ACTION
                                    .equals(action)) {
                                // "newRssi" is the extra that WifiManager attaches to
                                // RSSI_CHANGED_ACTION. If it is missing, 0 is returned and that 0
                                // is still dispatched as progress.
                                int rssi = intent.getIntExtra("newRssi", 0);
                                application.getLifecycleDispatcher().dispatchProgress(rssi);
                            }
                        }
                    }, 0, 2);
                }

            }
        }

    }

}
