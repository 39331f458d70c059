package com.welvelia.android.accounts.auth;

import com.welvelia.android.accounts.AccountException;
import com.welvelia.android.accounts.login.callbacks.LoginResultCallback;

/**
 * Wraps a callback together with default args given at construction.
 */
public class CallbackNotifier<T> {


    final LoginResultCallback<T> callback;
    final Object[] args;


    public CallbackNotifier(LoginResultCallback<T> callback,  Object[] args) {
        this.callback = callback;
        this.args = args;
    }

    public void notifySuccess( T result, Object... args) {
        // A call with no extra arguments passes an empty array, not null. The stored args are used
        // when null or no extra arguments are passed.
        if ( args != null && args.length > 0)  callback.onSuccess(result, args);
        else callback.onSuccess(result, this.args);
    }

    public void notifyError(AccountException e, Object... args) {
        if ( args != null && args.length > 0)  callback.onError(e, args);
        else callback.onError(e, this.args);

    }

}
