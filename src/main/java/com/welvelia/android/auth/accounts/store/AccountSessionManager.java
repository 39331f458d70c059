/*
 * Tracks accounts per ServiceInfo2.Kind in two places: tokens persisted through ActiveAccountStore
 * and Subscriptions held in an in-memory map. A kind has an active account only when both places
 * hold an entry, which getActiveAccountOrThrow checks and findActiveAccount turns into a null
 * result. saveAccount fills both places, logout empties the map entry before clearing the stored
 * token, and hasAnyAccount reads the store alone. One instance is created lazily under the class
 * lock.
 */
package com.welvelia.android.auth.accounts.store;

import com.welvelia.android.auth.accounts.ActiveAccountStore;
import com.welvelia.android.auth.accounts.AccountToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of the stored account and the active account of each service kind.
 */
public class AccountSessionManager {

    /** App logger. */
    private static final Logger log = LoggerFactory.getLogger(AccountSessionManager.class);


    /** singleton */
    private static AccountSessionManager instance;


    /**
     * Persistent per-kind token store, taken from the application context once in the constructor.
     */
    private ActiveAccountStore storage;

    /**
     * Filled only by saveAccount and never persisted, so in a new process the store may hold a
     * token while this map is empty, and getActiveAccountOrThrow then throws for that kind.
     */
    private final Map<ServiceInfo2.Kind, Subscription> activeAccounts = Collections.synchronizedMap(new HashMap<ServiceInfo2.Kind, Subscription>());


    private AccountSessionManager(final ConfigProvider configProvider, final AccountService2 accountService, final AppContext appContext) {
        this.storage = ActiveAccountStore.getInstance(appContext.getApplication());
    }

    /**
     * @return singleton
     */
    public static AccountSessionManager getInstance(final ConfigProvider configProvider, final AccountService2 accountService,
                                                    final AppContext appContext) {
        // The class lock makes concurrent first calls create a single instance; once it exists,
        // the arguments of later calls are ignored.
        synchronized (AccountSessionManager.class) {
            if (instance == null) {
                instance = new AccountSessionManager(configProvider, accountService, appContext);
            }
            return instance;
        }
    }


    public AccountToken findAccount(final ServiceInfo2.Kind packKind) {
        return this.storage.loadAccount(packKind);
    }


    /**
     * A null kind fails with badMethodParameters before any lookup; otherwise the result is the
     * Subscription from the map, never the stored token.
     */
    public Subscription getActiveAccountOrThrow(final ServiceInfo2.Kind serviceKind) throws AccountService2.AccountException {
        if (serviceKind == null) {
            throw new AccountService2.AccountException(ServiceException.badMethodParameters, "getActiveAccountSync(...) - failed (BAD_METHOD_PARAMETERS)");
        }
        final AccountToken accountToken = findAccount(serviceKind);

        Subscription activeAccount = activeAccounts.get(serviceKind);
        // Missing either part counts as no account: for example MOBILE with a stored token but no
        // map entry throws NO_ACCOUNT_MOBILE.
        if (accountToken == null || activeAccount == null) {
            switch (serviceKind) {
                case FIXE:
                    throw new AccountService2.AccountException(AccountService2.AccountException.NO_ACCOUNT_FIXE,
                            "No active account found for " + serviceKind.name());
                case MOBILE:
                    throw new AccountService2.AccountException(AccountService2.AccountException.NO_ACCOUNT_MOBILE,
                            "No active account found for " + serviceKind.name());
                case OTT:

                    throw new AccountService2.AccountException(AccountService2.AccountException.NO_ACCOUNT_OTT,
                            "No active account found for " + serviceKind.name());
                // Any kind other than the three listed gets the generic NO_ACCOUNT code.
                default:
                    throw new AccountService2.AccountException(AccountService2.AccountException.NO_ACCOUNT,
                            "No active account found for " + serviceKind.name());
            }
        }
        return activeAccount;
    }

    /**
     * @return true if has account of any kind.
     */
    public boolean hasAnyAccount() {
        // Only the store is consulted, so this can be true while findActiveAccount returns null
        // for every kind.
        return storage.loadAccount(ServiceInfo2.Kind.FIXE) != null || storage.loadAccount(ServiceInfo2.Kind.MOBILE) != null
                || storage.loadAccount(ServiceInfo2.Kind.OTT) != null;
    }


    /**
     * Clears the stored account of the given kind and drops it from the active accounts when active.
     */
    public void logout(ServiceInfo2.Kind kind){
        // Without a stored token nothing happens, even if the map still has an entry for this
        // kind.
        if(storage.loadAccount(kind) != null){
            Subscription subscription = findActiveAccount(kind);
            if(subscription != null && subscription.isActive()){
                // Remove from active sessions.
                removeActiveAccount(kind);
            }
            storage.clearAccount(kind);
        }
    }


    /**
     * @return the active account of the given kind, or null when there is none.
     */
    public Subscription findActiveAccount(final ServiceInfo2.Kind serviceKind) {
        // Errors from getActiveAccountOrThrow are swallowed so callers get null instead of an
        // exception.
        Subscription account = null;
        if (findAccount(serviceKind) != null) {
            try {
                account = getActiveAccountOrThrow(serviceKind);
            } catch (AccountService2.AccountException ignored) {
            }
        }
        return account;
    }


    /**
     * Stores the account and marks it as the active one for its kind.
     * Not called by {@link AccountSessionManager} directly.
     */
    public void saveAccount(Subscription account) {
        // Always save account as active
        account = Subscription.builderOf(account).setActive(true).build();

        // The store gets the copy flagged active, and the map is keyed by the subscription's own
        // type rather than by a separate argument.
        storage.saveAccount(account);
        activeAccounts.put(account.getType(), account);
    }


    /**
     * Drops the active account of the given kind.
     */
    public void removeActiveAccount(final ServiceInfo2.Kind kind) {
        // The stored token is left in place, so hasAnyAccount and findAccount still see it.
        activeAccounts.remove(kind);
    }


}
