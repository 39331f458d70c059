/*
 * Stores strings in named SharedPreferences files with both the key and the value AES-encrypted to
 * hex through AesCodec, keys under the primary seed and values under the secondary one. Lookups
 * depend on key encryption giving the same output for the same plain key: get and remove
 * re-encrypt the plain key and address the entry by that name. Values are decrypted on read, and
 * failures map to the caller's default. The plain methods write with apply and the commit variants
 * with commit; all open files in MODE_MULTI_PROCESS.
 */
package com.welvelia.android.util.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecurePrefs {
    private static final Logger LOG = LoggerFactory.getLogger(SecurePrefs.class);

    protected static final String PREFS = "com.welvelia.android.prefs";
    /**
     * Holds the device, ANDROID_ID and installation IDs next to persistent app values; Prefs wipes
     * it only when clearPersistent is set.
     */
    protected static final String SECURE_PREFS = "com.welvelia.android.prefs.persistent";

    /**
     * Nothing is written when the key cannot be encrypted. An empty value is stored as an empty
     * string without going through the cipher, and a value whose encryption fails reaches
     * putString as null.
     */
    @SuppressLint("CommitPrefEdits")
    protected static void putEncrypted(final Context ctx, final String wsp, final String key, final String value) {

        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        final String encryptedKey = encryptPrimary(key);
        if (encryptedKey == null) {
            LOG.warn("Could not encrypt preference key, value not stored");
            return;
        }
        edit.putString(encryptedKey, encryptSecondary(value));
        edit.apply();
    }

    protected static String getEncrypted(final Context ctx, final String wsp, final String key, final String defaultValue) {
        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);
        final String encryptKey = encryptPrimary(key);
        // A key that cannot be encrypted reads as absent and falls to defaultValue.
        final String value = encryptKey == null ? null : prefs.getString(encryptKey, null);
        if( value != null) {
            final String decrypted = decryptSecondary(value);
            // An entry that fails to decrypt returns defaultValue instead of throwing, and a
            // stored empty string comes back as an empty string.
            return decrypted != null ? decrypted : defaultValue;
        }
        else {
            return defaultValue;
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected static void removeEncrypted(final Context ctx, final String wsp, final String... keys) {
        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);

        SharedPreferences.Editor edit = prefs.edit();

        for (String key : keys) {
            final String encryptedKey = encryptPrimary(key);
            edit.remove(encryptedKey);
        }
        edit.apply();
    }

    @SuppressLint("MethodWrapperRequired")
    protected static void commitRemoveEncrypted(final Context ctx, final String wsp, final String... keys) {
        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();

        for (String key : keys) {
            final String encryptedKey = encryptPrimary(key);
            edit.remove(encryptedKey);
        }
        edit.commit();
    }

    @SuppressLint("CommitPrefEdits")
    protected static void clearAll(final Context ctx, final String wsp) {
        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.apply();
    }

    @SuppressLint("MethodWrapperRequired")
    protected static void commitClearAll(final Context ctx, final String wsp) {
        final SharedPreferences prefs = ctx.getSharedPreferences(wsp, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = prefs.edit();
        edit.clear();
        edit.commit();
    }

    protected static String encryptPrimary(final String value) {
        return encrypt(Seeds.getPrimarySeed(), value);
    }

    protected static String encryptSecondary(final String value) {
        return encrypt(Seeds.getSecondarySeed(), value);
    }

    protected static String decryptSecondary(final String value) {
        return decrypt(Seeds.getSecondarySeed(), value);
    }

    /**
     * Returns null when the seed is null or empty, when value is null, or when encryption throws.
     * It returns "" for an empty value without touching the cipher, and decrypt mirrors this so
     * empty strings round-trip as "".
     */
    protected static String encrypt(final String seed, final String value) {
        try {
            if (seed != null && seed.length() > 0 && value != null) {
                return value.length() <= 0 ? "" : AesCodec.encryptToHex(seed, value);
            } else {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }

    protected static String decrypt(final String seed, final String value) {
        try {
            if (seed != null && seed.length() > 0 && value != null) {
                return value.length() <= 0 ? "" : AesCodec.decryptFromHex(seed, value);
            } else {
                return null;
            }
        } catch (final Exception e) {
            return null;
        }
    }
}
