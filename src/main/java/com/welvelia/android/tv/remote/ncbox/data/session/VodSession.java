/*
 * Parses the box's VOD session message into public fields, plus a VODItem built from the nested
 * VODItem object.
 */
package com.welvelia.android.tv.remote.ncbox.data.session;

import com.welvelia.android.tv.remote.ncbox.data.model.labox.VODItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class VodSession extends SessionBase{
	private static Logger logger = LoggerFactory.getLogger(VodSession.class);
	
	
	public String sessionName;
	private Long currentPosition;
	public String streamUrl;
	public String type;
	public VODItem vodItem;
	public JSONObject json;
	

	
	static public VodSession parse(String message) {
		VodSession session = null;
		
		// Null, empty or a trimmed {} returns null.
		if( message != null && !message.isEmpty() && !message.trim().equals("{}")) {
			session = new VodSession();
			try {
				JSONObject json = new JSONObject(message);
				session.sessionName = json.optString("SessionName");
				// optLong yields 0 when CurrentPosition is absent, so currentPosition is never
				// null once this line runs.
				session.currentPosition = json.optLong("CurrentPosition");
				session.streamUrl = json.optString("StreamURL");
				session.type = json.optString("Type");
				session.json = json;

				// Throws when VODItem is absent. Because json is already set, the catch keeps the
				// session, just without a vodItem.
				JSONObject jsonVodItem = json.getJSONObject("VODItem");
				if( jsonVodItem != null) {
					session.vodItem = new VODItem();
					session.vodItem.setFileName(jsonVodItem.optString("FileName"));
					session.vodItem.setName(jsonVodItem.optString("Name"));
					session.vodItem.setDefinition(jsonVodItem.optString("Definition"));
					session.vodItem.setDuration(jsonVodItem.optLong("Duration"));
				}
					
			  } catch (JSONException e) {
				// json is still null only when the message itself was not valid JSON. Only in that
				// case is the session discarded and a warning logged.
				if (session.json == null) {
					logger.warn("Invalid VOD session data", e);
					session = null;
				}
				}
		} 
		return session;
	}
}
