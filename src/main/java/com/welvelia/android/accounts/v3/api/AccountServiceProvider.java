package com.welvelia.android.accounts.v3.api;

/**
 * Service locator for {@link AccountService}.<br />
 * Implementations of this interface should provide service location based on different <i>account manager</i>.
 */
public interface AccountServiceProvider {

	/**
	 * Retrieves an <i>account</i> service for the given <i>account manager</i>.
	 *
	 * @param amInstance the <i>account manager</i> instance for which the service is to be returned
	 *
	 * @return an {@link AccountService}
	 *
	 * @throws ProviderException if no suitable service can be selected
	 */
	AccountService getService(AccountManagerInstance amInstance) throws ProviderException;

	/**
	 * Retrieves an <i>account</i> service based on an {@link SFRBaseAccount}.
	 *
	 * @param baseAccount an {@link SFRBaseAccount}
	 *
	 * @return an {@link AccountService}
	 *
	 * @throws ProviderException if no suitable service can be selected
	 */
	AccountService getService(SFRBaseAccount baseAccount) throws ProviderException;

	/**
	 * Retrieves an <i>account</i> service based on an {@link AuthRequest}.
	 *
	 * @param authRequest the request for which an appropriate service shall be found.
	 *
	 * @return an {@link AccountService}
	 *
	 * @throws ProviderException if no suitable service can be selected
	 */
	AccountService getService(AuthRequest authRequest) throws ProviderException ;

	/**
	 * This exception represents conditions which apply to <i>account</i> service provider errors.
	 */
	static class ProviderException extends Exception {
	}

}
