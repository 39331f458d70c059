/*
 * Turns a PasswordResponse into exactly one callback on its CallbackNotifier. When isSuccess is
 * false, it reports an error built from the response's error code; otherwise it passes the
 * response itself as the success value. onDone, which EmailCodeTask calls when cancelled, reports
 * service unavailable instead.
 */
package com.welvelia.android.accounts.auth;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.ProfileListener;
import com.welvelia.android.accounts.model.response.PasswordResponse;

public class AuthResultHandler implements ProfileListener {

	private static final String EMPTY_VALUE = "";

	private CallbackNotifier<PasswordResponse> callback;
	private final LoginDispatcher runner;

	public AuthResultHandler(LoginDispatcher runner, CallbackNotifier<PasswordResponse> callback) {
		this.callback = callback;
		this.runner = runner;
	}

	@Override
	public void onResult(final PasswordResponse response) {

        if (!response.isSuccess()) {
            callback.notifyError( new AccountException( response.getErrorCode()));
        } else {

            callback.notifySuccess(response);
        }

	}

	@Override
	public void onDone() {

        callback.notifyError( new AccountException( AccountIds.ResourceIds.exception_service_unavailable));
	}
}
