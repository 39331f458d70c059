/*
 * Looks up a user profile from a session token: the token goes in a request header to a fixed path
 * through the primary JsonRequester, and the JSON reply is turned into a UserProfile by
 * UserProfileParser. Null replies, transport errors and JSON errors are all reported as
 * AuthException code -23.
 */
package com.welvelia.android.accounts.auth3;

import android.content.Context;

import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.accounts.profile.UserProfile;
import com.welvelia.android.accounts.profile.UserProfileParser;
import com.welvelia.android.net.JsonUtils;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.net.api.JsonRequester;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CasAuthenticator implements AccountLookup {
    private static final String EMPTY = "";
    private static final String SESSION_PATH = SecretStrings.lookup("UPSL");
    private String path = SESSION_PATH;
    private Context        context;
    final   private JsonRequester  httpClient;
    final   private UserProfileParser profileParser;
    private JsonUtils jsonHelper;

    public CasAuthenticator(Context context) {
        this.context = context;
        this.httpClient = ClientProvider.getPrimaryClient(context);
        this.profileParser = new UserProfileParser();
        this.jsonHelper = new JsonUtils();
    }

    @Override
    public UserProfile lookupAccount(final String tokenId) throws AuthException {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("casauthenticationtoken", tokenId);
            final JSONObject result = this.httpClient.requestJson(getPath(), headers);
            if(result == null) {
            	// This exception is not caught by the handlers below, since it is neither an I/O
            	// nor a JSON exception, so it reaches the caller unchanged.
            	throw new AuthException(-23, "Empty response");
            }
            return profileParser.parse(result);
        } catch (HttpException | IOException e) {
            throw new AuthException(-23,e);
        } catch (JSONException e) {
        	// Covers malformed JSON and required fields missing from the reply, reported with a
        	// fixed message and the original exception as cause.
        	AuthException ex = new AuthException(-23,"Invalid response received");
        	ex.initCause(e);
        	throw ex;
		}
    }

    private String getPath() {
        return path;
    }
}
