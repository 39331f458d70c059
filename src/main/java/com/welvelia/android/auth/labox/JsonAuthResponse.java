/*
 * Wraps a JSON authentication reply by passing it unchanged to the AuthenticationResponse
 * constructor.
 */
package com.welvelia.android.auth.labox;

import com.welvelia.android.auth.error.AuthException;

import org.json.JSONObject;

public class JsonAuthResponse extends AuthenticationResponse {

	public JsonAuthResponse(final JSONObject json) throws AuthException {
		super(json);
	}
}
