/*
 * Keeps the app's user settings and a few cached objects in the preference store wrapped by Prefs,
 * mostly through one static getter and setter per key, each getter with a built-in default.
 * Structured values (the TreeMap subclasses, ProgramDetails2 and HomeCache) are turned into
 * strings by ObjectSerializer; their getters throw a plain Exception when nothing is stored, and
 * remove the entry when it cannot be read back as the expected type. The 3G/4G download flag is
 * the one value written through a Setting, whose save runs on its own worker thread and then
 * notifies SettingObserver instances, which re-read the value and hand it to a callback.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.HomeContentLoader.HomeCache;
import com.welvelia.android.tv.root.view.screen.VideoModeScreen.VideoMode;
import com.welvelia.android.tv.service.AppContext.ProgramDetails2;
import com.welvelia.android.util.device.Prefs;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsStore {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SettingsStore.class);

    // Stored preference that notifies its observers once a new value has been saved
    public static class Setting<T> extends Observable {
        /**
         * Preference key, value type and fallback; read uses the type to pick the matching Prefs
         * getter, and save picks the setter from the value itself.
         */
        String key;
        Class<T> type;
        T defaultValue;
        /**
         * One worker thread per Setting, so saves on the same Setting are written and notified in
         * the order they were submitted.
         */
        private final ExecutorService executor = Executors.newSingleThreadExecutor();

        public Setting(String key, Class<T> type, T defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        /**
         * Any type other than Boolean, Integer or String makes read return null instead of a
         * value.
         */
        @SuppressWarnings("unchecked")
        public T read(Context context) {
            Object res = null;
            if (type == Boolean.class) {
                Boolean value = Prefs.getBoolean(context, key, (Boolean) defaultValue);
                res = value.getClass().cast(value);
            } else if (type == Integer.class) {
                Integer value = Prefs.getInt(context, key, (Integer) defaultValue);
                res = value.getClass().cast(value);
            } else if (type == String.class) {
                String value = Prefs.getStringOrDefault(context, key, (String) defaultValue);
                res = value.getClass().cast(value);
            }
            return (T) res;
        }

        /**
         * Returns at once; the write and the notification happen in order on a worker thread, so a read
         * straight after this call may still see the old value.
         */
        public void save(final Context context, final T value) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A value of any other type is not written, yet observers are still notified
                    // below.
                    if (value instanceof Boolean) {
                        Prefs.putBoolean(context, key, (Boolean) value);
                    } else if (value instanceof Integer) {
                        Prefs.putInt(context, key, (Integer) value);
                    } else if (value instanceof String) {
                        Prefs.putString(context, key, (String) value);
                    }
                    // Observable only notifies when the changed flag is set, and notifyObservers
                    // clears it again, so both calls are needed on every save; observers therefore
                    // run on the worker thread.
                    setChanged();
                    notifyObservers();
                }
            });
        }
    }

    /**
     * Observer that, on each notification from a Setting, reads the fresh value with its own
     * context and passes it to a callback.
     */
    public static class SettingObserver<T> implements Observer {
        Context context;
        T value;
        Callback<T> mainCallback;
        Callback<T> backgroundCallback;

        public SettingObserver(Context context) {
            this.context = context;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void update(Observable observable, Object data) {
            if (observable instanceof Setting) {
                value = (T) ((Setting) observable).read(context);
                // A main-thread callback needs both the callback and a context for its looper;
                // otherwise the background callback, if set, runs on a newly started thread, and
                // with neither set the value is only stored in the field.
                if (mainCallback != null && context != null) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (mainCallback != null) {
                                mainCallback.onValueReceived(value);
                            }
                        }
                    });
                } else if (backgroundCallback != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            backgroundCallback.onValueReceived(value);
                        }
                    }.start();
                }
            }
        }

        /**
         * Stores the background callback and returns this so the call can be chained onto the
         * constructor.
         */
        public SettingObserver<T> setCallback(Callback<T> callback) {
            backgroundCallback = callback;
            return this;
        }
    }

    private static final SelectionMode defaultMode = SelectionMode.CHOICE;

    public static int getAlertAdvance(Context context, int _default) {
        return Prefs.getInt(context, "alert_advance_in_mn", _default);
    }

    /**
     * The cast to long comes before the multiplication so large minute counts don't overflow int;
     * 15 minutes gives 900000 ms.
     */
    public static long getAlertAdvanceMillis(Context context, int _default) {
        return ((long)getAlertAdvance(context, _default)) * 60 * 1000;
    }

    public static void setAlertAdvance(Context context, int minutes, int _default) {
        // Negative minutes are replaced by the given default, while 0 is stored as is.
        Prefs.putInt(context, "alert_advance_in_mn", minutes >= 0 ? minutes : _default);
    }

    /**
     * If serialization throws IOException nothing is written, so the previously stored table stays
     * in place.
     */
    public static void setProgramAlerts(Context context, AlertMap alertMap) {
        try {
            Prefs.putString(context, "program_alert_table", ObjectSerializer.serialize(alertMap));
        } catch (IOException ignored) {
        }
    }

    /**
     * Missing entry and unreadable data both end in a plain Exception, but only type, cast or
     * argument errors clear the entry, so the next call reports that nothing is stored; an
     * IOException leaves the entry as it is.
     */
    public static AlertMap getProgramAlerts(Context context) throws Exception {
        String serializedMap = Prefs.getString(context, "program_alert_table");
        if (serializedMap == null) {
            throw new Exception("No stored " + AlertMap.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedMap);
                return (AlertMap)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + AlertMap.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearProgramAlerts(context);
                throw new Exception("Corrupted stored " + AlertMap.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearProgramAlerts(Context context) {
        Prefs.removePrefs(context, "program_alert_table");
    }

    /**
     * Same store-and-read pattern as the alert table, under its own key.
     */
    public static void setContentPosition(Context context, PositionMap positionMap) {
        try {
            Prefs.putString(context, "content_position_table", ObjectSerializer.serialize(positionMap));
        } catch (IOException ignored) {
        }
    }

    public static PositionMap getContentPosition(Context context) throws Exception {
        String serializedMap = Prefs.getString(context, "content_position_table");
        if (serializedMap == null) {
            throw new Exception("No stored " + PositionMap.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedMap);
                return (PositionMap)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + PositionMap.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearContentPosition(context);
                throw new Exception("Corrupted stored " + PositionMap.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearContentPosition(Context context) {
        Prefs.removePrefs(context, "content_position_table");
    }

    public static void setAudioTracks(Context context, AudioTrackMap audioTrackMap) {
        try {
            Prefs.putString(context, "content_audio_track_table", ObjectSerializer.serialize(audioTrackMap));
        } catch (IOException ignored) {
        }
    }

    /**
     * Same failure rules as getProgramAlerts: clears the key only on type, cast or argument
     * errors.
     */
    public static AudioTrackMap getAudioTracks(Context context) throws Exception {
        String serializedMap = Prefs.getString(context, "content_audio_track_table");
        if (serializedMap == null) {
            throw new Exception("No stored " + AudioTrackMap.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedMap);
                return (AudioTrackMap)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + AudioTrackMap.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearAudioTracks(context);
                throw new Exception("Corrupted stored " + AudioTrackMap.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearAudioTracks(Context context) {
        Prefs.removePrefs(context, "content_audio_track_table");
    }

    public static void setCaptionTracks(Context context, CaptionTrackMap captionTrackMap) {
        try {
            Prefs.putString(context, "content_caption_track_table", ObjectSerializer.serialize(captionTrackMap));
        } catch (IOException ignored) {
        }
    }

    /**
     * Same failure rules as getProgramAlerts, applied to the caption track table.
     */
    public static CaptionTrackMap getCaptionTracks(Context context) throws Exception {
        String serializedMap = Prefs.getString(context, "content_caption_track_table");
        if (serializedMap == null) {
            throw new Exception("No stored " + CaptionTrackMap.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedMap);
                return (CaptionTrackMap)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + CaptionTrackMap.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearCaptionTracks(context);
                throw new Exception("Corrupted stored " + CaptionTrackMap.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearCaptionTracks(Context context) {
        Prefs.removePrefs(context, "content_caption_track_table");
    }

    public static void setSeasons(Context context, SeasonMap seasonMap) {
        try {
            Prefs.putString(context, "serie_season_table", ObjectSerializer.serialize(seasonMap));
        } catch (IOException ignored) {
        }
    }

    /**
     * Same failure rules as getProgramAlerts, applied to the season table.
     */
    public static SeasonMap getSeasons(Context context) throws Exception {
        String serializedMap = Prefs.getString(context, "serie_season_table");
        if (serializedMap == null) {
            throw new Exception("No stored " + SeasonMap.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedMap);
                return (SeasonMap)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + SeasonMap.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearSeasons(context);
                throw new Exception("Corrupted stored " + SeasonMap.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearSeasons(Context context) {
        Prefs.removePrefs(context, "serie_season_table");
    }

    public static boolean isBandwidthTestEnabled(Context context) {
        // Defaults to enabled when no value has been saved.
        return Prefs.getBoolean(context, "bandwidth_test_enabled", true);
    }

    public static void setBandwidthTestEnabled(Context context, boolean enabled) {
        Prefs.putBoolean(context, "bandwidth_test_enabled", enabled);
    }

    /**
     * Uses the same key that is3g4gDownloadAllowed reads directly, so both see one stored value;
     * since save is asynchronous, a direct read right after set3g4gDownloadAllowed may still
     * return the old value.
     */
    static Setting<Boolean> download3g4gAllowed = new Setting<>("3g4g_download_allowed", Boolean.class, false);

    public static boolean is3g4gDownloadAllowed(Context context) {
        return Prefs.getBoolean(context, "3g4g_download_allowed", false);
    }

    public static void set3g4gDownloadAllowed(Context context, boolean enabled) {
        // Goes through the Setting so registered observers hear about the change, unlike the plain
        // Prefs setters in this class.
        download3g4gAllowed.save(context, enabled);
    }

    public static void addDownloadObserver(SettingObserver<Boolean> observer) {
        // A null observer is ignored instead of being registered.
        if (observer != null) {
            download3g4gAllowed.addObserver(observer);
        }
    }

    public static boolean isAutoHighQualityDownloadEnabled(Context context) {
        return Prefs.getBoolean(context, "auto_high_quality_download_enabled", false);
    }

    public static void setAutoHighQualityDownloadEnabled(Context context, boolean enabled) {
        Prefs.putBoolean(context, "auto_high_quality_download_enabled", enabled);
    }

    public static int getRestartMarginStart(Context context) {
        // Both restart margins default to 10 minutes when unset.
        return Prefs.getInt(context, "restart_margin_start_in_mn", 10);
    }

    public static void setRestartMarginStart(Context context, int minutes) {
        Prefs.putInt(context, "restart_margin_start_in_mn", minutes);
    }

    public static int getRestartMarginEnd(Context context) {
        return Prefs.getInt(context, "restart_margin_end_in_mn", 10);
    }

    public static void setRestartMarginEnd(Context context, int minutes) {
        Prefs.putInt(context, "restart_margin_end_in_mn", minutes);
    }

    /**
     * With no stored name, older devices get NATIVE and others DEFAULT; a stored name that no
     * longer matches any VideoMode constant also falls back to DEFAULT.
     */
    public static VideoMode getVideoMode(Context context) {
        VideoMode videoMode = null;
        String videoModeName = Prefs.getStringOrDefault(context, "video_mode", null);
        if (videoModeName == null) {
            videoMode = isLegacyDevice() ? VideoMode.NATIVE : VideoMode.DEFAULT;
        } else {
            try {
                videoMode = VideoMode.valueOf(videoModeName);
            } catch (IllegalArgumentException iae) {
                videoMode = VideoMode.DEFAULT;
            }
        }
        return videoMode;
    }

    /**
     * True below Jelly Bean, or for one manufacturer below Lollipop; upper-casing the manufacturer
     * makes that match case-insensitive.
     */
    private static boolean isLegacyDevice() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ||
                ((Build.MANUFACTURER.toUpperCase().contains("WIKO")) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
    }

    /**
     * The mode is stored by constant name, so renaming a VideoMode constant turns stored values
     * into DEFAULT on the next read; videoMode must not be null.
     */
    public static void setVideoMode(Context context, VideoMode videoMode) {
        Prefs.putString(context, "video_mode", videoMode.name());
    }

    public static void setLastSeaConfiguration(Context context, ProgramDetails2 programDetails) {
        try {
            Prefs.putString(context, "last_sea_configuration", ObjectSerializer.serialize(programDetails));
        } catch (IOException ignored) {
        }
    }

    /**
     * Same failure rules as getProgramAlerts, applied to the stored ProgramDetails2.
     */
    public static ProgramDetails2 getLastSeaConfiguration(Context context) throws Exception {
        String serializedSearchElement = Prefs.getString(context, "last_sea_configuration");
        if (serializedSearchElement == null) {
            throw new Exception("No stored " + ProgramDetails2.class.getSimpleName() + " yet");
        } else {
            try {
                Object object = ObjectSerializer.deserialize(serializedSearchElement);
                return (ProgramDetails2)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + ProgramDetails2.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                clearLastSeaConfiguration(context);
                throw new Exception("Corrupted stored " + ProgramDetails2.class.getSimpleName(), iae);
            }
        }
    }

    public static void clearLastSeaConfiguration(Context context) {
        Prefs.removePrefs(context, "last_sea_configuration");
    }

    /**
     * Returns the stored string or the built-in default when none is saved.
     */
    public static String getMinAddress(Context context) {
        return Prefs.getStringOrDefault(context, "minaddress","192.168.1.2");
    }

    public static String getMaxAddress(Context context) {
        return Prefs.getStringOrDefault(context, "maxaddress","254");
    }

    public static void setCurrentStbIp(Context context, String ip) {
        Prefs.putString(context, "current_stb_ip", ip);
    }

    public static String getCurrentStbIp(Context context) {
        return Prefs.getString(context, "current_stb_ip");
    }

    /**
     * The remote version getters return stored strings with built-in defaults and are never
     * written in this class.
     */
    public static String getEvoRemoteControlMinVersion(Context context) {
        return Prefs.getStringOrDefault(context,"evoRemoteControlMinVers","10.04.02");
    }

    public static String getEvoRemoteUIMinVersion(Context context) {
        return Prefs.getStringOrDefault(context,"evoRemoteUIMinVersion","13.00.00");
    }

    public static String getNetgemRemoteUIMinVersion(Context context) {
        return Prefs.getStringOrDefault(context,"netgemRemoteUIMinVersion","1.0");
    }

    public static boolean isDownloadStorageSetting(Context context) {
        return Prefs.getBoolean(context, "download_storage_setting", false);
    }

    public static void setDownloadStorageSetting(Context context, boolean enabled) {
        Prefs.putBoolean(context, "download_storage_setting", enabled);
    }

    public static boolean isOverlayRequestPermissionEnabled(Context context) {
        return Prefs.getBoolean(context, "overlay_request_permission_enable", true);
    }

    public static void setOverlayRequestPermissionEnabled(Context context, boolean enabled) {
        Prefs.putBoolean(context, "overlay_request_permission_enable", enabled);
    }

    /**
     * When the application context is the app's own Application subclass, the default comes from
     * its feature configuration; otherwise it is the theme_bg drawable id.
     */
    public static int getBackgroundDrawable(Context context) {
        int defaultDrawable = context.getApplicationContext() instanceof SFRTvApplication
                ? ((SFRTvApplication)context.getApplicationContext()).getServiceProvider().getFeatureConfig().getMaxCount()
                : R.drawable.theme_bg;
        return Prefs.getInt(context, "background_drawable", defaultDrawable);
    }

    public static void setBackgroundDrawable(Context context, int drawableId) {
        Prefs.putInt(context, "background_drawable", drawableId);
    }

    public static int getBackgroundTint(Context context) {
        // A tint of 0 is returned when none has been saved.
        return Prefs.getInt(context, "background_tint", 0);
    }

    public static void setBackgroundTint(Context context, int color) {
        Prefs.putInt(context, "background_tint", color);
    }

    public static boolean isBackgroundDynamic(Context context) {
        // The default follows the feature configuration for the app's own Application subclass and
        // is true otherwise.
        boolean defaultDynamic = context.getApplicationContext() instanceof SFRTvApplication
                ? ((SFRTvApplication)context.getApplicationContext()).getServiceProvider().getFeatureConfig().isAvailable()
                : true;
        return Prefs.getBoolean(context, "background_dynamic", defaultDynamic);
    }

    public static void setBackgroundDynamic(Context context, boolean enabled) {
        Prefs.putBoolean(context, "background_dynamic", enabled);
    }

    public static void setTvNewsCache(Context context, HomeCache homeCache) {
        try {
            Prefs.putString(context, "tv_news_cache", ObjectSerializer.serialize(homeCache));
        } catch (IOException ignored) {
        }
    }

    public static HomeCache getTvNewsCache(Context context) throws Exception {
        String serializedHomeCache = Prefs.getString(context, "tv_news_cache");
        if (serializedHomeCache == null) {
            throw new Exception("No stored " + HomeCache.class.getSimpleName() + " yet");
        } else {
            try {
                // The stored data is deserialized once to check its type and then again to return
                // it; a wrong type discards the entry and throws a plain Exception, which the
                // catch clauses below do not intercept.
                if (!(ObjectSerializer.deserialize(serializedHomeCache) instanceof HomeCache)) {
                    discardTvNewsCache(context);
                    throw new Exception("Corrupted stored " + HomeCache.class.getSimpleName());
                }
                Object object = ObjectSerializer.deserialize(serializedHomeCache);
                return (HomeCache)object;
            } catch (IOException ioe) {
                throw new Exception("Bad stored " + HomeCache.class.getSimpleName(), ioe);
            } catch (IllegalArgumentException|ClassNotFoundException|ClassCastException iae) {
                discardTvNewsCache(context);
                throw new Exception("Corrupted stored " + HomeCache.class.getSimpleName(), iae);
            }
        }
    }

    /**
     * Removes the same key as discardTvNewsCache, so the two calls have the same effect.
     */
    public static void clearTvNewsCache(Context context) {
        Prefs.removePrefs(context, "tv_news_cache");
    }

    public static void discardTvNewsCache(Context context) {
        Prefs.removePrefs(context, "tv_news_cache");
    }

    /**
     * Only the listed keys are removed; the alert table, video mode, background, overlay
     * permission and TV news cache entries survive this call.
     */
    public static void clearAllSettings(Context context) {
        Prefs.removePrefs(context,
                "last_sea_configuration",
                "alert_advance_in_mn",
                "bandwidth_test_enabled",
                "3g4g_download_allowed",
                "auto_high_quality_download_enabled",
                "restart_margin_start_in_mn",
                "restart_margin_end_in_mn",
                "epg_record_setting",
                "minaddress",
                "maxaddress",
                "current_stb_ip",
                "evoRemoteControlMinVers",
                "evoRemoteControlMaxVers",
                "evoRemoteUIMinVersion",
                "netgemRemoteUIMinVersion",
                "download_storage_setting",
                "content_position_table",
                "content_audio_track_table",
                "content_caption_track_table",
                "serie_season_table"
                        );
    }

    /**
     * Three modes, with CHOICE held as defaultMode.
     */
    public enum SelectionMode {
        CHOICE,
        RECORD,
        SCHEDULE
    }

    /**
     * The map subclasses give each table its own type, so a stored table deserialized as the wrong
     * one fails the cast and is cleared; TreeMap keeps entries sorted by key.
     */
    public static class SeasonMap extends TreeMap<String, String> {
    }

    public static class CaptionTrackMap extends TreeMap<String, String> {
    }

    public static class AudioTrackMap extends TreeMap<String, String> {
    }

    public static class PositionMap extends TreeMap<String, Long> {
    }

    public static class AlertMap extends TreeMap<String, Integer> {
    }

    /**
     * Receives a setting value after it changed, on the thread chosen by SettingObserver.update.
     */
    public interface Callback<T> {
        void onValueReceived(T value);
    }
}
