package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.response.LoginInfoResponse;

/**
 * TaskListener, a listener for a login info task.
 */
public interface TaskListener {
    /**
     * Called when the task starts.
     */
    public void onStart();

    /**
     * Called when the service ends a response.
     *
     * @param loginInfoResponse the response from the service layer.
     */
    public void onEvent(LoginInfoResponse loginInfoResponse);
}
