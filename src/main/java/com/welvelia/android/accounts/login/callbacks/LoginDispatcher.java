package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.LoginModel;

/**
 * LoginDispatcher accredits the delegation functionalities for login.
 */
public interface LoginDispatcher {
    /**
     * Dispatches a profile about a login model.
     *
     * @param model the login model.
     */
    public void dispatchProfile(LoginModel model, ProfileResultCallback callback, Object... errors);

    /**
     * Dispatches an account about a login model.
     *
     * @param model the login model.
     */
    public void dispatchAccount(LoginModel model, AccountResultCallback callback, Object... errors);

    /**
     * Dispatch a profile review for a login model asynchronously.
     *
     * @param model the login model.
     */
    public void dispatchProfileAsync(LoginModel model, ProfileResultCallback callback, Object... errors);
}
