/*
 * Base of the JSON auth responses: reads the integer "Status" and the "Data" object, which becomes
 * a LaBoxUserProfile, and rethrows any parsing failure as an AuthException.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

import com.welvelia.android.auth.error.AuthException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AuthenticationResponse {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationResponse.class);

    public static int count = 0;

    private Integer status;
    private LaBoxUserProfile data;

    public AuthenticationResponse(final JSONObject jsonObject) throws AuthException {

        // A null object fails with badMethodParameters instead of a NullPointerException.
        if (jsonObject == null) {
            throw new AuthException(AuthException.badMethodParameters,
                    "NCAuthenticationResponse(jsonObject: " + jsonObject + ") - failed to parse json");
        }
        // Read the status and the user profile object
        try {
            // getInt and getJSONObject throw when the key is missing or of the wrong type, which
            // the catch below wraps.
            status = jsonObject.getInt("Status");
            data = new LaBoxUserProfile(jsonObject.getJSONObject("Data"));
        } catch (Exception e) {
            throw new AuthException(e, "NCAuthenticationResponse(...) - failed to parse json");
        }

    }

    public int getStatus() { return status; }

    public LaBoxUserProfile getData() { return data; }
}
