package com.welvelia.android.accounts.service;

import android.content.Context;

import com.welvelia.android.accounts.AccountLookup;
import com.welvelia.android.accounts.d.token.CredentialFetcher;

/**
 * Interface with services required by the authentication layer
 * which might be injected and replaced by a specific implementation
 */
public interface ServiceProvider {

    /**
     * Obtains an implementation of the credential service
     */
    CredentialFetcher getCredentialFetcher(Context context);


    /**
     * Obtains an implementation of the Token store
     */
    AccountLookup getTokenStore(Context context);

}
