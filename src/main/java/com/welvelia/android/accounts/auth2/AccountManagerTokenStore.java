package com.welvelia.android.accounts.auth2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.welvelia.android.accounts.auth.crypto.SecretStrings;

@SuppressWarnings("deprecation")
public class AccountManagerTokenStore implements AuthTokenStore {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AccountManagerTokenStore.class);

    protected static int instanceCount = 0;
    private AccountManager accountManager;

    public AccountManagerTokenStore(Context context) {
        accountManager = AccountManager.get(context);
    }

    /**
     * Looks for a matching account in the specified list
     *
     * @param accounts
     *            the list of accounts
     * @param findName
     *            the account name to find
     * @return the account or null if not found
     */
    public static Account findAccount(final Account[] accounts, final String findName) {
        Account rc = null;
        for (Account account : accounts) {
            if (account.name.equals(findName)) {
                rc = account;
                break;
            }
        }
        return rc;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welvelia.android.accounts.auth2.AuthTokenStore#getToken(android.accounts.Account)
     */
    @Override
    public String getToken(Account account) throws AuthException {
        checkAccountExists(account);
        String token = accountManager.getPassword(account);
        return SecretStrings.decrypt(account.name, token);

    }

    // one day from now
    private long defaultExpiration() {
        return System.currentTimeMillis() + 86400000L;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welvelia.android.accounts.auth2.AuthTokenStore#storeToken(android.accounts.Account, java.lang.String, java.lang.String)
     */
    @Override
    public void storeToken(Account account, String tokenType, String token) throws AuthException {
        checkAccountExists(account);
        storeToken(account, tokenType, token, defaultExpiration());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.welvelia.android.accounts.auth2.AuthTokenStore#storeToken(android.accounts.Account, java.lang.String, java.lang.String, long)
     */
    @Override
    public void storeToken(Account account, String tokenType, String token, long expirationTime) throws AuthException {
        if (checkNotNull(account, "account", "setAuthToken")) {
            checkAccountExists(account);
            accountManager.setAuthToken(account, tokenType, token);
            String value = null;
            if (expirationTime > 0) {
                value = "" + expirationTime;
            }
            accountManager.setUserData(account, "com.welvelia.android.TOKEN_EXPIRATION_TIME", value);
        }
    }

    /**
     * Check if a passed argument is null
     *
     * @param param
     *            : any parameter
     * @param paramName
     *            : the parameter name
     * @param paramMethod
     *            : the method called
     * @return true if param do not match null
     */
    private boolean checkNotNull(Object param, String paramName, String paramMethod) {
        boolean result = true;
        if (param == null) {
            String msg = "Null parameter " + paramName + " on method call " + paramMethod;
            result = false;
        }
        return result;
    }

    private void checkAccountExists(Account account) throws AuthException {
        Account registered = findAccount(accountManager.getAccountsByType(account.type), account.name);
        if (registered == null) {
            throw new AuthException(String.format("Cannot found account %s of type %s", account.name, account.type));
        }
    }


}
