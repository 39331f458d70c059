package com.welvelia.android.tv.remote.ncbox;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.remote.HomeSection;
import com.welvelia.android.tv.remote.connection2.DeviceInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parsed form of one message from the box. Fields are public and filled only by parse, so an
 * instance built directly has null json and data.
 */
public class RemoteResponse{
	private static final Logger logger = LoggerFactory.getLogger(RemoteResponse.class);
	public JSONObject json;
	public String responseCode;
	public String message;
	public boolean deviceMatch = true;
	public String action;
	public JSONObject data;
	
	/**
	 * Parse du message reçu de la box
	 * @param message Le message JSON reçu
	 * @param ctx Le contexte
	 * @throws JSONException
	 */
	public static RemoteResponse parse(String message, Context ctx) throws JSONException {
		// Malformed text throws JSONException to the caller. Absent keys never throw: they read as
		// empty strings, or as null for Data.
		final JSONObject root = new JSONObject(message);
		final RemoteResponse ret = new RemoteResponse();
		ret.json = root; 
		ret.responseCode = root.optString("RemoteResponseCode", "");
		ret.message = root.optString("Message", "");
		ret.action = root.optString("Action", "");
		ret.data = root.optJSONObject("Data");
		final String boxDeviceId = root.optString("DeviceId", "");
		final String appDeviceId = DeviceInfo.getInstance(ctx).getDeviceId();
		// A DeviceId is compared case-insensitively with this app's id. Only a non-empty DeviceId
		// that differs clears deviceMatch.
		if ( TextUtils.isEmpty(boxDeviceId)) {
			// Pas de DeviceId dans la réponse : on la traite comme valide.
			ret.deviceMatch = true;
		} else {
			ret.deviceMatch = boxDeviceId.equalsIgnoreCase(appDeviceId);	
		}
		return ret;
	}
	
	/**
	 * Permet d'extraire les versions de l'objet JSONObject résultant de la réponse à un GetVersions, dans un objet NcBoxInfos.
	 * @param response La réponse retournée par la box.
	 * @return L'objet NcBoxInfos, null si la réponse ne contient pas de données.
	 */
	public static NcBoxInfos extractVersions(RemoteResponse response) {
		// Returns null when the response has no Data object. Each field absent from Data stays
		// null.
		final JSONObject json = response.data;
		if (json != null) {
			final NcBoxInfos versions = new NcBoxInfos();
			versions.uiVersion = json.optString("UIVersion", null);
			versions.mwVersion = json.optString("MWVersion", null);
			versions.hwVersion = json.optString("HWVersion", null);
			versions.gwVersion = json.optString("GWVersion", null);
			versions.macVod = json.optString("MacVOD", null);
			versions.ipVod = json.optString("IPVOD", null);
			versions.ipGw = json.optString("IPGW", null);
			versions.smartCardId = json.optString("SmartCardID", null);
			versions.networkId = json.optString("NetworkId", null);
			versions.remoteControlVersion = json.optString("RemoteControlVersion", null);
			versions.universeId = json.optString("UniverseId", null);
			final String tokenTxt = versions.smartCardId+"|"+versions.macVod+"|"+versions.ipVod;
			// Base64.DEFAULT ends its output with a newline, which trim removes.
			versions.stbToken = Base64.encodeToString(tokenTxt.getBytes(), Base64.DEFAULT).trim();
			return versions;
		}
		return null;
	}

	/**
	 * Permet d'extraire l'application courante de la réponse retournée par la box.
	 * @param response La réponse retournée par la box.
	 * @return L'application courante. UNKNOWN si la réponse ne contient pas de données.
	 */
	public static HomeSection currentApplication(RemoteResponse response) {
		final JSONObject json = response.data;
		if (json != null) {
			// The decoder type is fixed here, whatever box sent the response.
			return HomeSection.fromBoxId(json.optString("CurrentApplication",null), DecoderType.DECODEUR_FIBRE_ONE_BOX);
		}
		return HomeSection.UNKNOWN;
	}
	
	public static int currentLevel(RemoteResponse response) {
		final JSONObject json = response.data;
		if (json != null) {
			// Gives -1 both when Data is absent and when CurrentLevel is missing or not numeric.
			return json.optInt("CurrentLevel", -1);
		}
		return -1;
	}
	
	@Override
	public String toString() {
		// Relies on json having been set by parse.
		return json.toString();
	}
}
