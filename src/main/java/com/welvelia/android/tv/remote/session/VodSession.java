/*
 * Parses the VOD part of a session report into public fields for name, type and stream URL, a
 * private position, and a VODItem with file name, name, definition and duration, keeping the raw
 * JSONObject in json.
 */
package com.welvelia.android.tv.remote.session;

import com.welvelia.android.tv.remote.ncbox.data.model.labox.VODItem;

import org.json.JSONException;
import org.json.JSONObject;

public class VodSession {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodSession.class);

    public String sessionName;
    public String type;
    private Long currentPosition;
    public String streamUrl;
    public VODItem vodItem;
    public JSONObject json;

    /**
     * Returns null for null, empty or "{}" input, and also when the text is not valid JSON,
     * because json is still null in the catch. A parsed object without VODItem makes getJSONObject
     * throw after json is set, so the session is kept with vodItem null.
     */
    public static VodSession parse(String data) {
        VodSession session = null;
        if (data != null && !data.isEmpty() && !data.trim().equals("{}")) {
            session = new VodSession();
            try {
                JSONObject json = new JSONObject(data);

                session.sessionName = json.optString("SessionName");
                // optLong gives 0 when CurrentPosition is absent.
                session.currentPosition = json.optLong("CurrentPosition");
                session.streamUrl = json.optString("StreamURL");
                session.type = json.optString("Type");
                session.json = json;
                JSONObject vodItem = json.getJSONObject("VODItem");
                if (vodItem != null) {
                    session.vodItem = new VODItem();
                    session.vodItem.setFileName(vodItem.optString("FileName"));
                    session.vodItem.setName(vodItem.optString("Name"));
                    session.vodItem.setDefinition(vodItem.optString("Definition"));
                    session.vodItem.setDuration(vodItem.optLong("Duration"));

                }
            } catch (JSONException e) {
                if (session.json == null) {
                    LOG.warn("Invalid VOD session data", e);
                    session = null;
                }
            }
        }
        return session;
    }

    public VODItem getVodItem() {
        return vodItem;
    }
}
