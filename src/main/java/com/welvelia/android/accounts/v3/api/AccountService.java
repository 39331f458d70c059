package com.welvelia.android.accounts.v3.api;

import java.util.List;

/**
 * Top level interface of consumer oriented Account Service. It aims to provide actions on
 * user's accounts under the control of an <i>account manager</i>.
 */
public interface AccountService {

	/**
	 * Represents conditions that apply to account not found errors.
	 */
	public static class AccountNotFoundException extends Exception {
		/**
		 * the account which was not found
		 */
		SFRBaseAccount account;

		/**
		 * Builds an exception for the given account
		 * @param account the not found account
		 */
		public AccountNotFoundException(SFRBaseAccount account) {
			// Keeps the account that was looked up so callers can report which one was missing. A
			// null account is stored as given.
			this.account = account;
		}

		/**
		 * Retrieves the <code>"not found"</code> account.
		 *
		 * @return an {@link SFRBaseAccount}
		 */
		public SFRBaseAccount getAccount() {
			// Returns exactly what was passed to the constructor, which may be null.
			return account;
		}
	}

	/**
	 * Represents a login error.
	 */
	static class LoginException extends Exception {
	}

	/**
	 * Represents an account state error.
	 */
	static class AccountStateException extends Exception {
		/**
		 * the bad state account
		 */
		SFRBaseAccount account;

		/**
		 * Builds an exception based on the given account.
		 *
		 * @param account the bogus account.
		 */
		public AccountStateException(SFRBaseAccount account) {
			// The account sits in a package-private field with no getter. Unlike
			// AccountNotFoundException, code outside this package cannot read it back.
			this.account = account;
		}
	}

	/**
	 * Represents an internal service error.
	 */
	static class ServiceException extends Exception {
	}

	/**
	 * Retrieves user's accounts handled by this service.
	 *
	 * @return a list of {@link SFRBaseAccount}
	 */
	List<SFRBaseAccount> getAccounts();

	/**
	 * Retrieves the authentication token for a given user account.
	 *
	 * @param baseAccount the account on behalf of which the token should be granted
	 *
	 * @return the authentication token as a {@link String}
	 *
	 * @throws AccountStateException if the user account is in a bad state
	 * @throws ServiceException if the service failed
	 */
	String getToken(SFRBaseAccount baseAccount) throws AccountStateException, ServiceException;

	/**
	 * Retrieves an account tied to a (user) login and an <i>account manager</i> (instance).
	 *
	 * @param login a login hint to search the account
	 * @param amInstance the <i>account manager</i> id to search for
	 *
	 * @return an account instance with the given login and manager
	 *
	 * @throws AccountNotFoundException if the account cannot be found
	 * @throws LoginException something went wrong while logging in
	 * @throws ServiceException if the service failed
	 */
	SFRBaseAccount login(String login, String amInstance) throws AccountNotFoundException, LoginException, ServiceException;

	/**
	 * Removes the given account.
	 *
	 * @param baseAccount the account to be removed.
	 *
	 * @throws ServiceException if an error occurred
	 */
	void removeAccount(SFRBaseAccount baseAccount) throws ServiceException;
}
