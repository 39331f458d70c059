/*
 * Builds the JSON request strings sent to the box. Every message is an object whose only top-level
 * key is Params, which holds an Action name and, in most builders, a Token of LAN plus the phone's
 * DeviceId, DeviceModel and DeviceSoftVersion. Those three values come from the DeviceInfo
 * singleton that the constructor stores in a static field, so an instance must be created before
 * any builder runs, including the static buildGetSessionsStatus. Builders that use JSONObject
 * return null if org.json throws. NcBoxConnection later reads Params.Action back out of these
 * strings to match replies.
 */
package com.welvelia.android.tv.remote.ncbox;

import android.content.Context;

import com.welvelia.android.tv.remote.connection2.DeviceInfo;
import com.welvelia.android.tv.remote.ncbox.data.session.SharecastSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NcBoxCommands {
	private static final Logger logger = LoggerFactory.getLogger(NcBoxCommands.class);
	/**
	 * Static, so all instances and the static builder share it; it stays null until the first
	 * construction.
	 */
	private static DeviceInfo deviceInfo ;
	
	public NcBoxCommands(Context context) {
		// getInstance returns the already-built object, so a later context does not change the
		// stored device values.
		deviceInfo = DeviceInfo.getInstance(context);	
	}
	
	/**
	 * Unlike the other builders, this message carries no Token; on an API 30 device
	 * DeviceSoftVersion reads SDK30.
	 */
	public String buildGetVersions(){
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			params.put("Action", "GetVersions");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	/**
	 * Produces the same Press array as buildButtonEvents with one element, e.g. key 5 gives Press
	 * [5].
	 */
	public String buildSingleButtonEvent(int keyCode){
		return buildButtonEvents(keyCode);
	}
	
	public String buildButtonEvents(int... keys){
		// A null or empty key list yields null rather than a message with an empty Press array.
		if(keys == null || keys.length < 1) return null;
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		JSONArray presses = new JSONArray();
		try {
			// Codes keep their argument order, e.g. keys (3, 7) become Press [3,7].
			for(int key: keys){
				presses.put(key);				
			}
			
			params.put("Action", "ButtonEvent");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			params.put("Press", presses);
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	

	public String buildGotoApp(String appName) {
		// Assembled by hand instead of with JSONObject, so the output is tab-indented with one
		// field per line, and appName and the device values are placed between quotes exactly as
		// given. commonParams must stay last because its final line has no trailing comma.
		String str = 
				"{\"Params\":{\n"
			+	"\t\"Action\" : \"GotoApp\",\n"
			+	"\t\"AppName\" : \"" + appName + "\",\n"
			+	"\t\"Token\" : \"LAN\",\n"
			+	commonParams()
			+	"}}";
		return str;
	}
	
	public String buildGetToken(String imeiCode) {
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			// This message sends Code in place of DeviceId; a null imeiCode leaves Code out, since
			// JSONObject.put removes the key when the value is null.
			params.put("Action", "GetToken");
			params.put("Token", "LAN");
			params.put("Code", imeiCode);
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	public String buildKeyboardEvent(int ascii) {
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		JSONArray presses = new JSONArray();
		
		try {
			// Press is a two-element array of the character code followed by true, e.g. 65 gives
			// [65,true].
			presses.put(ascii);
			presses.put(true);
			
			params.put("Action", "KeyboardEvent");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			params.put("Press", presses);
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	public String buildSetVolume(int volume, boolean mute){
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SetVolume");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			
			// Level is written as given with no range check, and IsMute is written as a JSON
			// boolean.
			params.put("Level", volume);
			params.put("IsMute", mute);
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	public String buildGetVolume(){
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "GetVolume");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	public String buildGotoLive(String zapnum){
		// Sent as a CustomEvent whose Event is GotoLive and whose inner array is the zap number
		// followed by "zapdigit", e.g. "12" gives ["12","zapdigit"].
		return buildCustomEvent("GotoLive", zapnum, "zapdigit");
	}
	
	private String buildCustomEvent(String action, String... array) {
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		JSONArray presses = new JSONArray();
		// A null varargs array returns null; the caller's action goes into Event, while Action is
		// always CustomEvent.
		if(array != null){
			try {
				for(String s : array){
					presses.put(s);			
				}
				params.put("Action", "CustomEvent");
				params.put("Token", "LAN");
				params.put("DeviceId", getDeviceId());
				params.put("DeviceModel", getDeviceModel());
				params.put("DeviceSoftVersion", getDeviceSoftVersion());
				params.put("Event", action);
				// This second Params key sits inside the outer Params object, so the message nests
				// an array named Params within Params.
				params.put("Params", presses);
				
				root.put("Params", params);
				message = root.toString();
			} catch(JSONException ex) {}
		}
		return message;
	}
	
	/* **********************************************************************	
	 * Messages relatifs a des objets JSON
	 */
	public String buildSessionPvrStart(String recordId) {
		String message = null;
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionPVRStart");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			
			// The record is wrapped in a PVRItem object holding PVRId rather than being placed
			// directly in Params.
			JSONObject pvrItem = new JSONObject();
			pvrItem.put("PVRId", recordId);

			params.put("PVRItem", pvrItem);
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}
	
	
	/**
	 * Static because it uses only the static device helpers, but it still needs deviceInfo to have
	 * been set by a constructor.
	 */
	public static String buildGetSessionsStatus() {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "GetSessionsStatus");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			root.put("Params", params);
			message = root.toString();
		} catch(JSONException ex) {
		}
		
		return message;
	}

	public String buildSessionCastStop(SharecastSession session) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionCastStop");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			// The session's own JSON is embedded as SharecastSession; a null session throws
			// NullPointerException, which the JSONException handler does not catch.
			params.put("SharecastSession", session.getJson());

			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}

	public String buildSessionPvrCastStart(String recordId, String recordName, int position) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionPVRCastStart");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			// Position sits beside PVRItem in Params rather than inside it, and the item carries
			// both PVRId and RecordName.
			params.put("Position", position);
			
			JSONObject pvrItem = new JSONObject();
			pvrItem.put("PVRId", recordId);
			pvrItem.put("RecordName", recordName);

			params.put("PVRItem", pvrItem);
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}

	public String buildSessionVodCastStart(String fileName, String title, String definition, String duration, int position) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionVODCastStart");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			// Position again sits outside the item; Duration in VODItem is a string here, whereas
			// buildSessionVodStart writes it as a number.
			params.put("Position", position);
			
			JSONObject vodItem = new JSONObject();
			vodItem.put("FileName", fileName);
			vodItem.put("Name", title);
			vodItem.put("Definition", definition);
			vodItem.put("Duration", duration);

			params.put("VODItem", vodItem);
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}

	public String buildSessionSeek(String sessionName, long position, boolean absolute) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionSeek");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			params.put("SessionName", sessionName);
			params.put("Position", position);
			root.put("Params", params);
			
			message = root.toString();
		} catch(JSONException ex) { }
		  
		return message;
	}

	public String buildSessionVodStart(String vodSessionId, String fileName, String name, String definition, int duration, int resumePosition) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SessionVODStart");
			params.put("Token", "LAN");
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			params.put("VODSessionID", vodSessionId);
			
			JSONObject vodItem = new JSONObject();
			vodItem.put("FileName", fileName);
			vodItem.put("Name", name);
			vodItem.put("Definition", definition);
			// A duration of zero or less leaves Duration out of VODItem, e.g. 0 omits it while
			// 5400 writes 5400.
			if(duration > 0) {
				vodItem.put("Duration", duration);
			}
			params.put("VODItem", vodItem);
			// ResumeItem is added only for a positive resume position, e.g. 120 adds ResumeItem
			// with Position 120, while 0 adds none.
			if(resumePosition > 0) {
				JSONObject resumeItem = new JSONObject();
				resumeItem.put("Position", resumePosition);
				params.put("ResumeItem", resumeItem);
			}
			root.put("Params", params);
			message = root.toString();
			
		} catch(JSONException ex) {}
		return message;
	}

	public String buildSharecastSessionPing(String name, int timeout) {
		String message = null;
		
		JSONObject root = new JSONObject();
		JSONObject params = new JSONObject();
		
		try {
			params.put("Action", "SharecastSessionPing");
			params.put("Token", "LAN");
			params.put("SessionName", name);
			// Timeout is written as the given int with no unit conversion.
			params.put("Timeout", timeout);
			params.put("DeviceId", getDeviceId());
			params.put("DeviceModel", getDeviceModel());
			params.put("DeviceSoftVersion", getDeviceSoftVersion());
			root.put("Params", params);
			
			message = root.toString();
		} catch(JSONException ex) { }
		  
		return message;
	}

	
	/* **********************************************************************	
	 * Messages "de base"
	 */
	private String commonParams(){
		// Each value goes between quotes as given, and the last line has no comma so the fragment
		// can close the Params object directly.
		String str = 
				  "\t\"DeviceId\" : \"" + getDeviceId() + "\",\n"
				+ "\t\"DeviceModel\" : \"" + getDeviceModel() + "\",\n"
				+ "\t\"DeviceSoftVersion\" : \"" + getDeviceSoftVersion() + "\"\n";
		return str;
	}
	
	/**
	 * Reads the static deviceInfo, so it throws NullPointerException until a constructor has run.
	 */
	private static String getDeviceId(){
		return deviceInfo.getDeviceId();
	}
	
	/**
	 * DeviceModel is the manufacturer and model joined by a space, not the stripped model string.
	 */
	private static String getDeviceModel(){
		return deviceInfo.getManufacturerModel();
	}
	
	private static String getDeviceSoftVersion(){
		return deviceInfo.getSdkVersion();
	}
}
