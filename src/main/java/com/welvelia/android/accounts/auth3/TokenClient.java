/*
 * Obtains a token string for a username and password. fetchCredential requests JSON from a fixed
 * path through the secondary JsonRequester with a Basic Authorization header, then parseToken
 * reads the createToken object and either returns its token or turns its error code into an
 * AuthException.
 */
package com.welvelia.android.accounts.auth3;

import android.content.Context;

import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.connection.HttpException;
import com.welvelia.android.net.api.JsonRequester;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenClient implements CredentialFetcher {

    private Context context;
    /**
     * The number is appended as decimal text to the looked-up string, and the result is used as
     * the request path.
     */
    private static final String TOKEN_DURATION = SecretStrings.lookup("ATU")+86400;

    // server error codes mapped to internal error codes
    private static final HashMap<String,Integer> ERROR_CODES = new HashMap<String,Integer>() {
        private static final long serialVersionUID = 1L;
    {
        // TECHNICAL_EXCEPTION and AUTHENTICATION_EXCEPTION share -54, the same code given to
        // unlisted server codes, so callers cannot tell these apart by number.
        put("ACCOUNT_LOCKED_EXCEPTION", -51);
        put("BAD_CREDENTIALS_EXCEPTION", -50);
        put("AUTHENTICATION_EXCEPTION", -54);
        put("TECHNICAL_EXCEPTION", -54); }};

    public TokenClient(Context context) {
        this.context = context;
    }

    @Override public String fetchCredential(String username, String passwd) throws AuthException {
        JSONObject token = fetchTokenResponse(username, passwd);
        if (token == null) {
            throw new AuthException(-23, "No Network?","No Network?");
        }
        return parseToken(token);
    }

    /**
     * A reply without a createToken object gives -54. For
     * {"createToken":{"code":"BAD_CREDENTIALS_EXCEPTION","message":"m"}} it throws code -50 with
     * message m; with no code it returns the token field, or null if that field is absent.
     */
    private String parseToken(JSONObject response) throws AuthException {
        String returnToken = null;
        JSONObject tokenResponse = response.optJSONObject("createToken");
        if (tokenResponse == null) {
            throw new AuthException(-54, "Server HS?", "Server HS?");
        }
        String exception = tokenResponse.optString("code",null);
        if (exception != null) {
            String exceptionMessage = tokenResponse.optString("message",null);
            Integer translatedException = ERROR_CODES.get(exception);
            if (translatedException != null) {
                throw new AuthException(translatedException,exceptionMessage);
            } else {
                throw new AuthException(-54, exceptionMessage);
            }
        }
        returnToken = tokenResponse.optString("token", null);
        return returnToken;
    }

    private JSONObject fetchTokenResponse(final String username, final String passwd) throws AuthException {
        JsonRequester requester = ClientProvider.getSecondaryClient(context);
        Map<String, String> headers = new HashMap<String, String>();
        // If either credential is null the header is left out and the request goes without
        // authentication.
        if ((username != null) && (passwd != null)) {
            String encodedAuth = android.util.Base64.encodeToString((username + ":" + passwd).getBytes(), android.util.Base64.NO_WRAP);
            headers.put("Authorization", "Basic " + encodedAuth);
        }
        JSONObject response = null;
        try {
            response = requester.requestJson(TOKEN_DURATION, headers);
        } catch (HttpException | JSONException | IOException e) {
            throw new AuthException(-23, e);
        }
        return response;
    }
}
