/*
 * Builds, refreshes, validates and caches per-subscription account bundles, and answers the
 * account service's lookups from that cache. Building uses up to three remote sources: the stream
 * service for CAS credentials, the offer resolver for the user profile, and the account resolver
 * for profile data. Each result is checked by applyUserData before it enters a bundle. Refreshing
 * reuses each cached entry while it is not stale, refetches it when it is stale, and falls back to
 * the cached copy when the refetch fails, unless the entry has expired. Every bundle built by
 * getAccountByType or getAccountByTypeOrFail is written to the account store under the
 * subscription name, and the renew path runs under one lock shared by all instances.
 */
package com.welvelia.android.auth.accounts.store;

import android.app.Application;

import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry.CasCacheEntry;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry.ModelCacheEntry;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry.ProfileCacheEntry;
import com.welvelia.android.tv.model.userdata.CasUserData;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.userdata.UserData;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.service.AccountResolver;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AccountService.AccountException;
import com.welvelia.android.tv.service.AccountService.AccountStateException;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.OfferResolver;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.StreamService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDataManager implements AccountService {

    private static final Logger log = LoggerFactory.getLogger(UserDataManager.class);

    /**
     * Static, so every instance of this class synchronizes on the same object, and
     * getAccountByTypeOrFail runs one renewal at a time across all of them.
     */
    private static String lock = new String();

    private final AppContext context;

    /**
     * Taken from the context at construction. createSfrUserData casts it to ConfigProvider to read
     * the feature configuration.
     */
    private final Application application;

    /**
     * Resolves the user profile (the UPS data) for a service kind and auth token. It is the one
     * source of UserProfile entries.
     */
    private final OfferResolver upsProvider;

    /**
     * Fetches CAS user data whose credential replaces the auth token on AGS-sourced subscriptions.
     * It may be null, so each AGS path checks it first and fails with notImplementedException.
     */
    private final StreamService agsProvider;

    /**
     * Resolves ProfileUserData, either by auth token or by name and label. It feeds NC accounts
     * and the profile linked to FTTH wholesale offers.
     */
    private final AccountResolver storage;

    /**
     * Receives an ERROR report each time applyUserData rejects user data.
     */
    private final AppEventListenerRegistry dispatcher;

    /**
     * Persistent bundle cache keyed by subscription name. It is created here from the application,
     * not injected, so every instance gets its own ContextAccountStorage.
     */
    private final AccountStorage userDataStore;

    public UserDataManager(AppContext provider, AppEventListenerRegistry dispatcher, OfferResolver upsProvider, StreamService agsProvider, AccountResolver storage) {
        this.context = provider;
        this.application = context.getApplication();
        this.dispatcher = dispatcher;
        this.upsProvider = upsProvider;
        this.agsProvider = agsProvider;
        this.storage = storage;
        // The store is built from the context's application, the same object kept in the
        // application field.
        userDataStore = new ContextAccountStorage(provider.getApplication());
    }

    /**
     * Removes the bundle stored under the given token from the account store.
     */
    @Override
    public void selectAccount(String ncToken) {
        userDataStore.removeAccount(ncToken);
    }

    /**
     * Reads the stored bundle for the key and fails with USER_KEY_NOT_FOUND when none is stored.
     * When checkIntegrity is set, only the three SHALL_RENEW reasons propagate. Any other
     * AccountStateException from validation is swallowed, and the bundle is still returned.
     */
    @Override
    public Bundle2 getAccountByKey(String token, boolean checkIntegrity) throws AccountStateException {
        Bundle2 bundle2 = userDataStore.getAccount(token);

        if ( bundle2 == null ) {
            throw new AccountStateException(AccountStateException.AccountErrorReason.USER_KEY_NOT_FOUND, "No "+Bundle2.class.getSimpleName()+" for "+token);
        }

        if ( checkIntegrity ) {
            try {
                // Passes a null kind, unlike the build paths, which pass the subscription type.
                Bundle2.BundleValidator.validate(context, null, bundle2);
            }
            // check for forbidden UserData
            catch (AccountStateException e) {
                // The switch has no default, so any reason outside the three renew cases falls
                // through and is ignored.
                switch (e.getErrorReason()) {
                    case SHALL_RENEW_NC:
                    case SHALL_RENEW_AGS:
                    case SHALL_RENEW_UPS:
                        throw e;
                }
            }
        }

        return bundle2;
    }

    /**
     * Builds a bundle from the network only, ignoring any cached one. It picks the builder by
     * subscription source, validates the result and then stores it. Validation runs before
     * storing, so a bundle that fails validation is never written to the store.
     */
    @Override
    public Bundle2 getAccountByType(Subscription subscription, AuthToken authToken) throws ServiceException {
        Bundle2 bundle2;

        switch (subscription.getSource()) {
            case NC:
                bundle2 = createNcUserData(subscription, authToken);
                break;
            case SFR_ACCOUNT:
            case SFR_AGS:
                // Both SFR sources go through one builder, which casts the subscription to
                // ServiceInfo2. An SFR subscription of another class would fail here with a
                // ClassCastException.
                bundle2 = createSfrUserData((ServiceInfo2) subscription, authToken);
                break;
            default:
                throw new ServiceException(ServiceException.notImplementedException, "createUserDataSync(...) - failed (NOT_IMPLEMENTED_EXCEPTION)");
        }

        // validate the bundle state once built
        Bundle2.BundleValidator.validate(context, subscription.getType(), bundle2);

        // store to internal storage
        userDataStore.putAccount(subscription.getName(), bundle2);

        return bundle2;

    }

    /**
     * Renew entry point. It merges the subscription's own bundle with the stored one and lets the
     * source-specific renew method refresh only what is stale or missing. The result is then
     * stored. The whole sequence holds the shared lock, so a second caller sees the bundle already
     * written by the first.
     */
    @Override
    public Bundle2 getAccountByTypeOrFail(Subscription subscription, AuthToken authToken) throws AccountException {
        Bundle2 bundle2;

        synchronized (lock) {
            // get account bundle
            bundle2 = Bundle2.BundleValidator.merge(subscription.getBundle(), userDataStore.getAccount(subscription.getName()));

            // ensure bundle validity, may throw SHALL RENEW exception
            try {
                // Any AccountStateException here, including SHALL_RENEW reasons, is swallowed,
                // because the renew methods below perform the renewal that these reasons ask for.
                Bundle2.BundleValidator.validate(context, subscription.getType(), bundle2);
            }
            // check for forbidden UserData
            // ANY SHALL RENEW exceptions are skipped, as the renew operation shall be performed here
            catch (AccountStateException e) {
                // continue, do not check
            }

            switch (subscription.getSource()) {
                case NC:
                    bundle2 = renewNcUserData(subscription, authToken, bundle2);
                    break;
                case SFR_ACCOUNT:
                case SFR_AGS:
                    bundle2 = renewSfrUserData(subscription, authToken, bundle2);
                    break;
                default:
                    // An unsupported source is wrapped with source UNKNOWN, so callers of this
                    // method always receive an AccountException.
                    ServiceException e = new ServiceException(ServiceException.unknown, "renewSFRUserData(...) - failed due to unsupported account provider: " + subscription.getSource() );
                    throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
            }

            // store to internal storage
            userDataStore.putAccount(subscription.getName(), bundle2);

            return bundle2;
        }
    }

    /**
     * Checks user data against the service kind. UserProfile gets the UPS-light checks and
     * ProfileUserData gets the profile validity checks. Anything else, null included (instanceof
     * is false for null), is rejected with notImplementedException. A UserDataException is
     * reported to the dispatcher with its error list as the message and then rethrown unchanged,
     * so callers can still inspect its error codes.
     */
    private void applyUserData(ServiceInfo2.Kind kind, UserData userData) throws ServiceException {

        try {
            if ( userData instanceof UserProfile ) {
                UserProfile.UserProfileValidator.validateUpsLight(kind, (UserProfile) userData);
            }
            else if ( userData instanceof ProfileUserData ) {
                ProfileUserData.ProfileUserDataHelper.checkValidity(kind, (ProfileUserData) userData);
            }
            else {
                throw new ServiceException(ServiceException.notImplementedException);
            }
        }
        catch (UserData.UserDataException e) {
            // dispatch error
            dispatcher.trackEvent(Report.builder()
                    .setType(Report.ReportType.ERROR)
                    .setKey(Report.ReportKey.ERROR_PROFILE_EXCEPTION)
                    .setMessage(e.getErrors().toString())
                    .build());

            // rethrow
            throw e;
        }
    }

    /**
     * Builds an SFR bundle from scratch. For an AGS-sourced mobile subscription, it first fetches
     * CAS data and swaps the caller's token for the CAS credential. It then resolves and validates
     * the UPS profile and adds entries by kind. A failure at any step throws before build, so no
     * partial bundle is returned.
     */
    private Bundle2 createSfrUserData(ServiceInfo2 serviceInfo, AuthToken authToken) throws ServiceException {
        UserProfile userProfile;
        CasUserData casUserData;
        Bundle2.BundleBuilder bundleBuilder = Bundle2.builder();

        // AGS request [mobile only]
        if ( serviceInfo.getType().equals(ServiceInfo2.Kind.MOBILE) && serviceInfo.getSource() == ServiceInfo2.Source.SFR_AGS ) {
            if ( agsProvider == null ) {
                throw new ServiceException(ServiceException.notImplementedException, "createSfrUserDataSync(...) - failed : No AGS provider defined");
            }
            // A null listener is passed here, while the renew path passes a no-op listener.
            casUserData = agsProvider.getStreamUrl(serviceInfo.getName(), serviceInfo.getLabel(), null);
            bundleBuilder.addEntry(new CasCacheEntry(context, NetworkType.MOBILE_AGS, casUserData));
            // From here on the CAS credential, not the caller's token, authenticates the UPS
            // request.
            authToken = casUserData.getCredential();
        }

        // get user profile
        userProfile = upsProvider.resolveOffer(serviceInfo.getType(), authToken);
        // validate user entitlements
        applyUserData(serviceInfo.getType(), userProfile);

        //
        // create stored bundle
        //
        switch (serviceInfo.getType()) {
            // A kind with no case below adds no profile entry, so the built bundle holds at most
            // the CAS entry.
            case MOBILE:
                // AGS request
                if ( serviceInfo.getSource() == ServiceInfo2.Source.SFR_AGS ) {
                    // when enabled by config, AGS auth is allowed only on collab subscription
                    if ( ((ConfigProvider)application).getServiceProvider().getFeatureConfig().isAgsEnabled() &&  ! userProfile.getCollab() ) {
                        throw new ServiceException(ServiceException.agsAvailableOnlyForCollab, "createSfrUserDataSync(...) - failed : AGS available only for collab");
                    }

                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.MOBILE_AGS, userProfile));
                }
                // classic AUTH
                else {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.MOBILE, userProfile));
                }
                break;

            case FIXE:
                // FTTH decides between the wholesale layout, which has two entries, and the plain
                // fixed-line entry.
                if ( userProfile.getFtth() ) {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.FIXE_SFR_WHOLESALE, userProfile));

                    // Wholesale offer may have a "profile" based account linked to it
                    AuthToken authProfile = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(userProfile.getProfileToken()).build();
                    // The linked profile is looked up with a PROFILE_TOKEN built from the UPS
                    // profile's profile token. It is validated before being added, just like the
                    // UPS profile.
                    ProfileUserData profileUserData = this.storage.resolveProfile(authProfile);
                    applyUserData(serviceInfo.getType(), profileUserData);
                    bundleBuilder.addEntry(new ProfileCacheEntry(context, NetworkType.FIXE_SFR_WHOLESALE, profileUserData));

                }
                // non FTTH offer
                else {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.FIXE_SFR, userProfile));
                }
                break;

            case OTT:
                bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.OTT, userProfile));
                break;
        }

        return bundleBuilder.build();
    }

    /**
     * Builds the bundle for a legacy NC account. Only the FIXE kind is accepted. It resolves the
     * profile from the network when the subscription has no bundle or its bundle lacks a profile
     * entry. Otherwise it reuses the cached profile, refreshing it when stale. The result is
     * always a one-entry bundle of kind FIXE_NC_LEGACY.
     */
    private Bundle2 createNcUserData(Subscription subscription, AuthToken authToken) throws ServiceException {
        ProfileUserData profile;
        if (subscription.getType() != ServiceInfo2.Kind.FIXE) {
            ServiceException e = new ServiceException(ServiceException.unknown, "createNCUserDataSync(...) - failed due to unsupported account type: " + subscription.getType() );
            // Rejects non-fixed kinds before any network call is made.
            throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
        }

        if (subscription.getBundle() == null) {
            try {
                // A token, when given, takes precedence over the name and label lookup.
                if ( authToken != null ) {
                    profile = this.storage.resolveProfile(authToken);
                }
                else {
                    profile = this.storage.resolveProfile(subscription.getName(), subscription.getLabel());
                }
                applyUserData(subscription.getType(), profile);
            } catch (ServiceException e) {
                throw new AccountException(AccountException.AccountErrorSource.NC, e);
            }
        }
        // if account found
        else {
            // Only the bundle attached to the subscription is consulted here. The account store is
            // not read on this create path.
            ProfileCacheEntry profileCacheEntry = (ProfileCacheEntry) subscription.getBundle().findEntryByClass(ProfileUserData.class);
            // no profile extras found
            if (profileCacheEntry == null) {
                try {
                    if ( authToken != null ) {
                        profile = this.storage.resolveProfile(authToken);
                    }
                    else {
                        profile = this.storage.resolveProfile(subscription.getName(), subscription.getLabel());
                    }
                    applyUserData(subscription.getType(), profile);
                } catch (ServiceException e) {
                    throw new AccountException(AccountException.AccountErrorSource.NC, e);
                }
            }
            // cached info found
            else{
                // check for staleness
                profile = profileCacheEntry.getUserData();
                // Stale but not expired is a soft state. If the refresh fails, the cached profile
                // built into the bundle keeps the account usable. Only an expired entry turns the
                // failure into an error.
                if (profileCacheEntry.isStale(context) ) {
                    try {
                        if ( authToken == null ) {
                            // With no caller token, the refresh authenticates with the NC token
                            // from the cached profile. The reassignment only changes the local
                            // parameter.
                            authToken = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(profile.getNcToken()).build();
                        }
                        ProfileUserData freshProfile = this.storage.resolveProfile(authToken);
                        applyUserData(subscription.getType(), freshProfile);
                        // The cached profile is replaced only after the fresh one passes
                        // validation. A fresh but invalid profile leaves the cached one in place
                        // unless the entry has expired.
                        profile = freshProfile;
                    } catch (ServiceException e) {
                        if (profileCacheEntry.isExpired(context)) {
                            throw new AccountException(AccountException.AccountErrorSource.NC, e);
                        }
                    }
                }
                else {
                    try {
                        // A cached profile that is not stale is still revalidated, so a stored
                        // profile that no longer passes is rejected here.
                        applyUserData(subscription.getType(), profile);
                    } catch (ServiceException e) {
                        throw new AccountException(AccountException.AccountErrorSource.NC, e);
                    }
                }
            }
        }

        //
        // create stored bundle
        //
        return Bundle2.builder()
                .addEntry(new ProfileCacheEntry(context, NetworkType.FIXE_NC_LEGACY, profile))
                .build();

    }

    /**
     * Refreshes an SFR bundle in up to three stages: the CAS credential for AGS sources, the UPS
     * profile, and for FTTH fixed lines the linked profile. Each stage keeps its cached entry
     * while it is fresh, refetches it when stale, and falls back to the cached copy when the
     * refetch fails, unless the entry has expired. Failures are wrapped with the source of the
     * failing stage (AGS, UPS, NC or UNKNOWN). A new bundle is then assembled from the chosen
     * parts.
     */
    private Bundle2 renewSfrUserData(Subscription subscription, AuthToken authToken, Bundle2 bundle2) throws AccountException {
        UserProfile userProfile = null;
        CasUserData casUserData;
        Bundle2.BundleBuilder bundleBuilder = Bundle2.builder();

        //
        // AGS request [mobile only]
        //
        if ( subscription.getSource() == ServiceInfo2.Source.SFR_AGS ) {
            if ( agsProvider == null ) {
                ServiceException e = new ServiceException(ServiceException.notImplementedException, "renewSFRUserData(..., null) - failed : No AGS provider defined");
                throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
            }
            // manage cached credentials for AGS provider
            if ( bundle2 != null && bundle2.findEntryByClass(CasUserData.class) != null && bundle2.findEntryByClass(CasUserData.class).getUserData() != null) {
                CasCacheEntry casCacheEntry = (CasCacheEntry) bundle2.findEntryByClass(CasUserData.class);
                if ( casCacheEntry.isStale(context) ) {
                    try {
                        casUserData = agsProvider.getStreamUrl(subscription.getName(), subscription.getLabel(), new EventListener2(){
                            @Override
                            public void onEvent(EventType event, String value) {
                                // nop
                            }
                        });
                        // The fresh CAS entry is merged into the working bundle so that the MOBILE
                        // case below can copy it from there.
                        bundle2 = Bundle2.BundleValidator.merge(bundle2, Bundle2.builder().addEntry(new CasCacheEntry(context, NetworkType.MOBILE_AGS, casUserData)).build());
                        authToken = casUserData.getCredential();

                    } catch (ServiceException e) {
                        if ( casCacheEntry == null || casCacheEntry.isExpired(context) ) {
                            throw new AccountException(AccountException.AccountErrorSource.AGS, e);
                        }
                        // fallback UPS using cached credential
                        authToken = casCacheEntry.getUserData().getCredential();
                    }
                }
                else {
                    // A fresh cached credential is used as-is, with no AGS call, and it overrides
                    // any token the caller passed.
                    authToken = casCacheEntry.getUserData().getCredential();
                }
            }
            else {
                try {
                    casUserData = agsProvider.getStreamUrl(subscription.getName(), subscription.getLabel(), new EventListener2(){
                        @Override
                        public void onEvent(EventType event, String value) {
                            // nop
                        }
                    });
                    // force bundle one first time
                    bundle2 = Bundle2.BundleValidator.merge(bundle2, Bundle2.builder().addEntry(new CasCacheEntry(context, NetworkType.MOBILE_AGS, casUserData)).build());
                    // force credentials in case of UPS login
                    authToken = casUserData.getCredential();

                } catch (ServiceException e) {
                    throw new AccountException(AccountException.AccountErrorSource.AGS, e);
                }
            }
        }
        else {
            // Non-AGS sources have no other credential source, so the caller's token is mandatory.
            if ( authToken == null ) {
                ServiceException e = new ServiceException(ServiceException.badMethodParameters, "renewSFRUserData(..., null) - Param token cannot be null on non AGS account");
                throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
            }
        }

        // fail if no authToken is set
        if ( authToken == null ) {
            ServiceException e = new ServiceException(ServiceException.badMethodParameters, "renewSFRUserData(..., null) - Param token cannot be null before UPS update");
            throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
        }


        // With no bundle at all, the UPS profile must come from the network, and any failure is
        // fatal.
        if ( bundle2 == null ) {
            try {
                userProfile = upsProvider.resolveOffer(subscription.getType(), authToken);
            } catch (ServiceException e) {
                throw new AccountException(AccountException.AccountErrorSource.UPS, e);
            }
            try {
                applyUserData(subscription.getType(), userProfile);
            } catch (ServiceException e) {
                throw new AccountException(AccountException.AccountErrorSource.UPS, e);
            }
        }
        else{
            CachedUserDataEntry<UserProfile> upsStored = bundle2.findEntryByClass(UserProfile.class);
            //
            // no profile extras found
            // -- force update
            //
            if ( upsStored == null ) {
                try {
                    userProfile = upsProvider.resolveOffer(subscription.getType(), authToken);
                } catch (ServiceException e) {
                    throw new AccountException(AccountException.AccountErrorSource.UPS, e);
                }
                try {
                    applyUserData(subscription.getType(), userProfile);
                } catch (ServiceException e) {
                    throw new AccountException(AccountException.AccountErrorSource.UPS, e);
                }
            }
            //
            // Cache found
            // -- if stale, force network update
            // -- on error, fall back on cached data unless the cache is expired
            //
            else {
                // Starts from the cached profile so that a failed but tolerated refresh still has
                // a profile to build with.
                userProfile = upsStored.getUserData();
                if (upsStored.isStale(context)) {
                    try {
                        UserProfile freshProfile = upsProvider.resolveOffer(subscription.getType(), authToken);
                        applyUserData(subscription.getType(), freshProfile);
                        // The cached profile is replaced only after the fresh one passes
                        // validation.
                        userProfile = freshProfile;
                    } catch (ServiceException e) {
                        // Worked cases for a stale entry. If the refetch reports
                        // UPS_LIGHT_MOBILE_RESILIE, the call fails even when the cache has not
                        // expired. If it fails with a network error and the cache has not expired,
                        // the cached profile is kept and the bundle is rebuilt from it. Only once
                        // the cache has expired does every failure become fatal.
                        if ( e instanceof UserData.UserDataException ) {
                            UserData.UserDataException userDataException = (UserData.UserDataException) e;
                            // terminated subscriptions never fall back on cached data
                            if (userDataException.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_MOBILE_RESILIE) ||
                                    userDataException.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE) ||
                                    userDataException.getErrors().contains(UserData.UserDataException.ErrorCode.UPS_LIGHT_INTERNET_RESILIE_BUT_OTT) ) {
                                throw new AccountException(AccountException.AccountErrorSource.UPS, e);
                            }
                        }

                        if (upsStored.isExpired(context)) {
                            throw new AccountException(AccountException.AccountErrorSource.UPS, e);
                        }
                    }

                }
            }
        }

        //
        // create stored bundle
        //
        switch (subscription.getType()) {
            case MOBILE:
                // AGS request
                if ( subscription.getSource() == ServiceInfo2.Source.SFR_AGS ) {
                    // Copies the CAS entry as it now sits in bundle2, either the fresh merged
                    // entry or the cached one kept on fallback.
                    bundleBuilder.addEntry(bundle2.findEntryByClass(CasUserData.class));
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.MOBILE_AGS, userProfile));
                }
                // classic AUTH
                else {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.MOBILE, userProfile));
                }
                break;

            case FIXE:
                // if wholesale user, merge entries
                if ( userProfile.getFtth() ) {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.FIXE_SFR_WHOLESALE, userProfile));

                    // Wholesale offer may have a "profile" based account linked to it
                    AuthToken authProfile = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(userProfile.getProfileToken()).build();

                    ProfileUserData profileUserData;
                    // Here bundle2 is null only for non-AGS sources, since every AGS path has
                    // merged a CAS entry into it by this point.
                    if ( bundle2 == null ) {
                        try {
                            profileUserData = this.storage.resolveProfile(authProfile);
                        } catch (ServiceException e) {
                            throw new AccountException(AccountException.AccountErrorSource.NC, e);
                        }
                        try {
                            applyUserData(subscription.getType(), profileUserData);
                        } catch (ServiceException e) {
                            throw new AccountException(AccountException.AccountErrorSource.NC, e);
                        }
                    }
                    else{
                        CachedUserDataEntry<ProfileUserData> profileUserDataCachedUserDataEntry = bundle2.findEntryByClass(ProfileUserData.class);
                        //
                        // no profile extras found
                        // -- force update
                        //
                        if ( profileUserDataCachedUserDataEntry == null ) {
                            try {
                                profileUserData = this.storage.resolveProfile(authProfile);
                            } catch (ServiceException e) {
                                throw new AccountException(AccountException.AccountErrorSource.NC, e);
                            }
                            try {
                                applyUserData(subscription.getType(), profileUserData);
                            } catch (ServiceException e) {
                                throw new AccountException(AccountException.AccountErrorSource.NC, e);
                            }
                        }
                        //
                        // Cache found
                        // -- if stale, force network update
                        // -- on error, fall back on cached data unless the cache is expired
                        //
                        else {
                            profileUserData = profileUserDataCachedUserDataEntry.getUserData();
                            // Same stale-refresh rule as the UPS stage, but with no special
                            // treatment of error codes. Any failure keeps the cached profile until
                            // the entry expires.
                            if (profileUserDataCachedUserDataEntry.isStale(context)) {
                                try {
                                    ProfileUserData freshProfileUserData = this.storage.resolveProfile(authProfile);
                                    applyUserData(subscription.getType(), freshProfileUserData);
                                    profileUserData = freshProfileUserData;
                                } catch (ServiceException e) {
                                    if (profileUserDataCachedUserDataEntry.isExpired(context)) {
                                        throw new AccountException(AccountException.AccountErrorSource.NC, e);
                                    }
                                }
                            }
                        }
                    }

                    // Both wholesale entries share the FIXE_SFR_WHOLESALE network type, one
                    // holding the UPS profile and the other the linked profile.
                    bundleBuilder.addEntry(new ProfileCacheEntry(context, NetworkType.FIXE_SFR_WHOLESALE, profileUserData));

                }
                // non FTTH offer
                else {
                    bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.FIXE_SFR, userProfile));
                }
                break;

            case OTT:
                bundleBuilder.addEntry(new ModelCacheEntry(context, NetworkType.OTT, userProfile));
                break;
        }

        return bundleBuilder.build();
    }

    /**
     * Refresh counterpart of createNcUserData, working on the merged bundle instead of the
     * subscription's own. Only the FIXE kind is accepted. The profile is fetched when no bundle or
     * no profile entry exists, and refreshed when stale, falling back to the cache until it
     * expires. A cached profile that is not stale is reused without another validity check.
     */
    private Bundle2 renewNcUserData(Subscription subscription, AuthToken authToken, Bundle2 bundle2) throws AccountException {

        if (subscription.getType() != ServiceInfo2.Kind.FIXE) {
            ServiceException e = new ServiceException(ServiceException.unknown, "renewNcUserData(...) - failed due to unsupported account type: " + subscription.getType() );
            throw new AccountException(AccountException.AccountErrorSource.UNKNOWN, e);
        }

        ProfileUserData profile;
        if ( bundle2 == null ) {
            try {
                if ( authToken != null ) {
                    profile = this.storage.resolveProfile(authToken);
                }
                else {
                    profile = this.storage.resolveProfile(subscription.getName(), subscription.getLabel());
                }
                applyUserData(subscription.getType(), profile);
            } catch (ServiceException e) {
                throw new AccountException(AccountException.AccountErrorSource.NC, e);
            }
        }
        // bundle available
        else {
            // The cast assumes any entry found for ProfileUserData is a ProfileCacheEntry.
            ProfileCacheEntry profileUserDataCachedUserDataEntry = (ProfileCacheEntry) bundle2.findEntryByClass(ProfileUserData.class);
            //
            // no profile extras found
            // -- force update
            //
            if ( profileUserDataCachedUserDataEntry == null ) {
                try {
                    if ( authToken != null ) {
                        profile = this.storage.resolveProfile(authToken);
                    }
                    else {
                        profile = this.storage.resolveProfile(subscription.getName(), subscription.getLabel());
                    }
                    applyUserData(subscription.getType(), profile);
                } catch (ServiceException e) {
                    throw new AccountException(AccountException.AccountErrorSource.NC, e);
                }
            }
            //
            // Cache found
            // -- if stale, force network update
            // -- on error, fall back on cached data unless the cache is expired
            //
            else {
                profile = profileUserDataCachedUserDataEntry.getUserData();
                if (profileUserDataCachedUserDataEntry.isStale(context)) {
                    try {
                        if ( authToken == null ) {
                            // Without a caller token, the NC token stored in the cached profile
                            // authenticates the refresh.
                            authToken = AuthToken.builder().setType(AuthToken.TokenType.PROFILE_TOKEN).setToken(profile.getNcToken()).build();
                        }
                        ProfileUserData freshProfile = this.storage.resolveProfile(authToken);
                        applyUserData(subscription.getType(), freshProfile);
                        profile = freshProfile;
                    } catch (ServiceException e) {
                        // A failed refresh of a stale but unexpired entry keeps the cached
                        // profile, which then goes into the rebuilt bundle with a new cache entry.
                        if (profileUserDataCachedUserDataEntry.isExpired(context)) {
                            throw new AccountException(AccountException.AccountErrorSource.NC, e);
                        }
                    }
                }
            }
        }

        //
        // create stored bundle
        //
        return Bundle2.builder()
                .addEntry(new ProfileCacheEntry(context, NetworkType.FIXE_NC_LEGACY, profile))
                .build();
    }

    @Override
    public OfferResolver getOfferResolver() {
        return upsProvider;
    }

    /**
     * Exposes the stream service and throws a RuntimeException instead of returning null when none
     * was configured.
     */
    @Override
    public StreamService getAccountStatus() {
        if ( agsProvider == null ) {
            throw new RuntimeException("getAgsProvider() - failed : No AGS provider defined");
        }
        return agsProvider;
    }
}
