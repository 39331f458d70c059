package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.LoginModel;

/**
 * LoginStarter accredits funtionalities to start logging in.
 */
public interface LoginStarter {
    /**
     * Login a new user.
     *
     * @param loginModel the login model.
     * @param callback   the result callback.
     * @param Vararg     array of errors.
     */
    public void start(LoginModel loginModel, IntentResultCallback callback, Object... Vararg);
}
