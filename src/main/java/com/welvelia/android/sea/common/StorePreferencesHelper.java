/*
 * Persists SDK settings in key-value preferences through Prefs, using one fixed key per setting,
 * as a lazily created singleton. The AGS login, password and alias go through Prefs'
 * verified-string calls. Other settings use plain strings, ints, longs and booleans. Identity and
 * channel lists are stored as single encoded strings. The private helpers skip calls when context,
 * key or value is null, and all except removeString drop exceptions. The credential, counter, flag
 * and timestamp methods call Prefs directly without those guards. getSessionTimestamp keeps
 * reusing a stored timestamp until a newly computed one is more than 3 ahead of it.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.data.session.SessionManager;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.util.device.Prefs;

import java.util.ArrayList;

public class StorePreferencesHelper implements PreferencesStore {

    private static PreferencesStore instance;

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(StorePreferencesHelper.class);

    private StorePreferencesHelper() {
        super();
    }

    public static PreferencesStore getInstance() {
        synchronized (StorePreferencesHelper.class) {
            if (instance == null) {
                instance = new StorePreferencesHelper();
            }
            return instance;
        }
    }

	/**
	 * Returns null when context or key is null and when Prefs throws, so a read failure looks the
	 * same as an unset key.
	 */
	private static String readString(final Context context, final String key) {
        String value = null;
        if (context != null && key != null) {
            try {
                value = Prefs.getVerifiedString(context, key, null);
            } catch (Exception e) {
                // read failures are ignored
            }
        }
        return value;
    }

	/**
	 * Writes only when context, key and value are all non-null. A null value therefore leaves the
	 * old entry in place rather than clearing it.
	 */
	private static void storeString(final Context context, final String key, final String value) {
        if (context != null && key != null && value != null) {
            try {
                Prefs.putVerifiedString(context, key, value);
            } catch (Exception e) {
                // write failures are ignored
            }
        }
    }

	/**
	 * Unlike the other helpers, lets any exception from Prefs.removeVerified reach the caller.
	 */
	private static void removeString(final Context context, final String key) {
        if (context != null && key != null) {
            Prefs.removeVerified(context, key);
        }
    }

    private static String readStringOrNull(final Context context, final String key) {
        return readStringWithDefault(context, key, null);
    }

    /**
     * Returns null, not defaultValue, when context or key is null; defaultValue applies only once
     * Prefs is actually consulted.
     */
    private static String readStringWithDefault(final Context context, final String key,
            final String defaultValue) {
        String result = null;
        if (context != null && key != null) {
            result = Prefs.getStringOrDefault(context, key, defaultValue);
        }
        return result;
    }

    /**
     * Plain-string counterpart of storeString: any null argument skips the write and exceptions
     * are dropped, so a null value never erases a stored one.
     */
    private static void saveString(final Context context, final String key, final String value) {
        if (context != null && key != null && value != null) {
            try {
                Prefs.putString(context, key, value);
            } catch (final Exception e) {
                // write failures are ignored
            }
        }
    }

    private static void removeKey(final Context context, final String key) {
        if (context != null && key != null) {
            try {
                Prefs.removePrefs(context, new String[]{key});
            } catch (Exception e) {
                // write failures are ignored
            }
        }
    }

	@Override
	public void saveAgsCredentials(final Context context, final String login, final String pass) {
		// Calls Prefs directly, without the null checks or exception handling of storeString.
		Prefs.putVerifiedString(context, "com.welvelia.android.sea.agsl", login);
		Prefs.putVerifiedString(context, "com.welvelia.android.sea.agsp", pass);
	}

	@Override
	public String getAgsLogin(final Context context) {
		return Prefs.getVerifiedString(context, "com.welvelia.android.sea.agsl", null);
	}

	@Override
	public String getAgsPassword(final Context context) {
		return Prefs.getVerifiedString(context, "com.welvelia.android.sea.agsp", null);
	}

	@Override
	public void clearAgsCredentials(final Context context) {
		// Removes the password before the login; if the first removal throws, the login stays
		// stored.
		Prefs.removeVerified(context, "com.welvelia.android.sea.agsp");
		Prefs.removeVerified(context, "com.welvelia.android.sea.agsl");
	}

    @Override
    public void clearGcmToken(final Context context) {
        removeKey(context, "com.welvelia.android.sea.ip.token");
    }

    @Override
    public void setGcmToken(final Context context, final String token) {
        // Adds a "GCM:" prefix that getGcmToken returns unchanged. A null token is saved as
        // "GCM:null", because concatenation always yields a non-null value.
        saveString(context, "com.welvelia.android.sea.ip.token", "GCM:" + token);
    }

    @Override
    public String getGcmToken(final Context context) {
        return readStringOrNull(context, "com.welvelia.android.sea.ip.token");
    }

    @Override
    public void markChannelInit(final Context context) {
        Prefs.putBoolean(context, "com.welvelia.android.sea.chan.init", true);
    }

    @Override
    public boolean isChannelInit(final Context context) {
        return Prefs.getBoolean(context, "com.welvelia.android.sea.chan.init", false);
    }

    @Override
    public void setNetworkIdentities(final Context context, final ArrayList<Identity> list) {
        // Only the encoded string reaches saveString, so if encodeIdentities yields null the
        // previously stored list stays.
        saveString(context, "com.welvelia.android.sea.iden.net.list", Identity.encodeIdentities(list));
    }

    @Override
    public void setAppIdentities(final Context context, final ArrayList<Identity> list) {
        saveString(context, "com.welvelia.android.sea.iden.app.list", Identity.encodeIdentities(list));
    }

    @Override
    public ArrayList<Identity> getAppIdentities(final Context context) {
        // decodeIdentities receives null when nothing is stored or when context is null.
        return Identity.decodeIdentities(readStringOrNull(context, "com.welvelia.android.sea.iden.app.list"));
    }

    @Override
    public void setChannels(final Context context, final ArrayList<Channel> list) {
        saveString(context, "com.welvelia.android.sea.chan.list", Channel.encodeChannels(list));
    }

    @Override
    public ArrayList<Channel> getChannels(final Context context) {
        return Channel.decodeChannels(readStringOrNull(context, "com.welvelia.android.sea.chan.list"));
    }

    @Override
    public void setAlertSettings(final Context context, final String settings) {
        saveString(context, "com.welvelia.android.sea.alertsettings", settings);
    }

    @Override
    public String getAlertSettings(final Context context) {
        // Falls back to "7" when the key is absent; a null context gives null instead.
        return readStringWithDefault(context, "com.welvelia.android.sea.alertsettings", "7");
    }

    @Override
    public void setAlias(final Context context, final String alias) {
        // Unlike the other string settings, the alias uses the verified-string helpers, and
        // resetStoreSettings removes it separately.
        storeString(context, "com.welvelia.android.sea.alias", alias);
    }

    @Override
    public String getAlias(final Context context) {
        return readString(context, "com.welvelia.android.sea.alias");
    }

    @Override
    public int incrementNpsLaunchCount(final Context context) {
        // Reads, adds one and writes back. With nothing stored the default 0 gives 1, which is
        // both saved and returned.
        final Integer value = getNpsLaunchCount(context) + 1;
        Prefs.putInt(context, "com.welvelia.android.sea.nb.launch.nps", value);
        return value;
    }

    @Override
    public int getNpsLaunchCount(final Context context) {
        // Returns 0 when the key is unset.
        return Integer.valueOf(Prefs.getInt(context, "com.welvelia.android.sea.nb.launch.nps", 0));
    }

	@Override
	public void setTimestampDelta(final Context context, final long deltaValue) {
		Prefs.putLong(context, "com.welvelia.android.sea.timstamp.delta", deltaValue);
	}

	@Override
	public long getTimestampDelta(final Context context) {
		return Prefs.getLong(context, "com.welvelia.android.sea.timstamp.delta", 0L);
	}

    @Override
    public void clearSessionTimestamp(final Context context) {
        Prefs.removePrefs(context, new String[]{"com.welvelia.android.sea.timstamp.session"});
    }

    @Override
    public String getSessionTimestamp(final Context context, final boolean forceCreation) {
        final String storedSessiontimestamp = Prefs.getStringOrDefault(context,
                "com.welvelia.android.sea.timstamp.session", null);
        // A new timestamp is computed on every call, even when the stored one ends up being kept.
        final String newSessionTimestamp = SessionManager.currentTimestamp(context);

		String effectiveSessiontimestamp;
		// Either forceCreation or a missing entry replaces the stored value with the new
		// timestamp.
		if (forceCreation || storedSessiontimestamp == null) {
			effectiveSessiontimestamp = newSessionTimestamp;
			Prefs.putString(context, "com.welvelia.android.sea.timstamp.session", effectiveSessiontimestamp);
		} else {
			try {
				// Long.decode also accepts 0x, # and leading-zero octal forms. For example, a
				// stored "100" with a new "103" keeps "100", while a new "104" replaces it. A
				// failure to parse either value falls into the catch below.
				final long oldTs = Long.decode(storedSessiontimestamp);
				final long newTs = Long.decode(newSessionTimestamp);
				// the stored timestamp is reused unless the new one is more than 3 ahead
				if (oldTs + 3 >= newTs) {
					effectiveSessiontimestamp = storedSessiontimestamp;
				} else {
					effectiveSessiontimestamp = newSessionTimestamp;
					Prefs.putString(context, "com.welvelia.android.sea.timstamp.session", effectiveSessiontimestamp);
				}
			} catch (Exception e) {
				// unparsable timestamp: start a new one
				effectiveSessiontimestamp = newSessionTimestamp;
				Prefs.putString(context, "com.welvelia.android.sea.timstamp.session", effectiveSessiontimestamp);
			}
		}

		return effectiveSessiontimestamp;
	}

    @Override
    public int incrementNbLoff(final Context context) {
        // Read and write are separate Prefs calls. Starting from unset, the first call stores and
        // returns 1, the next 2.
        final int value = getNbLoff(context) + 1;
        Prefs.putInt(context, "com.welvelia.android.sea.nbloff", value);
        return value;
    }

    @Override
    public int getNbLoff(final Context context) {
        return Prefs.getInt(context, "com.welvelia.android.sea.nbloff", 0);
    }

    @Override
    public void clearNbLoff(final Context context) {
        // After removal, getNbLoff reads the default 0 again.
        Prefs.removePrefs(context, new String[]{"com.welvelia.android.sea.nbloff"});
    }

    @Override
    public void resetStoreSettings(final Context context) {
        // The alias lives in verified storage and is removed separately after the plain
        // preferences are cleared.
        Prefs.commitClearPrefs(context, false);
        removeString(context, "com.welvelia.android.sea.alias");
    }
}
