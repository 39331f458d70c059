/*
 * Turns a box message into a SharecastSession. The string overload rejects empty messages,
 * extracts the SharecastSession object and delegates to the JSONObject overload. That overload
 * copies the stream and session fields and, for sessions of type Restart, converts the recorded
 * start and end times to epoch seconds. superUser is never read from JSON; it is set only
 * afterwards through setSuperUser.
 */
package com.welvelia.android.tv.remote.ncbox.data.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SharecastSession {
	private static Logger logger = LoggerFactory.getLogger(SharecastSession.class);
	
	private String sessionName;
	private String type;
	private String streamUrl;
	private String licenseKey;
	private String contentSessionId;
	private int bufferSize;
	private int timeshifting;
	private int position;
	private long recStartTime;
	private long recEndTime;
	
	private JSONObject json;
	private boolean superUser;
	
	/**
	 * Formatter for RestartItem times; with no zone or locale set, it uses the JVM defaults.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	/**
	 * 
	 * @param json : SharecastSession object from json
	 * @return the parsed session, null if json is null
	 */
	public static SharecastSession parse(JSONObject json){
		SharecastSession session = null;
		
		// Null json returns null. Any non-null json yields a session whose absent numeric fields
		// default to 0 and absent text fields to null.
		if( json != null) {
			session = new SharecastSession();
			try {			
				session.sessionName = json.optString("SessionName",null);
				session.type = json.optString("Type",null);
				session.streamUrl = json.optString("StreamURL",null);
				session.licenseKey = json.optString("LicenseKey",null);
				session.contentSessionId = json.optString("ContentSessionID",null);
				session.bufferSize = json.optInt("BufferSize", 0);
				session.timeshifting = json.optInt("Timeshifting", 0);
				session.position = json.optInt("Position", 0);
				// Only Restart sessions carry a RestartItem; for other types both rec times stay
				// 0.
				if( "Restart".equals(session.type)){
					JSONObject jsonItem = json.optJSONObject("RestartItem");
					if( jsonItem != null){
						String strDate = jsonItem.optString("RecStartTime");
						// A missing or malformed time throws ParseException, which skips the json
						// assignment below, so getJson then returns null for that session.
						session.recStartTime  =  (dateFormat.parse(strDate)).getTime() / 1000;
						strDate = jsonItem.optString("RecEndTime");
						session.recEndTime =  (dateFormat.parse(strDate)).getTime() / 1000;	
					}
				}
				
				// Assigned last, so it is set only when every date parsed.
				session.json = json;
		
			} catch (ParseException e) {

			}
		} 
	
		return session;
	}


	/**
	 * 
	 * @param message : response from box containing a SharecastSession object
	 * @return the parsed session, null if message is empty
	 */
	public static SharecastSession parse(String message) {
		SharecastSession session = null;
		
		// Null, empty or a trimmed {} returns null.
		if( message != null && !message.isEmpty() && !message.trim().equals("{}")) {
			session = new SharecastSession();
			try {
				JSONObject root = new JSONObject(message);
				// getJSONObject throws if SharecastSession is absent. The catch then returns the
				// empty session created above, not null.
				JSONObject json = root.getJSONObject("SharecastSession");
				session = parse(json);
					
			} catch (JSONException e) {
					
			} 
		} 
	
		return session;
	}
	
	public String getSessionName() {
		return sessionName;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public JSONObject getJson() {
		return json;
	}


	public boolean isSuperUser() {
		return superUser;
	}


	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}


	public String getLicenseKey() {
		return licenseKey;
	}
	
	public String getContentSessionId() {
		return contentSessionId;
	}


	@Override
	public String toString() {
		return "SharecastSession [SessionName=" + sessionName + ", Type="
				+ type + ", StreamURL=" + streamUrl + ", json=" + json
				+ ", superUser=" + superUser + "]";
	}
}
