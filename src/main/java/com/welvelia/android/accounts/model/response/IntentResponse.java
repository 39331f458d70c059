/*
 * Holds either an Intent or an auth3 AuthException wrapped in an AccountException.
 */
package com.welvelia.android.accounts.model.response;

import android.content.Intent;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.auth3.AuthException;

public class IntentResponse extends BaseResponse {

	private final Intent intent;

	public IntentResponse(Intent intent) {
		super(null);
		this.intent = intent;
	}

	public IntentResponse(AuthException ex) {
		super(new AccountException(ex));
		intent = null;
	}

	@Override
	public boolean isSuccess() {
		// A null Intent passed to the first constructor fails with error code 0.
		return super.isSuccess() && intent != null;
	}

	public Intent getIntent() {
		return intent;
	}

}
