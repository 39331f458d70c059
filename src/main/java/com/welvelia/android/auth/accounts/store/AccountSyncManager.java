/*
 * Routes subscriber-account work for three sources (SFR_ACCOUNT, NC, SFR_AGS) to one of three
 * AccountManager2 handlers, which all share one AccountSessionManager holding tokens and active
 * accounts. loadAccounts rebuilds the active account of every Kind while a LoadState moves through
 * LOADING to READY or FAILED. The account-creating entries, findOffer(Kind), listAccounts and
 * updateAccount first call refresh, which blocks on stateLock until a load has ended. So a load
 * must have started or finished first, or those calls wait up to 30 seconds and then fail. Each
 * creating entry saves the new account as active, logs out a clashing active account, and
 * recomputes the user's channel profile through syncUserProfile. If that step reports a save
 * failure, the entry undoes the new sessions.
 */
package com.welvelia.android.auth.accounts.store;

import com.welvelia.android.accounts.v3.api.SFRBaseAccount;
import com.welvelia.android.auth.LocalAccountStore;
import com.welvelia.android.auth.SFRAccountService;
import com.welvelia.android.auth.account.factory.SFRAccountCreator;
import com.welvelia.android.auth.accounts.AccountToken;
import com.welvelia.android.auth.ags.AgsAccountManager;
import com.welvelia.android.auth.error.AuthException;
import com.welvelia.android.auth.provider.SfrAccountProvider;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Reference;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Kind;
import com.welvelia.android.tv.model.subscription.ServiceInfo2.Source;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.UserData;
import com.welvelia.android.tv.service.AccountManager2;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Two monitors are used: the instance monitor makes loadAccounts calls run one at a time, while
 * stateLock guards state and carries its wait/notify. refresh takes only stateLock, so a thread
 * waiting in refresh never needs the instance monitor held by a running load.
 */
public class AccountSyncManager implements AccountService2 {

    /**
     * Read only by syncUserProfile, to reach the channel service and the event dispatcher.
     */
    private ConfigProvider config;

    private static final Logger LOG = LoggerFactory.getLogger(AccountSyncManager.class);
    /**
     * load state
     */
    private LoadState state = LoadState.INIT;
    /**
     * state change verrou
     */
    private final Object stateLock = new Object();

    /**
     * Serves SFR_ACCOUNT, and is also the fallback in fetchAccountInfo and deleteAccount for any
     * source other than NC and SFR_AGS.
     */
    private AccountManager2 sfrAccountHandler;

    /**
     * Serves the NC source.
     */
    private AccountManager2 ncAccountHandler;

    /**
     * Serves the SFR_AGS source; listings ask it only when the kind is null or MOBILE.
     */
    private AccountManager2 agsAccountHandler;

    /**
     * Shared session store: every handler gets this same instance, so an account saved as active
     * through one handler is seen by findActiveAccount, logout and removeActiveAccount here.
     */
    private AccountSessionManager accountStore;
    /**
     * Temps de dernier chargement
     */
    private long lastLoadTime = 0;


    /**
     * The parameters named config1 and config2 are an AppContext and a RemoteControl; config1 goes
     * to the store and to all three handlers, config2 only to the NC handler.
     */
    public AccountSyncManager(ConfigProvider config,
                              AppContext config1,
                              RemoteControl config2,
                              SFRAccountService sfrAccountService,
                              LocalAccountStore localAccountStore,
                              AccountService ncAccountService,
                              AppEventListenerRegistry appEventListenerRegistry,
                              HttpClient httpClient) {
        this.config = config;
        // The store is built before the handlers because each handler takes it as an argument; it
        // also receives this manager.
        accountStore = AccountSessionManager.getInstance(config, this, config1);
        sfrAccountHandler = new SFRAccountCreator(config1, sfrAccountService, ncAccountService, accountStore);
        ncAccountHandler = new SfrAccountProvider(config1, config2, ncAccountService, accountStore, localAccountStore, appEventListenerRegistry);
        agsAccountHandler = new AgsAccountManager(config1, ncAccountService, accountStore, localAccountStore, httpClient);
    }

    /**
     * Picks the handler from the given source rather than from the subscription; loadAccountSync
     * relies on this to re-save a matched account with its own source. Any other source throws a
     * not-implemented AccountException.
     */
    @Override
    public Subscription saveAccount(ServiceInfo2.Source source, Subscription serviceInfo) throws ServiceException {
        Subscription account;
        switch (source) {
            case SFR_ACCOUNT: {
                account = sfrAccountHandler.saveAccount(source, serviceInfo);
                break;
            }
            case SFR_AGS: {
                account = agsAccountHandler.saveAccount(source, serviceInfo);
                break;
            }
            case NC: {
                account = ncAccountHandler.saveAccount(source, serviceInfo);
                break;
            }
            default: {
                throw new AccountException(ServiceException.notImplementedException, "renewAccountUserDataSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
            }
        }
        return account;
    }

    /**
     * Only SFR_ACCOUNT is handled. With a null kind it probes FIXE, then MOBILE, then OTT only if
     * neither of the first two matched. Each probe that succeeds is saved as active before the
     * next one runs, so one reference can leave both a FIXE and a MOBILE session.
     */
    @Override
    public Subscription subscribeService(Source source, Kind kind, Reference accountRef, boolean allowMissingOption, EventListener2 listener) throws ServiceException {
        Subscription sfrAccountCreation = null;
        switch (source) {
            case SFR_ACCOUNT: {
                // Waits for any running load, so the probes below do not race with
                // loadAccounts clearing sessions.
                refresh();

                // Holds the MOBILE account only when a FIXE account was also found; it is the
                // secondary account undone alongside the main one on a save failure.
                Subscription mobile = null;

                if (kind == null) {
                    boolean isFixeAccount = false;
                    boolean isMobileAccount = false;
                    // account type not specified, gonna do it manually
                    // 1. try FIXE
                    try {
                        // A FIXE probe that fails for any reason other than the two tolerated
                        // cases below ends the whole call.
                        sfrAccountCreation = sfrAccountHandler.subscribeService(source, Kind.FIXE, accountRef, allowMissingOption, listener);
                        setAccountActiveSync(sfrAccountCreation, listener);
                        isFixeAccount = true;
                    } catch (ServiceException e) {
                        // Tolerated: the reference is simply not a FIXE line, so the MOBILE probe
                        // decides.
                        if (e.getErrorType() == AccountException.ACCOUNT_IS_NOT_A_FIXE_ACCOUNT) {
                            // Well then can continue
                        } else if (e instanceof UserData.UserDataException || e.getCause() instanceof UserData.UserDataException) {
                            // a terminated internet line that keeps OTT lets the process go on
                            UserData.UserDataException userDataException =
                                    (e instanceof UserData.UserDataException) ? (UserData.UserDataException) e : (UserData.UserDataException) e.getCause();
                            // The UserDataException may come directly or as the cause. Only the
                            // error code for a terminated internet line that keeps OTT lets the
                            // flow go on; any other user-data error is rethrown.
                            if (userDataException.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT)) {
                                // Now try for OTT
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }

                    // 2. try MOBILE
                    try {
                        // Runs even after a FIXE success, so a reference with both lines yields
                        // two active sessions.
                        Subscription mobileAccount = sfrAccountHandler.subscribeService(source, Kind.MOBILE, accountRef, allowMissingOption, listener);
                        setAccountActiveSync(mobileAccount, listener);
                        // Example: FIXE not found, MOBILE found, so the MOBILE account becomes the
                        // returned result and mobile stays null. With FIXE found, the MOBILE one
                        // is kept aside in mobile instead.
                        if (!isFixeAccount) {
                            // without a FIXE account, the MOBILE one becomes the main account
                            sfrAccountCreation = mobileAccount;
                            mobileAccount = null;
                        }
                        isMobileAccount = true;
                        mobile = mobileAccount;
                    } catch (ServiceException e1) {
                        if (e1.getErrorType() == AccountException.ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT) {
                            // Well then can continue
                        } else {
                            throw e1;
                        }
                    }

                    // OTT is tried only when both FIXE and MOBILE failed with their tolerated
                    // errors; any failure of this last probe propagates whatever its error type.
                    if (!isFixeAccount && !isMobileAccount) {
                        // 3. try OTT
                        try {
                            sfrAccountCreation = sfrAccountHandler.subscribeService(source, Kind.OTT, accountRef, allowMissingOption, listener);
                            setAccountActiveSync(sfrAccountCreation, listener);
                        } catch (ServiceException e2) {
                            if (e2.getErrorType() == AccountException.ACCOUNT_IS_NOT_WHAT_EXPECTED) {
                                // no compatible account
                                throw e2;
                            } else {
                                throw e2;
                            }
                        }
                    }

                } else {
                    // With an explicit kind there is no cascade: one handler call, and its failure
                    // propagates.
                    sfrAccountCreation = sfrAccountHandler.subscribeService(source, kind, accountRef, allowMissingOption, listener);
                    setAccountActiveSync(sfrAccountCreation, listener);
                }

                // drop a previously active account that does not fit the new one
                removeDuplicateAccounts(sfrAccountCreation, mobile);

                // listAccounts calls findOffer per Kind, and each of those calls refresh again, so
                // the profile is computed from the store as it stands after the saves above.
                List<Subscription> currentAccounts = listAccounts();
                // Only AccountSaveException undoes the sessions; a migration outcome or a missing
                // channel service leaves the new accounts active and the call succeeds.
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    // Undo: clear the handler settings, then log out the kind just saved, for the
                    // main account and, if present, the secondary MOBILE one.
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    if (mobile != null) {
                        updateSettings((ServiceInfo2) mobile, listener);
                        accountStore.logout(mobile.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromGivenAccountSync(...) - failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }
                break;
            }
            default: {
                // Sources other than SFR_ACCOUNT are rejected before any handler or session is
                // touched.
                throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromGivenAccountSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
            }
        }
        return sfrAccountCreation;
    }

    /**
     * Logs out the first active account whose name differs from the first pending account,
     * when its mobile option differs from the pending one.
     */
    private void removeDuplicateAccounts(Subscription... pendingAccounts) {
        // Only the first argument drives the check; further arguments are not read. A null array
        // or a null first element makes this a no-op.
        if (pendingAccounts != null && pendingAccounts[0] != null) {
            Subscription stored = null;
            // Scans kinds in enum order and keeps the first active account whose name differs,
            // ignoring case. The pending account was already saved as active, so its own session
            // is skipped by the name test.
            for (Kind kind : ServiceInfo2.Kind.values()) {
                Subscription candidate = accountStore.findActiveAccount(kind);
                if (candidate != null && !candidate.getName().equalsIgnoreCase(pendingAccounts[0].getName())) {
                    stored = candidate;
                    break;
                }
            }
            if (stored != null) {
                // Example: an active FIXE account A has the mobile option and the new account B
                // does not, so A's kind is logged out. If both have it, or both lack it, A stays.
                if (Subscription.SubscriptionHelper.hasMobileOption(stored) != Subscription.SubscriptionHelper.hasMobileOption(pendingAccounts[0])) {
                    accountStore.logout(stored.getType());
                }
            }
        }
    }

    /**
     * Same save, clash and profile sequence as subscribeService, but with one handler call using
     * kindHint as given and no FIXE/MOBILE/OTT cascade.
     */
    @Override
    public Subscription createAccount(Source source, Kind kindHint, String given, AuthToken currentSession, boolean allowNotAllProducts, EventListener2 listener) throws ServiceException {
        Subscription sfrAccountCreation = null;
        switch (source) {
            case SFR_ACCOUNT: {
                refresh();
                sfrAccountCreation = sfrAccountHandler.createAccount(source, kindHint, given, currentSession, allowNotAllProducts, listener);
                setAccountActiveSync(sfrAccountCreation, listener);

                // Wrapped in an array only to match the varargs parameter of
                // removeDuplicateAccounts.
                Subscription[] pendingAccounts = new Subscription[]{sfrAccountCreation};

                removeDuplicateAccounts(pendingAccounts);

                // On AccountSaveException the new session is undone and badAccountParameters is
                // thrown; the other two profile outcomes are ignored.
                List<Subscription> currentAccounts = listAccounts();
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromAccountNameSync(...) - failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }

                break;
            }
            default: {
                throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromAccountNameSync not in scope of " + source);
            }
        }
        return sfrAccountCreation;
    }

    /**
     * Each source maps to a fixed handler and kind: NC always asks for FIXE and SFR_AGS always for
     * MOBILE, whatever kindHint is. SFR_ACCOUNT uses kindHint, or the FIXE/MOBILE/OTT cascade when
     * it is null.
     */
    @Override
    public Subscription createAccountByLogin(ServiceInfo2.Source source, ServiceInfo2.Kind kindHint, String login, String password, boolean allowNotAllProducts, EventListener2 listener) throws ServiceException {
        Subscription sfrAccountCreation = null;
        switch (source) {
            case NC: {
                refresh();

                // kindHint is not used for NC; the handler always gets Kind.FIXE.
                sfrAccountCreation = ncAccountHandler.createAccountByLogin(source, Kind.FIXE, login, password, allowNotAllProducts,
                        listener);
                setAccountActiveSync(sfrAccountCreation, listener);

                Subscription[] pendingAccounts = new Subscription[]{sfrAccountCreation};

                removeDuplicateAccounts(pendingAccounts);

                List<Subscription> currentAccounts = listAccounts();
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - NC - failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }

                break;
            }
            case SFR_ACCOUNT: {
                refresh();
                Subscription mobile = null;

                // Same cascade as in subscribeService, with login and password instead of a
                // reference: FIXE, then MOBILE, then OTT only if neither matched.
                if (kindHint == null) {
                    boolean isFixeAccount = false;
                    boolean isMobileAccount = false;
                    // account type not specified, gonna do it manually
                    // 1. try FIXE
                    try {
                        // Failures other than not-a-FIXE-account, or the user-data code for a
                        // terminated internet line that keeps OTT, end the call.
                        sfrAccountCreation = sfrAccountHandler.createAccountByLogin(source, Kind.FIXE, login, password, allowNotAllProducts, listener);
                        setAccountActiveSync(sfrAccountCreation, listener);
                        isFixeAccount = true;
                    } catch (ServiceException e) {
                        if (e.getErrorType() == AccountException.ACCOUNT_IS_NOT_A_FIXE_ACCOUNT) {
                            // Well then can continue
                        } else if (e instanceof UserData.UserDataException || e.getCause() instanceof UserData.UserDataException) {
                            // a terminated internet line that keeps OTT lets the process go on
                            UserData.UserDataException userDataException = (e instanceof UserData.UserDataException) ? (UserData.UserDataException) e : (UserData.UserDataException) e.getCause();
                            if (userDataException.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT)) {
                                // Now try for OTT
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }

                    // 2. try MOBILE
                    try {
                        // Found together with FIXE, this account becomes the secondary one in
                        // mobile; found alone, it becomes the returned main account.
                        Subscription mobileAccount = sfrAccountHandler.createAccountByLogin(source, Kind.MOBILE, login, password, allowNotAllProducts, listener);
                        setAccountActiveSync(mobileAccount, listener);
                        if (!isFixeAccount) {
                            // without a FIXE account, the MOBILE one becomes the main account
                            sfrAccountCreation = mobileAccount;
                            mobileAccount = null;
                        }
                        isMobileAccount = true;
                        mobile = mobileAccount;
                    } catch (ServiceException e1) {
                        if (e1.getErrorType() == AccountException.ACCOUNT_IS_NOT_A_MOBILE_ACCOUNT) {
                            // Well then can continue
                        } else {
                            throw e1;
                        }
                    }

                    // Reached only when both earlier probes failed with their tolerated errors;
                    // this probe's own error always propagates.
                    if (!isFixeAccount && !isMobileAccount) {
                        // 3. try OTT
                        try {
                            sfrAccountCreation = sfrAccountHandler.createAccountByLogin(source, Kind.OTT, login, password, allowNotAllProducts, listener);
                            setAccountActiveSync(sfrAccountCreation, listener);
                        } catch (ServiceException e2) {
                            if (e2.getErrorType() == AccountException.ACCOUNT_IS_NOT_WHAT_EXPECTED) {
                                // no compatible account
                                throw e2;
                            } else {
                                throw e2;
                            }
                        }
                    }

                } else {
                    sfrAccountCreation = sfrAccountHandler.createAccountByLogin(source, kindHint, login, password, allowNotAllProducts, listener);
                    setAccountActiveSync(sfrAccountCreation, listener);
                }

                // drop a previously active account that does not fit the new one
                removeDuplicateAccounts(sfrAccountCreation, mobile);

                // Each findOffer inside listAccounts refreshes again before reading the store.
                List<Subscription> currentAccounts = listAccounts();
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    // Undo for both sessions created above, main first, then the secondary MOBILE
                    // one.
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    if (mobile != null) {
                        updateSettings((ServiceInfo2) mobile, listener);
                        accountStore.logout(mobile.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - SFR_ACCOUNT - failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }
                break;
            }
            case SFR_AGS: {
                refresh();
                // kindHint is ignored; AGS accounts are always requested as MOBILE.
                sfrAccountCreation = agsAccountHandler.createAccountByLogin(source, Kind.MOBILE, login, password, allowNotAllProducts, listener);
                setAccountActiveSync(sfrAccountCreation, listener);

                Subscription[] pendingAccounts = new Subscription[]{sfrAccountCreation};

                removeDuplicateAccounts(pendingAccounts);

                List<Subscription> currentAccounts = listAccounts();
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - SFR_AGS - failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }
                // Only the SFR_AGS path marks the result as newly created. It is rebuilt after the
                // profile sync, so the stored session keeps the unmarked value.
                sfrAccountCreation = Subscription.builderOf(sfrAccountCreation).setNewlyCreated(true).build();
                break;
            }
            default: {
                throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromCredentialsSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
            }
        }
        return sfrAccountCreation;
    }

    /**
     * Only NC is handled. Every exception, including the not-implemented one for other sources and
     * any failure of refresh, is rewrapped into one AccountException carrying the original as
     * cause.
     */
    @Override
    public Subscription authenticate(Source source, String stbCode, boolean allowNotAllProducts, EventListener2 listener) throws AccountException {
        Subscription sfrAccountCreation;
        try {
            switch (source) {
                case NC: {
                    refresh();

                    // stbCode is passed straight to the NC handler, and the result is saved as
                    // active before the clash check.
                    sfrAccountCreation = ncAccountHandler.authenticate(source, stbCode, allowNotAllProducts, listener);
                    setAccountActiveSync(sfrAccountCreation, listener);

                    Subscription[] pendingAccounts = new Subscription[]{sfrAccountCreation};
                    removeDuplicateAccounts(pendingAccounts);

                    List<Subscription> currentAccounts = listAccounts();
                    try {
                        syncUserProfile(currentAccounts);
                    } catch (AccountSaveException e2) {
                        if (sfrAccountCreation != null) {
                            updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                            accountStore.logout(sfrAccountCreation.getType());
                        }
                        throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromCredentialsSync(...) - failed (exception: " + AccountSaveException.class.getName() + ")");
                    } catch (AccountMigrationException | MissingProfileException e2) {

                    }
                    break;
                }
                default: {
                    throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromStbCodeSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
                }
            }
        } catch (Exception e) {
            // Wrapping also catches runtime exceptions, so callers see only AccountException from
            // this method.
            throw new AccountException(e, "createSFRAccountFromStbCodeSync(...) - failed with exception: " + e);
        }
        return sfrAccountCreation;
    }

    /**
     * Only SFR_AGS is handled: the handler loads the account, it is saved as active, clashes are
     * logged out, and the profile is recomputed.
     */
    @Override
    public Subscription loadAccount(Source source, EventListener2 listener) throws ServiceException {
        Subscription sfrAccountCreation = null;
        switch (source) {
            case SFR_AGS: {
                refresh();
                sfrAccountCreation = agsAccountHandler.loadAccount(source, listener);
                setAccountActiveSync(sfrAccountCreation, listener);

                Subscription[] pendingAccounts = new Subscription[]{sfrAccountCreation};

                removeDuplicateAccounts(pendingAccounts);

                List<Subscription> currentAccounts = listAccounts();
                try {
                    syncUserProfile(currentAccounts);
                } catch (AccountSaveException e2) {
                    if (sfrAccountCreation != null) {
                        updateSettings((ServiceInfo2) sfrAccountCreation, listener);
                        accountStore.logout(sfrAccountCreation.getType());
                    }
                    throw new AccountException(AccountException.badAccountParameters, "createSFRAccountFromNetworkSync(...) -  failed (exception: " + AccountSaveException.class.getName() + ")");
                } catch (AccountMigrationException | MissingProfileException e2) {

                }
                // The caller gets a copy flagged as newly created; the stored session keeps the
                // unflagged account.
                return Subscription.builderOf(sfrAccountCreation).setNewlyCreated(true).build();
            }
            default: {
                throw new AccountException(ServiceException.notImplementedException, "createSFRAccountFromNetworkSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
            }
        }
    }

    /**
     * Synchronized, so two loads never interleave. It sets LOADING, rebuilds each Kind through
     * loadAccountSync, and collects per-kind problems in one builder instead of stopping at the
     * first. It returns the accounts kept, or throws the built AccountValidationException; either
     * way waiters in refresh are woken.
     */
    @Override
    public synchronized List<Subscription> loadAccounts(EventListener2 listener) throws AccountValidationException {

        // On prend en compte un débit de 2s au moins
        long dt = DateUtils.now() - lastLoadTime;
        // Keeps at least 2000 ms between the end of the last successful load and this one.
        // Example: last load ended 500 ms ago, so dt is 500 and the thread sleeps 1500 ms. The
        // first call has lastLoadTime 0, so it never sleeps.
        if (dt < 2000) {
            try {
                // An interrupt only cuts the pause short; the load then goes ahead.
                Thread.sleep(2000 - dt);
            } catch (InterruptedException e) {
            }
        }

        AccountValidationException.AccountValidationExceptionBuilder builder = AccountValidationException.builder();
        List<Subscription> accounts = new ArrayList<>();
        try {
            // Set under the lock so that a thread in refresh sees LOADING and keeps waiting
            // instead of failing.
            synchronized (stateLock) {
                setState(LoadState.LOADING);
            }
            // Each call first clears that kind's active session, so accounts removed by a kind's
            // check do not survive this load.
            for (Kind kind : ServiceInfo2.Kind.values()) {
                accounts.addAll(loadAccountSync(kind, builder, listener));
            }
            // Check if builder has errors
            AccountValidationException validationException = builder.build();
            // Bad credentials or a locked account abort before the profile step; the finally block
            // then marks the load FAILED.
            if (validationException.hasErrorCode(AccountException.badAccountCredentials, AccountException.accountLocked)) {
                throw validationException;
            }
            List<Subscription> currentAccounts = accounts;
            try {
                // A save failure here becomes an error in the builder, so the load ends FAILED;
                // migration and missing-profile outcomes are ignored.
                syncUserProfile(currentAccounts);
            } catch (AccountSaveException e) {
                builder.addError(new AccountException(AccountException.badAccountParameters, "loadActiveAccountsSync(...) -  failed (exception: " + AccountSaveException.class.getName() + ")"));
            } catch (AccountMigrationException e) {

            } catch (MissingProfileException e) {

            }

            // Any error collected so far, from any kind or from the profile step, makes the load
            // throw instead of reaching READY.
            if (builder.hasErrors()) {
                throw builder.build();
            } else {
                synchronized (stateLock) {
                    setState(LoadState.READY);
                    // Wakes every thread blocked in refresh; they then see READY and return.
                    stateLock.notifyAll();
                }
            }
        } finally {
            // Covers every exit without READY, including the throws above and runtime errors, so
            // waiters are always woken with a finished state.
            if (state != LoadState.READY) {
                synchronized (stateLock) {
                    setState(LoadState.FAILED);
                    stateLock.notifyAll();
                }
            }
        }
        // Only reached on success, so a failed load does not start the 2000 ms pause for the next
        // one.
        lastLoadTime = DateUtils.now();
        return accounts;
    }

    private void setState(LoadState state) {
        this.state = state;
    }

    private boolean isLoading() {
        return state.equals(LoadState.LOADING);
    }

    /**
     * INIT counts as not done, so refresh blocks until a first load ends; FAILED counts as done,
     * so a failed load does not block later callers.
     */
    private boolean isLoadDone() {
        return state.equals(LoadState.READY) || state.equals(LoadState.FAILED);
    }

    /**
     * Reloads the account of the given kind, collecting errors in the given builder.
     */
    private List<Subscription> loadAccountSync(Kind kind, AccountValidationException.AccountValidationExceptionBuilder errorsBuilder, EventListener2 listener) {

        // Holds at most one account: the stored account matching this kind's token, unless a
        // terminated or renew-password case removes it again.
        List<Subscription> accounts = new ArrayList<Subscription>();

        Subscription matchingAccount = null;
        Subscription existingActiveAccount = null;
        try {
            // 1. Vider toutes les sessions pour ce type de services
            accountStore.removeActiveAccount(kind);

            // 2. Chercher un compte qui correspond au token
            AccountToken accountToken = accountStore.findAccount(kind);
            // No token means no stored account for this kind: nothing is restored and no error is
            // added.
            if (accountToken != null) {
                // list the account of the account manager, according to the
                // given kind
                List<Subscription> existingAccounts = null;

                ServiceInfo2.Source provider = accountToken.getProvider();
                // Candidates come from the handler of the token's provider, filtered by kind. This
                // must not call anything that uses refresh, since the state stays LOADING until
                // this thread finishes.
                existingAccounts = listAccountsByType(provider, kind);

                // The first account the token matches by name and provider wins; later matches are
                // ignored.
                for (Subscription account : existingAccounts) {
                    // USE Account manager to check ownership
                    if (accountToken.matchesAccount(account.getName(), provider)) {
                        accountStore.saveAccount(account);
                        matchingAccount = account;
                        accounts.add(matchingAccount);
                        break;
                    }
                }

            }
            // A token with no matching account means the account is gone. Its settings are
            // cleared, the kind is logged out, and a kind-specific removed code is recorded
            // instead of a hard error.
            if (matchingAccount == null) {
                if (accountToken != null) {
                    try {
                        // Read after removeActiveAccount, so this finds only what the store still
                        // reports for the kind.
                        existingActiveAccount = accountStore.findActiveAccount(kind);
                        if (existingActiveAccount != null) {
                            updateSettings((ServiceInfo2) existingActiveAccount, listener);
                        }
                        accountStore.logout(kind);
                        // Set together with each removed or terminated code below; the builder
                        // then treats the collected errors as ones to ignore.
                        errorsBuilder.setIgnoreErrors(true);
                        // Only FIXE, MOBILE and OTT get a removed code; any other kind gets a
                        // logout but no code.
                        switch (kind) {
                            case FIXE: {
                                errorsBuilder.addErrorCode(AccountException.ACCOUNT_FIX_REMOVED);
                                break;
                            }
                            case MOBILE: {
                                errorsBuilder.addErrorCode(AccountException.ACCOUNT_MOBILE_REMOVED);
                                break;
                            }
                            case OTT: {
                                errorsBuilder.addErrorCode(AccountException.ACCOUNT_OTT_REMOVED);
                                break;
                            }
                            default: {

                            }
                        }

                    } catch (ServiceException e) {

                    }

                }
            } else {
                // The handler deletes the matched account first, and the account is then saved
                // again through saveAccount, which runs the handler's save checks on it.
                deleteAccount(matchingAccount);
                try {
                    // Only AccountService.AccountException is handled here; another
                    // ServiceException from the save reaches the generic catch below and is kept
                    // only as a message.
                    saveAccount(matchingAccount.getSource(), matchingAccount);
                } catch (AccountService.AccountException accountException) {
                    // On peut transformer une erreur au sein d'un account en
                    // AccountException adaptée/unique
                    ServiceException.ErrorType innerErrorType = accountException.resolveErrorType(kind);
                    // The error type is resolved for this kind, so one handler error can map to
                    // different codes. By default the error is recorded and the account stays in
                    // the result.
                    AccountException error = new AccountException(innerErrorType);
                    switch (innerErrorType.getCode()) {
                        // A mandatory NC update failure is turned into a renew-password error only
                        // when its cause is an AuthException with code AU02 or AU09; otherwise the
                        // resolved error is kept.
                        case "ACCOUNT_FIX_NC_MANDATORY_UPDATE_FAILED": {
                            if (accountException.getCause() instanceof AuthException) {
                                AuthException ee = (AuthException) accountException.getCause();
                                switch (ee.getErrorType().getCode()) {
                                    case "CAS_NC_ERR_AUTH_AU02":
                                    case "CAS_NC_ERR_AUTH_AU09": {
                                        try {

                                            // The account is dropped from the result and logged
                                            // out, so the user has to sign in again.
                                            accounts.remove(matchingAccount);
                                            accountStore.logout(kind);
                                            updateSettings((ServiceInfo2) matchingAccount, listener);

                                            errorsBuilder.setIgnoreErrors(true);

                                        } catch (ServiceException e) {

                                        }

                                        // Replaces the resolved error and carries the account, so
                                        // the caller knows which account needs a new password.
                                        error = new AccountException(AccountException.BAD_NC_ACCOUNT_RENEW_PASSWORD, matchingAccount);
                                        break;
                                    }
                                    default: {

                                    }
                                }
                            }
                            break;
                        }
                        // A terminated line, or a FIXE line moved to OTT, is dropped from the
                        // result and logged out, but the resolved error is still recorded.
                        case "ACCOUNT_FIX_TERMINATED":
                        case "ACCOUNT_FIX_MOVED_TO_OTT":
                        case "ACCOUNT_MOBILE_TERMINATED": {
                            try {
                                accounts.remove(matchingAccount);
                                accountStore.logout(kind);
                                updateSettings((ServiceInfo2) matchingAccount, listener);
                                errorsBuilder.setIgnoreErrors(true);
                            } catch (ServiceException e) {

                            }
                            break;
                        }
                        default: {

                        }
                    }
                    // Recorded in every branch, including those that dropped the account.
                    errorsBuilder.addError(error);

                }

            }

        } catch (AccountException e) {
            // AccountException from the earlier steps is kept as a structured error.
            errorsBuilder.addError(e);
        } catch (Exception e) {
            // Anything else is kept only as a text message, so a failure in one kind never stops
            // the loop over the other kinds.
            errorsBuilder.addMessage("loadSync(...) - failed (exception: " + e.getMessage() + ")");
        }
        return accounts;
    }

    /**
     * With a source, only SFR_ACCOUNT is served. A null source merges the lists of several
     * handlers, depending on the kind.
     */
    @Override
    public List<Reference> listServices(ServiceInfo2.Source source, ServiceInfo2.Kind kind) throws AccountException {
        List<Reference> accounts;
        if (source != null) {
            switch (source) {
                case SFR_ACCOUNT: {
                    accounts = sfrAccountHandler.listServices(source, kind);

                    break;
                }

                default: {
                    throw new AccountException(ServiceException.notImplementedException, "getAccounts(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
                }
            }
        } else {
            // The SFR list is extended in place. Example: kind FIXE gives SFR plus NC; kind MOBILE
            // gives SFR plus AGS; a null kind gives all three.
            accounts = sfrAccountHandler.listServices(source, kind);
            if (isNcIncluded(kind)) {
                accounts.addAll(ncAccountHandler.listServices(source, kind));
            }
            if (kind == null || kind.equals(ServiceInfo2.Kind.MOBILE)) {
                accounts.addAll(agsAccountHandler.listServices(source, kind));
            }
        }
        return accounts;
    }

    /**
     * A given source picks exactly one handler. A null source merges handlers by kind, in the same
     * way as listServices.
     */
    @Override
    public List<Subscription> listAccountsByType(ServiceInfo2.Source source, ServiceInfo2.Kind kind) throws AccountException {
        List<Subscription> accounts;
        if (source != null) {
            switch (source) {
                case NC: {
                    accounts = ncAccountHandler.listAccountsByType(source, kind);
                    break;
                }
                case SFR_ACCOUNT: {
                    accounts = sfrAccountHandler.listAccountsByType(source, kind);

                    break;
                }
                case SFR_AGS: {
                    accounts = agsAccountHandler.listAccountsByType(source, kind);

                    break;
                }
                default: {
                    throw new AccountException(ServiceException.notImplementedException, "getSFRAccountsSync(...) - failed with NOT_IMPLEMENTED_EXCEPTION");
                }
            }
        } else {
            // The merged result is the SFR handler's own list extended with addAll, so no new list
            // is created.
            accounts = sfrAccountHandler.listAccountsByType(source, kind);
            if (isNcIncluded(kind)) {
                accounts.addAll(ncAccountHandler.listAccountsByType(source, kind));
            }
            if (kind == null || kind.equals(ServiceInfo2.Kind.MOBILE)) {
                accounts.addAll(agsAccountHandler.listAccountsByType(source, kind));
            }
        }
        return accounts;
    }

    /**
     * NC is included for a null kind and for every kind except MOBILE.
     */
    private boolean isNcIncluded(Kind kind) {
        return kind == null || !kind.equals(ServiceInfo2.Kind.MOBILE);
    }

    /**
     * Asks the store directly, with no refresh, so it can answer while a load is still running.
     */
    @Override
    public boolean isActivated() {
        return accountStore.hasAnyAccount();
    }

    /**
     * Returns null both when no account of that kind is active and when refresh fails, since the
     * loading error is swallowed.
     */
    @Override
    public Subscription findOffer(Kind kind) {
        Subscription subscription = null;
        try {
            refresh();
            subscription = accountStore.findActiveAccount(kind);
        } catch (AccountException e) {
        }
        return subscription;
    }

    @Override
    public List<Subscription> listAccounts() {
        List<Subscription> list = new ArrayList<>();
        // One findOffer per Kind, so one call can wait in refresh once per kind; kinds with no
        // active account are left out.
        for (int i = 0; i < ServiceInfo2.Kind.values().length; i++) {
            Subscription serviceSubscription = findOffer(ServiceInfo2.Kind.values()[i]);
            if (serviceSubscription != null) {
                list.add(serviceSubscription);
            }
        }
        return list;
    }

    /**
     * Unlike findOffer, this does not wait for a running load; a missing account is signalled by
     * the store's getActiveAccountOrThrow rather than by null.
     */
    @Override
    public Subscription requireOffer(Kind kind) throws AccountException {
        Subscription subscription;
        if (kind == null) {
            throw new AccountException(ServiceException.badMethodParameters, "getActiveAccountSync(...) - failed (BAD_METHOD_PARAMETERS)");
        }
        subscription = accountStore.getActiveAccountOrThrow(kind);
        return subscription;
    }

    /**
     * Sauve le compte donné comme compte actif.
     *
     * @param subscription le compte
     * @param listener     écouteur devant recueillir des événements
     * @throws ServiceException si le compte est null
     */
    public void setAccountActiveSync(Subscription subscription, EventListener2 listener) throws ServiceException {
        // A null account is rejected before the store is touched; the account is stored as active
        // through the store.
        if (subscription == null) {
            throw new AccountException(ServiceException.badMethodParameters, "setAccountActiveSync(...) - failed (BAD_METHOD_PARAMETERS)");
        }
        accountStore.saveAccount(subscription);
    }

    /**
     * Ends the active session of one kind: it waits for any load, clears the handler settings of
     * the active account if there is one, logs the kind out, then recomputes the profile. Every
     * profile outcome is ignored here.
     */
    @Override
    public void updateAccount(Kind kind, EventListener2 listener) throws ServiceException {
        if (kind == null) {
            throw new AccountException(ServiceException.badMethodParameters, "clearActiveAccountSync(...) - failed (BAD_METHOD_PARAMETERS)");
        }

        refresh();

        Subscription activeAccount = accountStore.findActiveAccount(kind);
        if (activeAccount != null) {
            updateSettings((ServiceInfo2) activeAccount, listener);
        }
        // Runs even when no account was active, so the store's session for the kind is cleared
        // either way.
        accountStore.logout(kind);

        List<Subscription> currentAccounts = listAccounts();
        try {
            syncUserProfile(currentAccounts);
        } catch (MissingProfileException | AccountMigrationException | AccountSaveException e2) {

        }
    }

    /**
     * Dispatches on the source the account carries. Sources without a handler are a no-op, and the
     * handler is not given the listener.
     */
    @Override
    public void updateSettings(ServiceInfo2 serviceInfo, EventListener2 listener) throws ServiceException {
        if (serviceInfo == null) {
            throw new AccountException(ServiceException.badMethodParameters, "clearSFRAccountSync(...) - failed (BAD_METHOD_PARAMETERS)");
        }
        switch (serviceInfo.getSource()) {

            case NC: {
                ncAccountHandler.updateSettings(serviceInfo, null);
                break;
            }
            case SFR_ACCOUNT: {
                sfrAccountHandler.updateSettings(serviceInfo, null);
                break;
            }
            case SFR_AGS: {
                agsAccountHandler.updateSettings(serviceInfo, null);
                break;
            }
            default:
                // NOOP
                break;
        }
    }

    @Override
    public AuthToken fetchAccountInfo(Subscription subscription) throws AccountException {
        AuthToken token;
        if (subscription == null) {
            throw new AccountException(ServiceException.badMethodParameters, "getToken(...) - failed (BAD_METHOD_PARAMETERS)");
        }
        // NC and SFR_AGS have their own handlers; any other source, not only SFR_ACCOUNT, goes to
        // the SFR handler.
        switch (subscription.getSource()) {
            case NC: {
                token = ncAccountHandler.fetchAccountInfo(subscription);
                break;
            }
            case SFR_AGS: {
                token = agsAccountHandler.fetchAccountInfo(subscription);
                break;
            }
            default: {
                token = sfrAccountHandler.fetchAccountInfo(subscription);
                break;
            }
        }
        return token;
    }

    @Override
    public void deleteAccount(Subscription account) throws AccountException {
        if (account == null) {
            throw new AccountException(ServiceException.badMethodParameters, "invalidateToken(...) - failed (BAD_METHOD_PARAMETERS)");
        }

        // Same routing as fetchAccountInfo: sources other than NC and SFR_AGS fall through to the
        // SFR handler.
        switch (account.getSource()) {
            case NC: {
                ncAccountHandler.deleteAccount(account);
                break;
            }
            case SFR_AGS: {
                agsAccountHandler.deleteAccount(account);
                break;
            }
            default:
                sfrAccountHandler.deleteAccount(account);

                break;
        }
    }

    /**
     * Accepts only references whose value is an SFRBaseAccount and hands them to the SFR handler;
     * a null reference or any other value type throws badMethodParameters.
     */
    @Override
    public void findOffer(Reference ref) throws AccountException {
        if (ref == null) {
            throw new AccountException(ServiceException.badMethodParameters, "invalidateToken(...) - failed (BAD_METHOD_PARAMETERS)");

        } else if (ref.getValue() instanceof SFRBaseAccount) {
            sfrAccountHandler.findOffer(ref);

        } else {
            throw new AccountException(ServiceException.badMethodParameters, "invalidateToken(...) - failed (unknown instance " + ref + ")");
        }
    }

    /**
     * Blocks until a load is READY or FAILED. Each wait lasts at most 30 seconds and releases
     * stateLock, so loadAccounts can change state and notify. It throws ACCOUNT_LOADING_FAILED
     * when the wait ends with the state still INIT, or when interrupted.
     */
    @Override
    public void refresh() throws AccountException {
        try {
            synchronized (stateLock) {
                // Returns at once after any finished load, whether it succeeded or failed.
                if (!isLoadDone()) {
                    stateLock.wait(30 * 1000);
                    // A load still running after the wait starts a fresh 30-second wait through
                    // recursion. Without a first load the state stays INIT and the call fails
                    // after one wait.
                    if (isLoading()) {
                        refresh();
                    } else if (!isLoadDone()) {
                        // This exception is itself caught below and wrapped again, so callers see
                        // the waitReady message with this one as the cause.
                        throw new AccountException(AccountException.ACCOUNT_LOADING_FAILED, "Max time attempts exceeded, failed to loadSync active accounts");
                    }
                }
            }
        } catch (Exception e) {
            throw new AccountException(AccountException.ACCOUNT_LOADING_FAILED,
                    "waitReady() - failed (exception: " + e.getMessage() + ")", e);
        }
    }

    /**
     * Reports a user profile change computed from the given accounts.
     */
    private void syncUserProfile(List<Subscription> allValidAccounts)
            throws MissingProfileException, AccountMigrationException, AccountSaveException {

        // A null channel service is reported as MissingProfileException, which every caller
        // ignores.
        ChannelService2 channelService = config.getServiceProvider().getChannelService();
        if (channelService == null) {
            throw new MissingProfileException();
        }
        try {
            Subscription ott = null;
            Subscription fixe = null;
            Subscription mobile = null;

            // Sorts the accounts into one slot per kind; if two share a kind, the later one in the
            // list wins.
            for (Subscription subscription : allValidAccounts) {
                switch (subscription.getType()) {
                    case FIXE: {
                        fixe = subscription;
                        break;
                    }
                    case MOBILE: {
                        mobile = subscription;
                        break;
                    }
                    case OTT: {
                        ott = subscription;
                        break;
                    }
                }
            }
            // The profile is an offer id. It is compared, ignoring case, between the current
            // default channel page and the page chosen for the given accounts.
            String oldProfile = channelService.getDefaultChannelPage().getOfferId();
            String newProfile = channelService.getChannelPage(fixe, mobile, ott).getOfferId();
            // Two USER_INFO reports, old then new, are tracked only when the profile actually
            // changes.
            if (!oldProfile.equalsIgnoreCase(newProfile)) {

                AppEventListenerRegistry appEventListernerRegistry = config.getServiceProvider().getEventDispatcher();

                appEventListernerRegistry.trackEvent(Report.builder().setType(Report.ReportType.USER_INFO).setKey(Report.ReportKey.USER_INFO_USER_OLD_PROFILE).setMessage(oldProfile).build());
                appEventListernerRegistry.trackEvent(Report.builder().setType(Report.ReportType.USER_INFO).setKey(Report.ReportKey.USER_INFO_USER_PROFILE).setMessage(newProfile).build());
            }
        } catch (ServiceException e) {
            // A ServiceException here decides between the two failure outcomes by checking the
            // accounts against the default settings.
            AppSettings settings = channelService.getDefaultChannelPage();

            try {
                // If the check passes, the failure counts as a migration, which callers ignore; a
                // UserDataException from the check becomes AccountSaveException, which callers
                // treat as a reason to undo sessions or fail a load.
                AppSettings.AppSettingsChecker.check(allValidAccounts, settings);
                throw new AccountMigrationException();
            } catch (UserData.UserDataException e1) {
                throw new AccountSaveException();
            }
        }

    }

    /**
     * Checked signal from syncUserProfile: the accounts fail the settings check, so callers undo
     * new sessions or record an error.
     */
    private class AccountSaveException extends Exception {

    }

    /**
     * Checked signal from syncUserProfile: the accounts pass the settings check despite the
     * service error; every caller ignores it.
     */
    private class AccountMigrationException extends Exception {

    }

    /**
     * Checked signal that no channel service is available; every caller ignores it.
     */
    private class MissingProfileException extends Exception {

    }

    /**
     * INIT lasts until the first load starts; LOADING lasts while loadAccounts runs; READY and
     * FAILED are the finished states that release refresh.
     */
    public enum LoadState {
        INIT, LOADING, READY, FAILED
    }

}
