/*
 * Runs a token-based login as two chained background tasks and reports one Intent to the caller.
 * launch stores a CallbackNotifier and starts LoginTask, which sends the change-password request
 * and then calls onEvent, or onStart if it is cancelled. On success onEvent saves the token as the
 * account password and starts TokenLoginTask. If that task fails, the earlier SSO token is stored
 * back and a login Intent is built, so this path also ends in notifySuccess.
 */
package com.welvelia.android.accounts.auth;

import android.content.Context;
import android.content.Intent;
import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.auth3.AccountApi;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.accounts.login.callbacks.IntentResultCallback;
import com.welvelia.android.accounts.login.callbacks.IntentResultListener;
import com.welvelia.android.accounts.login.callbacks.LoginLauncher;
import com.welvelia.android.accounts.login.callbacks.TaskListener;
import com.welvelia.android.accounts.model.LoginInfo;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.accounts.model.response.LoginInfoResponse;
import com.welvelia.android.accounts.service.ServiceProvider;
import com.welvelia.android.sea.report.ReportCallback;

public class AccountIntentHandler implements LoginLauncher, TaskListener {

	private static final String EMPTY_VALUE = "";


	private final Context context;
	private final AccountApi deviceInfo;
	private AccountGateway accountStore;
	private CredentialFetcher accountService;
	private ReportCallback logger;
	private AccountLookup tokenService;

	/**
	 * Every launch writes this field, and it is read only when a result arrives, so calling launch
	 * again before an earlier task finishes sends the earlier result to the newest caller's
	 * notifier.
	 */
	private CallbackNotifier<Intent> intentCallback;


    public AccountIntentHandler(Context context, AccountGateway accountStore, AccountApi deviceInfo, ServiceProvider serviceProvider, ReportCallback logger) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.accountStore = accountStore;
        this.accountService = serviceProvider.getCredentialFetcher( context);
        this.logger = logger;
        this.tokenService = serviceProvider.getTokenStore(context);
    }


    @Override
	public void launch(LoginInfo loginInfo, IntentResultListener intentLauncher, Object ... args) {
		//-> onEvent is called next
		this.intentCallback = new CallbackNotifier<Intent>( intentLauncher, args);
		new LoginTask(context, loginInfo, this, accountStore, deviceInfo, logger).execute();
	}

	@Override
	public void onEvent(final LoginInfoResponse response) {

        // Captured before the token login starts, so the error path below can store this same
        // value back.
        final String token = accountStore.peekToken( response.getLoginInfo().getModel(), "com.welvelia.android.sso");

		if (!response.isSuccess()) {

			intentCallback.notifyError( new AccountException( response.getErrorCode()));
		} else {
			// Stores the token as the account password; the returned Account is not used here.
			accountStore.getAccount( response.getLoginInfo().getModel().getLogin(), response.getLoginInfo().getToken());
			//confirmCredentials
			//-> onSuccess or onError is called next
			IntentResultCallback callback = new IntentResultCallback() {
				@Override
				public void onSuccess(Intent result, Object... args) {
					intentCallback.notifySuccess(result);
				}

				@Override
				public void onError(AccountException exception, Object... args) {
                    // The expiration is read from user data, parsed as a long and used as the
                    // duration of the restored token.
                    long time = Long.valueOf( accountStore.getUserData( response.getLoginInfo().getModel().getLogin(), "com.welvelia.android.TOKEN_EXPIRATION_TIME"));
                    accountStore.storeToken(token, response.getLoginInfo().getModel(), "com.welvelia.android.sso", time);

                    // Even when the token login fails, the caller receives this fallback login
                    // Intent through notifySuccess rather than an error.
                    Intent launch = TokenLoginTask.createLoginIntent( response.getLoginInfo().getModel(), token, accountStore);
					intentCallback.notifySuccess( launch);

				}
			};

			// The stored args are null and no extra args are passed, so the inner callback
			// receives null as its args.
			CallbackNotifier<Intent> tmp = new CallbackNotifier<Intent>( callback, null);

			LoginModel model = new LoginModel.Builder( response.getLoginInfo().getModel().getLogin(), response.getLoginInfo().getToken())
                    .build();

			new TokenLoginTask(context, tmp, model , accountService, accountStore, logger, this.tokenService).execute();
		}
	}

	@Override
	public void onStart() {
		intentCallback.notifyError( new AccountException( AccountIds.ResourceIds.exception_service_unavailable));
	}
}
