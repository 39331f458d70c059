/*
 * Builds the three login components once, in the constructor, from the application context and a
 * TokenSource, and its getters return those same instances. The AccountManagerGateway is shared by
 * the starter (AuthExecutor) and the launcher (AccountIntentHandler). The dispatcher
 * (AuthTaskRunner) uses only an AccountApi. The application's session manager serves as tracker
 * and logger for all of them.
 */
package com.welvelia.android.accounts.auth;

import android.accounts.AccountManager;
import android.content.Context;
import com.welvelia.android.accounts.auth2.AccountManagerTokenStore;
import com.welvelia.android.accounts.auth2.TokenSource;
import com.welvelia.android.accounts.auth3.AccountApi;
import com.welvelia.android.accounts.login.callbacks.LoginComponentProvider;
import com.welvelia.android.accounts.login.callbacks.LoginDispatcher;
import com.welvelia.android.accounts.login.callbacks.LoginLauncher;
import com.welvelia.android.accounts.login.callbacks.LoginStarter;
import com.welvelia.android.accounts.service.ServiceLocator;
import com.welvelia.android.accounts.service.ServiceProvider;
import com.welvelia.android.common.BaseApplication;

public class AuthComponents implements LoginComponentProvider {

    private final LoginStarter accountService;
    private final LoginDispatcher inboxService;
    private final LoginLauncher intentService;

    private final BaseApplication context;

    public AuthComponents(Context context, TokenSource tokenSource) {
        // The application context must be a BaseApplication, or this cast throws
        // ClassCastException.
        this.context = (BaseApplication) context.getApplicationContext();

        AccountGateway accountTasks = new AccountManagerGateway(AccountManager.get(context), tokenSource, new AccountManagerTokenStore(context), this.context.getSessionManager());
        ServiceProvider serviceProvider = ServiceLocator.getInstance( context);
        // ServiceLocator supplies both the credential fetcher and the token lookup for the
        // starter.
        this.accountService = new AuthExecutor(context, serviceProvider.getCredentialFetcher( this.context), accountTasks, this.context.getSessionManager(), serviceProvider.getTokenStore( this.context));

        this.inboxService = new AuthTaskRunner(context, new AccountApi(), this.context.getSessionManager());
        // Gets its own AccountApi instance, separate from the one given to the dispatcher.
        this.intentService = new AccountIntentHandler( context, accountTasks, new AccountApi(), ServiceLocator.getInstance( this.context), this.context.getSessionManager());
    }


    @Override
    public LoginStarter getStarter() {
        return accountService;
    }

    @Override
    public LoginDispatcher getDispatcher() {
        return inboxService;
    }

    @Override
    public LoginLauncher getLauncher() {
        return intentService;
    }
}
