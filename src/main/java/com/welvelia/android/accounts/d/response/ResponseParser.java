/*
 * Turns JSON replies of the account web services into result objects or an AuthException, with one
 * static method per call. Each parser first rejects a null reply and a missing top-level section
 * with code -40, then checks the server's return code or error block, and only then builds its
 * result. Fields are read with the org.json opt getters, so an absent string becomes "" and an
 * absent codeRetour becomes 0, which counts as success.
 */
package com.welvelia.android.accounts.d.response;

import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.model.response.AccountStatusInfo;
import com.welvelia.android.accounts.model.response.EmptyResponse;
import com.welvelia.android.accounts.model.response.UsernameDomain;
import com.welvelia.android.accounts.model.status.AccountStatus;

import org.json.JSONObject;

/**
 * Utility class to parse responses from Web-Services
 */
public class ResponseParser {
    private static final String EMPTY = "";

    /**
     * Returns the status, notification email and notification number only when codeRetour is 0;
     * for a codeRetour of 12 it throws AuthException(12, exception, libelleRetour) instead,
     * passing the server's code through unchanged.
     */
    public static AccountStatusInfo parseVerifierLogin(JSONObject response) throws AuthException {
        if (response == null) {
            throw new AuthException(-40, "NoResponse", "No 'verifier login response' found!");
        } else {
            JSONObject opt = response.optJSONObject("ReponseGestionSecuriteVerifierLogin");
            if (opt == null) {
                throw new AuthException(-40, "NoReponseGestionSecuriteVerifierLogin", "No 'ReponseGestionSecuriteVerifierLogin' found!");
            } else {
                int errorCode = opt.optInt("codeRetour");
                if (errorCode != 0) {
                    throw new AuthException(errorCode, opt.optString("exception"), opt.optString("libelleRetour"));
                } else {
                    AccountStatusInfo result = new AccountStatusInfo();
                    result.status = AccountStatus.parse(opt.optString("etat"));
                    result.emailAddress = opt.optString("emailNotification");
                    result.msisdnNumber = opt.optString("msisdnNotification");
                    return result;
                }
            }
        }
    }

    /**
     * The reply carries either a notification block on success or a wsPasswordError block; without
     * notification the method always throws, with -10 when the error block is present and -40 when
     * it is absent.
     */
    public static UsernameDomain parseResetPassword(JSONObject response) throws AuthException {
        if (response == null) {
            throw new AuthException(-40, "NoResponse", "No 'reset password response' found!");
        } else {
            JSONObject opt = response.optJSONObject("notification");
            if (opt == null) {
                JSONObject wsError = response.optJSONObject("wsPasswordError");
                if (wsError == null) {
                    throw new AuthException(-40, "NoWsPasswordError", "No 'wsPasswordError' found!");
                }
                String errorCode = wsError.optString("code");
                String errorMessage = wsError.optString("message");
                throw new AuthException(-10, errorCode, errorMessage);

            } else {
                UsernameDomain result = new UsernameDomain();
                result.username = opt.optString("notificationAdresse");
                result.domain = opt.optString("notificationMedia");
                return result;
            }
        }
    }

    /**
     * Runs the same checks as parseVerifierLogin on the token-creation section; success carries no
     * data, so the EmptyResponse only signals that codeRetour was 0.
     */
    public static EmptyResponse parseCreateToken(JSONObject response) throws AuthException {
        if (response == null) {
            throw new AuthException(-40, "NoResponse", "No 'creer token response' found!");
        } else {
            JSONObject opt = response.optJSONObject("ReponseGestionTokenCreerToken");
            if (opt == null) {
                throw new AuthException(-40, "NoReponseGestionTokenCreerToken", "No 'ReponseGestionTokenCreerToken' found!");
            } else {
                int errorCode = opt.optInt("codeRetour");
                if (errorCode != 0) {
                    throw new AuthException(errorCode, opt.optString("exception"), opt.optString("libelleRetour"));
                } else {
                    return new EmptyResponse();
                }
            }
        }
    }

    /**
     * Returns normally only for a null or empty object; any other object counts as an error and
     * always throws with -40, using the wsPasswordError code and message when the code is
     * non-empty, "UNKNOW_ERROR" when it is empty, and the two-argument AuthException when the
     * block itself is missing.
     */
    public static void checkPasswordError(JSONObject response) throws AuthException {
        if (response != null && response.length() != 0) {
            JSONObject wsPasswordError = response.optJSONObject("wsPasswordError");
            if (wsPasswordError == null) {
                throw new AuthException(-40, "Missing wsPasswordError");
            } else {
                String errorCode = wsPasswordError.optString("code");
                if (errorCode != null && !errorCode.equals("")) {
                    throw new AuthException(-40, errorCode, wsPasswordError.optString("message"));
                } else {
                    throw new AuthException(-40, "UNKNOW_ERROR", "errorCode expected !");
                }
            }
        }
    }
}
