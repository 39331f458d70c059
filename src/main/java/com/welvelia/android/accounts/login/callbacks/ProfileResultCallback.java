package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.response.PasswordResponse;

/**
 * ProfileResultCallback profile result callback.
 */
public interface ProfileResultCallback extends LoginResultCallback<PasswordResponse> {
}
