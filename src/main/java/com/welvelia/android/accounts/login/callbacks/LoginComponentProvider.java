package com.welvelia.android.accounts.login.callbacks;

/**
 * LoginComponentProvider gives access to three interfaces,
 * those of LoginStarter, LoginDispatcher and LoginLauncher.
 */
public interface LoginComponentProvider {
    /**
     * Each role is fetched separately from one provider.
     */
    public LoginStarter getStarter();

    public LoginDispatcher getDispatcher();

    public LoginLauncher getLauncher();
}
