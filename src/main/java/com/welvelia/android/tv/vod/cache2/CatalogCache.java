/*
 * Persists per-provider catalog cache metadata (a version string and a fetch timestamp) in app
 * preferences. It also keeps one serialized table of per-key update times and reads DRM settings
 * from the same preferences. Freshness checks compare a stored timestamp with
 * DateUtils.fiveAmToday(), so cached data stays valid until that day's cutoff passes. Each
 * provider maps to its own preference keys through versionKey and dateKey. Callers stamp with
 * refreshDate or markEspot after loading, and test with isFresh or isEspotFresh before loading
 * again; because all state lives in preferences, it survives process restarts.
 */
package com.welvelia.android.tv.vod.cache2;

import android.content.Context;

import com.welvelia.android.tv.model.common.network.ObjectSerializer;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.TreeMap;

/**
 * Cache/hysteresis helper for catalogs managing
 *
 */
public class CatalogCache {

    private static final Logger log = LoggerFactory.getLogger(CatalogCache.class);

    /**
     * Stores the version under the provider's key, replacing any earlier value; the date is kept
     * apart, so storing a version does not make the catalog fresh.
     */
    public static void setVersion(AppContext context,  VodTypes.Provider vodStore, String version) {

        String key = versionKey(vodStore);
        Prefs.putString(context.getApplication(), key, version);

    }

    private static void clearVersion(AppContext context,  VodTypes.Provider vodStore) {

        String key = versionKey(vodStore);
        Prefs.removePrefs(context.getApplication(), key);

    }


    /**
     * An absent version reads as an empty string, not null.
     */
    public static String getVersion(AppContext context,  VodTypes.Provider vodStore) {

        String key = versionKey(vodStore);
        return Prefs.getStringOrDefault(context.getApplication(), key, "");

    }



    public static void setDate(AppContext context,  VodTypes.Provider vodStore, long date) {

        String key = dateKey(vodStore);
        Prefs.putLong(context.getApplication(), key, date);

    }




    public static void clearDate(AppContext context, VodTypes.Provider vodStore) {

        String key = dateKey(vodStore);
        Prefs.removePrefs(context.getApplication(), key);

    }

    /**
     * A missing date reads as 0.
     */
    public static long getDate(AppContext context,  VodTypes.Provider vodStore) {

        String key = dateKey(vodStore);
        return Prefs.getLong(context.getApplication(), key, 0l);

    }


    /**
     * True only when the stored stamp is not in the future and is at or after today's cutoff; a
     * stamp from yesterday evening and a stamp set ahead of the clock both count as stale.
     */
    public static boolean isFresh(AppContext context, VodTypes.Provider vodStore) {

        long date = getDate(context, vodStore);

        return !DateUtils.isInFuture(date) &&  date >= DateUtils.fiveAmToday();
    }




    /**
     * Stamps the current time, so isFresh returns true until the next cutoff passes.
     */
    public static void refreshDate(AppContext context,  VodTypes.Provider vodStore) {
        setDate(context, vodStore, DateUtils.now());
    }


    /**
     * Removes both keys, so the next isFresh call reports stale and getVersion returns an empty
     * string.
     */
    public static void clearCatalog(AppContext context, VodTypes.Provider vodStore) {
        clearVersion(context, vodStore);
        clearDate(context, vodStore);
    }


    /**
     * Two providers have dedicated keys; every other provider takes the default branch and shares
     * one key, and dateKey follows the same mapping.
     */
    private static String versionKey(VodTypes.Provider vodStore) {
        String key;
        switch(vodStore) {

            case CANALPLAY:
                key = "com.welvelia.android.tv.libvod.vod.canalplay_catalog_cache_version";
                break;
            case ZIVE:
                key = "com.welvelia.android.tv.libvod.vod.neo_catalog_cache_version";
            break;

            default:
                key = "com.welvelia.android.tv.libvod.vod.sfr_catalog_cache_version";
                break;
        }

        return key;

    }

    private static String dateKey(VodTypes.Provider vodStore) {
        String key;
        switch(vodStore) {

            case CANALPLAY:
                key = "com.welvelia.android.tv.libvod.vod.canalplay_catalog_date";
                break;
            case ZIVE:
                key = "com.welvelia.android.tv.libvod.vod.neo_catalog_date";
            break;

            default:
                key = "com.welvelia.android.tv.libvod.vod.sfr_catalog_date";
                break;
        }

        return key;
    }

    /**
     * Named map type from key to a DateUtils.now() stamp that loadEspots casts back to after
     * deserialization; a stored object of another class fails that cast and is handled as
     * corruption.
     */
    public static class TimestampMap extends TreeMap<String,Long> {

    }

    /**
     * Serializes the whole table into one preference string; on an IOException the previously
     * stored string stays in place and this update is lost without notice.
     */
    public static void saveEspots(Context context, TimestampMap espots) {
        try {
            String stored = ObjectSerializer.serialize(espots);
            Prefs.putString(context, "com.welvelia.android.tv.libvod.vod.espots_update_table", stored);
        } catch (IOException e) {
            // Not saved
        }
    }

    /**
     * Throws when nothing is stored or the text cannot be read back; on argument, class or cast
     * errors it also erases the stored table before throwing, so the next markEspot starts from an
     * empty map.
     */
    public static TimestampMap loadEspots(Context context) throws Exception {

        String stored = Prefs.getString(context, "com.welvelia.android.tv.libvod.vod.espots_update_table");

        if(stored == null) {
            throw new Exception("No stored " + TimestampMap.class.getSimpleName() + " yet");
        }


        try {
            return (TimestampMap)ObjectSerializer.deserialize(stored);
        } catch (IOException e) {
            throw new Exception("Bad stored " + TimestampMap.class.getSimpleName(), e);

        } catch (IllegalArgumentException
                | ClassNotFoundException
                | ClassCastException e ) {

            // Data may have been corrupted. Start fresh
            clearEspots(context);
            throw new Exception("Corrupted stored " + TimestampMap.class.getSimpleName(), e);

        }

    }

    public static void clearEspots(Context context) {
        Prefs.removePrefs(context, "com.welvelia.android.tv.libvod.vod.espots_update_table");
    }

    /**
     * Any load failure, including no table stored yet, yields false, as does a key with no entry.
     */
    public static boolean isEspotFresh(AppContext context, String key) {

        try {
            TimestampMap map = loadEspots(context.getApplication());
            Long since = map.get(key);

            return since != null && since >= DateUtils.fiveAmToday();

        } catch (Exception e) {
            // Nothing stored: not fresh
        }

        return false;
    }

    /**
     * Read-modify-write of the whole table; if loading fails, the table is rebuilt holding only
     * this key, and entries that could not be read are dropped.
     */
    public static void markEspot(AppContext context, String key) {

        try {
            TimestampMap map = loadEspots(context.getApplication());
            map.put(key,  DateUtils.now());
            saveEspots(context.getApplication(), map);
        } catch (Exception e) {
            TimestampMap map = new TimestampMap();
            map.put(key,  DateUtils.now());
            saveEspots(context.getApplication(), map);
        }

    }


    /**
     * Mode "all" (also the default when unset) protects everything, "wl" defers to the whitelist
     * flag, and any other value means unprotected; the comparison ignores case.
     */
    public static boolean isDrmProtected(AppContext context) {

        boolean ret = false;

        String securityMode = getDrmSecurityMode(context);

        if (securityMode.equalsIgnoreCase("all")) {
            ret = true;
        } else if (securityMode.equalsIgnoreCase("wl")) {
            ret = isWhiteListed(context);
        }

        return ret;
    }

    public static String getDrmSecurityMode(AppContext context) {
        return Prefs.getStringOrDefault(context.getApplication(), "svodDRMSecurity", "all");
    }

    public static Boolean isWhiteListed(AppContext context) {
        return Prefs.getBoolean(context.getApplication(), "sVodDRMIsInWhiteList", false);

    }


}
