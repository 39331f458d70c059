/*
 * Holds a parsed session status snapshot: the count of available sharecast sessions, the current
 * application, and optional live, sharecast and VOD sessions. fromJson builds it from the raw
 * status text, and SessionSwitcher uses it to carry the super-user flag across a pull.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.session.LiveSession;
import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import com.welvelia.android.tv.remote.ncbox.data.session.VodSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionState {
    private static Logger logger = LoggerFactory.getLogger(SessionState.class);

    private int sharecastSessionsAvailable;
    private String currentApplication;
    private LiveSession liveSession = null;
    private SharecastSession sharecastSession;
    private VodSession vodSession = null;

    public SessionState() {
    }

    /**
     * Returns null only for null or empty input; for text that is not valid JSON it returns a
     * state with a count of 0 and every other field null.
     */
    public static SessionState fromJson(String iSessionStatusData) {
        SessionState result = null;

        if (iSessionStatusData != null && !iSessionStatusData.isEmpty()) {
            SessionState stateResult = new SessionState();
            // a partially parsed state is still returned when the JSON is invalid
            result = stateResult;

            try {
                JSONObject resultJSON = new JSONObject(iSessionStatusData);
                // A missing or non-numeric count reads as 0, and optString gives an empty string
                // when CurrentApplication is absent.
                stateResult.sharecastSessionsAvailable = resultJSON.optInt("SharecastSessionsAvailable", 0);
                stateResult.currentApplication = resultJSON.optString("CurrentApplication");

                if (resultJSON.optJSONObject("LiveSession") != null) {
                    stateResult.liveSession = LiveSession.parse(resultJSON.getJSONObject("LiveSession").toString(), "");
                }

                // Only the SharecastSession1 key is read, whatever SharecastSessionsAvailable
                // says.
                if (resultJSON.optJSONObject("SharecastSession1") != null) {
                    stateResult.sharecastSession = SharecastSession.parse(resultJSON.getJSONObject("SharecastSession1").toString());
                }

                if (resultJSON.optJSONObject("VODSession") != null) {
                    stateResult.vodSession = VodSession.parse(resultJSON.getJSONObject("VODSession").toString());
                }
            } catch (JSONException e) {
            }
        }

        return result;
    }

    public int getSharecastSessionsAvailable() {
        return this.sharecastSessionsAvailable;
    }

    public SharecastSession getSharecastSession() {
        return this.sharecastSession;
    }

    public void setSharecastSession(SharecastSession sharecastSession) {
        this.sharecastSession = sharecastSession;
    }
}
