/*
 * Turns a JSON object describing what the box is running into a session holder: sharecast session
 * count, current application name, and optional live and VOD sub-sessions, each re-serialized to a
 * string and handed to the LiveSession or VodSession parser.
 */
package com.welvelia.android.tv.remote.session;

import com.welvelia.android.tv.model.remote.RemoteBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationSession extends RemoteBase {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ApplicationSession.class);

    /**
     * Never returns null, since optInt falls back to 0 and optString to an empty string. An empty
     * "LiveSession": {} passes the object check, but LiveSession.parse returns null for "{}", so
     * liveSession stays null.
     */
    public static ApplicationSession parse(JSONObject data) {
        ApplicationSession session = new ApplicationSession();

        try {
            session.sharecastSessionsAvailable = data.optInt("SharecastSessionsAvailable", 0);
            session.currentApplication = data.optString("CurrentApplication");
            if (data.optJSONObject("LiveSession") != null) {
                session.liveSession = LiveSession.parse(data.getJSONObject("LiveSession").toString());
            }
            if (data.optJSONObject("VODSession") != null) {
                session.vodSession = VodSession.parse(data.getJSONObject("VODSession").toString());
            }
        } catch (JSONException e) {
        }
        return session;
    }
    private int sharecastSessionsAvailable;
    private String currentApplication;
    private LiveSession liveSession = null;
    private VodSession vodSession = null;

    public LiveSession getLiveSession() {
        return liveSession;
    }

    public void setLiveSession(LiveSession liveSession) {
        this.liveSession = liveSession;
    }

    public VodSession getVodSession() {
        return vodSession;
    }
}
