/*
 * Keeps accounts and passwords in memory for the preference instance: login records a password
 * under the exact login, getToken returns it for an account found in the list, and removeAccount
 * drops it. Nothing is persisted, and getAccounts returns the live list rather than a copy.
 */
package com.welvelia.android.accounts.v3.impl;

import android.text.TextUtils;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InMemoryAccountStore implements AccountService {

    private static final Logger LOG = LoggerFactory.getLogger(InMemoryAccountStore.class);

    private List<SFRBaseAccount> accounts;
    private HashMap<String, String> passwords;
    private final AccountManagerInstance instance = AccountManagerInstance.preferenceInstance;

    public InMemoryAccountStore() {
        accounts = new ArrayList<>();
        passwords = new HashMap<>();
    }

    @Override
    public List<SFRBaseAccount> getAccounts() {
        return accounts;
    }

    @Override
    public SFRBaseAccount login(String login, String password) throws AccountNotFoundException, LoginException  {
        // login neither checks nor adds to the accounts list, and a second login with the same
        // name replaces the earlier password.
        SFRBaseAccount account = new SFRBaseAccount(login, instance);

        passwords.put(login, password);

        return account;
    }

    @Override
    public String getToken(SFRBaseAccount account) throws ServiceException, AccountStateException  {

        for(SFRBaseAccount storedAccount : accounts) {
            // The list entry is matched with equals, while the password is read under the caller's
            // exact login and returned without decryption; a null or empty password gives
            // AccountStateException, and no equal entry gives ServiceException.
            if (storedAccount.equals(account)) {
                String password = passwords.get(account.login);
                if (TextUtils.isEmpty(password)) {
                    throw new AccountStateException(account);
                } else {
                    return password;
                }
            }
        }
        throw new ServiceException();
    }

    @Override
    public void removeAccount(SFRBaseAccount account) throws ServiceException  {
        for(SFRBaseAccount storedAccount : accounts) {
            if (storedAccount.login.equalsIgnoreCase(account.login)) {
                passwords.remove(storedAccount.login);
                return;
            }
        }
        throw new ServiceException();
    }
}
