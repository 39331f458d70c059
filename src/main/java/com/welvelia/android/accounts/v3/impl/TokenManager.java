/*
 * Issues CAS tokens for a login and password, and caches them in memory so that a repeated pair
 * skips the network call. createToken(account) first asks the account's store, found through the
 * AccountServiceProvider, for its stored credential and uses it as the password. invalidateToken
 * drops every cached token of a login. Cache reads, writes and evictions share the instance lock.
 */
package com.welvelia.android.accounts.v3.impl;

import android.content.Context;

import com.welvelia.android.accounts.auth3.AuthException;
import com.welvelia.android.accounts.auth3.TokenClient;
import com.welvelia.android.accounts.v3.api.AccountService;
import com.welvelia.android.accounts.v3.api.AccountServiceProvider;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.accounts.v3.api.SFRBaseToken;
import com.welvelia.android.accounts.v3.api.TokenService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TokenManager implements TokenService {

    private static final Logger LOG = LoggerFactory.getLogger(com.welvelia.android.accounts.v3.impl.TokenManager.class);

    /**
     * Keys are the login length + ":" + login + "_" + password, and values are the tokens.
     */
    private ConcurrentHashMap<String, String> tokenCache;

    private TokenClient casClient;
    private AccountServiceProvider accountStore;

    public TokenManager(Context context, AccountServiceProvider accountStore) {
        this.tokenCache = new ConcurrentHashMap<>();
        this.casClient = new TokenClient(context);
        this.accountStore = accountStore;
    }

    @Override
    public SFRBaseToken createToken(String login, String password) throws AuthorizationException, TokenException, SessionException {

        String token = null;
        String cachedToken = cachedToken(login, password);

        try {
            // A hit returns the cached value; a miss calls TokenClient and caches the result only
            // when no AuthException was thrown.
            if (cachedToken != null) {
                token = cachedToken(login, password);
            } else {
                token = casClient.fetchCredential(login, password);
                cacheToken(login, password, token);
            }
            return new SFRBaseToken(token, "cas");

        } catch (AuthException e) {
            // Code -51 becomes TokenException, -50 becomes AuthorizationException, and every other
            // code becomes SessionException, each carrying only the message.
            switch (e.getErrorCode()) {
                case -51:
                    throw new TokenException(e.getMessage());
                case -50:
                    throw new AuthorizationException(e.getMessage());
                default:
                    throw new SessionException(e.getMessage());
            }
        }
    }

    @Override
    public SFRBaseToken createToken(SFRBaseAccount account) throws AuthorizationException,
            TokenException, SessionException, AccountServiceProvider.ProviderException,
            AccountService.ServiceException, AccountService.AccountStateException {
        AccountService accountService = accountStore.getService(account);
        // Errors from looking up the store or the credential propagate unchanged, before any token
        // request is made.
        String credential = accountService.getToken(account);

        try {
            // Only authorization and token failures clear the stored credential; a
            // SessionException passes through and leaves it in place.
            return createToken(account.login, credential);
        } catch (AuthorizationException e) {

            // purge credential
            accountService.removeAccount(account);
            throw e;

        } catch (TokenException e) {

            // purge credential
            accountService.removeAccount(account);
            throw e;
        }
    }

    /**
     * Destroys a token granted to an account
     *
     * @param account
     */
    @Override
    public void invalidateToken(SFRBaseAccount account) {
        // delete any token related to this account
        if (account != null) {
            // For login "bob", every key of that exact login is removed, whatever the password.
            evictTokens(account.login, null);
        }
    }

    //
    // Utilities
    //

    private synchronized void cacheToken(String login, String password, String token) {
        tokenCache.put(keyPrefix(login) + password, token);
    }

    private static String keyPrefix(String login) {
        // For login "bob" and password "pw" the key is "3:bob_pw"; the length prefix keeps login
        // "bob_x" (keys starting "5:bob_x_") from matching the prefix "3:bob_". A null login
        // becomes "4:null_".
        return String.valueOf(login).length() + ":" + login + "_";
    }

    private synchronized String cachedToken(String login, String password) {
        return tokenCache.get(keyPrefix(login) + password);
    }

    private synchronized void evictTokens(String login, String password) {
        // The key set of a ConcurrentHashMap tolerates removal during iteration, so entries can be
        // deleted inside the loop.
        Set<String> keys = ((AbstractMap<String, String>) tokenCache).keySet();
        for (String key : keys) {
            // cache keys are built as the login length + ":" + login + "_" + password
            if (key.startsWith(keyPrefix(login))) {
                tokenCache.remove(key);
            }
        }
    }
}
