/*
 * Parses a JSON reply from the box into typed fields. The string constructor builds a JSONObject
 * and hands it to populate, which reads each wire key named by ResponseKey and maps the value
 * through the matching enum's lookup. The nested enums pair each constant with its wire text, and
 * most of their lookups return null when no text matches. Parse failures are swallowed, leaving
 * every field null. The copy constructor copies references, so the data JSONObject is shared with
 * the source.
 */
package com.welvelia.android.tv.remote.ncbox.data.model.labox;

import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cette classe représente la réponse JSON renvoyée par la Labox.
 * 
 */
public class LaBoxResponse2 {
	private static final Logger logger = LoggerFactory.getLogger(LaBoxResponse2.class);
	
	public enum StatusCode {
		OK("OK"),
		KO("KO"),
		BOX_NOT_FOUND("BOXUNFOUND"),
		BOX_UNSUITABLE("BOXUNSUITABLE"),
		WRONG_PARAMS("WRONGPARAMS"),
		INVALID_TOKEN("INVALIDTOKEN");
		
		private String text;
		
		private StatusCode(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * Linear scan with exact, case-sensitive comparison. "BOXUNFOUND" gives BOX_NOT_FOUND,
		 * while "boxunfound" or a null text gives null.
		 */
		public static StatusCode fromText (String text) {
		    StatusCode ret = null;
		    try {
		        if ( text != null) {
        		    for ( StatusCode s : StatusCode.values() ) {
        		        if ( s.text.equals(text)) {
        		            ret = s;
        		            break;
        		        }
        		    }
		        }
		    } catch (Exception exc) {
		    }
		    return ret;
		}
		
	}
	
	public enum ErrorMessage {
		CODE_INVALID("CODE_INVALID"),
		NO_SMARTCARD_IN_BOX("NO_SMARTCARD_IN_BOX_MESSAGE"),
		NO_HDD("NOHDD"),
		RECORD_NOT_FOUND("RECNOTFOUND"),
		WRONG_CODE("WRONGCODE"),
		UNKNOWN_EPGID("UNKNOWEPGID"),
		UNKNOWN_ACTION("Unknown action"),
		WARN_HDD_FULL("WARN_HDD_FULL"),
		WARN_HDD_QUOTA("WARN_HDD_QUOTA"),
		NO_MORE_CAST_AVAILABLE("NO_MORE_CAST_AVAILABLE"),
		NO_RES_CAUSE_PIP_IN_USE("NO_RES_CAUSE_PIP_IN_USE"),
		SHARECAST_NOT_ALLOWED("SHARECAST_NOT_ALLOWED");
		
		private String text;
		
		private ErrorMessage(String text) {
			this.text = text;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/**
		 * Same exact-match lookup over error texts. "Unknown action", with its space, maps to
		 * UNKNOWN_ACTION; unmatched or null text gives null.
		 */
		public static ErrorMessage fromText (String text) {
            ErrorMessage ret = null;
            try {
                if ( text != null) {
                    for ( ErrorMessage s : ErrorMessage.values() ) {
                        if ( s.text.equals(text)) {
                            ret = s;
                            break;
                        }
                    }
                }
            } catch (Exception exc) {
            }
            return ret;
 		}
	}
	
	/**
	 * toString returns the wire key, so populate can pass these constants straight to optString.
	 */
	public enum ResponseKey {
		REMOTE_RESPONSE_CODE("RemoteResponseCode"),
		MESSAGE("Message"),
		DEVICE_ID("DeviceId"),
		ACTION("Action"),
		DATA("Data"),
		CODE("Code"),
		KO_DETAIL("KODetail");
		
		private String key;
		
		private ResponseKey(String key) {
			this.key = key;
		}
		
		@Override
		public String toString() {
			return key;
		}
	}
	
	public enum ResponseCode{
		NO_HDD("NOHDD"),
		RECORD_NOT_FOUND("RECNOTFOUND"),
		WRONG_CODE("WRONGCODE"),
		OK("OK");
		
		private String code;
		
		private ResponseCode(String code) {
			this.code = code;
		}
		
		@Override
		public String toString() {
			return code;
		}
		/**
		 * Returns the constant whose code equals str, or null. A null str never matches, because
		 * equals is called on the constant's own code.
		 */
		public static ResponseCode fromCode(String str){
			try {
				for(ResponseCode c: values()){
					if(c.code.equals(str)){
						return c;
					}
				}
			} catch (Exception e) {
			
			}
			return null;
		}
	}
	
	/**
	 * Package-private fields that stay null until populate runs on parsable input.
	 */
	StatusCode status;
	ErrorMessage message;
	String deviceId;
	LaBoxAction action;
	JSONObject data;
	ResponseCode responseCode;
	Integer code;
	Integer koDetail;
	
	public LaBoxResponse2(LaBoxResponse2 labox){
		status = labox.status;
		message = labox.message;
		deviceId = labox.deviceId;
		action = labox.action;
		data = labox.data;
		responseCode = labox.responseCode;
		code = labox.code;
		koDetail = labox.koDetail;
	}
	
	/**
	 * Null or empty input skips parsing entirely, and invalid JSON is caught silently, so callers
	 * must expect getStatus to return null.
	 */
	public LaBoxResponse2(String strMsg) {
		if ( strMsg != null && !strMsg.isEmpty() ) {
			try {
				JSONObject json = new JSONObject(strMsg);
				populate(json);
			} catch (Exception e) {

			}
		}
	}
	
	private void populate(JSONObject json) {
		if (json != null) {
			try {
				status = StatusCode.fromText(json.optString(ResponseKey.REMOTE_RESPONSE_CODE.toString(),null));
				message = ErrorMessage.fromText(json.optString(ResponseKey.MESSAGE.toString(),null));
				deviceId = json.optString(ResponseKey.DEVICE_ID.toString(),null);
				// A missing Action key gives null, which valueOf rejects, so fromName returns
				// UNKNOWN_ACTION and action is never null once this line runs.
				action = LaBoxAction.fromName(json.optString(ResponseKey.ACTION.toString(), null));
				data = json.optJSONObject(ResponseKey.DATA.toString());
				responseCode = ResponseCode.fromCode(json.optString(ResponseKey.DATA.toString(),null));
				// optInt falls back to 0 when Code or KODetail is absent or not convertible to an
				// int, so neither is null after a successful populate.
				code = json.optInt(ResponseKey.CODE.toString(), 0);
				koDetail = json.optInt(ResponseKey.KO_DETAIL.toString(), 0);
			} catch (Exception exc) {
			}
		}
	}
	
	public StatusCode getStatus() {
		return status;
	}
	
	public ErrorMessage getMessage() {
		return message;
	}
	
	public LaBoxAction getAction() {
		return action;
	}
	
	public JSONObject getData() {
		return data;
	}
	
	/**
	 * Renvoie true si le deviceId transmis dans la réponse est identique à celui transmis en paramètre.
	 * @param devId
	 * @return
	 */
	public boolean isDevice (String devId) {
		// A stored null deviceId never matches, even when devId is also null. The comparison is
		// case-sensitive.
		return deviceId != null && deviceId.equals(devId);
	}
}
