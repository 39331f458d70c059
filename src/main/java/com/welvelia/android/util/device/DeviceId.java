/*
 * Resolves one identifier for the device and keeps it stable across runs by storing it encrypted
 * in the persistent preference file. initCache fills a shared static cache from three sources: a
 * previously stored device ID, the platform ANDROID_ID, and the per-install UUID from
 * InstallationId. When no ID is stored, it picks the first non-blank of ANDROID_ID and
 * installation ID, falls back to a fixed string, and then persists the choice. getAndroidId stores
 * the first ANDROID_ID it sees and checks later readings against it through resolveId; a mismatch
 * wipes the cached and stored IDs and throws DeviceIdException.
 */
package com.welvelia.android.util.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceId extends SecurePrefs {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceId.class);

    private static final String KEY_DEVICE_ID = "Device.ID";
    private static final String KEY_ANDROID_ID = "Device.AID";

    /**
     * ANDROID_ID values listed here are treated as if none were available.
     */
    private static final String[] BLACKLISTED_IDS = new String[]{"9774d56d682e549c"};


    /**
     * Shared by every static method here; its fields stay null until first resolved and are reset
     * to null by clearIds.
     */
    private static final DeviceIdCache cache = new DeviceIdCache();

    /*
     * Classe enumerant/stockant toutes les moyens d'obtention d'id disponibles
     */
    public static class DeviceIdCache {
        public String deviceId = null;
        public String androidId = null;
        public String installationId = null;
    }

    private static String model = null;
    private static String displayVersion = null;

    /**
     * Each field is filled only while null, so later calls reuse earlier results. A
     * DeviceIdException from getAndroidId propagates before a device ID is chosen or saved,
     * leaving cache.deviceId null for the next attempt.
     */
    private static synchronized DeviceIdCache initCache(final Context ctx) throws DeviceIdException {
        if (cache.deviceId == null) {
            cache.deviceId = getEncrypted(ctx, SECURE_PREFS, KEY_DEVICE_ID, null);
        }

        if( cache.androidId == null) {
            cache.androidId = getAndroidId(ctx);
        }

        if( cache.installationId == null) {
            cache.installationId = InstallationId.getInstallationId(ctx);
        }

        // Si pas d'identifiant enregistre, on choisit entre androidid et installationid
        if (cache.deviceId == null || cache.deviceId.trim().equalsIgnoreCase("")) {
            // ANDROID_ID takes priority over the installation UUID, and a value made only of
            // spaces counts as missing.
            if (cache.androidId != null && !cache.androidId.trim().equalsIgnoreCase("")) {
                cache.deviceId = cache.androidId;
            } else if (cache.installationId != null && !cache.installationId.trim().equalsIgnoreCase("")) {
                cache.deviceId = cache.installationId;
            } else {
                // Dans le cas hyper improbable ou on aurait aucune source d'Id non nulle (tous null ou vides)
                cache.deviceId = "generic_error_device_id";
            }
            // On enregistre cet id
            putEncrypted(ctx, SECURE_PREFS, KEY_DEVICE_ID, cache.deviceId);
        }

        return cache;
    }

    /**
     * Obtention de l'identifant unique de l'appareil.
     * @param ctx             Context de l'application
     * @return                L'identifiant unique de l'appareil
     * @throws DeviceIdException
     */
    public static synchronized String getDeviceId(final Context ctx) throws DeviceIdException {
        // Once a device ID is cached it is returned without reading ANDROID_ID again, so the
        // mismatch check in resolveId only runs while the cache is empty.
        if( cache.deviceId == null) {
            initCache( ctx);
        }
        return cache.deviceId;
    }

    /**
     * Removes the stored device ID and ANDROID_ID but not the stored installation ID.
     * InstallationId also keeps its own static copy, so the next initCache gets the same
     * installation UUID back.
     */
    public static synchronized void clearIds( Context ctx) {
        cache.deviceId = null;
        cache.androidId = null;
        cache.installationId = null;
        final String[] keys = new String[2];
        keys[0] = KEY_DEVICE_ID;
        keys[1] = KEY_ANDROID_ID;
        removeEncrypted( ctx, SECURE_PREFS, keys);
    }

    /**
     * Reads ANDROID_ID once per cached lifetime, drops blacklisted values, then reconciles the
     * result with the stored copy. A null result means there is neither a usable current value nor
     * a stored one.
     */
    public static String getAndroidId(final Context ctx) throws DeviceIdException{
        if( cache.androidId == null) {
            cache.androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (Arrays.asList(BLACKLISTED_IDS).contains(cache.androidId)) {
                cache.androidId = null;
            }
            cache.androidId = resolveId( ctx, KEY_ANDROID_ID, cache.androidId);
        }
        return cache.androidId;
    }

    /**
     * Cases: both present and different clears all IDs and throws; stored absent and new present
     * stores the new value; stored present and new absent returns the stored value, so a
     * blacklisted or unreadable ANDROID_ID still yields the earlier one; any other case returns
     * newValue, which may be null.
     */
    private static String resolveId( Context ctx, String key, String newValue) throws DeviceIdException {
        String storedValue = getEncrypted(ctx, SECURE_PREFS, key, null);
        if( storedValue != null && newValue != null && !storedValue.equals(newValue)) {
            // Valeur stockee differente de la valeur courante : on efface tous les ids
            clearIds(ctx);
            throw new DeviceIdException(key + " value is spoofed");
        }
        if( storedValue == null && newValue != null) {
            putEncrypted(ctx, SECURE_PREFS, key, newValue);
        }
        if( storedValue != null & newValue == null) {
            return storedValue;
        }
        return newValue;
    }

    /**
     * Obtention des informations d'OS et de modele de telephone.
     */

    public static String getModel() {
        // Build.MODEL is read once and then served from the static field.
        if (model != null) {
            return model;
        } else {
            model = Build.MODEL;
            return model;
        }
    }
    public static String getDisplayVersion() {
        if (displayVersion != null) {
            return displayVersion;
        } else {
            // For a model named "galaxy" or "samsung galaxy" in any case, reports the build time
            // in epoch milliseconds from Build.TIME instead of Build.DISPLAY. Either result is
            // cached for the life of the process.
            if (getModel().equalsIgnoreCase("samsung galaxy") || getModel().equalsIgnoreCase("galaxy")) {
                displayVersion = Long.valueOf(Build.TIME).toString();
                return displayVersion;
            } else {
                displayVersion= Build.DISPLAY;
                return displayVersion;
            }
        }
    }

}
