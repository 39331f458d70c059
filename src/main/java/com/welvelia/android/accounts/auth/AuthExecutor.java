/*
 * Starts one login task for each start call: TokenLoginTask when the model asks to confirm
 * credentials, and AccountLoginTask otherwise. Both tasks get the same kind of CallbackNotifier
 * wrapping the caller's callback and args. start returns as soon as the task is queued, so results
 * arrive later through that callback.
 */
package com.welvelia.android.accounts.auth;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.d.token.CredentialFetcher;
import com.welvelia.android.accounts.login.callbacks.IntentResultCallback;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.accounts.model.LoginModel;
import com.welvelia.android.sea.report.ReportCallback;

public class AuthExecutor implements LoginStarter {

	private static final String EMPTY_VALUE = "";


	private Context context;
	private CredentialFetcher store;
	private AccountGateway tasks;
	private ReportCallback logger;
	private AccountLookup serviceProvider;

	public AuthExecutor(Context context, CredentialFetcher store, AccountGateway tasks, ReportCallback logger, AccountLookup serviceProvider) {
		this.context = context;
		this.store = store;
		this.tasks = tasks;
		this.logger = logger;
		this.serviceProvider = serviceProvider;
	}

	@Override
	public void start(LoginModel loginModel, IntentResultCallback intentResultCallback, Object... args) {
		// Typed as the common AsyncTask supertype so that one execute call serves both branches.
		final AsyncTask<Void, ?, ?> task;
		final CallbackNotifier<Intent> notifier = new CallbackNotifier<Intent>(intentResultCallback, args);

		// The confirm-credentials flag alone decides which task runs.
		if (loginModel.isConfirmCredentials()) {

            task = new TokenLoginTask( context, notifier, loginModel , store, tasks, logger, serviceProvider);

        } else {

            task = new AccountLoginTask(context, notifier, loginModel, store, tasks, logger, serviceProvider );

        }

		task.execute();
	}

}
