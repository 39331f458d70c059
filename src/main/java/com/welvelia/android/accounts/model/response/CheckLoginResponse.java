/*
 * Pairs a login model with either an error or an AccountStatusInfo. Success needs both no error
 * and an active account status.
 */
package com.welvelia.android.accounts.model.response;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.model.LoginModel;

/**
 * Represents the result of a check login
 * <p/>
 */
public class CheckLoginResponse extends BaseResponse {

	private final LoginModel loginModel;
	private final AccountStatusInfo response;

    public CheckLoginResponse(LoginModel loginModel, AccountException error) {
        super(error);
        this.loginModel = loginModel;
        // The error path stores an empty status object, so getResponse is not null here and its
        // null status makes isSuccess false.
        response = new AccountStatusInfo();
    }

    public CheckLoginResponse(LoginModel loginModel, AccountStatusInfo accountStatus) {
        super(null);
        this.loginModel = loginModel;
        this.response = accountStatus;
    }

    public LoginModel getLoginModel() {
        return loginModel;
    }

    public AccountStatusInfo getResponse() {
        return response;
    }

    @Override
    public boolean isSuccess() {
        // A response built with a non-active status fails even though there is no error, and
        // getErrorCode then still returns 0.
        return response.isActive() && super.isSuccess();
    }

    @Override
    public String toString() {
        return "CheckLoginResponse{" + "loginModel=" + loginModel + ", response=" + response + super.toString() + "}";
    }

}
