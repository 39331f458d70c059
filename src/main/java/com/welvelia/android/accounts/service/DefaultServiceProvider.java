/*
 * Lazily creates one TokenClient as the credential fetcher and one CasAuthenticator as the token
 * store, and hands the same objects to every caller.
 */
package com.welvelia.android.accounts.service;

import android.content.Context;

import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.auth3.CasAuthenticator;
import com.welvelia.android.accounts.auth3.TokenClient;
import com.welvelia.android.accounts.d.token.CredentialFetcher;

public class DefaultServiceProvider implements ServiceProvider {

    // credential service singleton
    private static CredentialFetcher credentialFetcher;

    // token store singleton
    private static AccountLookup tokenStore;

    public DefaultServiceProvider() {
    }

    /**
     * Obtains an implementation of the credential service
     */
    @Override
    public CredentialFetcher getCredentialFetcher(Context context) {
        // Both fields are static, so the lock is the class rather than the instance; the Context
        // of the first call is the one kept, and later contexts are ignored.
        synchronized (DefaultServiceProvider.class) {
            if (credentialFetcher == null) {
                credentialFetcher = new TokenClient(context);
            }
            return credentialFetcher;
        }
    }

    /**
     * Obtains an implementation of the Token store
     */
    @Override
    public AccountLookup getTokenStore(Context context) {
        synchronized (DefaultServiceProvider.class) {
            if (tokenStore == null) {
                tokenStore = new CasAuthenticator(context);
            }
            return tokenStore;
        }
    }
}
