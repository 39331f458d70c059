/*
 * Bundles a login model and NotificationMedia with either response data or an error. The
 * NotificationMedia is kept on both paths.
 */
package com.welvelia.android.accounts.model.response;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.auth3.NotificationMedia;
import com.welvelia.android.accounts.model.LoginModel;

public class PasswordResponse extends BaseResponse {

	private final LoginModel loginModel;
	private final ResponseData data;
	private NotificationMedia passwordInfo;

	public PasswordResponse(LoginModel loginModel, NotificationMedia passwordInfo, ResponseData data) {
		super(null);
		this.loginModel = loginModel;
		this.data = data;
		this.passwordInfo = passwordInfo;
	}

	public PasswordResponse(LoginModel loginModel, NotificationMedia passwordInfo, AccountException error) {
		super(error);
		this.loginModel = loginModel;
		this.passwordInfo = passwordInfo;
		// The error path stores an empty ResponseData, so toString prints an object rather than
		// null.
		data = new ResponseData();
	}

	public LoginModel getLoginModel() {
		return loginModel;
	}

    public NotificationMedia getPasswordInfo() {
        return passwordInfo;
    }

    @Override
    public String toString() {
        // BaseResponse has no toString, so the appended part is Object's default
        // class-name-and-hash form.
        return "PasswordResponse{" + "loginModel=" + loginModel + ", response=" + data + super.toString() + "}";
    }
}
