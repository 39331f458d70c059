/*
 * Parses a response body into a JSON object, throwing JSONException when it is not one.
 */
package com.welvelia.android.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads JSON response bodies.
 */
public class JsonUtils {

    public static JSONObject parseJson(String body) throws JSONException {
        return new JSONObject(body);
    }
}
