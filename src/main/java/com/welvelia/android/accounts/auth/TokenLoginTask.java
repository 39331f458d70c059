/*
 * Performs the same login as AccountLoginTask but without the profile lookup or feature check.
 * After the inherited connectivity test and fetchToken, loginWithToken looks up the account,
 * stores the token and builds the result intent. Its deliverResult differs for -50 and -51, where
 * resolveAccount may log the user out before the error is reported. It has no case for -101, so
 * that code falls to the service-unavailable error.
 */
package com.welvelia.android.accounts.auth;

import android.content.Context;
import android.content.Intent;
import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.R;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.IntentResponse;
import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.sea.report.ReportCallback;
import com.welvelia.android.util.network.NetworkUtils;

public class TokenLoginTask extends AccountLoginTask {

    private static final String emptyString = "";


    public TokenLoginTask(Context pContext, CallbackNotifier<Intent> pCallback, LoginModel pLoginModel, CredentialFetcher pAuthPort, AccountGateway pSfrAccountService, ReportCallback pSeaLogger, AccountLookup pProfileService) {
        super(pContext, pCallback, pLoginModel, pAuthPort, pSfrAccountService, pSeaLogger, pProfileService);
    }

    /**
     * Same as the parent's, since performLogin already dispatches to this class's override.
     */
    @Override
    protected IntentResponse doInBackground(Void... params) {
        return performLogin(params);
    }

    @Override
    protected IntentResponse performLogin(Void... params) {
        IntentResponse response;
        if (!(NetworkUtils.isMobileConnected(context, false) || NetworkUtils.isWifiConnected(context)) || NetworkUtils.isAirplaneModeOn(context)) {
            response = new IntentResponse(new AuthException(-999, "No network detected"));
        } else {
            try {
                String token = fetchToken();
                Intent intent = loginWithToken(token);
                response = new IntentResponse(intent);
            } catch (AuthException e) {
                response = new IntentResponse(e);
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(IntentResponse intentResponse) {
        deliverResult(intentResponse);
    }

    /**
     * Runs on the main thread from onPostExecute, so the gateway calls resolveAccount makes for
     * -51 and -50 run there too.
     */
    @Override
    protected void deliverResult(IntentResponse intent) {
        if (callback != null) {
            if (intent.isSuccess()) {
                callback.notifySuccess(intent.getIntent());
            } else {
                switch (intent.getErrorSubCode()) {
                    case -51:
                        // Called before notifying, so any logout is done by the time the callback
                        // sees the error.
                        resolveAccount();
                        callback.notifyError(new AccountException(R.id.exception_login_account_locked));
                        break;
                    case -50:
                        resolveAccount();
                        callback.notifyError(new AccountException(R.id.exception_confirm_password_invalid));
                        break;
                    case -999:
                        callback.notifyError(new AccountException(R.id.exception_network_error));
                        break;
                    default:
                        callback.notifyError(new AccountException(R.id.exception_service_unavailable));
                        break;
                }
            }
        }
    }

    /**
     * Logs the user out when the stored value for the login matches the user's password.
     */
    private void resolveAccount() {
        // Private, so it does not replace the parent's private resolveAccount. It compares the
        // value the gateway's fetchToken returns for the login with the entered password, and logs
        // out only on an exact match. Only the auth2 AuthException from the gateway is swallowed,
        // so a failed lookup leaves the account as it was.
        try {
            String cachedPassword = accountManager.fetchToken(user.getLogin());
            if (user.getPassword().equals(cachedPassword)) accountManager.logout(user.getLogin());
        } catch (com.welvelia.android.accounts.auth2.AuthException ignored) {
            // Nothing to do here.
        }
    }

    /**
     * The account returned by getAccount is not kept. The token is stored with the inherited
     * 24-hour expiry, and no profile or feature data is written.
     */
    protected Intent loginWithToken(String token) {
        accountManager.getAccount(user.getLogin(), user.getPassword());
        storeToken(token);
        return createLoginIntent(user, token, accountManager);
    }

    /**
     * Create an intent to log in.
     *
     * @param loginModel     the user.
     * @param token          the token.
     * @param accountManager the account manager
     * @return the intent to log in
     */
    public static Intent createLoginIntent(LoginModel loginModel, String token, AccountGateway accountManager) {
        // Holds the same four extras as the parent's buildResultIntent, so both login paths return
        // intents of one shape.
        Intent intent = new Intent();
        intent.putExtra("booleanResult", true);
        intent.putExtra("accountType", accountManager.getClientId());
        intent.putExtra("authAccount", loginModel.getLogin());
        intent.putExtra("authtoken", token);
        return intent;
    }
}
