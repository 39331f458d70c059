/*
 * Concrete AuthenticationResponse with no extra state; Status and Data parsing happen entirely in
 * the base class.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

import com.welvelia.android.auth.error.AuthException;

public class TokenAuthenticationResponse extends AuthenticationResponse {

    public TokenAuthenticationResponse(final JSONObject jsonObject) throws AuthException {
        super(jsonObject);
    }


}
