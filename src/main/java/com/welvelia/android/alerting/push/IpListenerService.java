/*
 * Forwards each received push message to the app's alert service: the payload is wrapped in a
 * PushMessage, the sender is recorded, and the service is started with a fixed action and the
 * merged data under a fixed extra key; without a matching service the message is dropped.
 */
package com.welvelia.android.alerting.push;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.welvelia.android.alerting.R;
import com.welvelia.android.alerting.intent.AlertServiceLocator;

/**
 * Service recevant les push (depuis GCM).
 */
public final class IpListenerService extends GcmListenerService {


    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(IpListenerService.class);

    @Override
    public void onMessageReceived(String s, Bundle bundle) {

        PushMessage m = new PushMessage(bundle);
        // PushMessage wraps the given bundle itself, so the sender is written under "from" into
        // the received bundle.
        m.setFrom(s);

        Intent intent = AlertServiceLocator.findServiceIntent(this, R.string.alerting_alert_label);

        if (intent != null) {
            intent.setAction("com.welvelia.android.alerting.ALERT");
            Bundle store = new Bundle();
            store.putAll(bundle);

            intent.putExtra("com.welvelia.android.applicationmanager.alert.data", m.mergeInto(store));
            startService(intent);
        }



    }
}
