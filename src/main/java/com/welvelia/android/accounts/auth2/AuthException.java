package com.welvelia.android.accounts.auth2;

/**
 * Errors related to authentication
 * <p/>
 */
public class AuthException extends Exception {

    public AuthException(String msg) {
        super(msg);
    }
}
