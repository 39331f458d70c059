/*
 * Parses a JSON reply into typed fields. The "RemoteResponseCode" and "Message" strings become
 * enum constants, "Data" is read both as a nested object and as a status string, and "Code" and
 * "KODetail" are read as integers. Both constructors go through parse. An exception stops parsing,
 * so fields already set keep their values and the rest stay null. hasRemoteResponseCodeFailure
 * combines these fields into one pass/fail verdict.
 */
package com.welvelia.android.tv.pvr.impl.labox.webservices.model;

import com.welvelia.android.tv.pvr.impl.labox.a.JsonUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.json.JSONObject;

public class LaBoxResponse {

	private static final Logger LOG_TAG =  LoggerFactory.getLogger(LaBoxResponse.class);

	/**
	 * Overall result codes, keyed by the exact strings the reply carries.
	 */
	public enum RemoteResponseCode {

		OK("OK"),
		KO("KO"),
		BOX_NOT_FOUND("BOXUNFOUND"),
		BOX_UNSUITABLE("BOXUNSUITABLE"),
		WRONG_PARAMS("WRONGPARAMS"),
		INVALID_TOKEN("INVALIDTOKEN");

		private String remoteResponseCode;

		RemoteResponseCode(String remoteResponseCode) {
			this.remoteResponseCode = remoteResponseCode;
		}

		@Override
		public String toString() {
			return remoteResponseCode;
		}

		/**
		 * Scans the constants in order and compares their wire strings with String.equals, so the
		 * match is exact and case-sensitive. For example, "BOXUNFOUND" gives BOX_NOT_FOUND, while
		 * "boxunfound", null or any unknown text gives null.
		 */
		public static RemoteResponseCode getValueOf(String value) {
			RemoteResponseCode remoteResponseCode = null;
			try {
				if (value != null) {
					RemoteResponseCode[] values = RemoteResponseCode.values();
					for (RemoteResponseCode val : values) {
						if (val.remoteResponseCode.equals(value)) {
							remoteResponseCode = val;
							break;
						}
					}
				}
			}
			catch (Exception e) { }
			return remoteResponseCode;
		}
	}

	public enum Message {

		CODE_INVALID("CODE_INVALID"),
		NO_SMARTCARD_IN_BOX("NO_SMARTCARD_IN_BOX_MESSAGE"),
		NO_HDD("NOHDD"),
		RECORD_NOT_FOUND("RECNOTFOUND"),
		WRONG_CODE("WRONGCODE"),
		/**
		 * The wire text is spelled as written here, and lookup needs exactly this spelling.
		 */
		UNKNOWN_EPGID("UNKNOWEPGID"),
		/**
		 * The only wire value with a space and lower case, so the reply must carry "Unknown
		 * action" verbatim.
		 */
		UNKNOWN_ACTION("Unknown action"),
		WARN_HDD_FULL("WARN_HDD_FULL"),
		WARN_HDD_QUOTA("WARN_HDD_QUOTA");

		private String message;

		Message(String message) {
			this.message = message;
		}

		@Override
		public String toString() {
			return message;
		}

		public static Message getValueOf(String value) {
			Message messageEnum = null;
			try {
				if (value != null) {
					Message[] values = Message.values();
					for (Message val : values) {
						if (val.message.equals(value)) {
							messageEnum = val;
							break;
						}
					}
				}
			}
			catch (Exception e) { }
			return messageEnum;
		}
	}

	public enum Data {

		NO_HDD("NOHDD"),
		RECORD_NOT_FOUND("RECNOTFOUND"),
		WRONG_CODE("WRONGCODE"),
		OK("OK");

		private String data;

		Data(String data) {
			this.data = data;
		}

		@Override
		public String toString() {
			return data;
		}

		/**
		 * There is no null guard, but equals(null) is false for every constant, so a null input
		 * still yields null.
		 */
		public static Data getValueOf(String value) {
			Data dataEnum = null;
			try {
				Data[] values = Data.values();
				for (Data val : values) {
					if (val.data.equals(value)) {
						dataEnum = val;
						break;
					}
				}
			}
			catch (Exception e) { }
			return dataEnum;
		}
	}

	public enum PvrResponseCode {

		OK("OK"),
		KO("KO"),
		NO_HDD("NOHDD"),
		RECORD_NOT_FOUND("RECNOTFOUND"),
		WRONG_CODE("WRONGCODE"),
		UNKNOWN_EPG_ID("UNKNOWEPGID");

		private String pvrResponseCode;

		PvrResponseCode(String pvrResponseCode) {
			this.pvrResponseCode = pvrResponseCode;
		}

		@Override
		public String toString() {
			return pvrResponseCode;
		}

		public static PvrResponseCode getValueOf(String value) {
			PvrResponseCode pvrResponseCodeEnum = null;
			try {
				PvrResponseCode[] values = PvrResponseCode.values();
				for (PvrResponseCode val : values) {
					if (val.pvrResponseCode.equals(value)) {
						pvrResponseCodeEnum = val;
						break;
					}
				}
			}
			catch (Exception e) { }
			return pvrResponseCodeEnum;
		}
	}

	/**
	 * JSON field names that parse reads.
	 */
	public enum Key {

		REMOTE_RESPONSE_CODE("RemoteResponseCode"),
		MESSAGE("Message"),
		DEVICE_ID("DeviceId"),
		ACTION("Action"),
		DATA("Data"),
		CODE("Code"),
		KO_DETAIL("KODetail");

		private String key;

		Key(String key) {
			this.key = key;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * These fields are package-private and are assigned only by parse. Any of them stays null when
	 * its key is absent or unparsed.
	 */
	RemoteResponseCode remoteResponseCode;
	Message message;
	String deviceId;
	String action;
	/**
	 * jsonData and data both come from the same "Data" key: one holds an object payload, the other
	 * a plain status such as "NOHDD".
	 */
	JSONObject jsonData;

	Data data;
	Integer code;
	Integer koDetail;


	public LaBoxResponse(JSONObject json) {
		parse(json);
	}

	public LaBoxResponse(String json) {
		// Null or empty text skips parsing entirely. All fields then stay null, and
		// hasRemoteResponseCodeFailure reports true through its "no code at all" clause.
		if (json != null && !json.isEmpty()) {
			try {
				JSONObject jsonFormTxt = new JSONObject(json);
				parse(jsonFormTxt);
			} catch (Exception e) {
			}
		}
	}

	private void parse(JSONObject json) {
		try {
			if (json != null) {
				// An unrecognised code string maps to null here. It then counts as a failure only
				// if "Code" is also absent or non-zero.
				remoteResponseCode = RemoteResponseCode.getValueOf(JsonUtils.getString(json, Key.REMOTE_RESPONSE_CODE.toString()));
				message = Message.getValueOf(JsonUtils.getString(json, Key.MESSAGE.toString()));
				deviceId = JsonUtils.getString(json, Key.DEVICE_ID.toString());
				action = JsonUtils.getString(json, Key.ACTION.toString());
				jsonData = JsonUtils.getJsonObject(json, Key.DATA.toString());

				data = Data.getValueOf(JsonUtils.getString(json, Key.DATA.toString()));
				code = JsonUtils.getInteger(json, Key.CODE.toString());
				koDetail = JsonUtils.getInteger(json, Key.KO_DETAIL.toString());
			}
		}
		catch (Exception e) {
		}
	}

	public RemoteResponseCode getRemoteResponseCode() {
		return remoteResponseCode;
	}

	public Message getMessage() {
		return message;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAction() {
		return action;
	}

	public JSONObject getJsonData() {
		return jsonData;
	}

	public Data getData() {
		return data;
	}

	public Integer getCode() {
		return code;
	}

	public Integer getKoDetail() {
		return koDetail;
	}

	/**
	 * Returns false whenever no DeviceId was parsed, even when the argument is also null.
	 */
	public boolean isDeviceId(String deviceId) {
		return this.deviceId != null && this.deviceId.equals(deviceId);
	}

	/**
	 * Any one clause makes the reply a failure. For example, RemoteResponseCode "OK" with Code 0
	 * but Data "NOHDD" fails on the last clause. Code 0 alone, with no RemoteResponseCode and no
	 * Data status, passes.
	 */
	public boolean hasRemoteResponseCodeFailure() {
		return (remoteResponseCode != null && remoteResponseCode != RemoteResponseCode.OK)
				|| (code != null && code != 0)
				|| (remoteResponseCode == null && code == null)
				|| (data != null && data != Data.OK);
	}

	@Override
	public String toString() {
		return "{ remoteResponseCode: " + remoteResponseCode + " message: " + message + " deviceId: " + deviceId
				+ " action: " + action + " jsonData: " + jsonData + " data: " + data + "}";
	}
}
