/*
 * Turns SFR base accounts held by the injected account service into Subscription objects for the
 * AccountManager2 contract. The creation paths (subscribeService, createAccount,
 * createAccountByLogin) find a base account, get an auth token, and check the user's offer against
 * the requested kind and the AccountFlags restrictions. They then expand the base account into one
 * ServiceInfo2 per supported kind and wrap each as a Subscription with a bundle from the user-data
 * service. Each ServiceInfo2 stores its base account under BASE_ACCOUNT_KEY, so saveAccount,
 * fetchAccountInfo and deleteAccount can recover it through getBaseAccount. Errors from the token
 * and account libraries are translated into AccountService2 exception types.
 */
package com.welvelia.android.auth.account.factory;

import com.welvelia.android.accounts.v3.api.AccountManagerInstance;
import com.welvelia.android.accounts.v3.api.AccountServiceProvider;
import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.accounts.v3.api.TokenService;
import com.welvelia.android.auth.AccountFlags;
import com.welvelia.android.auth.accounts.AccountToken;
import com.welvelia.android.auth.accounts.store.AccountSessionManager;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.lookup.ModelNotFoundException;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AccountManager2;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Serves only SFR accounts: authenticate and loadAccount always throw notImplemented, and every
 * other entry point works from base accounts listed by the injected account service.
 */
public class SFRAccountCreator implements AccountManager2 {

	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(SFRAccountCreator.class);

	/**
	 * Supplies base accounts, tokens, credential login, per-offer and main-instance account
	 * managers, and account removal.
	 */
	private com.welvelia.android.auth.SFRAccountService accountManager;
	/**
	 * Supplies the offer resolver, bundles by subscription type or by key, and account selection.
	 */
	private AccountService userDataManager;
	/**
	 * Used to look up AccountFlags and to validate subscriptions in touchSFRAccountUserData.
	 */
	private AppContext serviceLocator;

	/**
	 * buildBaseAccount writes the base account under this key and getBaseAccount reads it back, so
	 * both must use the same value.
	 */
	private static String BASE_ACCOUNT_KEY = "base_account";

	/**
	 * Holds the stored AccountToken per kind; toSFRAccount uses it to set the active flag.
	 */
	private AccountSessionManager accountRepository;
	/**
	 * Flags read by validateAccountType: primary gates OTT offers, secondary gates SRR fixed
	 * offers, locked gates SRR mobile offers.
	 */
	private AccountFlags accountRestrictions;
	
	public SFRAccountCreator(AppContext serviceLocator, com.welvelia.android.auth.SFRAccountService accountManager, AccountService userDataManager, AccountSessionManager accountRepository) {
		this.accountManager = accountManager;
		this.serviceLocator = serviceLocator;
		// A failed lookup is swallowed, so the creator can still be built and this field stays
		// null.
		try {
			this.accountRestrictions = serviceLocator.getService(AccountFlags.class);
		} catch (ModelNotFoundException e) { /* Restrictions stay unset */ }

		this.userDataManager = userDataManager;
		this.accountRepository = accountRepository;
	}
	
	// =============================================================================================
	//	API
	// =============================================================================================
	
	@Override
	public Subscription subscribeService(ServiceInfo2.Source source, ServiceInfo2.Kind typeOfEntry, Reference ref, boolean sync, EventListener2 eventListener) throws ServiceException {
		// The reference must carry an SFRBaseAccount, as the references from listServices do. The
		// token is fetched before typeOfEntry is checked, so a token failure is reported ahead of
		// a null kind.
		if (ref == null) {
			throw new ServiceException(ServiceException.notImplementedException, "By design exception");
		}
		
		if (ref.getValue() == null || !(ref.getValue() instanceof SFRBaseAccount) ) {
			throw new ServiceException(ServiceException.notImplementedException, "By design exception : Cannot have a " + Reference.class.getSimpleName() + " which doesn't enclose a " + SFRBaseAccount.class.getSimpleName() + " at that stage");
		}
		
		SFRBaseAccount baseAccount = (SFRBaseAccount)ref.getValue();
		// fetchToken has already mapped library failures to InvalidCredentials, AccountLocked or
		// AUTH_TOKEN_LOADING_FAILED exceptions.
		AuthToken authToken = fetchToken(baseAccount);

		if (typeOfEntry == null) {
			throw new ServiceException(ServiceException.notImplementedException, "By design exception");
		}
		
		// The four local exceptions are private, so each is converted to its public
		// ServiceException here, as createAccountByLogin also does.
		try {
			validateAccountType(typeOfEntry, authToken);
		} catch (MissingAccountTypeException e) {
			throw e.toAccountTypeSyncException();
		} catch (FixNotAllowedException e) {
			throw e.toFixSyncException();
		} catch (MobileNotAllowedException e) {
			throw e.toMobileSyncException();
		} catch (OttNotAllowedException e) {
			throw e.toOttSyncException();
		}
		
		Subscription subscription = null;
		try {
			// Picks the subscription matching typeOfEntry out of the entries expanded from the
			// base account.
			subscription = getSFRAccountForType(baseAccount, typeOfEntry);

			Bundle2 bundle = userDataManager.getAccountByType(subscription, authToken);
			subscription.toBuilder().setBundle(bundle);
			
		} catch (Exception e) {
			// ServiceExceptions keep their specific type for the caller; anything else is wrapped
			// with its message.
			if (e instanceof ServiceException) {
				throw (ServiceException)e;
			} else {
				throw new AccountService2.AccountException(e, "createSFRAccountFromAccountSync(...) - failed with exception: " + e.getMessage());
			}
		}
		
		return subscription;
	}

	/**
	 * Finds the base account whose login equals accountId ignoring case, taking the first match. A
	 * null accountId never matches, so the call ends in the "No account for name" error. The given
	 * token is used only to load user data, not checked again.
	 */
	@Override
	public Subscription createAccount(ServiceInfo2.Source source, ServiceInfo2.Kind typeOfEntry, String accountId, AuthToken token, boolean sync, EventListener2 eventListener) throws ServiceException {
		
		List<SFRBaseAccount> baseAccounts = accountManager.getAccounts();
        // The empty case gets its own message so that "no accounts at all" can be told apart from
        // "no account with that login".
        if (baseAccounts.size() == 0) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "createSFRAccountSync(...) - No accounts");
        }

        SFRBaseAccount account = null;
        for (SFRBaseAccount candidate : baseAccounts) {
            if (candidate.login.equalsIgnoreCase(accountId)) {
                account = candidate;
                break;
            }
        }

        if (account == null) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "createSFRAccountSync(...) - No account for name " + accountId);
        }

		// With a null kind, a fixed-and-mobile account expands to FIXE then MOBILE, so the first
		// subscription is the FIXE one.
		Subscription subscription = getFirstSFRAccount(account, typeOfEntry);

        return touchSFRAccountUserData(subscription, token, sync);
	}
	
	/**
	 * getSFRAccounts yields an empty list when the kind is unsupported or the token lookup failed;
	 * both cases are reported as badAccountParameters.
	 */
	private Subscription getFirstSFRAccount(SFRBaseAccount account, ServiceInfo2.Kind typeOfEntry) throws AccountService2.AccountException {
		List<Subscription> subscriptions = getSFRAccounts(account, typeOfEntry);
		if (subscriptions == null || subscriptions.isEmpty()) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "getFirstSFRAccountFromBaseAccount(...) - failed (BAD_ACCOUNT_PARAMETERS)");
		}
		
		return subscriptions.get(0);
	}

	/**
	 * Returns the subscription unchanged if it validates. Otherwise it reloads user data according
	 * to the failure reason and returns a rebuilt subscription. Any failure while reloading is
	 * wrapped in AccountService2.AccountException.
	 */
	private Subscription touchSFRAccountUserData(Subscription subscription, AuthToken token, boolean sync) throws AccountService2.AccountException {
		
		try {
				Subscription.SubscriptionHelper.validate(serviceLocator, subscription);
		} catch (AccountService.AccountStateException e) {
			try {
				Subscription.SubscriptionBuilder builder = Subscription.builderOf(subscription);
				// NO_USER_DATA always loads the bundle through the lenient getAccountByType. Any
				// other reason loads it through getAccountByTypeOrFail, but only when sync is
				// true.
				switch (e.getErrorReason()) {
					case NO_USER_DATA: {
						builder.setBundle(userDataManager.getAccountByType(subscription, token));
						break;
					}
					default:
						if (sync) {
							builder.setBundle(userDataManager.getAccountByTypeOrFail(subscription, token));
						}
						break;
				}

				// The builder is built even when no bundle was set, such as a non-sync call with a
				// reason other than NO_USER_DATA.
				subscription =  builder.build();
				
			} catch (AccountService.AccountException e1) {
				throw new AccountService2.AccountException(e1, "touchSFRAccountUserData(...) - failed");
			} catch (Exception e1) {
				throw new AccountService2.AccountException(e1, "touchSFRAccountUserData(...) - failed with exception: " + e1.getMessage());
			}
		}
		
		return subscription;
	}
	
	/**
	 * Steps run in this order: credential login for a token, an offer check with that token, a
	 * login through the account manager chosen for that offer, the first matching subscription,
	 * then a user-data refresh. Each step needs the result of the one before it.
	 */
	@Override
	public Subscription createAccountByLogin(ServiceInfo2.Source source, ServiceInfo2.Kind typeOfEntry, String username, String password, boolean sync, EventListener2 eventListener) throws ServiceException {
		if (typeOfEntry == null) {
			throw new ServiceException(ServiceException.notImplementedException, "By design exception");
		}

        AuthToken token;
        try {
			// Authorization failures become InvalidCredentials, token failures become
			// AccountLocked, and session failures become AUTH_TOKEN_LOADING_FAILED. The boolean
			// passed here is true, while fetchToken passes false.
			token = accountManager.login(username, password);
        } catch (TokenService.AuthorizationException e) {
            throw new AccountService2.InvalidCredentialsException(username, ServiceInfo2.Source.SFR_ACCOUNT, true);
        } catch (TokenService.TokenException e) {
            throw new AccountService2.AccountLockedException(username, ServiceInfo2.Source.SFR_ACCOUNT, true);
        } catch (TokenService.SessionException e) {
            throw new AccountService2.AccountException(AccountService2.AccountException.AUTH_TOKEN_LOADING_FAILED, e.getMessage());
		}

        UserProfile offerInfo;
		try {
			// The resolved profile is kept because it selects the account manager used for the
			// second login.
			offerInfo = validateAccountType(typeOfEntry, token);
		} catch (MissingAccountTypeException e) {
			throw e.toAccountTypeSyncException();
		} catch (FixNotAllowedException e) {
			throw e.toFixSyncException();
		} catch (MobileNotAllowedException e) {
			throw e.toMobileSyncException();
		} catch (OttNotAllowedException e) {
			throw e.toOttSyncException();
		}
		
		SFRBaseAccount account = null;
		try {
			// The account manager is chosen per offer, so a login can go to a different manager
			// than the one used for the token.
			com.welvelia.android.accounts.v3.api.AccountService mgr = accountManager.getAccountManagerForRequest(offerInfo);
			account = mgr.login(username, password);
		} catch (com.welvelia.android.accounts.v3.api.AccountService.AccountNotFoundException e) {
			// An AccountNotFoundException still carries an account, and the flow continues with it
			// instead of failing.
			account = e.getAccount();
		} catch (com.welvelia.android.accounts.v3.api.AccountService.LoginException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - failed " + e);				
		} catch (com.welvelia.android.accounts.v3.api.AccountService.ServiceException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - failed " + e);				
		} catch (AccountServiceProvider.ProviderException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - failed " + e);				
		}
		
		Subscription subscription = getFirstSFRAccount(account, typeOfEntry);
		return touchSFRAccountUserData(subscription, token, sync);
	}

	/**
	 * Always resolves the offer as FIXE, whatever kind was asked for, then checks the kind against
	 * line counts and flags. For example, with MOBILE, two mobile lines, an SRR offer and locked
	 * false, it throws MobileNotAllowedException. Callers check typeOfEntry for null first,
	 * because a switch on a null enum throws NullPointerException.
	 */
	private UserProfile validateAccountType(ServiceInfo2.Kind typeOfEntry, AuthToken authToken) throws MissingAccountTypeException, ServiceException, FixNotAllowedException, MobileNotAllowedException, OttNotAllowedException {
		UserProfile offerInfo = userDataManager.getOfferResolver().resolveOffer(ServiceInfo2.Kind.FIXE, authToken);
		
		// This check runs before the kind switch. An OTT offer with primary false therefore fails
		// as OTT-not-allowed even when OTT was requested.
		if (!accountRestrictions.primary) {
			if (offerInfo.isOtt()) {
				throw new OttNotAllowedException();
			}
		}

		// Only kinds outside FIXE, MOBILE and OTT clear this flag; they reach
		// MissingAccountTypeException and map to ACCOUNT_IS_NOT_WHAT_EXPECTED.
		boolean entryIsValid = true;
		switch (typeOfEntry) {
			case FIXE:
				if (offerInfo.getFixeLineCount() == 0) {
					throw new MissingAccountTypeException(typeOfEntry);
				}
				else {
					if (!accountRestrictions.secondary) {
						if (offerInfo.isSrr()) {
							throw new FixNotAllowedException();
						}
					}							
				}
				break;
			case MOBILE:
				if (offerInfo.getMobileLineCount() == 0) {
					throw new MissingAccountTypeException(typeOfEntry);
				}
				else {
					if (!accountRestrictions.locked) {
						if (offerInfo.isSrr()) {
							throw new MobileNotAllowedException();
						}
					}							
				}
				break;
			case OTT:
				if (!offerInfo.isOtt()) {
					throw new MissingAccountTypeException(typeOfEntry);
				}
				break;
			default:
				entryIsValid = false;
				break;
		}

		if (!entryIsValid) {
			throw new MissingAccountTypeException(typeOfEntry);
		}
		
		return offerInfo;
	}

	/**
	 * Always throws notImplemented; the message echoes the source, username and sync flag.
	 */
	@Override
	public Subscription authenticate(ServiceInfo2.Source source, String username, boolean sync, EventListener2 eventListener) throws AccountService2.AccountException {
		throw new AccountService2.AccountException(ServiceException.notImplementedException, "createSFRAccountSync(" + source.name() + ", " + username + ", " + sync + ") not in scope of " + getClass().getSimpleName() + ".");
	}

	/**
	 * Always throws notImplemented.
	 */
	@Override
	public Subscription loadAccount(ServiceInfo2.Source source, EventListener2 eventListener) throws ServiceException {
		throw new AccountService2.AccountException(ServiceException.notImplementedException, "createSFRAccountFromNetworkSync() not in scope of " + getClass().getSimpleName() + ".");
	}

	/**
	 * Builds one Reference per base account, keyed by login and holding the account itself; source
	 * and typeOfEntry are not used. These are the references subscribeService accepts.
	 */
	@Override
	public List<Reference> listServices(ServiceInfo2.Source source, ServiceInfo2.Kind typeOfEntry) {

        List<SFRBaseAccount> baseAccounts = accountManager.getAccounts();
		List<Reference> references = new ArrayList<>();
		for (SFRBaseAccount account : baseAccounts) {
			references.add(Reference.builder().setKey(account.login).setValue(account).build());
		}

		return references;
	}
	
	/**
	 * Failures in the chain below give an empty list instead of an exception.
	 */
	@Override
	public List<Subscription> listAccountsByType(ServiceInfo2.Source src, ServiceInfo2.Kind type) {
		return toSFRAccounts(loadBaseAccounts(src, type));
	}

	/**
	 * Sets the active flag only when the repository holds a token for this kind; the flag is true
	 * when that token matches the entry's name and source. A state error while loading the bundle
	 * by name leaves the bundle unset.
	 */
	private Subscription toSFRAccount(ServiceInfo2 info) {
		Subscription.SubscriptionBuilder builder = Subscription.builderFromInfo(info);
		
		AccountToken account = accountRepository.findAccount(info.getType());
		if (account != null) {
			builder.setActive(account.matchesAccount(info.getName(), info.getSource()));
		}
		
		try {
			Bundle2 bundle = userDataManager.getAccountByKey(info.getName(), false);
			builder.setBundle(bundle);
		} catch(AccountService.AccountStateException e) { /* Bundle stays unset */ }
		
		return builder.build();
	}
	
	private List<Subscription> toSFRAccounts(List<ServiceInfo2> infoEntries) {
		List<Subscription> subscriptions = new ArrayList<>();
		for (ServiceInfo2 info : infoEntries) {
			subscriptions.add(toSFRAccount(info));
		}
		
		return subscriptions;
	}
	

	/**
	 * The switch has only a default branch, so every source uses the main account-manager
	 * instance. A provider failure, or any exception while collecting, returns the empty list.
	 */
	private List<ServiceInfo2> loadBaseAccounts(ServiceInfo2.Source source, ServiceInfo2.Kind filterType) {
		List<ServiceInfo2> serviceInfo = Collections.emptyList();

        com.welvelia.android.accounts.v3.api.AccountService mgr;
		switch (source) {
			default:
				try {
					mgr = accountManager.getAccountManager(AccountManagerInstance.mainInstance);
				} catch (AccountServiceProvider.ProviderException e) {
					return serviceInfo;
				}
				break;
		}

        List<SFRBaseAccount> baseAccounts = mgr.getAccounts();
		try {
			// Entries are filtered again after collection because resolveBaseAccounts can emit
			// other kinds. For example, a fixed-only account with filter OTT yields a FIXE entry,
			// which filterByAccountType then drops.
			List<ServiceInfo2> accountTypes = collectBaseAccountTypes(baseAccounts, filterType);
			serviceInfo = filterByAccountType(accountTypes, filterType);

		} catch (Exception e) {
			/* Collecting account types is on a best effort basis */
		}
		
		return serviceInfo;
	}
	
	/**
	 * A null type returns the input as it is. Otherwise only entries whose kind equals type are
	 * kept; entries with a null kind are dropped. An exception partway through returns the entries
	 * matched so far.
	 */
	private List<ServiceInfo2> filterByAccountType(List<ServiceInfo2> serviceInfo, ServiceInfo2.Kind type) {
		List<ServiceInfo2> typedEntries = new ArrayList<>();

		if (type != null) {
			if (serviceInfo != null) {
				try {
					for (ServiceInfo2 info : serviceInfo) {
						ServiceInfo2.Kind aType = info.getType();
						if (aType != null) {
							if (aType.equals(type)) {
								typedEntries.add(info);
							}
						}
					}
				} catch (Exception e) {
					/* Filtering entries by account type is on best effort basis */
					return typedEntries;
				}
			}

			serviceInfo = typedEntries;
		}

		return serviceInfo;
	}

	/**
	 * Accounts that raise UnsupportedAccountTypeException are skipped, and accounts whose token
	 * lookup failed add nothing. One bad account therefore does not empty the whole list.
	 */
	private List<ServiceInfo2> collectBaseAccountTypes(List<SFRBaseAccount> baseAccounts, ServiceInfo2.Kind filterType)
			throws AccountService2.AccountException {
		List<ServiceInfo2> serviceInfo = new ArrayList<>();

		for (SFRBaseAccount account : baseAccounts) {
			try {
				List<ServiceInfo2> typedEntries = resolveBaseAccounts(account, filterType);
				serviceInfo.addAll(typedEntries);
			} catch (UnsupportedAccountTypeException e) { /* Account is skipped */ }
		}

		return serviceInfo;
	}
	
	/**
	 * An unsupported kind becomes an empty list, so callers see "no subscriptions" instead of an
	 * exception.
	 */
	private List<Subscription> getSFRAccounts(SFRBaseAccount account, ServiceInfo2.Kind filterType) throws AccountService2.AccountException {
		List<Subscription> accounts = null;

		try {
			List<ServiceInfo2> entries = resolveBaseAccounts(account, filterType);
			accounts = toSFRAccounts(entries);
		} catch (UnsupportedAccountTypeException e) {
			accounts = new ArrayList<>();
		}

		return accounts;
	}
	
	/**
	 * With several entries, returns the first whose type equals the filter and throws if none
	 * does. A single entry is returned without checking its type. No entries throws
	 * badAccountParameters.
	 */
	private Subscription getSFRAccountForType(SFRBaseAccount account, ServiceInfo2.Kind filterType) throws AccountService2.AccountException {
		List<Subscription> subscriptions = getSFRAccounts(account, filterType);

		if (subscriptions.size() > 1) {
			for (Subscription subscription : subscriptions) {
			    if (subscription.getType().equals(filterType)) {
					return subscription;
				}
			}

			throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, "Convergent " + account + " does not support " + filterType);
		} else if (subscriptions.size() == 1) {
			return subscriptions.get(0);
		}

		throw new AccountService2.AccountException(AccountService2.AccountException.badAccountParameters, account + " does not support " + filterType);
	}

	/**
	 * Expands one base account into ServiceInfo2 entries for the filter kind, based on the
	 * account's offer. Provider or service errors during the token lookup return an empty list. An
	 * account-state error leaves the token null and still builds entries.
	 */
	private List<ServiceInfo2> resolveBaseAccounts(SFRBaseAccount account, ServiceInfo2.Kind filter) throws UnsupportedAccountTypeException {
		ArrayList<ServiceInfo2> entries = new ArrayList<>();
		String token = null;
		try {
			token = accountManager.getAccountManagerFor(account).getToken(account);
		} catch (AccountServiceProvider.ProviderException e) {
			return entries;
		} catch (com.welvelia.android.accounts.v3.api.AccountService.ServiceException e) {
			return entries;
		} catch (com.welvelia.android.accounts.v3.api.AccountService.AccountStateException e) { /* Entries are built without a token */}

        AccountKind kind;
        try {
            kind = determineAccountKind(account);
        } catch (AccountSyncException e1) {
            // Kind could not be determined: one entry for the requested filter
            entries.add(buildBaseAccount(filter, account, token));
            return entries;
        }

        switch (kind) {
			// An OTT account rejects FIXE and MOBILE filters; any other filter, or none, yields a
			// single OTT entry.
			case OTT:
				if (filter != null) {
					switch (filter) {
						case FIXE:
						case MOBILE:
							throw new UnsupportedAccountTypeException(account, filter);
						default:
						break;
					}
				}

				entries.add(buildBaseAccount(ServiceInfo2.Kind.OTT, account, token));
				break;
			// A fixed account rejects only MOBILE, so an OTT filter still yields a FIXE entry.
			case FIX:
				if (filter != null) {
					switch (filter) {
						case MOBILE:
							throw new UnsupportedAccountTypeException(account, filter);
						default:
						break;
					}
				}

				entries.add(buildBaseAccount(ServiceInfo2.Kind.FIXE, account, token));
				break;
			// A fixed-and-mobile account yields one entry of the requested kind, or both FIXE and
			// MOBILE, in that order, when there is no filter.
			case FIX_AND_MOBILE:
				if (filter != null) {
					entries.add(buildBaseAccount(filter, account, token));
				} else {
					entries.add(buildBaseAccount(ServiceInfo2.Kind.FIXE, account, token));
					entries.add(buildBaseAccount(ServiceInfo2.Kind.MOBILE, account, token));
				}
				break;
			// A mobile account rejects only FIXE and otherwise yields a MOBILE entry.
			case MOBILE:
				if (filter != null) {
					switch (filter) {
						case FIXE:
							throw new UnsupportedAccountTypeException(account, filter);
						default:
						break;
					}
				}

				entries.add(buildBaseAccount(ServiceInfo2.Kind.MOBILE, account, token));
				break;
			// An account with no lines can only be expressed through an explicit filter; without a
			// filter it is unsupported.
			case UNDETERMINATE:
				if (filter != null) {
					entries.add(buildBaseAccount(filter, account, token));
				} else {
					throw new UnsupportedAccountTypeException(account, filter);
				}
				break;
			default:
				throw new UnsupportedAccountTypeException(account, filter);
		}

		return entries;
	}

	/**
	 * The token string, possibly null, becomes the label; the name is the login, and the base
	 * account rides along as an attribute for getBaseAccount.
	 */
	private ServiceInfo2 buildBaseAccount(ServiceInfo2.Kind type, SFRBaseAccount account, String token) {
		ServiceInfo2.ServiceInfoBuilder builder = ServiceInfo2.builder();
		builder
				.setName(account.login)
				.setSource(ServiceInfo2.Source.SFR_ACCOUNT)
				.setType(type)
				.putAttribute(BASE_ACCOUNT_KEY, account)
				.setLabel(token);

		return builder.build();
	}
	
	/**
	 * Derived from the user's offer by determineAccountKind; resolveBaseAccounts switches on it.
	 */
	enum AccountKind {
		UNDETERMINATE, FIX_AND_MOBILE, FIX, MOBILE, OTT
	}

	/**
	 * Wraps any failure to load the user profile; resolveBaseAccounts catches it and falls back to
	 * the filter kind.
	 */
	class AccountSyncException extends Exception {

		public AccountSyncException(Exception e) {
			super(e);
		}

	}

	/**
	 * OTT is checked first, so an OTT offer with lines is still OTT. Otherwise line counts decide:
	 * fixed 1 and mobile 2 gives FIX_AND_MOBILE, fixed 1 and mobile 0 gives FIX, and 0 and 0 gives
	 * UNDETERMINATE.
	 */
	private AccountKind determineAccountKind(SFRBaseAccount account) throws AccountSyncException {
		UserProfile userProfile;
		try {
			userProfile =  loadUserAccount(account);
		} catch (Exception e) {
			throw new AccountSyncException(e);
		}


		if (userProfile.isOtt()) {
			return AccountKind.OTT;
		} else if (userProfile.getFixeLineCount() > 0 && userProfile.getMobileLineCount() > 0) {
			return AccountKind.FIX_AND_MOBILE;
		} else if (userProfile.getFixeLineCount() > 0) {
			return AccountKind.FIX;
		} else if (userProfile.getMobileLineCount() > 0) {
			return AccountKind.MOBILE;
		} else {
			return AccountKind.UNDETERMINATE;
		}
	}


	/**
	 * Gets a fresh token for the account and resolves the offer as FIXE, the same way
	 * validateAccountType does.
	 */
	private UserProfile loadUserAccount(SFRBaseAccount baseAccount) throws AccountServiceProvider.ProviderException, TokenService.TokenException,
			TokenService.SessionException, com.welvelia.android.accounts.v3.api.AccountService.ServiceException, com.welvelia.android.accounts.v3.api.AccountService.AccountStateException, TokenService.AuthorizationException,
			ServiceException {
		AuthToken token = accountManager.getToken(baseAccount);
		return userDataManager.getOfferResolver().resolveOffer(ServiceInfo2.Kind.FIXE, token);
	}

	/**
	 * Raised when OTT offers are disabled by the primary flag; converts to
	 * ACCOUNT_OTT_NOT_SUPPORTED.
	 */
	private class OttNotAllowedException extends Exception {
		
		public ServiceException toOttSyncException() {
			return new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_OTT_NOT_SUPPORTED);
		}
	}
	
	/**
	 * Raised for SRR mobile offers when the locked flag is false.
	 */
	private class MobileNotAllowedException extends Exception {
		
		public ServiceException toMobileSyncException() {
			return new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_SRR_MOBILE_NOT_SUPPORTED);
		}
		
	}

	/**
	 * Raised for SRR fixed offers when the secondary flag is false.
	 */
	private class FixNotAllowedException extends Exception {
		
		public ServiceException toFixSyncException() {
			return new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_SRR_FIXE_NOT_SUPPORTED);
		}
	}
	
	/**
	 * Records which kind was missing so that the conversion can choose a kind-specific error code.
	 */
	private class MissingAccountTypeException extends Exception {
		ServiceInfo2.Kind accountType;
		
		public MissingAccountTypeException(ServiceInfo2.Kind type) {
			// Calls name() on the type, so a null type fails here with NullPointerException.
			super("UPS for account does not have this accountType " + type.name());
			accountType = type;
		}
		
		/**
		 * FIXE and MOBILE get their own codes; OTT and any other kind share
		 * ACCOUNT_IS_NOT_WHAT_EXPECTED. The message from the constructor is carried over.
		 */
		public ServiceException toAccountTypeSyncException() {
			AccountService2.AccountException e;
			switch (accountType) {
				case FIXE:
					e = new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_IS_NOT_A_FIXE_ACCOUNT, getMessage());					
					break;
				case MOBILE:
					e = new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT, getMessage());					
					break;
				default:
					e = new AccountService2.AccountException(AccountService2.AccountException.ACCOUNT_IS_NOT_WHAT_EXPECTED, getMessage());
					break;
			}
			
			return e;
		}
	}
	
	/**
	 * Signals that an account cannot serve the requested kind; callers turn it into a skipped
	 * account or an empty list.
	 */
	private class UnsupportedAccountTypeException extends Exception {

		ServiceInfo2.Kind accountType;

		public UnsupportedAccountTypeException(SFRBaseAccount account, ServiceInfo2.Kind type) {
			super(account + " does not support " + type);
			accountType = type;
		}
	}

	/**
	 * On a working token, loads the bundle through getAccountByTypeOrFail. Invalid-credential and
	 * locked errors are rethrown. Other token failures fall back to the bundle stored under the
	 * account name; if that also fails, the renewal reason picks the error source: NC, AGS, UPS or
	 * UNKNOWN.
	 */
	@Override
	public Subscription saveAccount(ServiceInfo2.Source source, Subscription account) throws ServiceException {
		AuthToken token;
		try {
			token = fetchAccountInfo(account);
		} catch (AccountService2.AccountException e) {
			if (e instanceof AccountService2.InvalidCredentialsException) {
				throw e;
			}
			else if (e instanceof AccountService2.AccountLockedException) {
				throw e;
			} else  {
				try {
					Bundle2 bundle = userDataManager.getAccountByKey(account.getName(), true);
					return Subscription.builderOf(account)
							.setBundle(bundle).build();
				} catch (AccountService.AccountStateException e2) {
					switch (e2.getErrorReason()) {
						case SHALL_RENEW_NC:
							throw new AccountService.AccountException(AccountService.AccountException.AccountErrorSource.NC, e2);
						case SHALL_RENEW_AGS:
							throw new AccountService.AccountException(AccountService.AccountException.AccountErrorSource.AGS, e2);
						case SHALL_RENEW_UPS:
							throw new AccountService.AccountException(AccountService.AccountException.AccountErrorSource.UPS, e2);
						default:
							throw new AccountService.AccountException(AccountService.AccountException.AccountErrorSource.UNKNOWN, e2);
					}
				}
			}
		}
		
		Bundle2 bundle = userDataManager.getAccountByTypeOrFail(account, token);
		return Subscription.builderOf(account)
				.setBundle(bundle).build();
	}
	
	/**
	 * Turns a null token into AUTH_TOKEN_LOADING_FAILED, so callers always get either a token or
	 * an exception.
	 */
	@Override
	public AuthToken fetchAccountInfo(Subscription subscription) throws AccountService2.AccountException {
		AuthToken token = getTokenFromAccount(subscription);
		if (token == null) {
			throw new AccountService2.AccountException(AccountService2.AccountException.AUTH_TOKEN_LOADING_FAILED, "getToken(...) - failed with null token");
		}
		
		return token;
	}
	
	/**
	 * getBaseAccount throws NoSuchElementException, which is unchecked and passes through here,
	 * when the subscription lacks the base-account attribute.
	 */
	private AuthToken getTokenFromAccount(Subscription subscription) throws AccountService2.AccountException {
		SFRBaseAccount dstAccount = getBaseAccount(subscription);
		AuthToken token = null;
		try {
			token = fetchToken(dstAccount);
		} catch (AccountService2.InvalidCredentialsException e) {
			throw e;
		}
		
		return token;
	}
	
	/**
	 * Authorization and account-state failures both become InvalidCredentials. Token failures
	 * become AccountLocked. Session, service and provider failures become
	 * AUTH_TOKEN_LOADING_FAILED with the library's message.
	 */
	private AuthToken fetchToken(SFRBaseAccount dstAccount) throws AccountService2.AccountException {
		AuthToken token;
		try {
			token = accountManager.getToken(dstAccount);
		} catch (TokenService.AuthorizationException e) {
			throw new AccountService2.InvalidCredentialsException(dstAccount.login, ServiceInfo2.Source.SFR_ACCOUNT, false);
		} catch (com.welvelia.android.accounts.v3.api.AccountService.AccountStateException e) {
			throw new AccountService2.InvalidCredentialsException(dstAccount.login, ServiceInfo2.Source.SFR_ACCOUNT, false);
		} catch (TokenService.TokenException e) {
			throw new AccountService2.AccountLockedException(dstAccount.login, ServiceInfo2.Source.SFR_ACCOUNT, false);
		} catch (TokenService.SessionException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.AUTH_TOKEN_LOADING_FAILED, e.getMessage());
		} catch (com.welvelia.android.accounts.v3.api.AccountService.ServiceException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.AUTH_TOKEN_LOADING_FAILED, e.getMessage());
		} catch (AccountServiceProvider.ProviderException e) {
			throw new AccountService2.AccountException(AccountService2.AccountException.AUTH_TOKEN_LOADING_FAILED, e.getMessage());
		}

		return token;
	}

	/**
	 * Removes the base account stored in the subscription's attributes through the account
	 * service.
	 */
	@Override
	public void deleteAccount(Subscription account) throws AccountService2.AccountException {
		SFRBaseAccount dstAccount = getBaseAccount(account);
		accountManager.removeAccount(dstAccount);
	}

	/**
	 * Casts the reference's value to SFRBaseAccount and removes that account through the account
	 * service. It does the same as deleteAccount, but starting from a Reference.
	 */
	@Override
	public void findOffer(Reference account) throws AccountService2.AccountException {
		accountManager.removeAccount((SFRBaseAccount) account.getValue());		
	}

	/**
	 * Reads the attribute written by buildBaseAccount; a subscription not built through this class
	 * has none and fails here.
	 */
	private SFRBaseAccount getBaseAccount(Subscription account) throws NoSuchElementException {
		Object obj = account.getAttribute(BASE_ACCOUNT_KEY);
		if (obj == null) {
			throw new NoSuchElementException();
		}
		
		return (SFRBaseAccount)obj;
	}

	/**
	 * Selects the user-data account by the entry's name; the listener is not used.
	 */
	@Override
	public void updateSettings(ServiceInfo2 accountEntry, EventListener2 evtListener) throws ServiceException {
		userDataManager.selectAccount(accountEntry.getName());
	}
}
