/*
 * Sends account-management requests over HTTP POST and returns the parsed JSON reply. Each public
 * method builds a small JSON body by string formatting and passes it, with a full URL, to
 * postJson, which runs the call synchronously on the OkHttpClient shared through ClientProvider.
 * Password reset, login check and password change use the PASSWORD_BASE prefix, while token
 * creation uses TOKEN_BASE. Network and parse failures all surface as AuthException with code
 * -999.
 */
package com.welvelia.android.accounts.auth3;

import android.content.Context;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;

import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.net.JsonUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {
    private static final String TAG = AccountApi.class.getSimpleName();

    /**
     * URL prefixes resolved once at class load; each request appends a path such as
     * "/resetPassword.json" to one of them.
     */
    private static final String PASSWORD_BASE = SecretStrings.lookup("UPAS");
    private static final String TOKEN_BASE = SecretStrings.lookup("UPWT");
    private static final String LOOKUP_BASE = SecretStrings.lookup("PALO");
    private static final String VALIDATION_BASE = SecretStrings.lookup("PAPA");


    public JSONObject resetPassword(Context context,
                                    String account,
                                    NotificationMedia notificationMedia) throws AuthException {
        String urlPath = PASSWORD_BASE + "/resetPassword.json";
        // JSONObject.quote adds the surrounding quotes and escapes the login, so it goes in
        // without extra quotes, whereas the enum code is placed inside literal quotes.
        String postString =
           String.format("{\"login\":%s,\"notificationMedia\":\"%s\"}", JSONObject.quote(account), notificationMedia.getCode());

        return postJson(context, urlPath, postString);
    }

    /**
     * Blocks until the server replies, so it must run off the Android main thread, where network
     * calls are refused. The response body is read as text and handed to JsonUtils.parseJson
     * whatever the HTTP status; an IOException or JSONException is wrapped with code -999 and kept
     * as the cause.
     */
    private JSONObject postJson(Context context, String urlPath, String postString) throws AuthException {
        try {

            final MediaType PLAIN = MediaType.parse("application/json; charset=utf-8");
            OkHttpClient httpClient = ClientProvider.getHttpClient(context);
            RequestBody body = RequestBody.create(PLAIN, postString);
            JSONObject response = JsonUtils.parseJson(httpClient.newCall(new Request.Builder().url(urlPath)
               .post(body).build())
               .execute()
               .body()
               .string());
            return response;
        } catch (IOException | JSONException e) {
            AuthException ex = new AuthException(-999, e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public JSONObject createToken(Context context,
                                  String account,
                                  NotificationMedia notificationMedia) throws AuthException {
        String urlPath = TOKEN_BASE + "/creerToken.json";
        // Formatting the literal true with %s writes the bare JSON boolean true for
        // notificationEndUser.
        String postString = String.format(
           "{\"login\":%s,\"notificationMedia\":\"%s\",\"notificationEndUser\":%s}",
           JSONObject.quote(account),
           notificationMedia.getCode(),
           true);

        return postJson(context, urlPath, postString);
    }

    public JSONObject verifyLogin(Context context, String account)
       throws AuthException {
        String urlPath = PASSWORD_BASE + "/verifierLogin.json";
        String postString = String.format("{\"login\":%s}", JSONObject.quote(account));

        return postJson(context, urlPath, postString);
    }

    public JSONObject changePassword(Context context,
                                     String account,
                                     String currentPassword,
                                     String newPassword) throws AuthException {
        String urlPath = PASSWORD_BASE + "/changePassword.json";
        String postString = String.format(
           "{\"login\":%s,\"currentPassword\":%s,\"newPassword\":%s}",
           JSONObject.quote(account),
           JSONObject.quote(currentPassword),
           JSONObject.quote(newPassword));

        return postJson(context, urlPath, postString);
    }

}
