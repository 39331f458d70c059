/*
 * Stores accounts of one Android account type in the system AccountManager, with the type chosen
 * by the instance given at construction. Accounts listed under that type come back as
 * SFRBaseAccount tagged with the instance; login adds a new account with the given password,
 * getToken decrypts the stored password with the login, and removeAccount clears that password
 * while the account itself stays. Logins are matched ignoring case, and each lookup re-reads the
 * account list from AccountManager.
 */
package com.welvelia.android.accounts.v3.impl;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.welvelia.android.accounts.auth2.AccountManagerTokenStore;
import com.welvelia.android.accounts.auth2.AuthTokenStore;
import com.welvelia.android.accounts.auth.crypto.SecretStrings;
import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class AccountManagerStore implements AccountService {

    private static final Logger LOG = LoggerFactory.getLogger(AccountManagerStore.class);
    private final String accountType;
    private final AccountManagerInstance instance;
    private AccountManager accountManager;
    private AuthTokenStore credentialStore;
    private Context context;

    @SuppressLint("MissingPermission")
    public AccountManagerStore(AccountManagerInstance accountManagerInstance, Context context) {
        this.instance = accountManagerInstance;

        // Only the main and red instances have an account type; any other instance, such as the
        // preference one, fails construction with RuntimeException, so callers must route it
        // elsewhere.
        if (accountManagerInstance.equals(AccountManagerInstance.mainInstance)) {
            this.accountType = "com.welvelia.android";
        } else if (accountManagerInstance.equals(AccountManagerInstance.redInstance)) {
            this.accountType = "com.welvelia.android.red";
        } else {
            throw new RuntimeException("Implementation issue");
        }

        this.context = context;
        this.accountManager = AccountManager.get(context);
        this.credentialStore = new AccountManagerTokenStore(context);
    }

    @SuppressLint("MissingPermission")
    @Override
    public List<SFRBaseAccount> getAccounts() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            // the missing permission is not handled here
        }
        Account[] accounts = accountManager.getAccountsByType(this.accountType);
        List<SFRBaseAccount> baseAccounts = new ArrayList<SFRBaseAccount>();
        for(Account account : accounts) {
            // Each account keeps its system name as login and carries this store's instance.
            baseAccounts.add(new SFRBaseAccount(account.name, instance));
        }
        return baseAccounts;
    }

    @Override
    public SFRBaseAccount login(String login, String password) throws AccountNotFoundException, LoginException , ServiceException {
        Account account;

        try {
            account = buildAccount(login);
        } catch (AccountResolutionException e) {
            throw new LoginException();
        }

        Bundle extraInfo = new Bundle();

        SFRBaseAccount foundAccount = null;
        // An existing account whose login matches ignoring case makes login fail with
        // AccountNotFoundException carrying that account, so "Bob" is refused when "bob" is
        // stored.
        for(SFRBaseAccount storedAccount : getAccounts()) {
            if (storedAccount.login.equalsIgnoreCase(login)) {
                foundAccount = storedAccount;
                break;
            }
        }
        if (foundAccount != null) {
            throw new AccountNotFoundException(foundAccount);
        }

        // The password is stored exactly as passed, while getToken later decrypts it with
        // SecretStrings using the login, so callers must pass a value encrypted that way.
        if(!accountManager.addAccountExplicitly(account, password, extraInfo)) {
            // On API 22 and later, removeAccountExplicitly clears any leftover entry before
            // LoginException is thrown; older versions only throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccountExplicitly(account);
            }
            throw new LoginException();
        }

        // Reads the new account back from the list; findAccount returns null when no login
        // matches.
        return findAccount(login);
    }

    public SFRBaseAccount findAccount(String login) throws ServiceException {
        SFRBaseAccount foundAccount = null;
        for(SFRBaseAccount storedAccount : getAccounts()) {
            if (storedAccount.login.equalsIgnoreCase(login)) {
                foundAccount = storedAccount;
                break;
            }
        }

        return foundAccount;
    }

    @Override
    public String getToken(SFRBaseAccount account) throws ServiceException, AccountStateException  {
        if (!hasAccount(account)) {
            throw new ServiceException();
        }

        try {
            String credential = accountManager.getPassword(resolveAccount(account));

            // A null password is the state removeAccount leaves behind, so a cleared account
            // yields AccountStateException rather than ServiceException.
            if (credential == null) {
                throw new AccountStateException(account);
            }

            String token = SecretStrings.decrypt(account.login, credential);

            return token;
        } catch (AccountResolutionException e) {

            throw new ServiceException();
        }
    }

    @Override
    public void removeAccount(SFRBaseAccount account) throws ServiceException {
        if (!hasAccount(account)) {
            throw new ServiceException();
        }

        try {
            // The Account is rebuilt from the stored login, so its case matches the system entry
            // even when the caller's login differs in case.
            Account targetAccount = buildAccount(findAccount(account.login).login);
            // Clearing the password keeps the account listed, so hasAccount still finds it and a
            // later getToken throws AccountStateException.
            accountManager.setPassword(targetAccount, null);
        } catch(AccountResolutionException e) {
            throw new ServiceException();
        }
    }

    private Account resolveAccount(SFRBaseAccount account) throws AccountResolutionException {
        return buildAccount(account.login);
    }

    private Account buildAccount(String login) throws AccountResolutionException {
        // The Account constructor throws IllegalArgumentException for an empty login.
        Account account = new Account(login, accountType);
        if (account == null) {
            throw new AccountResolutionException();
        }
        return account;
    }

    private boolean hasAccount(SFRBaseAccount account) {
        return hasAccountNamed(account.login);
    }

    private boolean hasAccountNamed(String login) {
        for (SFRBaseAccount account : getAccounts()) {
            if (account.login.equalsIgnoreCase(login)) {
                return true;
            }
        }
        return false;
    }

    class AccountResolutionException extends Exception {

    }
}
