package com.welvelia.android.accounts.v3.api;

/**
 * Consumer API for an authentication token service.<br />
 * Tokens are requested on behalf of an {@link SFRBaseAccount} or a login and an <i>account manager</i>.<br />
 */
public interface TokenService {

	/**
	 * Define conditions for authorization exceptions.
	 */
	public static class AuthorizationException extends Exception {
		/**
		 * Builds an exception carrying a message.
		 *
		 * @param message an information message.
		 */
		public AuthorizationException(String message) {
			// The message is what getMessage() returns. There is no constructor taking a cause, so
			// an underlying exception survives only if described in the text.
			super(message);
		}
	}

	/**
	 * Specifies conditions for token exceptions.
	 */
	public static class TokenException extends Exception {
		/**
		 * Builds an exception carrying a message.
		 *
		 * @param message an information message.
		 */
		public TokenException(String message) {
			// Message only, like AuthorizationException. Callers of createToken tell failures
			// apart by exception type, not by the message.
			super(message);
		}
	}

	/**
	 * Specifies conditions for session exceptions.
	 */
	public static class SessionException extends Exception {

		/**
		 * Builds an exception carrying a message.
		 *
		 * @param message an information message.
		 */
		public SessionException(String message) {
			// Also message only. Both createToken overloads declare it, so callers of either must
			// handle session failures.
			super(message);
		}
	}

	/**
	 * Generates a token for a user account.
	 *
	 * @param baseAccount the account used to generate the token
	 *
	 * @return a {@link SFRBaseToken}
	 *
	 * @throws TokenException if impossible to fetch
	 * @throws AuthorizationException if the user account is not authorized
	 * @throws AccountServiceProvider.ProviderException something went wrong while resolving the underlying service
	 * @throws AccountService.ServiceException if the underlying account service failed
	 * @throws SessionException on session errors
	 * @throws AccountService.AccountStateException if the account is in a bad state
	 */
	SFRBaseToken createToken(SFRBaseAccount baseAccount) throws AuthorizationException, TokenException, SessionException, AccountServiceProvider.ProviderException, AccountService.ServiceException, AccountService.AccountStateException;

	/**
	 * Generates a token for the given user login and the given <i>account manager</i>.
	 *
	 * @param login the user login
	 * @param amInstance the <i>account manager</i> the user belongs to.
	 *
	 * @return a {@link SFRBaseToken}
	 *
	 * @throws AuthorizationException if the user account is not authorized
	 * @throws TokenException if impossible to fetch
	 * @throws SessionException on session errors
	 */
	SFRBaseToken createToken(String login, String amInstance) throws AuthorizationException, TokenException, SessionException;

	/**
	 * Invalidates the given user token.
	 *
	 * @param baseAccount the user for which the token should be invalidated.
	 */
	void invalidateToken(SFRBaseAccount baseAccount);
}
