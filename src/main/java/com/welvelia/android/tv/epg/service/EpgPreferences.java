package com.welvelia.android.tv.epg.service;

import android.content.Context;

import com.welvelia.android.util.device.Prefs;

/**
 * Appli/User preference for EPG "NC services".
 */
public class EpgPreferences {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EpgPreferences.class);

    /**
     * Both key strings are the names stored on the device. Renaming one drops the value already
     * saved under the old name.
     */
    private static final String PREF_LAST_VERSION_CHECK_TS = "nc_services_epg_last_db_version_check_ts";

    private static final String PREF_LAST_DB_VERSION = "nc_services_epg_last_db_version";

    /**
     * Define the timestamp for the latest version refresh.
     *
     * @param context     ctx
     * @param timestampMs time
     */
    public static void setLastVersionCheckTs(Context context, long timestampMs) {
        Prefs.putLong(context, PREF_LAST_VERSION_CHECK_TS, timestampMs);
    }

    /**
     * Get the timestamp for the latest version refresh.
     *
     * @param context ctx
     * @return -1 if never set
     */
    public static long getLastVersionCheckTs(Context context) {
        // The -1 default makes the next update check see an overdue refresh on first use, because
        // now minus -1 exceeds the interval.
        return Prefs.getLong(context, PREF_LAST_VERSION_CHECK_TS, -1L);
    }

    /**
     * Set the last DB version.
     * @param context ctx
     * @param version version
     */
    public static void setLastDbVersion(Context context, int version) {
        // The stored value is -1 until this is first called.
        Prefs.putInt(context, PREF_LAST_DB_VERSION, version);
    }

    /**
     * Get the last DB version.
     * @param context ctx
     * @return -1 if never set
     */
    public static int getLastDbVersion(Context context) {
        return Prefs.getInt(context, PREF_LAST_DB_VERSION, -1);
    }

    /**
     * Reset all epg version storage stuff.
     * @param context ctx
     */
    public static void clearVersionPrefs(Context context) {
        // Both keys are removed together. Afterwards both getters return -1, as on a fresh
        // install.
        Prefs.removePrefs(context, new String[]{PREF_LAST_VERSION_CHECK_TS, PREF_LAST_DB_VERSION});
    }
}
