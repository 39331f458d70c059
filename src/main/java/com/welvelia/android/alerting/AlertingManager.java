package com.welvelia.android.alerting;

import android.content.Context;
import android.content.Intent;

import com.welvelia.android.alerting.intent.AlertServiceLocator;
import com.welvelia.android.alerting.ip.Alert;

/**
 * Holds the handler that alert actions (dialog buttons, queued alerts) are given to. The handler
 * passes them to the app's alert service, found by its label, which displays alerts and runs
 * their actions.
 */
public class AlertingManager {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AlertingManager.class);

    private static final AlertingManager instance = new AlertingManager();

    private Context context;

    public static AlertingManager getInstance() {
        return instance;
    }

    /**
     * @param context any context of the app; its application context is kept
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public AlertHandler getAlertHandler() {
        return new AlertHandler(context);
    }

    /**
     * Gives alerts and their callbacks to the app's alert service.
     */
    public static class AlertHandler {

        private final Context context;

        AlertHandler(Context context) {
            this.context = context;
        }

        public void handleAlert(Alert alert) {
            final Intent intent = create("com.welvelia.android.alerting.ALERT", alert);
            if (intent != null) {
                context.startService(intent);
            }
        }

        /**
         * @param source where the action was chosen (the dialog or the notification)
         * @param action the action URL chosen, or null to open the app
         */
        public void handleAlertCallback(String source, String action, Alert alert) {
            final Intent intent = create("com.welvelia.android.alerting.ALERT_CALLBACK", alert);
            if (intent != null) {
                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", source);
                intent.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", action);
                context.startService(intent);
            }
        }

        public void onUnhandledAction() {
            log.warn("alert intent without a known action");
        }

        /**
         * @return the intent for the app's alert service, or null when the app declares none
         */
        private Intent create(String action, Alert alert) {
            final Intent intent = AlertServiceLocator.findAlertIntent(context);
            if (intent != null) {
                intent.setAction(action);
                intent.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.toBundle(null));
            } else {
                log.warn("no alert service declared");
            }
            return intent;
        }
    }
}
