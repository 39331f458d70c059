/*
 * Declares the account operations used by the login flow, each keyed by login: saving a password,
 * creating an account, logging out, fetching, storing and peeking typed tokens, reading and
 * writing per-account user data, and getting the client id. fetchToken throws the auth2
 * AuthException, while createAccount throws the auth3 one.
 */
package com.welvelia.android.accounts.auth;

import android.accounts.Account;
import com.welvelia.android.accounts.auth2.AuthException;
import com.welvelia.android.accounts.model.LoginModel;

public interface AccountGateway {


    public Account getAccount(String login, String password);

    public void logout(String login);

    public String fetchToken(String login) throws AuthException;

    public Account createAccount(LoginModel loginModel) throws com.welvelia.android.accounts.auth3.AuthException;

    public void setUserData(String login , String key, String value);

    public String getUserData(String login, String key);

    public String getClientId();

    public void storeToken(String code, LoginModel loginModel,String type, long duration);

    public String peekToken(LoginModel loginModel, String type);
}
