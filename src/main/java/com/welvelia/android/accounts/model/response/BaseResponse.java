/*
 * A response succeeds exactly when no AccountException was given; the error code getters return 0
 * when there is none.
 */
package com.welvelia.android.accounts.model.response;

import com.welvelia.android.accounts.AccountException;

public class BaseResponse {

	protected final AccountException error;

	public BaseResponse(AccountException error) {
		this.error = error;
	}

	public boolean isSuccess() {
		return error == null;
	}

	public int getErrorCode() {
		return error == null ? 0 : error.getErrorCode();
	}

	public int getErrorSubCode() {
		return error == null ? 0 : error.getSubCode();
	}

}
