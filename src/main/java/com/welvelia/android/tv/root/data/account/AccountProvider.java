/*
 * Hands out login components taken from one AuthComponents instance built on the application
 * context. The starter is the exception: it is an AgsAuthenticator that wraps the library's own
 * starter, so starting a login can be rerouted while dispatching and launching go straight to the
 * library.
 */
package com.welvelia.android.tv.root.data.account;

import android.content.Context;

import com.welvelia.android.accounts.auth.AuthComponents;
import com.welvelia.android.accounts.login.callbacks.LoginComponentProvider;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.LoginLauncher;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.services.lib.AccountsConfig;
import com.welvelia.android.tv.service.ConfigProvider;

/**
 * Account provider.
 */
public class AccountProvider implements LoginComponentProvider {

    /**
     * Application context.
     */
    private Context context;
    /**
     * Account librairy.
     */
    private final AuthComponents accountManager;
    /**
     * Authenticator to delegate.
     */
    private LoginStarter authenticator;

    /**
     * Default constructor.
     *
     * @param context  The application context
     * @param provider The configuration provider
     */
    public AccountProvider(final Context context, final ConfigProvider provider) {
        super();
        this.context = context;
        accountManager = new AuthComponents(context, new AccountsConfig());
        // The library starter is passed in so AgsAuthenticator can fall back to it. getStarter
        // returns this wrapper rather than the library starter.
        authenticator = new AgsAuthenticator(accountManager.getStarter() , provider);
    }

    @Override
    public LoginStarter getStarter() {
        return authenticator;
    }

    @Override
    public LoginDispatcher getDispatcher() {
        return accountManager.getDispatcher();
    }

    @Override
    public LoginLauncher getLauncher() {
        return accountManager.getLauncher();
    }

}
