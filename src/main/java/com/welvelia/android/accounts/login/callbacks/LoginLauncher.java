package com.welvelia.android.accounts.login.callbacks;

import com.welvelia.android.accounts.model.LoginInfo;

/**
 * LoginLauncher intent launcher.
 */
public interface LoginLauncher {
    /**
     * Launch an intent for a login info.
     *
     * @param loginInfo          the login information.
     * @param intentResultIntent the result listener.
     * @param vararg             vararg errors.
     */
    public void launch(LoginInfo loginInfo, IntentResultListener intentResultIntent, Object... vararg);
}
