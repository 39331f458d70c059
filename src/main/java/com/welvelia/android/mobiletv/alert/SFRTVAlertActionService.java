package com.welvelia.android.mobiletv.alert;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import com.welvelia.android.alerting.AlertingManager;
import com.welvelia.android.alerting.ip.Alert;

import org.slf4j.LoggerFactory;

/**
 * Handles alert intents queued by the receiver and by dialog buttons, and passes each one to the
 * singleton alert handler according to its action.
 */
public class SFRTVAlertActionService extends JobIntentService {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SFRTVAlertActionService.class);

    @Override
    public void onCreate() {
        super.onCreate();
        AlertingManager.getInstance().init(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // A null intent is dropped silently, and the handler is not told about it.
        if (intent != null) {

            // retrieve the action from the intent
            final String action = intent.getAction();

            // if no action, let the alert handler know
            if (action == null) {
                // A missing action is reported the same way as an unknown action in the default
                // branch.
                AlertingManager.getInstance().getAlertHandler().onUnhandledAction();
            } else {

                switch (action) {

                    // Is it an alert callback?
                    case "com.welvelia.android.alerting.ALERT_CALLBACK":
                        // Extract the source
                        String source = intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source");
                        // Deliver the callback to the alert manager
                        AlertingManager.getInstance().getAlertHandler().handleAlertCallback(source,
                                intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action"),
                                createAlert(intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data")));
                        break;

                    // Is it an alert display?
                    case "com.welvelia.android.alerting.ALERT":
                        // Extract the bundle
                        Bundle alertBundle = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
                        // Deliver the alert to the alert manager
                        AlertingManager.getInstance().getAlertHandler().handleAlert(createAlert(alertBundle));
                        break;

                    default:
                        // Unknown action, let the alert handler know
                        AlertingManager.getInstance().getAlertHandler().onUnhandledAction();
                        break;
                }
            }
        }
    }

    /**
     * The bundle may be null when the alert data extra is absent, and it is passed to the Alert
     * constructor as is.
     */
    Alert createAlert(Bundle alertBundle) {
        return new Alert(alertBundle);
    }

}
