/*
 * Wraps a LaBoxResponse2 and extracts a SharecastSession from the SharecastSession object inside
 * its data, when that object is present.
 */
package com.welvelia.android.tv.cast.session;

import com.welvelia.android.tv.remote.ncbox.data.model.labox.LaBoxResponse2;
import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;
import org.json.JSONObject;

public class LaBoxSessionNotification extends LaBoxResponse2 {
    private SharecastSession sharecastSession;

    /**
     * The session stays null when the response has no data, or when the data lacks a
     * SharecastSession object; otherwise SharecastSession.parse builds it from that object.
     */
    public LaBoxSessionNotification(LaBoxResponse2 laBoxResponse) {
        super(laBoxResponse);
        JSONObject data = getData();
        this.sharecastSession = null;
        if (data != null) {
            JSONObject sessionJson = data.optJSONObject(SessionKey.SHARECAST_SESSION.toString());
            if (sessionJson != null) {
                this.sharecastSession = SharecastSession.parse(sessionJson);
            }
        }
    }

    public SharecastSession getSharecastSession() {
        return this.sharecastSession;
    }

    /**
     * Holds the key looked up in the response data; toString returns the key text, not the
     * constant name.
     */
    public enum SessionKey {
        SHARECAST_SESSION("SharecastSession");

        private String value;

        SessionKey(String iValue) {
            this.value = iValue;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }
}
