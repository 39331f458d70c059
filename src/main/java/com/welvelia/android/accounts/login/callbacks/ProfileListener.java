package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.response.PasswordResponse;

/**
 * ProfileListener, a listener notified of a profile result
 * and of the end of the request.
 */
public interface ProfileListener {
    /**
     * On result response from the service of a profile.
     *
     * @param passwordResponse a password response.
     */
    public void onResult(PasswordResponse passwordResponse);

    /**
     * Called when the request ends.
     */
    public void onDone();
}
