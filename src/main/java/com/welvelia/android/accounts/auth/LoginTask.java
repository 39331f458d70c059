/*
 * Sends a change-password request in the background, using the model's login and password plus the
 * request token, and reports one LoginInfoResponse to a TaskListener. A success wraps the original
 * request. An AuthException gives an error response with its message resource, and any other
 * exception gives service unavailable; each outcome is logged under the change-password action.
 * Cancellation calls the listener's onStart instead of onEvent.
 */
package com.welvelia.android.accounts.auth;

import android.content.Context;
import android.os.AsyncTask;
import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.accounts.auth3.AccountApi;
import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.d.response.ResponseParser;
import com.welvelia.android.accounts.login.callbacks.TaskListener;
import com.welvelia.android.accounts.model.LoginInfo;
import com.welvelia.android.accounts.model.response.LoginInfoResponse;
import com.welvelia.android.accounts.service.WsErrorFactory;
import com.welvelia.android.sea.report.ReportCallback;

public class LoginTask extends AsyncTask<Void, Void, LoginInfoResponse> {

	private static final String EMPTY_VALUE = "";


	private Context appContext;
	private LoginInfo request;
	private final TaskListener listener;
	private AccountApi deviceInfo;
	private AccountGateway accountStore;
	private ReportCallback logger;

	public LoginTask(Context context, LoginInfo request, TaskListener listener, AccountGateway accountStore, AccountApi deviceInfo, ReportCallback logger) {
		// Only the application context is held, since the task can outlive the caller.
		this.appContext = context.getApplicationContext();
		this.deviceInfo = deviceInfo;
		this.request = request;
		this.listener = listener;
		this.accountStore = accountStore;
		this.logger = logger;
	}

	@Override
	protected LoginInfoResponse doInBackground(Void... params) {

        LoginInfoResponse response;
        try {

            // checkPasswordError receives the service reply; the ok event and the success response
            // are reached only if neither this call nor the check throws.
            ResponseParser.checkPasswordError( deviceInfo.changePassword( appContext, request.getModel().getLogin(), request.getModel().getPassword(), request.getToken()));

			logger.onResult( WsErrorFactory.create().setAction( WsErrorFactory.WsActions.changePasswordAction).setStatus("ok").setDetail("").build());
			response = new LoginInfoResponse( request);

		} catch (AuthException e) {

			response = buildError(e.getMessageResource(), e.getMessage());
		} catch (Exception e) {

			response = buildError(AccountIds.ResourceIds.exception_service_unavailable, e.getMessage());
		}


        return response;
	}

	private LoginInfoResponse buildError(int errorCode, String errorMsg) {

		logger.onResult( WsErrorFactory.create().setAction(WsErrorFactory.WsActions.changePasswordAction).setStatus("error").setDetail( errorMsg).build());

		// The error response keeps the request because AccountIntentHandler.onEvent reads the
		// model from it before checking success.
		final LoginInfoResponse pw = new LoginInfoResponse( request, new AccountException( errorCode));

		return pw;
	}


	@Override
	protected void onPostExecute(LoginInfoResponse result) {
        deliverResult(result);
	}

	protected void deliverResult(LoginInfoResponse result) {
		listener.onEvent(result);
	}

	@Override
	protected void onCancelled() {
		// With AccountIntentHandler as the listener, onStart turns this cancellation into a
		// service-unavailable error.
		listener.onStart();
	}
}
