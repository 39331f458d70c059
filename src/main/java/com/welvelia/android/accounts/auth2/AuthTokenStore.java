package com.welvelia.android.accounts.auth2;

import android.accounts.Account;

/**
 * An authentication token store
 *
 */
public interface AuthTokenStore {

	/**
	 * Stores a token for an existing account
	 * @param account The concerned Account
	 * @param tokenType the Authentication token type used
	 * @param token The Token to store
	 * @throws AuthException if an error occurs
	 */
	public void storeToken(Account account, String tokenType, String token) throws AuthException;

	/**
	 * Stores a token for an existing account
	 * @param account The concerned Account
	 * @param tokenType the Authentication token type used
	 * @param token The Token to store
	 * @param expirationTime of the token as a timestamp, 0 = no expiration
	 * @throws AuthException if an error occurs
	 */
	public void storeToken(Account account, String tokenType, String token, long expirationTime) throws AuthException;

	/**
	 * Gets the stored token for an existing account
	 * @param account The concerned Account
	 * @return The token
	 * @throws AuthException if an error occurs
	 */
	public String getToken(Account account) throws AuthException;
}
