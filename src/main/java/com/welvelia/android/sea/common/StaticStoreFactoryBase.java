/*
 * Supplies ComponentFactory components that do no real work, for use when StaticStoreFactory
 * cannot obtain StoreFactoryImpl. Each getter builds a new anonymous object on every call and
 * ignores the context and credentials it is given. Setters and tracking calls are empty, and reads
 * return null, zero, false or freshly built empty objects. Update and init requests report failure
 * by returning false. The only value taken from the environment is the session timestamp, which
 * comes from the system clock.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.net.api.JsonRequester;
import com.welvelia.android.sea.config.model.ConfigData;
import com.welvelia.android.sea.config.parser.ConfigHandler;
import com.welvelia.android.sea.credentials.Credentials;
import com.welvelia.android.sea.data.session.BaseSessionStore;
import com.welvelia.android.sea.report.error.ErrorResult;
import com.welvelia.android.sea.init.InitApp;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.sea.profile.model.Identity;
import com.welvelia.android.sea.profile.model.Profile;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.sea.usage.UsageListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class StaticStoreFactoryBase implements ComponentFactory {

	/**
	 * Every requestJson call throws an IOException whose message is this class's simple name,
	 * before any request is attempted.
	 */
	private JsonRequester failingClient = new JsonRequester() {
		@Override
		public JSONObject requestJson(String url, Map<String, String> params) throws HttpException, IOException, JSONException {
			throw new IOException(StaticStoreFactoryBase.class.getSimpleName());
		}
	};

	@Override
	public PreferencesStore getStorePreferencesHelper() {
		// Has no backing storage: writes are dropped and reads return fixed defaults, so nothing
		// written here can be read back, even through the same object.
		return new PreferencesStore() {

            @Override
            public void setNetworkIdentities(Context context, ArrayList<Identity> identities) {
            }

            @Override
            public void setAppIdentities(Context context, ArrayList<Identity> identities) {
            }

            @Override
            public void setChannels(Context context, ArrayList<Channel> channels) {
            }

			@Override
			public ArrayList<Channel> getChannels(Context context) {
				// Returns null rather than an empty list, so a caller iterating the channels must
				// check for null first.
				return null;
			}

			@Override
            public void setAlertSettings(Context context, String alertSettings) {
            }

			@Override
			public boolean isChannelInit(Context context) {
                // Reports channel setup as not done on every call, because markChannelInit stores
                // nothing.
                return false;
            }

			@Override
			public void clearGcmToken(Context context) {
            }

			@Override
			public void setGcmToken(Context context, String gcmToken) {
            }

			@Override
			public String getGcmToken(Context context) {
				// Returns null, so callers see no token however often setGcmToken is called.
				return null;
			}

			@Override
			public void markChannelInit(Context context) {
            }

			@Override
			public int getNpsLaunchCount(Context context) {
				// Stays 0 even after incrementNpsLaunchCount, because no count is stored.
				return 0;
			}

			@Override
			public void setTimestampDelta(Context context, long deltaValue) {
            }

			@Override
			public long getTimestampDelta(Context context) {
				// Returns a zero delta, so any timestamp adjusted by it stays unchanged.
				return 0;
			}

			@Override
			public void clearSessionTimestamp(Context context) {
            }

            @Override
            public String getSessionTimestamp(Context context, boolean forceCreation) {
				// Ignores forceCreation and saves nothing, so each call returns the current Unix
				// time in whole seconds. For example, 12345 ms becomes "12".
				// StorePreferencesHelper instead reuses a stored value.
				long ts = System.currentTimeMillis() / 1000L;
				return String.valueOf(ts);
			}

            @Override
			public int incrementNbLoff(Context context) {
				// Returns 1 on every call while getNbLoff returns 0, so the two never agree after
				// an increment.
				return 1;
			}

			@Override
			public int getNbLoff(Context context) {
				// Always 0, because incrementNbLoff keeps no count.
				return 0;
			}

			@Override
			public void clearNbLoff(Context context) {
            }

			@Override
			public void resetStoreSettings(Context context) {
            }

			@Override
			public String getAgsLogin(Context context) {
				// Login and password both read as null, so callers see no saved credentials.
				return null;
			}

			@Override
			public String getAgsPassword(Context context) {
				return null;
			}

			@Override
            public void clearAgsCredentials(Context context) {
			}

			@Override
			public void saveAgsCredentials(Context context, String login, String pass) {
            }

			@Override
			public String getAlertSettings(Context context) {
				// Returns null, whereas StorePreferencesHelper falls back to "7" when the value is
				// unset.
				return null;
			}

			@Override
			public void setAlias(Context context, String alias) {
            }

			@Override
            public String getAlias(Context context) {
				return null;
			}

			@Override
			public int incrementNpsLaunchCount(Context context) {
				// Behaves like incrementNbLoff: it reports 1 on each call while getNpsLaunchCount
				// stays 0.
				return 1;
			}

			@Override
			public ArrayList<Identity> getAppIdentities(Context context) {
				return null;
			}
		};
	}

    @Override
    public UpdateApi getUpdateAppManager(final Context context, final Credentials credentials) {
        // Each update method returns false without using the client or the list it is given.
        return new UpdateApi() {
            @Override
            public void onMessage(String message) {
            }

            @Override
            public SeaEnums.InitAppVersion getVersion() {
                // Returns null rather than a version, unlike the init and usage components here,
                // which report INIT_APP_V4.
                return null;
            }

            @Override
            public boolean updateIdentities(HttpClient client, List<Identity> identities) {
                return false;
            }

            @Override
            public boolean updateChannelsWith(HttpClient client, List<Channel> channels) {
                return false;
            }

            @Override
            public boolean updateChannels(List<Channel> channels) {
                return false;
            }

            @Override
            public boolean updateAll() {
                return false;
            }

            @Override
            public Profile getUpdateResult() {
                // Returns a new Profile from its no-arg constructor instead of null, built anew on
                // each call.
                return new Profile();
            }
        };
    }

	@Override
	public InitApp getInitAppManager(final Context context, final Credentials credentials) {
		return new InitApp() {
			@Override
			public boolean requestInit(final HttpClient client, final boolean includeDistributeUrl) {
				// Reports the init request as failed without using the client or the
				// distribute-URL flag.
				return false;
			}

			@Override
			public ConfigData getConfig() {
				// Returns a new default ConfigData on every call, so callers never share one
				// config object.
				return new ConfigData();
			}

			@Override
			public void onMessage(final String message) {

			}

            @Override
            public SeaEnums.InitAppVersion getVersion() {
                // Reports INIT_APP_V4 even though no request is ever made.
                return SeaEnums.InitAppVersion.INIT_APP_V4;
            }
        };
    }

	@Override
	public ConfigHandler getInitAppHandler() {
		// SAX handler that ignores every parse event. Feeding a document through it changes
		// nothing, and getConfig still returns a new default ConfigData.
		return new ConfigHandler() {
			@Override
			public ConfigData getConfig() {
				return new ConfigData();
			}

			@Override
			public void setDocumentLocator(Locator locator) {
            }

			@Override
			public void startDocument() throws SAXException {
            }

			@Override
			public void endDocument() throws SAXException {
            }

			@Override
			public void startPrefixMapping(String s, String s1) throws SAXException {
            }

			@Override
			public void endPrefixMapping(String s) throws SAXException {
            }

			@Override
			public void startElement(String s, String s1, String s2, Attributes attributes) throws SAXException {
            }

			@Override
			public void endElement(String s, String s1, String s2) throws SAXException {
            }

			@Override
			public void characters(char[] chars, int i, int i1) throws SAXException {
            }

			@Override
			public void ignorableWhitespace(char[] chars, int i, int i1) throws SAXException {
            }

			@Override
			public void processingInstruction(String s, String s1) throws SAXException {
            }

			@Override
			public void skippedEntity(String s) throws SAXException {
            }
        };
    }


	@Override
	public UsageListener getUseAppManager(final Context context, final Credentials credentials) {
		// report discards the client, app id and path without sending anything.
		return new UsageListener() {
			@Override
			public void report(HttpClient client, String appId, String path) {

			}

			@Override
			public void onMessage(String message) {
            }

            @Override
            public SeaEnums.InitAppVersion getVersion() {
                return SeaEnums.InitAppVersion.INIT_APP_V4;
            }
        };
    }

	@Override
	public BaseSessionStore getSessionHelper() {
		// Session store that keeps nothing: endSession and saveElements are empty.
		return new BaseSessionStore() {
			@Override
			public void endSession(Context context) {
			}

			@Override
			public void saveElements(Context context) {
			}

			@Override
			public ArrayList<?> listSessions(Context context) {
				// Returns a new empty raw ArrayList each call, never null.
				return new ArrayList();
			}
		};
	}

	@Override
    public SessionTracker getSessionManager(final Context context, final Credentials credentials) {
        // Every method is empty, so sessions, events, errors, NPS answers and toast events are all
        // dropped.
        return new SessionTracker() {

            @Override
            public void onResult(ErrorResult error) {
            }

            @Override
            public void trackEvent(String category, String action, String label) {
            }

            @Override
            public void sendPending() {
            }

            @Override
			public void startSession(final String identifier) {

			}

			@Override
			public void endSession() {

			}

			@Override
			public void openApp(final String viewName) {

			}

            @Override
            public void downloadApp(String userId) {
            }

            @Override
            public void resetSession() {
            }

            @Override
            public void trackError(String key, String value) {
            }

			@Override
			public void trackNpsAnswer(int statusCode, String reason) {

			}

            @Override
            public void trackNpsToast(SeaEnums.ToastEvent toastEvent) {
            }
        };
    }

}
