package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.response.CheckLoginResponse;

/**
 * ActionListener, a listener notified of a check login response
 * and of the end of the request.
 */
public interface ActionListener {
    /**
     * On result response from the service.
     *
     * @param checkLoginResponse the response.
     */
    public void onResult(CheckLoginResponse checkLoginResponse);

    /**
     * Called when the request ends.
     */
    public void onDone();

}
