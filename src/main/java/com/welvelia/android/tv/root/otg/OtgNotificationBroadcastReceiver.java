/*
 * Handles the delete broadcast attached to OTG notifications: for action "notification_deleted" it
 * passes the notification id extra to OtgNotificationHelper, which the notification services check
 * before posting again. Other actions are ignored.
 */
package com.welvelia.android.tv.root.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.tv.root.helpers.OtgNotificationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtgNotificationBroadcastReceiver extends BroadcastReceiver {

    private static final Logger LOGGER = LoggerFactory.getLogger(OtgNotificationBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onReceive({})", intent);
        }

        String action = intent.getAction();
        // The action string and extra key must match those set on the delete intent in the
        // notification services.
        if (action.equals("notification_deleted")) {
            Bundle extras = intent.getExtras();
            // getInt returns 0 when the extra is missing.
            int notif = extras.getInt("notification_id");
            if (DebugFlags.ENABLED) {
                AppLogger.debug(LOGGER, "onReceive({}) - id={}", action, notif);
            }
            OtgNotificationHelper.addDeletedNotification(context, notif);
        }

    }
}
