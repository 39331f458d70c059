/*
 * Stores the alerting on/off flag in local preferences and copies it to the shared preferences
 * store. Reads come only from the local flag.
 */
package com.welvelia.android.alerting2;

import android.content.Context;

import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertingSettings {
    private static final Logger LOG = LoggerFactory.getLogger(AlertingSettings.class);
    private static PreferencesStore store = StaticStoreFactory.getInstance().getStorePreferencesHelper();

    public static final void setAlertingEnabled(Context context, boolean activate) {
        Prefs.putBoolean(context, "alertingEnabled", activate);
        // The store gets "7" when alerting is enabled and "0" when it is disabled. The local flag
        // is written first, so it is already changed if this call throws.
        store.setAlertSettings(context, activate ? "7" : "0");
    }

    public static boolean isAlertingEnabled(Context context) {
        // Reads as enabled when the flag has never been written.
        return Prefs.getBoolean(context, "alertingEnabled", true);
    }
}
