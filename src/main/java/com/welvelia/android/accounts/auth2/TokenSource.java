package com.welvelia.android.accounts.auth2;

/**
 * A way to obtain a stored token
 *
 */
public abstract class TokenSource {

	/**
	 * Provides the requested token
	 * @return a token String
	 */
	public abstract String getToken();
}
