package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.response.CheckLoginResponse;

/**
 * AccountResultCallback check login result callback.
 */
public interface AccountResultCallback extends LoginResultCallback<CheckLoginResponse> {
}
