/*
 * Runs a credential login off the main thread and reports the outcome to a callback. performLogin
 * checks connectivity, fetches a token with the user's login and password, and looks up the
 * profile with that token. It then checks that the profile's package names contain the required
 * features. Only after that does it create the account, store the token and profile data, and
 * build the result intent. Each failure becomes an AuthException wrapped in an IntentResponse, and
 * each web-service step sends an ok or error report to the tracker. deliverResult, run on the main
 * thread after the background work, turns the response into a success intent or into an
 * AccountException chosen by the error sub-code.
 */
package com.welvelia.android.accounts.auth;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import com.welvelia.android.accounts.SfrAccount;
import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountFeatureUtils;
import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.R;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.profile.UserProfile;
import com.welvelia.android.accounts.model.response.IntentResponse;
import com.welvelia.android.accounts.service.WsErrorFactory;
import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.sea.report.ReportCallback;
import com.welvelia.android.util.network.NetworkUtils;

/**
 * AccountLoginTask, a task to authenticate the new account.
 */
public class AccountLoginTask extends AsyncTask<Void, Void, IntentResponse> {
    /**
     * Supplies the token for the user's login and password in fetchToken.
     */
    private CredentialFetcher authService;
    /**
     * Receives the ok and error reports of the token and profile steps, and the failure report of
     * the feature check.
     */
    private ReportCallback tracker;
    private AccountLookup profileService;

    /**
     * Callback client for results
     */
    protected final CallbackNotifier<Intent> callback;

    /**
     * Creates the account, stores the token and user data, and gives the account type put in the
     * result intent; TokenLoginTask uses it as well.
     */
    protected AccountGateway accountManager;

    /**
     * Source of the login, password and required features for every step.
     */
    protected LoginModel user;

    private static final String emptyString = "";

    /**
     * Package-private so TokenLoginTask can reuse it for its own connectivity check.
     */
    Context context;

    public AccountLoginTask(Context pContext, CallbackNotifier<Intent> pCallback, LoginModel pLoginModel, CredentialFetcher pAuthPort, AccountGateway pSfrAccountService, ReportCallback pSeaLogger, AccountLookup pProfileService) {
        context = pContext;
        callback = pCallback;
        user = pLoginModel;
        authService = pAuthPort;
        accountManager = pSfrAccountService;
        tracker = pSeaLogger;
        profileService = pProfileService;
    }

    /**
     * Runs on the AsyncTask worker thread; the response it returns is passed to onPostExecute on
     * the main thread.
     */
    @Override
    protected IntentResponse doInBackground(Void... params) {
        return performLogin(params);
    }

    /**
     * Once everything is complete, this step sends the result back to the callback, if any.
     */
    @Override
    protected void onPostExecute(IntentResponse intentResponse) {
        deliverResult(intentResponse);
    }

    protected IntentResponse performLogin(Void... params) {
        IntentResponse response;
        // Fails fast with -999 when neither mobile nor Wi-Fi is connected, or when airplane mode
        // is on. For example, Wi-Fi connected with airplane mode on still gives -999, which
        // deliverResult maps to the network error.
        if (!(NetworkUtils.isMobileConnected(context, false) || NetworkUtils.isWifiConnected(context)) || NetworkUtils.isAirplaneModeOn(context)) {
            response = new IntentResponse(new AuthException(-999, "No network detected"));
        } else {
            try {
                String token = fetchToken();
                UserProfile userProfile = fetchUserProfile(token);
                String packageNames = userProfile.getPackageNames();
                // The feature check runs before anything is stored, so a user lacking a required
                // feature leaves no account, token or profile data behind.
                if (!AccountFeatureUtils.containsAllFeatures(packageNames, user.getRequiredFeatures())) {
                    tracker.onResult(SfrAccount.create().setAction("account_creation").setResult("failure")
                            .setDetail(String.valueOf(-101)).build());

                    response = new IntentResponse(new AuthException(-101, "InvalidFeatureUserException",
                            String.format("Invalid features %s for user %s, required features where %s", packageNames, user, user.getRequiredFeatures())));

                } else {
                    // Any AuthException thrown while storing, such as -23 from storeProfile, is
                    // caught below and returned as a failed response.
                    storeSession(token, userProfile);
                    Intent intent = buildResultIntent(token);
                    response = new IntentResponse(intent);
                }
            } catch (AuthException e) {
                response = new IntentResponse(e);
            }
        }
        return response;
    }

    /**
     * Reports ok as soon as the fetcher returns, then rejects a null or empty token with -54. That
     * throw is inside the try, so its own catch also reports error, and an empty token yields an
     * ok report followed by an error report before the exception reaches performLogin.
     */
    String fetchToken() throws AuthException {
        final String action = WsErrorFactory.WsActions.tokenGetAction;
        try {
            String token = authService.fetchCredential(user.getLogin(), user.getPassword());
            tracker.onResult(WsErrorFactory.create().setAction(action).setResult("ok").setDetail(emptyString).build());
            if (isValidToken(token)) {
                return token;
            } else {
                throw new AuthException(-54, "Empty token");
            }
        } catch (AuthException e) {
            tracker.onResult(WsErrorFactory.create().setAction(action).setResult("error").setError(e).build());
            throw e;
        }
    }

    /**
     * A null profile becomes -54 inside the try, so the catch sends the single error report and
     * rethrows; the ok report is sent only for a non-null profile.
     */
    protected UserProfile fetchUserProfile(String token) throws AuthException {
        final String action = WsErrorFactory.WsActions.userProfileAction;
        try {
            UserProfile profile = profileService.lookupAccount(token);
            if (profile != null) {
                tracker.onResult(WsErrorFactory.create().setAction(action).setResult("ok").setDetail(emptyString).build());
            } else {
                throw new AuthException(-54, "Empty userProfile");
            }
            return profile;
        } catch (AuthException e) {
            tracker.onResult(WsErrorFactory.create().setAction(action).setResult("error").setError(e).build());
            throw e;
        }
    }

    /**
     * Creates the account first, then writes the token and the profile data under the user's
     * login.
     */
    private void storeSession(String token, UserProfile userProfile) throws AuthException {
        Account account = resolveAccount();
        storeToken(token);
        storeProfile(userProfile, account);
    }

    /**
     * The extra keys are the string values of the android.accounts.AccountManager constants
     * KEY_BOOLEAN_RESULT, KEY_ACCOUNT_NAME, KEY_ACCOUNT_TYPE and KEY_AUTHTOKEN, with the gateway's
     * client id as the account type.
     */
    Intent buildResultIntent(String token) {
        Intent intent = new Intent();
        intent.putExtra("booleanResult", true);
        intent.putExtra("authAccount", user.getLogin());
        intent.putExtra("accountType", accountManager.getClientId());
        intent.putExtra("authtoken", token);
        return intent;
    }

    private void storeProfile(UserProfile userProfile, Account account) throws AuthException {
        try {
            if (userProfile != null && !userProfile.getLineType().equals(UserProfile.LineType.NONE)) {
                // The profile expiry is written only when the line type is not NONE, and it uses
                // the same 24-hour window as storeToken.
                long fetchTime = System.currentTimeMillis() + 86400000L;
                accountManager.setUserData(user.getLogin(), "com.welvelia.android.UPS_EXPIRATION_TIME", String.valueOf(fetchTime));
            }
            accountManager.setUserData(user.getLogin(), "com.welvelia.android.userDataProfile", UserProfile.Builder.serialize(userProfile));
            accountManager.setUserData(user.getLogin(), "com.welvelia.android.feature.list", userProfile.getPackageNames());
        } catch (Exception e) {
            throw new AuthException(-23, e);
        }
    }

    protected boolean isValidToken(String token) {
        return token != null && token.length() > 0;
    }

    /**
     * Depending upon the result code, notifies the callback with the result intent or the matching error.
     *
     * @param result objet result
     */
    protected void deliverResult(IntentResponse result) {
        // With no callback, the result is dropped.
        if (callback != null) {
            if (result.isSuccess()) {
                callback.notifySuccess(result.getIntent());
            } else {
                // Sub-codes -101, -51, -50 and -999 each get their own message. Any other code,
                // such as -54 for an empty token or -23 from storeProfile, gives the
                // service-unavailable error.
                switch (result.getErrorSubCode()) {
                    case -101:
                        callback.notifyError(new AccountException(R.id.exception_invalid_feature));
                        break;
                    case -51:
                        callback.notifyError(new AccountException(R.id.exception_login_account_locked));
                        break;
                    case -50:
                        callback.notifyError(new AccountException(R.id.exception_login_invalid));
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
     * The token expires 24 hours after now, as 86,400,000 ms, and is stored under
     * "com.welvelia.android.sso".
     */
    void storeToken(String userToken) {
        long fetchTime = System.currentTimeMillis() + 86400000L;
        accountManager.storeToken(userToken, user, "com.welvelia.android.sso", fetchTime);
    }

    private Account resolveAccount() throws AuthException {
        return accountManager.createAccount(user);
    }
}
