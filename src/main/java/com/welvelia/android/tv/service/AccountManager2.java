package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Kind;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Source;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.common.EventListener2;

import java.util.List;

/**
 * Account manager API.
 *
 */
public interface AccountManager2 { 


	/**
	 * Load account for active user.
	 *
	 * @param source Account source.
	 * @param eventListener Service event listener.
	 * @return Associated subscription.
	 * @throws ServiceException Account loading/verification/validation error.
	 */
	Subscription loadAccount(Source source, EventListener2 eventListener) throws ServiceException;

	/**
	 * Authenticate an account of the given source.
	 * @param type Account source.
	 * @param credential Account credential.
	 * @param async Asynchronous authentication flag.
	 * @param eventListener Service event listener.
	 * @return Associated subscription.
	 * @throws AccountService2.AccountException Account verification error.
	 */
	Subscription authenticate(Source type, String credential, boolean async, EventListener2 eventListener) throws AccountService2.AccountException;
	/**
	 * Fetch user token for the given subscription.
	 * @param s Subscription model.
	 * @return User authentication token.
	 * @throws AccountService2.AccountException Account errors.
	 */
	AuthToken fetchAccountInfo(Subscription s) throws AccountService2.AccountException;

	/**
	 * List user currently associated services.
	 * @param source Service source.
	 * @param kind Kind of service.
	 * @return List of services of the specified kind.
	 * @throws AccountService2.AccountException Account manager errors.
	 */
	List<Reference> listServices(Source source, Kind kind) throws AccountService2.AccountException;

	/**
	 * List accounts associated to current active user/profile for a given account source and kind.
	 * @param src Account source.
	 * @param kind Account kind.
	 * @return List of accounts.
	 * @throws AccountService2.AccountException Any account service error.
	 */
	List<Subscription> listAccountsByType(Source src, Kind kind) throws AccountService2.AccountException;

	/**
	 * Find the given offer.
	 * 
	 * @param offerId Offer id.
	 * @throws AccountService2.AccountException Any account service error.
	 */
	void findOffer(Reference offerId) throws AccountService2.AccountException;

	/**
	 * Subscribe a service with current subscription.
	 * @param source Service source.
	 * @param kind Service kind.
	 * @param offerId Offer id.
	 * @param active Active flag.
	 * @param eventListener Service event listener.
	 * @return Associated subscription.
	 * @throws ServiceException In case of error during service subscription or activation.
	 */
	Subscription subscribeService(Source source, Kind kind, Reference offerId, boolean active, EventListener2 eventListener) throws ServiceException;

	/**
	 * Save an account.
	 * @param type Account source.
	 * @param newAccount Account to save.
	 * @return Saved subscription.
	 * @throws ServiceException Any error.
	 */
	Subscription saveAccount(Source type, Subscription newAccount) throws ServiceException;
	
	/**
	 * Create and associate a new account (subscription/active service). 
	 * @param source Service source.
	 * @param kind Service kind.
	 * @param login Account unique identifier.
	 * @param authToken Account credential.
	 * @param force Force flag.
	 * @param eventListener Service event listener.
	 * @return Associated subscription.
	 * @throws ServiceException In case of error during account creation or service subscription or activation.
	 */
	Subscription createAccount(Source source, Kind kind, String login, AuthToken authToken, boolean force, EventListener2 eventListener) throws ServiceException;

	/**
	 * Create and associate a new account using login and password.
	 * @param source Service source.
	 * @param kind Service kind.
	 * @param login Account login.
	 * @param password Account password.
	 * @param isPinChecked Pin checked flag.
	 * @param eventListener Service event listener.
	 * @return Associated subscription.
	 * @throws ServiceException In case of error during account creation.
	 */
	Subscription createAccountByLogin(Source source, Kind kind, String login, String password, boolean isPinChecked, EventListener2 eventListener) throws ServiceException;
	
	/**
	 * Update BOX app settings informations.
	 * @param info BOX app settings info.
	 * @param eventListener Service event listener.
	 * @throws ServiceException Settings update error.
	 */
	void updateSettings(ServiceInfo2 info, EventListener2 eventListener) throws ServiceException;

	/**
	 * Delete associated subscription.
	 * @param account Associated subscription.
	 * @throws AccountService2.AccountException Any account service error.
	 */
	void deleteAccount(Subscription account) throws AccountService2.AccountException;
}
