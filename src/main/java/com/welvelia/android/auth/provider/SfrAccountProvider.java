/*
 * Manages accounts for the NC source. Credentials or a four-digit STB code are authenticated
 * through NcAuthManager and turned into a Subscription that carries the profile data. That
 * Subscription is registered with the token service and then stored in the local repository. Later
 * calls read back from those stores: listing rebuilds subscriptions from the repository entries,
 * while saving and token lookup refresh through the token service. Only the NC source is handled,
 * and several operations here throw notImplementedException.
 */
package com.welvelia.android.auth.provider;

import com.welvelia.android.auth.LocalAccountStore;
import com.welvelia.android.auth.accounts.AccountToken;
import com.welvelia.android.auth.accounts.store.AccountSessionManager;
import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.auth.labox.AuthenticationResponse;
import com.welvelia.android.auth.nc.NcAuthManager;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.service.AccountManager2;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SfrAccountProvider implements AccountManager2 {

	// Logging
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(SfrAccountProvider.class);
	private final AppContext context;
	private final AccountService tokenService;
	private final AccountSessionManager accountStore;
	private final LocalAccountStore accountRepository;
	private final NcAuthManager authService;

	public SfrAccountProvider(
			final AppContext context,
			final RemoteControl sessionStore,
			final AccountService tokenService,
			final AccountSessionManager accountStore,
			final LocalAccountStore accountRepository,
			final AppEventListenerRegistry eventListenerRegistry
	) {
		this.context = context;
		this.tokenService = tokenService;
		this.accountStore = accountStore;
		this.accountRepository = accountRepository;
		this.authService = NcAuthManager.getInstance(context, sessionStore, eventListenerRegistry);
	}

	/**
	 * Not supported by this provider; every call throws notImplementedException.
	 */
	@Override
	public Subscription createAccount(
			final ServiceInfo2.Source type,
			final ServiceInfo2.Kind subtype,
			final String identification, 
			final AuthToken activationCode,
			final boolean outOfHome,
			final EventListener2 eventListener
	) throws ServiceException {

		throw new AuthException(ServiceException.notImplementedException, "createSFRAccountSync not in scope of " + this.getClass().getSimpleName() + '.');
	}

	@Override
	public Subscription createAccountByLogin(
			final ServiceInfo2.Source type,
			final ServiceInfo2.Kind subtype, 
			final String login, 
			final String password, 
			final boolean outOfHome,
			final EventListener2 eventListener
	) throws AuthException {

		try {
			// Only NC is handled; any other source falls to default and throws, and that
			// AuthException is then rewrapped by the catch below.
			switch (type) {

				case NC: {

					// Rejects a null or empty login or password before any authentication call is
					// made.
					if ( !isValidCredentials(login, password) ) {
						throw new AuthException(ServiceException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - failed (BAD_ACCOUNT_PARAMETERS)");
					}

					// use nc authentication service
					AuthenticationResponse nJsr = authService.authenticate(login, password);
					// The ProfileUserData entry of the converted response supplies the NC token.
					// The login becomes the account name. The token service is called before the
					// repository add, so if it throws, nothing is stored and no event fires.
					ProfileUserData pData = (ProfileUserData) NcAuthManager.toDeviceModel(this.context, nJsr).findByClass(ProfileUserData.class);

					// build core account model
					final Subscription result = createSubscription(login, password, pData);

					// force access to existing service using nc token
					this.tokenService.getAccountByType(result, AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(pData.getNcToken()).build());

					// add account to local repository
					this.accountRepository.addAccount(result);

					// notify nc authentication event
					if ( eventListener != null ) {
						eventListener.onEvent(EventListener2.EventType.NC, "NC_ACCOUNT_ADDED");
					}

					return result;
				}

				default:
					throw new AuthException(AuthException.notImplementedException, "createSFRAccountFromCredentialsSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
			}
		} catch ( Exception e ) {
			// This catches everything, including the AuthExceptions thrown above, so callers get a
			// new AuthException wrapping the original as its cause.
			throw new AuthException(e, "createSFRAccountFromCredentialsSync(...) - failed with exception: " + e);
		}
	}

	@Override
	public Subscription subscribeService(
			final ServiceInfo2.Source type,
			final ServiceInfo2.Kind subtype,
			final Reference offer,
			final boolean outOfHome,
			final EventListener2 eventListener
	) throws ServiceException {

		throw new AuthException(ServiceException.notImplementedException, "createSFRAccountFromGivenAccountSync not in scope of " + this.getClass().getSimpleName() + '.');
	}

	@Override
	public Subscription authenticate(
			final ServiceInfo2.Source type,
			final String stbCode, 
			final boolean outOfHome,
			final EventListener2 eventListener
	) throws AuthException {

		try {
			switch (type) {

				case NC: {

					// The code must pass isValidStbCode; for example "0420" passes, while "420"
					// and "04a0" fail.
					if ( !isValidStbCode(stbCode) ) {
						throw new AuthException(AuthException.badMethodParameters, "createSFRAccountFromStbCodeSync(...) - failed (BAD_METHOD_PARAMETERS)");
					}

					// use nc authentication service
					AuthenticationResponse nJsr = authService.login(stbCode);
					// Unlike the login path, the account name comes from the profile's STB token
					// and the label is null; the registration order below matches the login path.
					ProfileUserData pData = (ProfileUserData) NcAuthManager.toDeviceModel(this.context, nJsr).findByClass(ProfileUserData.class);

					// build core account model
					final Subscription result = createSubscription(pData.getStbToken(), null, pData);

					// force access to existing service using nc token
					this.tokenService.getAccountByType(result, AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(pData.getNcToken()).build());

					// add account to local repository
					this.accountRepository.addAccount(result);

					// notify nc authentication event
					if ( eventListener != null ) {
						eventListener.onEvent(EventListener2.EventType.NC, "NC_ACCOUNT_ADDED");
					}

					return result;
				}

				default:
					throw new AuthException(AuthException.notImplementedException, "createSFRAccountFromStbCodeSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
			}
		} catch ( Exception e ) {
			throw new AuthException(e, "createSFRAccountFromStbCodeSync(...) - failed with exception: " + e);
		}
	}

	@Override
	public Subscription loadAccount(
			final ServiceInfo2.Source type,
			final EventListener2 eventListener
	) throws ServiceException {

		throw new AccountService2.AccountException(ServiceException.notImplementedException, "createSFRAccountFromNetworkSync not in scope of " + this.getClass().getSimpleName() + '.');
	}

	@Override
	public Subscription saveAccount(
			final ServiceInfo2.Source type,
			final Subscription account
	) throws ServiceException {

		Bundle2 token;

		// ensure access to existing service using nc token
		try {
			// Looks the account up by name with true, which decides how its state is checked; a
			// state problem arrives as an AccountStateException.
			token = this.tokenService.getAccountByKey(account.getName(), true);
		} catch ( AccountService.AccountStateException asEx ) {
			switch ( asEx.getErrorReason() ) {

				// On SHALL_RENEW_NC the exception carries the bundle being processed, so its NC
				// token is still used for the refresh; any other reason leaves token null.
				case SHALL_RENEW_NC:
					// retrieve currently processed token
					token = asEx.getAccount();
					break;

				default:
					token = null;
					break;
			}
		}

		// The returned subscription keeps the caller's name and label but takes its profile data
		// from this refreshed bundle.
		final Bundle2 refreshed;

		// With a bundle, the refresh is driven by its NC token as a PROFILE_TOKEN credential;
		// without one, a null credential is passed so the token service falls back on what it
		// already holds.
		if ( token != null ) {
			// retrieve nc token
			ProfileUserData pData = (ProfileUserData) token.findByClass(ProfileUserData.class);

			// refresh account using nc token
			refreshed = tokenService.getAccountByTypeOrFail(account, AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(pData.getNcToken()).build());

		} else {
			// use stored token
			refreshed = tokenService.getAccountByTypeOrFail(account, null);
		}

		// build core account model
		return createSubscription(account.getName(), account.getLabel(), (ProfileUserData) refreshed.findByClass(ProfileUserData.class));
	}

	@Override
	public List<Reference> listServices(
			final ServiceInfo2.Source type,
			final ServiceInfo2.Kind subtype
	) throws AccountService2.AccountException {

		throw new AuthException(ServiceException.notImplementedException, "getAccounts not in scope of " + this.getClass().getSimpleName() + '.');
	}

	@Override
	public List<Subscription> listAccountsByType(final ServiceInfo2.Source source, final ServiceInfo2.Kind type) {

		// The repository is queried with Source.NC and the given kind; the source argument is not
		// read anywhere in this method.
		final Collection<ServiceInfo2> accountLst = this.accountRepository.filterAccounts(ServiceInfo2.Source.NC, type);
		final List<Subscription> result = new ArrayList<>();

		try {
			for ( ServiceInfo2 entry : accountLst ) {

				// A null kind accepts every entry, otherwise only that kind is kept; an entry is
				// marked active through hasAccount against the current FIXE token.
				if ( type == null || entry.getType() == type ) {
					// only listed types
					Subscription.SubscriptionBuilder accBuilder = Subscription.newBuilder()
							.setName(entry.getName())
							.setLabel(entry.getLabel())
							.setSource(entry.getSource())
							.setType(entry.getType())
							.setActive(hasAccount(entry.getName()));
					try {
						// Passes false here, unlike saveAccount; an AccountStateException only
						// leaves the subscription without a bundle.
						accBuilder.setBundle(this.tokenService.getAccountByKey(entry.getName(), false));
					} catch ( final AccountService.AccountStateException ise ) {
						// no account details available
					}

					result.add(accBuilder.build());
				}
			}
		} catch (
				Exception e
				) {
			// failures leave the list as built so far
		}

		return result;
	}

	@Override
	public AuthToken fetchAccountInfo(final Subscription model) throws AuthException {

		// Only accounts known to the local repository are served; any other account fails with
		// NO_ACCOUNT before a token lookup.
		if ( this.accountRepository.findAccount(model.getName()) == null ) {
			// no account available
			throw new AuthException(AuthException.NO_ACCOUNT, "getToken(...) - failed with no account found");
		}

		// retrieve token from details
		AuthToken result;

		try {
			// A model without a bundle yields EMPTY, which triggers the token-service fallback
			// below.
			if ( model.getBundle() == null ) {
				result = AuthToken.EMPTY;
			} else {
				final ProfileUserData pud = (ProfileUserData) model.getBundle().findByClass(ProfileUserData.class);
				result = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(pud.getNcToken()).build();
			}

			// When no usable token came from the bundle, the account is refreshed through the
			// token service and its profile's NC token is used; if the service returns null, EMPTY
			// is what gets returned.
			if ( result == null || result.equals(AuthToken.EMPTY) ) {
				// no token stored or failure
				Bundle2 t = this.tokenService.getAccountByTypeOrFail(model, null);
				if ( t != null ) {
					ProfileUserData pData = (ProfileUserData) t.findByClass(ProfileUserData.class);
					result = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(pData.getNcToken()).build();
				}
			}

		} catch (
				AccountService.AccountException aEx
				) {
			// Account-service failures keep their cause, while any other exception becomes
			// NO_ACCOUNT carrying only its message.
			throw new AuthException(aEx, "invalidateToken(...) - failed");
		} catch (
				Exception e
				) {
			throw new AuthException(AuthException.NO_ACCOUNT, e.getMessage());
		}

		if ( result == null ) {
			throw new AuthException(AuthException.NO_ACCOUNT, "getToken(...) - failed with null token");
		}

		return result;
	}

	@Override
	public void deleteAccount(Subscription model) throws AuthException {
	}

	@Override
	public void findOffer(Reference offer) throws AccountService2.AccountException {

		throw new AuthException(ServiceException.notImplementedException, "invalidateToken(SFRGivenAccount) not in scope of " + this.getClass().getSimpleName() + '.');
	}

	@Override
	public void updateSettings(final ServiceInfo2 service, final EventListener2 eventListener) throws ServiceException {

		// remove service credentials
		this.accountRepository.removeAccount(service);

		// remove service token
		this.tokenService.selectAccount(service.getName());
	}

	/**
	 * Used by both authentication paths and by saveAccount. It fixes source NC and kind FIXE, and
	 * its bundle holds a single ProfileCacheEntry of network type FIXE_NC_LEGACY wrapping pData.
	 */
	private Subscription createSubscription(final String identification, final String label, final ProfileUserData pData) {

		return Subscription.newBuilder()
				.setName(identification)
				.setLabel(label)
				.setSource(ServiceInfo2.Source.NC)
				.setType(ServiceInfo2.Kind.FIXE)
				.setActive(hasAccount(identification))
				.setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(this.context, NetworkType.FIXE_NC_LEGACY, pData)).build())
				.build();
	}

	private boolean hasAccount(final String identification) {

		// Only the account store's current FIXE token is consulted; when there is none, the result
		// is false.
		final AccountToken currentToken = this.accountStore.findAccount(ServiceInfo2.Kind.FIXE);

		return currentToken == null ? false : currentToken.matchesAccount(identification, ServiceInfo2.Source.NC);

	}

	private boolean isValidCredentials(final String identification, final String password) {

		return StringUtils.isNotEmpty(identification) && StringUtils.isNotEmpty(password);
	}

	/**
	 * Example: "0420" and "9999" pass, "420" fails the length check, and "04a0" fails parsing;
	 * "-123" is four characters long and parses, so it passes too.
	 */
	private boolean isValidStbCode(final String stbCode) {

		// must be 4 characters long and parse as an integer
		boolean result = StringUtils.isNotEmpty(stbCode) && stbCode.length() == 4;

		// Parsing runs only after the emptiness and length checks, so a null code never reaches
		// Integer.valueOf.
		if ( result ) {
			try {
				Integer.valueOf(stbCode);
			} catch ( NumberFormatException nfE ) {
				result = false;
			}
		}

		return result;
	}
}
