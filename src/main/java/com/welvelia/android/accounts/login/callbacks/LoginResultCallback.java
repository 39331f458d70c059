package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.AccountException;

/**
 * LoginResultCallback result callback.
 *
 * @param <T> the type of result.
 */
public interface LoginResultCallback<T> {
    /**
     * Called on a successful result.
     *
     * @param result the success result.
     * @param errors the vararg errors.
     */
    public void onSuccess(T result, Object... errors);

    /**
     * Called on an exception with a bunch of errors.
     *
     * @param exception the exception.
     * @param errors    the vararg errors.
     */
    public void onError(AccountException exception, Object... errors);
}
