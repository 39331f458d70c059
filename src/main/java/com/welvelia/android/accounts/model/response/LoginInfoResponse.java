/*
 * Carries a LoginInfo, with or without an error; success follows BaseResponse only, so the second
 * constructor can return info alongside a failure.
 */
package com.welvelia.android.accounts.model.response;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.model.LoginInfo;

public class LoginInfoResponse extends BaseResponse {


	private LoginInfo loginInfo;

	public LoginInfoResponse(LoginInfo loginInfo) {
		super(null);
		this.loginInfo = loginInfo;
	}

	public LoginInfoResponse(LoginInfo loginInfo, AccountException error) {
		super(error);
		this.loginInfo = loginInfo;
	}

	public LoginInfo getLoginInfo() {
		return loginInfo;
	}
}
