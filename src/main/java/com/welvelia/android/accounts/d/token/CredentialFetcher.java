package com.welvelia.android.accounts.d.token;

import com.welvelia.android.accounts.auth3.AuthException;

/**
 * Retrieves a CAS token from the authentication service
 */
public interface CredentialFetcher {
    /**
     * Returns the token for these credentials; any failure is raised as an AuthException.
     */
    public String fetchCredential(String username, String password) throws AuthException;
}
