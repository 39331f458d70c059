/*
 * Routes account operations to one of three stores, which are created once in the constructor and
 * reused: the main and red instances each get an AccountManagerStore, and the preference instance
 * gets an InMemoryAccountStore. Lookups by account follow the account's own instance, while every
 * AuthRequest goes to the main store.
 */
package com.welvelia.android.accounts.v3.impl;

import android.content.Context;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.AccountServiceProvider;
import com.welvelia.android.accounts.v3.api.AuthRequest;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountManagerRouter implements AccountServiceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AccountManagerRouter.class);

    private final AccountService redAccountStore;
    private final AccountService defaultAccountStore;
    private final AccountService legacyAccountStore;

    public AccountManagerRouter(Context context) {
        this.defaultAccountStore = new AccountManagerStore(AccountManagerInstance.mainInstance, context);
        this.redAccountStore = new AccountManagerStore(AccountManagerInstance.redInstance, context);
        // Being in memory, the passwords of preference-instance accounts last only as long as this
        // router.
        this.legacyAccountStore = new InMemoryAccountStore();
    }

    /**
     * Matches with equals; any other instance throws ProviderException, and a null instance throws
     * NullPointerException from the first equals call.
     */
    @Override
    public AccountService getService(AccountManagerInstance accountManagerInstance)
            throws ProviderException  {
        if (accountManagerInstance.equals(AccountManagerInstance.mainInstance)) {
            return defaultAccountStore;
        } else if (accountManagerInstance.equals(AccountManagerInstance.redInstance)) {
            return redAccountStore;
        } else if (accountManagerInstance.equals(AccountManagerInstance.preferenceInstance)) {
            return legacyAccountStore;
        }
        throw new ProviderException();
    }

    @Override
    public AccountService getService(SFRBaseAccount account) throws ProviderException  {

        // An account whose instance is none of the three known ones ends in ProviderException.
        return getService(account.getAmInstance());
    }

    @Override
    public AccountService getService(AuthRequest request) throws ProviderException  {
        // both kinds of request currently use the SFR account manager
        if (AuthRequest.OttChecker.isOtt(request)) {
            return getService(AccountManagerInstance.mainInstance);
        } else {
            return getService(AccountManagerInstance.mainInstance);
        }
    }
}
