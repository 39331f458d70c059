/*
 * Holds the AccountManager for a context and answers whether any account of type com.google is
 * registered.
 */
package com.welvelia.android.account;

import android.accounts.AccountManager;
import android.content.Context;

public class AccountManagerWrapper {
    private final AccountManager accountManager;

    private AccountManagerWrapper(AccountManager accountManager) {
        this.accountManager = accountManager;
    }

    public static AccountManagerWrapper from(Context context) {
        return new AccountManagerWrapper(AccountManager.get(context));
    }

    public boolean hasGoogleAccount() {
        // An empty array gives false; one or more matching accounts give true.
        return accountManager.getAccountsByType("com.google").length > 0;
    }

}
