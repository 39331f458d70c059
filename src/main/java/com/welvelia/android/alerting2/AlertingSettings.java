package com.welvelia.android.alerting2;

import android.content.Context;

import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.util.device.Prefs;

import d.b.b_2;
import d.b.c_2;

/**
 * Keeps the alerting flag in two places: the device preferences and the shared preferences store.
 */
public class AlertingSettings {
    private static final b_2 LOG = c_2.a(AlertingSettings.class);
    private static PreferencesStore store = StaticStoreFactory.getInstance().getStorePreferencesHelper();

    public static final void setAlertingEnabled(Context context, boolean activate) {
        Prefs.putBoolean(context, "alertingEnabled", activate);
        // The store receives "7" when enabling and "0" when disabling.
        store.putAlertingState(context, activate ? "7" : "0");
    }

    /**
     * Returns true when the flag has never been written.
     */
    public static boolean isAlertingEnabled(Context context) {
        return Prefs.getBoolean(context, "alertingEnabled", true);
    }
}
