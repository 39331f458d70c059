/*
 * Concrete AuthenticationResponse that forwards its JSON to the base parser and adds no fields.
 */
package com.welvelia.android.auth.labox;

import org.json.JSONObject;

import com.welvelia.android.auth.error.AuthException;

public class ProfileAuthenticationResponse extends AuthenticationResponse {

   public ProfileAuthenticationResponse(final JSONObject jsonObject) throws AuthException {
       super(jsonObject);
   }
}
