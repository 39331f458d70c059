/*
 * Reacts to a push token refresh by starting the app's service declared with the alerting alert
 * label; if no such service is found, the refresh is ignored.
 */
package com.welvelia.android.alerting.push;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.welvelia.android.alerting.R;
import com.welvelia.android.alerting.intent.AlertServiceLocator;

/**
 * Listener appelle si l'ID de push du device change.
 */
public final class AlertInstanceIDListenerService extends InstanceIDListenerService {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AlertInstanceIDListenerService.class);

    @Override
    public void onTokenRefresh() {
        // The lookup scans this package's declared services and yields null if none carries that
        // label or its class cannot be loaded.
        Intent intent = AlertServiceLocator.findServiceIntent(this, R.string.alerting_alert_label);
        if (intent != null) {
            startService(intent);
        }
    }
}
