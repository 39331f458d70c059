/*
 * Reads typed values out of an org.json object without throwing. Every getter returns null when
 * the object or key is null, the key is absent, or the value cannot be read as the requested type,
 * so callers test for null instead of catching. A null result therefore does not tell a missing
 * key from a malformed value.
 */
package com.welvelia.android.tv.pvr.impl.labox.a;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JsonUtils.class);

    /**
     * has() is checked first so that an absent key returns null quietly instead of going through a
     * JSONException.
     */
    public static String getString(JSONObject pJsonObject, String pKey) {
        try {
            if (pJsonObject != null && pKey != null && pJsonObject.has(pKey)) {
                return pJsonObject.getString(pKey);
            }
        } catch (JSONException e) {
            // No Warning
        }
        return null;
    }

    /**
     * Returns a boxed Integer so that null can signal absence; unboxing the result without a null
     * check would throw.
     */
    public static Integer getInteger(JSONObject pJsonObject, String pKey) {
        try {
            if (pJsonObject != null && pKey != null && pJsonObject.has(pKey)) {
                return pJsonObject.getInt(pKey);
            }
        } catch (JSONException e) {
            // No Warning
        }
        return null;
    }

    public static Long getLong(JSONObject pJsonObject, String pKey) {
        try {
            if (pJsonObject != null && pKey != null && pJsonObject.has(pKey)) {
                return pJsonObject.getLong(pKey);
            }
        } catch (JSONException e) {
            // No Warning
        }
        return null;
    }

    public static Boolean getBoolean(JSONObject pJsonObject, String pKey) {
        try {
            if (pJsonObject != null && pKey != null && pJsonObject.has(pKey)) {
                return pJsonObject.getBoolean(pKey);
            }
        } catch (JSONException e) {
            // No Warning
        }
        return null;
    }

    /**
     * The key's string value is parsed with the given format; text the format rejects yields null
     * just as a missing key does, and a null pDateFormat also yields null.
     */
    public static Date getDate(JSONObject pJsonObject, String pKey, DateFormat pDateFormat) {
        try {
            if (pJsonObject != null && pKey != null && pDateFormat != null && pJsonObject.has(pKey)) {
                return pDateFormat.parse(pJsonObject.getString(pKey));
            }
        } catch (ParseException | JSONException e) {
            // No Warning
        }
        return null;
    }

    /**
     * Unlike the scalar getters this catches any Exception, so a key holding a non-object value
     * also returns null.
     */
    public static JSONObject getJsonObject(JSONObject pJsonObject, String pKey){
        try {
            if ( pJsonObject != null && pKey != null && pJsonObject.has(pKey) ){
                return pJsonObject.getJSONObject(pKey);
            }
        } catch (Exception e) {
            // No warning
        }
        return null;
    }

    public static JSONArray getJsonArray(JSONObject pJsonObject, String pKey){
        try {
            if ( pJsonObject != null && pKey != null && pJsonObject.has(pKey) ){
                return pJsonObject.getJSONArray(pKey);
            }
        } catch (Exception e) {
            //No warning
        }
        return null;
    }
}
