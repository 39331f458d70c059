/*
 * Turns a CheckLoginResponse into exactly one callback. On failure it reports an error built from
 * the response code. On success it first copies the email address and MSISDN number from the
 * service reply into the response's LoginModel, then passes the response itself. onDone, which
 * InfoTask calls when cancelled, reports service unavailable.
 */
package com.welvelia.android.accounts.auth;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.AccountIds;
import com.welvelia.android.accounts.login.callbacks.ActionListener;
import com.welvelia.android.accounts.model.response.CheckLoginResponse;

public class TokenResultHandler implements ActionListener {

	private static final String EMPTY_VALUE = "";

	private CallbackNotifier<CheckLoginResponse> callback ;



	public TokenResultHandler(CallbackNotifier<CheckLoginResponse> callback) {
		this.callback = callback;
	}

	@Override
	public void onResult(CheckLoginResponse response) {

		if (!response.isSuccess()) {
			callback.notifyError( new AccountException( response.getErrorCode()));
		}
		else {
			// Both notification targets are set on the response's model before the success
			// callback, so the callback can read them there.
			response.getLoginModel().setEmailNotificationAddress(response.getResponse().emailAddress);
			response.getLoginModel().setMsisdnNotificationNumber(response.getResponse().msisdnNumber);
			callback.notifySuccess(response);
		}
	}

	@Override
	public void onDone() {
		callback.notifyError( new AccountException( AccountIds.ResourceIds.exception_service_unavailable));
	}
}
