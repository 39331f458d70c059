/*
 * Keeps the application manager's state in device preferences: SIM tracking flags, login and
 * token, a blocked flag, the last used version, an optional-popup counter and a saved NPS
 * position. Each method reads or writes its own preference key, and the credential and reset
 * methods also copy their changes into a shared PreferencesStore. getSimCardInfo and
 * saveSimCardInfo work as a pair: one builds a state and the other stores it, so a first read
 * followed by a save moves the app from the never-launched case to the placeholder-id case.
 */
package com.welvelia.android.appmanager;

import android.content.Context;

import com.welvelia.android.appmanager.init.AppManagerState;
import com.welvelia.android.appmanager.init.ApplicationListModule;
import com.welvelia.android.sea.common.PreferencesStore;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppManagerSettings {
    /**
     * One store is obtained when the class loads, and getPreferencesHelper hands out this same
     * instance.
     */
    private static final PreferencesStore store = StaticStoreFactory.getInstance().getStorePreferencesHelper();
    private static final Logger logger = LoggerFactory.getLogger(AppManagerSettings.class);

    /**
     * Builds a state from two stored values: whether the app has been launched, and the stored SIM
     * id. Every branch sets pending. On a fresh install the flag reads false, so the first branch
     * returns changed and resetRequired set, with the placeholder label.
     */
    public static AppManagerState getSimCardInfo(Context context) {
        String prefsSimCardId = com.welvelia.android.util.device.Prefs.getStringOrDefault(context, "com.welvelia.android.applicationmanagersim.card.id", null);
        boolean prefsHasBeenLaunched = com.welvelia.android.util.device.Prefs.getBoolean(context, "com.welvelia.android.applicationmanagerhas.been.launched", false);
        AppManagerState appManagerState = new AppManagerState();
        if (!prefsHasBeenLaunched) {
            appManagerState.pending = true;
            appManagerState.changed = true;
            appManagerState.resetRequired = true;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        } else if (prefsSimCardId == null) {
            appManagerState.pending = true;
            appManagerState.changed = true;
            appManagerState.resetRequired = true;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        } else if (prefsSimCardId.equals("fake-sim-serial-number")) {
            appManagerState.pending = true;
            appManagerState.changed = false;
            appManagerState.resetRequired = false;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        } else if (("fake-sim-serial-number" instanceof String) && "fake-sim-serial-number".equals("fake-sim-serial-number")) {
            appManagerState.pending = true;
            appManagerState.changed = false;
            appManagerState.resetRequired = false;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        } else if (prefsSimCardId.equals("fake-sim-serial-number") && !"fake-sim-serial-number".equals("fake-sim-serial-number")) {
            appManagerState.pending = true;
            appManagerState.changed = true;
            appManagerState.resetRequired = false;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        } else if (NetworkUtils.isAirplaneModeOn(context)) {
            appManagerState.pending = true;
            appManagerState.changed = false;
            appManagerState.resetRequired = false;
            appManagerState.label = prefsSimCardId;
            return appManagerState;
        } else {
            appManagerState.pending = true;
            appManagerState.changed = true;
            appManagerState.resetRequired = true;
            appManagerState.label = "fake-sim-serial-number";
            return appManagerState;
        }
    }

    /**
     * The launched flag is written only when the state is marked changed, while the label is
     * written every time. For example, a fresh state has changed and pending set, so saving it
     * stores launched as true together with the placeholder id. The next read then takes the
     * placeholder branch.
     */
    public static void saveSimCardInfo(Context context, AppManagerState aState) {
        if (aState.changed) {
            com.welvelia.android.util.device.Prefs.putBoolean(context, "com.welvelia.android.applicationmanagerhas.been.launched", aState.pending);
        }
        com.welvelia.android.util.device.Prefs.putString(context, "com.welvelia.android.applicationmanagersim.card.id", aState.label);
    }

    public static boolean hasBeenLaunched(Context context) {
        return com.welvelia.android.util.device.Prefs.getBoolean(context, "com.welvelia.android.applicationmanagerhas.been.launched", false);
    }

    public static void setAppManagerActive(Context context, boolean activate) {
        applyAppManagerState(context, activate, true, true);
    }

    /**
     * Clears preferences according to activate, and on deactivation also removes the stored login
     * and token keys. The two flags decide whether the shared store is reset and whether the
     * application list preferences are cleared; setAppManagerActive passes true for both.
     */
    public static void applyAppManagerState(Context context, boolean activate, boolean refreshStore, boolean clearApplicationList) {
        com.welvelia.android.util.device.Prefs.commitClearPrefs(context, activate);
        if (!activate) {
            com.welvelia.android.util.device.Prefs.commitRemoveVerified(context, new String[]{"com.welvelia.android.applicationmanager.ags.login", "com.welvelia.android.applicationmanager.ags.password"});
        }
        if (refreshStore) {
            getPreferencesHelper().resetStoreSettings(context);
        }
        if (clearApplicationList) {
            ApplicationListModule.clearPreferences(context);
        }
    }

    /**
     * Removes the login and token from local preferences first, then from the shared store.
     */
    public static void clearCredentials(Context context) {
        com.welvelia.android.util.device.Prefs.removeVerified(context, new String[]{"com.welvelia.android.applicationmanager.ags.login", "com.welvelia.android.applicationmanager.ags.password"});
        getPreferencesHelper().clearAgsCredentials(context);
    }

    /**
     * Does nothing if either value is null. The writes go in order: local login, local token, then
     * the shared store. An exception at any step is dropped, so the writes made before it stay.
     */
    public static void saveCredentials(Context context, String username, String token) {
        if ((username == null) || (token == null)) {
            return;
        }
        try {
            com.welvelia.android.util.device.Prefs.putVerifiedString(context, "com.welvelia.android.applicationmanager.ags.login", username);
            com.welvelia.android.util.device.Prefs.putVerifiedString(context, "com.welvelia.android.applicationmanager.ags.password", token);
            getPreferencesHelper().saveAgsCredentials(context, username, token);
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Returns a two-element array, username then token, only when both are stored. A missing value
     * or any exception gives null.
     */
    public static String[] getCredentials(Context context) {
        try {
            String username = com.welvelia.android.util.device.Prefs.getVerifiedString(context, "com.welvelia.android.applicationmanager.ags.login", null);
            String token = com.welvelia.android.util.device.Prefs.getVerifiedString(context, "com.welvelia.android.applicationmanager.ags.password", null);
            return ((username == null) || (token == null)) ? null : new String[]{username, token};
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * defaultValue is returned when the blocked flag has never been written.
     */
    public static boolean isAppBlocked(Context context, boolean defaultValue) {
        return com.welvelia.android.util.device.Prefs.getBoolean(context, "com.welvelia.android.applicationmanageris.application.blocked", defaultValue);
    }

    public static void setAppBlocked(Context context, boolean blocked) {
        com.welvelia.android.util.device.Prefs.putBoolean(context, "com.welvelia.android.applicationmanageris.application.blocked", blocked);
    }

    /**
     * Returns the previously stored version, or null if there is none. A non-null new version
     * replaces it, and if it differs from the old one the popup counter key is removed, so the
     * count restarts at 0; a null old value counts as different. For example, stored 1.0 with new
     * 1.1 returns 1.0 and resets the counter, while a null argument only reads.
     */
    public static String exchangeLastUsedVersion(Context context, String aNewVersion) {
        String str = com.welvelia.android.util.device.Prefs.getStringOrDefault(context, "com.welvelia.android.applicationmanagerlast.used.version", null);
        if (aNewVersion != null) {
            com.welvelia.android.util.device.Prefs.putString(context, "com.welvelia.android.applicationmanagerlast.used.version", aNewVersion);
            if (!aNewVersion.equals(str)) {
                com.welvelia.android.util.device.Prefs.removePrefs(context, new String[]{"com.welvelia.android.applicationmanagernb.optional.popup"});
            }
        }
        return str;
    }

    /**
     * Stores the version without resetting the popup counter; null is ignored.
     */
    public static void setLastUsedVersion(Context context, String aNewVersion) {
        if (aNewVersion != null) {
            com.welvelia.android.util.device.Prefs.putString(context, "com.welvelia.android.applicationmanagerlast.used.version", aNewVersion);
        }
    }

    /**
     * A missing counter reads as 0, so the first call stores 1.
     */
    public static void incrementOptionalPopupCount(Context context) {
        int n = com.welvelia.android.util.device.Prefs.getInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", 0);
        com.welvelia.android.util.device.Prefs.putInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", n + 1);
    }

    /**
     * A null nb, or one that is not an integer, means show. Otherwise the popup shows while the
     * stored count is below nb. With nb "3", counts 0, 1 and 2 give true and 3 gives false; with
     * "0" or a negative value the result is always false.
     */
    public static boolean shouldShowOptionalPopup(Context context, String nb) {
        int countTarget = -1;
        if (nb != null) {
            try {
                countTarget = Integer.parseInt(nb);
            } catch (NumberFormatException e) {
                return true;
            }
            int count = com.welvelia.android.util.device.Prefs.getInt(context, "com.welvelia.android.applicationmanagernb.optional.popup", 0);
            return (nb == null) || (count < countTarget);
        }
        return true;
    }

    /**
     * A zero coordinate is not written, so the stored value for that axis stays as it was.
     * Exceptions from the writes are dropped.
     */
    public static void saveNpsPosition(Context context, int x, int y) {
        try {
            if (x != 0) {
                com.welvelia.android.util.device.Prefs.putInt(context, "com.welvelia.android.applicationmanager.nps.x", x);
            }
            if (y != 0) {
                com.welvelia.android.util.device.Prefs.putInt(context, "com.welvelia.android.applicationmanager.nps.y", y);
            }
        } catch (Exception e) {
        }
    }

    /**
     * An axis that was never written reads as 0.
     */
    public static int[] getNpsPosition(Context context) {
        int x = com.welvelia.android.util.device.Prefs.getInt(context, "com.welvelia.android.applicationmanager.nps.x", 0);
        int y = com.welvelia.android.util.device.Prefs.getInt(context, "com.welvelia.android.applicationmanager.nps.y", 0);
        return new int[]{x, y};
    }

    public static PreferencesStore getPreferencesHelper() {
        return store;
    }

}
