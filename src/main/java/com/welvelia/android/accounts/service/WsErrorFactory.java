/*
 * Builds error codes for web-service failures: create returns a WsError builder, and WsActions
 * holds the action name of each web-service call. WsError formats AuthException failures itself
 * and leaves all other errors to NetworkErrorResultBuilder.
 */
package com.welvelia.android.accounts.service;

import android.text.TextUtils;

import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.sea.report.ErrorFormatter;
import com.welvelia.android.sea.report.error.ErrorResult;
import com.welvelia.android.sea.error2.DetailedErrorResult;
import com.welvelia.android.sea.error2.NetworkErrorResultBuilder;

public class WsErrorFactory extends DetailedErrorResult {
    protected WsErrorFactory() {
        super(null, null, null, null);
    }

    public static final class WsActions {
        public static String creerTokenAction = "ws_cas_creer_token_ac";
        public static String tokenGetAction = "ws_cas_token_get_ac";
        public static String resetPasswordAction = "ws_cas_reset_password_ac";
        public static String changePasswordAction = "ws_cas_change_password_ac";
        public static String verifierLoginAction = "ws_cas_verifier_login_ac";
        public static String userProfileAction = "ws_upslight_get_userProfile";
    }

    /**
     * error, details and separator are inherited fields of NetworkErrorResultBuilder; details must
     * be non-null when the error is an AuthException, since isEmpty is called on it.
     */
    public static class WsError extends NetworkErrorResultBuilder {
        @Override
        public String buildErrorCode() {
            String result;
            if (error == null || !(error instanceof AuthException)) {

                // in this case, default value is enough
                result = super.buildErrorCode();

            } else {

                String authMessage = error.getMessage();
                String authCode = String.valueOf(((AuthException) error).getErrorCode());

                // For an AuthException with code -50 and message "Bad", this gives "ws", "-50" and
                // "Bad" joined by the inherited separator.
                result = TextUtils.join(separator, new String[]{"ws", authCode, authMessage});

                if (!details.isEmpty()) {
                    // auth code has a greater priority than detail error message
                    // we may add extra details before truncating the buffer
                    result += ErrorResult.SEPARATOR + details;
                }
                // The full, untruncated string replaces details, and only the returned code goes
                // through ErrorFormatter.abbreviate.
                details = result;
                // applying truncate rule
                result = ErrorFormatter.abbreviate(details);
            }
            return result;
        }
    }

    public static NetworkErrorResultBuilder create() {
        return new WsError();
    }
}
