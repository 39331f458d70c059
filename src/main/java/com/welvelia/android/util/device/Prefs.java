/*
 * Typed facade over SecurePrefs for two preference files: a general one and a persistent one that
 * also holds the device, ANDROID_ID and installation IDs. Every value is stored as an encrypted
 * string and parsed on read, so each getter passes its default in string form and parses whatever
 * string comes back. The verified methods pair each value with a companion key holding the device
 * ID that wrote it, and they return the value only on a matching device. Methods prefixed commit
 * write synchronously; the others write asynchronously with apply.
 */
package com.welvelia.android.util.device;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Prefs extends SecurePrefs {
    private static final Logger LOG = LoggerFactory.getLogger(Prefs.class);

    /**
     * With clearPersistent true, this also erases the stored device and installation IDs, though
     * DeviceId and InstallationId keep their in-memory static copies until the process restarts or
     * clearIds runs.
     */
    public static void clearPrefs(final Context ctx, final boolean clearPersistent) {
        SecurePrefs.clearAll(ctx, SecurePrefs.PREFS);
        if(clearPersistent) {
            SecurePrefs.clearAll(ctx, SecurePrefs.SECURE_PREFS);
        }
    }

    public static void commitClearPrefs(final Context ctx, final boolean clearPersistent) {
        SecurePrefs.commitClearAll(ctx, SecurePrefs.PREFS);
        if(clearPersistent) {
            SecurePrefs.commitClearAll(ctx, SecurePrefs.SECURE_PREFS);
        }
    }

    // Prefs
    public static void putString(final Context ctx, final String key, final String value) {
        // Writes to the general file; the Secure variants below target the persistent file with
        // the same encryption.
        putEncrypted(ctx, SecurePrefs.PREFS, key, value);
    }

    public static String getString(final Context ctx, final String key) {
        return getStringOrDefault(ctx, key, null);
    }

    public static String getStringOrDefault(final Context ctx, final String key, final String defaultValue) {
        return getEncrypted(ctx, SecurePrefs.PREFS, key, defaultValue);
    }

    public static void putBoolean(final Context ctx, final String key, final boolean value) {
        putEncrypted(ctx, SecurePrefs.PREFS, key, Boolean.toString(value));
    }

    public static boolean getBoolean(final Context ctx, final String key, final boolean defaultValue) {
        // Any stored string other than "true" in any case parses as false; an entry that fails to
        // decrypt yields the default's string form instead.
        return Boolean.parseBoolean(getEncrypted(ctx, SecurePrefs.PREFS, key, Boolean.toString(defaultValue)));
    }

    public static void putInt(final Context ctx, final String key, final int value) {
        putEncrypted(ctx, SecurePrefs.PREFS, key, Integer.toString(value));
    }

    public static int getInt(final Context ctx, final String key, final int defaultValue) {
        // Throws NumberFormatException if the decrypted string is not an integer, while an entry
        // that fails to decrypt falls back to defaultValue.
        return Integer.parseInt(getEncrypted(ctx, SecurePrefs.PREFS, key, Integer.toString(defaultValue)));
    }

    public static void putLong(final Context ctx, final String key, final long value) {
        putEncrypted(ctx, SecurePrefs.PREFS, key, Long.toString(value));
    }

    public static long getLong(final Context ctx, final String key, final long defaultValue) {
        return Long.parseLong(getEncrypted(ctx, SecurePrefs.PREFS, key, Long.toString(defaultValue)));
    }

    /**
     * Keys are encrypted before removal, so only entries written through these methods are
     * matched.
     */
    public static void removePrefs(final Context ctx, final String... keys) {
        SecurePrefs.removeEncrypted(ctx, SecurePrefs.PREFS, keys);
    }

    public static void commitRemovePrefs(final Context ctx, final String... keys) {
        SecurePrefs.commitRemoveEncrypted(ctx, SecurePrefs.PREFS, keys);
    }

    // Persistent prefs
    public static void putSecureString(final Context ctx, final String key, final String value) {
        SecurePrefs.putEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, value);
    }

    public static String getSecureString(final Context ctx, final String key) {
        return getSecureStringOrDefault(ctx, key, null);
    }

    public static String getSecureStringOrDefault(final Context ctx, final String key, final String defaultValue) {
        return SecurePrefs.getEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, defaultValue);
    }

    public static void putSecureInt(final Context ctx, final String key, final int value) {
        putEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, Integer.toString(value));
    }

    public static int getSecureInt(final Context ctx, final String key, final int defaultValue) {
        return Integer.parseInt(getEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, Integer.toString(defaultValue)));
    }

    public static void putSecureLong(final Context ctx, final String key, final long value) {
        putEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, Long.toString(value));
    }

    public static long getSecureLong(final Context ctx, final String key, final long defaultValue) {
        return Long.parseLong(getEncrypted(ctx, SecurePrefs.SECURE_PREFS, key, Long.toString(defaultValue)));
    }

    public static void removeSecurePrefs(final Context ctx, final String... keys) {
        SecurePrefs.removeEncrypted(ctx, SecurePrefs.SECURE_PREFS, keys);
    }

    public static void commitRemoveSecurePrefs(final Context ctx, final String... keys) {
        SecurePrefs.commitRemoveEncrypted(ctx, SecurePrefs.SECURE_PREFS, keys);
    }

    // Verified (secured by deviceID check)
    /**
     * Stocke la valeur ainsi que l'identifiant du device qui l'a ecrite ; la valeur n'est relue
     * que si cet identifiant correspond a celui du device en cours.
     */
    public static void putVerifiedString(Context ctx, String key, String value) {
        // The companion key is the key plus "_dId". If the device ID cannot be resolved at write
        // time, no matching ID exists later, so the value will read back as the default.
        putSecureString(ctx, key, value);
        putSecureString(ctx, key + "_dId", safeDeviceId(ctx));
    }

    /**
     * Returns the stored value only when the companion ID equals the current device ID, ignoring
     * case. An unresolvable current ID, a missing companion or a mismatch yields defaultValue; for
     * example, a value written while the device ID was A and read when it is B returns the
     * default. Any exception removes the key and its companion.
     */
    public static String getVerifiedString(Context ctx, String key, String defaultValue) {
        try {
            String res = getSecureStringOrDefault(ctx, key, defaultValue);
            String verifierDeviceId = getSecureStringOrDefault(ctx, key + "_dId", null);
            String localDeviceId = safeDeviceId(ctx);
            if (localDeviceId == null || !localDeviceId.equalsIgnoreCase(verifierDeviceId)) {
                res = defaultValue;
            }
            return res;
        } catch (Exception e) {
            removeVerified(ctx, key);
            return defaultValue;
        }
    }

    /**
     * Removes both the value and its "_dId" companion for each key, one editor per key.
     */
    public static void removeVerified(final Context ctx, final String... keys) {
        for (String key : keys) {
            removeSecurePrefs(ctx, key, key + "_dId");
        }
    }

    public static void commitRemoveVerified(final Context ctx, final String... keys) {
        for (String key : keys) {
            commitRemoveSecurePrefs(ctx, key, key + "_dId");
        }
    }

    /**
     * The retry can succeed because a DeviceIdException from the ANDROID_ID mismatch check has
     * already cleared the stored IDs, letting the second call rebuild them from current sources. A
     * second failure returns null.
     */
    private static String safeDeviceId(Context ctx) {
        String deviceId = null;
        try {
            deviceId = DeviceId.getDeviceId(ctx);
        } catch (DeviceIdException e) {
            try {
                deviceId = DeviceId.getDeviceId(ctx);
            } catch (DeviceIdException e1) {
                // do nothing
            }
        }
        return deviceId;
    }
}
