package com.welvelia.android.tv.esg;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.util.device.Prefs;

import java.io.IOException;

/**
 * Static helpers over Prefs for fetch timestamps, the EPG database version, and the last good
 * AppSettings snapshot.
 */
public class EpgPreferences {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(EpgPreferences.class);

    /**
     * Each key string is the stored preference name. Renaming one loses the stored timestamp, and
     * the data looks never fetched.
     */
    public enum FetchKey {

        CHANNELS_FETCH("gaia_esg_last_channels_fetch_ts"),
        RIGHTS_FETCH("gaia_esg_last_rights_fetch_ts"),
        EPG_DB_VERSION_CHECK("gaia_epg_last_db_version_check_ts"),
        REPLAY_CATALOGS("gaia_replay_catalogs_fetch_ts"),
        REPLAY_FULL_CATALOGS_FETCH("gaia_replay_all_catalogs_fetch_ts");

        /** Key used in Prefs */
        private String key;

        FetchKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Stores the current time as the last fetch time for the given key */
    public static void saveFetchTime(Context context, FetchKey key) {
        long now = DateUtils.now();
        Prefs.putLong(context, key.getKey(), now);
    }

    /** Returns the last fetch time, or -1 if none is stored */
    public static long getLastFetchTime(Context context, FetchKey key) {
        // -1 means no fetch was recorded, either never or after one of the clear methods below.
        return Prefs.getLong(context, key.getKey(), -1L);
    }

    /** Key used to store Epg's Database Version in shared preferences */
    private static final String EPG_LAST_DB_VERSION_KEY = "gaia_epg_last_db_version";

    /** Store EPG's version into shared preferences */
    public static void setLastDbVersion(Context context, int lastDbVersion) {
        Prefs.putInt(context, EPG_LAST_DB_VERSION_KEY, lastDbVersion);
    }

    /** Returns the last known EPG Database's version */
    public static int getLastDbVersion(Context context) {
        // -1 when no version is stored, as after resetDbVersionCheck.
        return Prefs.getInt(context, EPG_LAST_DB_VERSION_KEY, -1);
    }

    /** Removes the stored database version and the time of its last check. */
    public static void resetDbVersionCheck(Context context) {
        // Removes both values together, so the next check behaves like a first check.
        Prefs.removePrefs(context, new String[]{FetchKey.EPG_DB_VERSION_CHECK.getKey(), EPG_LAST_DB_VERSION_KEY});
    }

    /** Clear all channel/rights-related keys. */
    public static void clearChannelAndRightsFetch(Context context) {
        // Channel and rights timestamps go together, so both are fetched again.
        Prefs.removePrefs(context, new String[]{FetchKey.CHANNELS_FETCH.getKey(), FetchKey.RIGHTS_FETCH.getKey()});

        // Reset application settings as well as channel settings
        clearApplicationSettings(context);
    }


    /** Removes the replay catalog fetch times. */
    public static void clearReplayFetch(Context context) {
        Prefs.removePrefs(context, new String[]{FetchKey.REPLAY_CATALOGS.getKey()});
        Prefs.removePrefs(context, new String[]{FetchKey.REPLAY_FULL_CATALOGS_FETCH.getKey()});
    }


    /** Key used to store latest known AppSettings' snapshot. */
    private static final String EPG_LAST_APP_SETTINGS = "gaia_epg_last_application_settings";
    /** Key used to store latest known AppSettings' update date */
    private static final String EPG_LAST_APP_SETTINGS_UPDATE_DATE = "gaia_epg_last_application_settings_update_date";
    /** Key used to store latest error date on update of AppSettings */
    private static final String EPG_LAST_APP_SETTINGS_ERROR_DATE = "gaia_epg_last_application_settings_error_date";

    /**
     * Save latest known good user's application's settings.
     *
     * If settings cannot be serialized properly, error date is stored instead.
     *
     * @param context A valid {@link Context}
     * @param appSettings user's application settings.
     */
    public static void saveApplicationSettings(Context context, AppSettings appSettings) {
        try {
            // If serialize throws, nothing is written to the secure keys. The update date is
            // written only after the snapshot is stored.
            Prefs.putSecureString(context, EPG_LAST_APP_SETTINGS, ObjectSerializer.serialize(appSettings));
            Prefs.putSecureLong(context, EPG_LAST_APP_SETTINGS_UPDATE_DATE, DateUtils.now());
        } catch (IOException serializeException) {
            // The error date is kept apart from the update date. isApplicationSettingsValid
            // compares the two.
            Prefs.putSecureLong(context, EPG_LAST_APP_SETTINGS_ERROR_DATE, DateUtils.now());
        }
    }

    /**
     * Checks whether AppSettings are still valid.
     *
     * @param context A valid {@link Context}
     *
     * @return {@code true} if a good version of app settings present or {@code false} otherwise.
     */
    public static boolean isApplicationSettingsValid(Context context) {
        // 0 means no value is stored.
        long lastUpdateTs = Prefs.getSecureLong(context, EPG_LAST_APP_SETTINGS_UPDATE_DATE, 0L);
        long lastErrorTs = Prefs.getSecureLong(context, EPG_LAST_APP_SETTINGS_ERROR_DATE, 0L);
        // Valid only if an update was recorded, neither date is later than now, and no error came
        // after the last update. Example: update 1000 and error 0 is valid. Update 1000 and error
        // 1200 is invalid until a later save succeeds.
        return (lastUpdateTs != 0 && !DateUtils.isInFuture(lastErrorTs) && !DateUtils.isInFuture(lastUpdateTs) && lastErrorTs <= lastUpdateTs);
    }

    /**
     * Every time, this method is called, latest known settings are returned. If none can be found
     *  {@link AppSettings#defaultProfile} is returned instead.
     *
     * @param context A valid {@link Context}
     *
     * @return latest valid application's settings or {@link AppSettings#defaultProfile}.
     */
    public static AppSettings loadApplicationSettings(Context context) {
        String encodedSettings = Prefs.getSecureString(context, EPG_LAST_APP_SETTINGS);
        AppSettings settings;

        if (encodedSettings == null) {
            // Nothing stored yet: use the default.
            settings = AppSettings.defaultProfile;
        } else {
            try {
                // An IOException keeps the stored snapshot, so a later call may read it again.
                // Data errors below remove it.
                settings = (AppSettings) ObjectSerializer.deserialize(encodedSettings);
            } catch (IOException connectionError) {
                settings = AppSettings.defaultProfile;
            } catch (IllegalArgumentException | ClassNotFoundException | ClassCastException dataException) {
                // Data has been corrupted, or class signature has changed
                clearApplicationSettings(context);
                settings = AppSettings.defaultProfile;
            }
        }
        return settings;
    }

    /**
     * Clears every save "last good" available application settings.
     *
     * @param context A valid {@link Context};
     */
    public static void clearApplicationSettings(Context context) {
        // The snapshot and its update date are removed. The error date stays in place.
        Prefs.removeSecurePrefs(context, EPG_LAST_APP_SETTINGS);
        Prefs.removeSecurePrefs(context, EPG_LAST_APP_SETTINGS_UPDATE_DATE);
    }

}
