/*
 * Serves the channel catalogue from a local database. It lists and filters channels, resolves live
 * stream URLs, fetches and caches application settings, and lists or changes TV options. Data
 * enters through syncBundle, which passes a ChannelSyncListener to the bundle request so that
 * received lists replace the genre, channel and bundle tables; the cache expiry is then extended
 * or purged depending on the outcome. Read paths query the database with a channel type derived
 * from the provider's offer type. Settings saved by getChannelPage are reread by
 * getDefaultChannelPage, which the availability, playability and refresh paths depend on. A static
 * name map, filled lazily by getChannelUpdateInfo, backs the static logo lookup.
 */
package com.welvelia.android.tv.e.options;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.epg.cache.parser.TokenRetryTransformer;
import com.welvelia.android.tv.e.api.urls.TvServiceClient;
import com.welvelia.android.tv.epg.cache.util.EpgPreferences;
import com.welvelia.android.tv.data.guide.model.ChannelProgram;
import com.welvelia.android.tv.data.guide.model.ChannelSchedule;
import com.welvelia.android.tv.data.guide.model.ProgramSummary;
import com.welvelia.android.tv.database.EsgDatabase;
import com.welvelia.android.tv.epg.webservice.EpgRequests;
import com.welvelia.android.tv.epg.webservice.EpgResultCallback;
import com.welvelia.android.tv.esg.update.dao.LastUpdateDao;
import com.welvelia.android.tv.esg.update.model.UpdateInfo;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.esg.Category;
import com.welvelia.android.tv.model.esg.ChannelGroup;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.UserData;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

/**
 * Implements ChannelService2 on top of EsgDatabase. Any method that reads channels needs the cache
 * to have been filled by a prior sync, or it throws or returns empty results.
 */
public class ChannelService implements ChannelService2 {

    private final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ChannelService.class);

    /**
     * Shared by all instances. It becomes true only after a non-empty map has been loaded, so
     * while the database has no names every getChannelUpdateInfo call queries it again.
     */
    static boolean namesLoaded = false;
    /**
     * Maps channel id to channel name for getChannelLogo. It is replaced as a whole by
     * loadChannelNames, never edited entry by entry, and it is static so the logo lookup can run
     * without an instance.
     */
    static TreeMap<Integer, String> channelNames = new TreeMap<>();
    private final AppContext appProvider;
    private final ConfigProvider tvApplication;
    private final Application application;
    private final ManagerHub tvSession;
    /**
     * Each write path here opens the database, runs its batch and closes it again. Read calls use
     * it without that bracket.
     */
    private EsgDatabase channelDatabase;

    /**
     * The Application returned by the context is cast to ConfigProvider. Construction fails with
     * ClassCastException if it does not implement that interface.
     */
    public ChannelService(ManagerHub tvSession, AppContext appProvider) {
        this.appProvider = appProvider;
        this.tvSession = tvSession;
        this.application = this.appProvider.getApplication();
        this.tvApplication = (ConfigProvider) application;
        this.channelDatabase = new EsgDatabase(this.tvSession.getAccessManager());
    }

    @Override
    public void clearCache() {
        // Drops the success flag returned by refreshData, so callers cannot tell whether any
        // delete failed.
        refreshData();
    }

    @Override
    public ChannelUpdateInfo getChannelUpdateInfo() {
        // Runs first so the static logo map gets a chance to fill, even when the cache turns out
        // to be empty below.
        loadChannelNames();
        ChannelUpdateInfo updateInfo = new ChannelUpdateInfo();
        // An empty cache is reported as INVALID without asking the universe manager. The last
        // update date below is set in every branch.
        if (getChannelCount() == 0) {
            updateInfo.setState(ChannelUpdateInfo.ChannelUpdateState.INVALID);
        } else {
            final UpdateInfo.UpdateStatus updateStatus
                    = tvSession.getUniverseManager().checkUpdateStatus();
            // Any status other than the two listed, including ones added later, falls to INVALID.
            switch (updateStatus) {
                case UP_TO_DATE:
                    updateInfo.setState(ChannelUpdateInfo.ChannelUpdateState.UP_TO_DATE);
                    break;
                case OUT_OF_DATE:
                    updateInfo.setState(ChannelUpdateInfo.ChannelUpdateState.OUT_OF_DATE);
                    break;
                default:
                    updateInfo.setState(ChannelUpdateInfo.ChannelUpdateState.INVALID);
                    break;
            }
        }
        updateInfo.setLastUpdateDate(this.tvSession.getUniverseManager().getLastUpdateTime(UpdateInfo.UpdateType.ESG));
        return updateInfo;
    }

    @Override
    public void refreshChannels() throws ServiceException {
        // Uses the stored settings version. A full update is forced only when no channels are
        // cached at all.
        final AppSettings settings = getDefaultChannelPage();
        final boolean forceUpdate
                = (getChannelCount() == 0);

        // request update
        this.tvSession.getUniverseManager().syncUpdate(forceUpdate, settings.getVersion());
    }

    @Override
    public Category getChannelGroup(String pId) throws ServiceException {
        return this.channelDatabase.findBundle(pId);
    }

    @Override
    public List<SFRChannel> listChannelsByGroup(final Category pGroup) throws ServiceException {
        // Category.all and Category.favorites are matched first. Any other category's id is
        // treated as a bundle id and queried with channel age 0.
        List<SFRChannel> channels;

        // everything
        if (pGroup.equals(Category.all)) {
            channels = this.listChannels(ChannelFilter.ALL);

            // my favorites
        } else if (pGroup.equals(Category.favorites)) {
            channels = this.listChannels(ChannelFilter.FAVORITE);

            // lookup by group id
        } else {
            final List<String> labels = new ArrayList<>();
            labels.add(pGroup.getId());
            channels = getChannelsByIds(labels, getChannelTypeOf(this.tvApplication), 0);
        }

        return channels;
    }

    public List<SFRChannel> listChannels(ChannelFilter filter) throws ChannelException {
        // Precondition for every filter: with zero cached channels it throws NO_CHANNELS before
        // any query runs.
        if (getChannelCount() <= 0) {
            throw new ChannelException(ChannelException.ChannelErrorCode.NO_CHANNELS, "getChannelsSync(" + filter.name() + ")");
        }

        final List<SFRChannel> channels;
        switch (filter) {

            // favorites
            case FAVORITE:
                // Favourite ids come from the session settings, not from the database.
                final List<String> favoriteIds = PassportService.PassportChannels.getChannelIds(this.tvSession.getSettings());
                channels = this.channelDatabase.findChannels(getChannelType(), favoriteIds, false, true);
                break;

            // playable
            case ALL_PLAYABLE:
                // Differs from ALL only in the third argument passed to findChannels.
                channels = this.channelDatabase.findChannels(getChannelType(), null, true, true);
                break;

            // playable sport channels
            case SPORT_PLAYABLE:
                // Two name searches are merged into one list. Their names are then fed back into
                // findChannels, so the result goes through the same query path with the third flag
                // set to true.
                final List<SFRChannel> sportBfmChannels = this.channelDatabase.searchChannels(getChannelType(), "BFM Sport", 0, true, false);
                sportBfmChannels.addAll(this.channelDatabase.searchChannels(getChannelType(), "SFR Sport", 0, true, false));
                channels = this.channelDatabase.findChannels(getChannelType(), SFRChannel.ChannelUtils.getNames(sportBfmChannels), true, true);
                break;

            // playable "SFR Sport" channels
            case OTT_PLAYABLE:
                // Same two-step pattern as SPORT_PLAYABLE, but with only one of the two search
                // strings.
                final List<SFRChannel> sport = this.channelDatabase.searchChannels(getChannelType(), "SFR Sport", 0, true, false);
                channels = this.channelDatabase.findChannels(getChannelType(), SFRChannel.ChannelUtils.getNames(sport), true, true);
                break;

            // channels of the accessible bundles
            case ALL_ACCESS:
                // The settings here come from the service provider's channel service, not from this
                // instance.
                final AppSettings appSettings
                        = this.tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage();
                final List<String> bundles
                        = appSettings.getAccessibleBundleIds();
                // Collects the channels of the bundle ids listed in the settings, then queries
                // them again by name through findChannels.
                final List<SFRChannel> sportAccessChannels = this.channelDatabase.findChannelsByBundles(bundles, false, getChannelType(), 0);
                channels = this.channelDatabase.findChannels(getChannelType(), SFRChannel.ChannelUtils.getNames(sportAccessChannels), true, true);
                break;

            // all
            case ALL:
            // Catches ALL and any filter value not handled above.
            default:
                channels = this.channelDatabase.findChannels(getChannelType(), null, false, true);
                break;
        }

        return channels;
    }

    @Override
    public List<SFRChannelThematic> listThematics() throws ServiceException {
        // The three fixed entries always come first, in this order; the database genres follow,
        // sorted by their natural ordering.
        final List<SFRChannelThematic> allThematics = new ArrayList<>();
        allThematics.add(SFRChannelThematic.search);
        allThematics.add(SFRChannelThematic.all);
        allThematics.add(SFRChannelThematic.favorites);

        // thematics
        final List<SFRChannelThematic> allGenres = this.channelDatabase.findThematics();
        Collections.sort(allGenres);
        allThematics.addAll(allGenres);
        return allThematics;
    }

    @Override
    public List<SFRChannel> listChannelsByThematic(final SFRChannelThematic pThematic, final boolean pPlayable) throws ServiceException {
        final List<SFRChannel> channels;
        // pPlayable is used only in the final branch. Every named thematic ignores it and picks a
        // fixed filter.
        if (pThematic.equals(SFRChannelThematic.all)) {
            channels = this.listChannels(ChannelFilter.ALL);
        } else if (pThematic.equals(SFRChannelThematic.search)) {
            channels = this.listChannels(ChannelFilter.ALL);
        } else if (pThematic.equals(SFRChannelThematic.myChannels)) {
            channels = this.listChannels(ChannelFilter.ALL_PLAYABLE);
        } else if (pThematic.equals(SFRChannelThematic.favorites)) {
            channels = this.listChannels(ChannelFilter.FAVORITE);
        } else if (pThematic.equals(SFRChannelThematic.sportNow)) {
            // For this thematic and the next three, an OTT offer lists the channels of accessible
            // bundles and any other offer lists all playable channels.
            if (this.tvApplication.getServiceProvider().getOfferType() == ServiceProvider.OfferType.OTT) {
                channels = this.listChannels(ChannelFilter.ALL_ACCESS);
            } else {
                channels = this.listChannels(ChannelFilter.ALL_PLAYABLE);
            }
        } else if (pThematic.equals(SFRChannelThematic.sportNext)) {
            if (this.tvApplication.getServiceProvider().getOfferType() == ServiceProvider.OfferType.OTT) {
                channels = this.listChannels(ChannelFilter.ALL_ACCESS);
            } else {
                channels = this.listChannels(ChannelFilter.ALL_PLAYABLE);
            }
        } else if (pThematic.equals(SFRChannelThematic.sportTonight)) {
            if (this.tvApplication.getServiceProvider().getOfferType() == ServiceProvider.OfferType.OTT) {
                channels = this.listChannels(ChannelFilter.ALL_ACCESS);
            } else {
                channels = this.listChannels(ChannelFilter.ALL_PLAYABLE);
            }
        } else if (pThematic.equals(SFRChannelThematic.allChannels)) {
            if (this.tvApplication.getServiceProvider().getOfferType() == ServiceProvider.OfferType.OTT) {
                channels = this.listChannels(ChannelFilter.ALL_ACCESS);
            } else {
                channels = this.listChannels(ChannelFilter.ALL_PLAYABLE);
            }
        } else if (pThematic.equals(SFRChannelThematic.sfrSport)) {
            if (this.tvApplication.getServiceProvider().getOfferType() == ServiceProvider.OfferType.OTT) {
                // On OTT, ALL_ACCESS is used when the settings report an accessible bundle, and
                // OTT_PLAYABLE otherwise. Non-OTT offers use SPORT_PLAYABLE.
                channels = (this.tvApplication.getServiceProvider().getChannelService().getDefaultChannelPage().hasAccessibleBundle())
                        ? this.listChannels(ChannelFilter.ALL_ACCESS) : this.listChannels(ChannelFilter.OTT_PLAYABLE);
            } else {
                channels = this.listChannels(ChannelFilter.SPORT_PLAYABLE);
            }
        } else {
            // Any thematic not named above goes to the database as a one-element array, with the
            // caller's playable flag and age 0.
            channels = this.channelDatabase.findChannelsByThematic(getChannelType(), new SFRChannelThematic[]{pThematic}, pPlayable, true, 0);
        }

        // return list
        return channels;
    }

    @Override
    public StreamGroup resolveStream(SFRStream.SourceType pSourceType, SFRChannel pChannel) throws ServiceException {
        // check

        final List<Subscription> subscriptions
                = this.tvSession.getSession().listAccounts();
        // Requires at least one account in the session; a null or empty list stops here before any
        // channel data is read.
        if ((subscriptions == null) || (subscriptions.size() == 0)) {
            throw new ServiceException(ServiceException.authenticationRequired, "getStreamsSync() - Authentication is required");
        }

        // fetch
        int bundleId = -1;
        // bundleId stays -1 when the channel has no groups, and the check on the next line then
        // rejects the channel. Only the first group is read.
        final List<ChannelGroup> channelGroups = pChannel.getKeys();
        if ((channelGroups != null) && (channelGroups.size() > 0)) {
            bundleId = channelGroups.get(0).getChannelCount();
        }

        if (bundleId < 0) throw new ChannelException(ChannelException.ChannelErrorCode.NO_CHANNEL, "No channelBundleId for " + pChannel);

        // pre-check if allowed

        switch (pSourceType) {
            case GOOGLECAST:
                checkAuthorized((ContentRights) pChannel.getGroup());
                break;
            default:
                checkNetworkAccess((ContentRights) pChannel.getGroup(), this.appProvider.getPlatformType());
                checkDataNetwork(this.application);
                break;
        }

        // build stream
        try {
            // The stream is built on the calling thread: toBlocking().first() subscribes and
            // waits. The token-retry transformer may subscribe again, which runs fetchLiveStream
            // again. Errors come out as RuntimeException, and a ServiceException cause is
            // unwrapped so callers see the original error.
            return createStreamTask(pSourceType, bundleId)
                    .compose(TokenRetryTransformer.tokenRetry(this.tvApplication.getServiceProvider().getAccountService()))
                    .toBlocking()
                    .first();
        } catch (RuntimeException e) {
            if (e.getCause() instanceof ServiceException) {
                throw (ServiceException) e.getCause();
            } else {
                throw e;
            }
        }
    }

    @Override
    public AppSettings getDefaultChannelPage() {
        // is mandated by settings error date
        final boolean settingsRetryDue = EpgPreferences.isSettingsRetryDue(this.application);

        // default to previously loaded settings
        final AppSettings appSettings = EpgPreferences.loadLastSettings(this.application);
        // When a settings retry is due, the stored settings are returned unchanged. Otherwise a
        // copy with reliable set to false is built from them.
        return (settingsRetryDue)
                ? appSettings
                : AppSettings.builderFrom(appSettings).withReliable(false).build();
    }

    @Override
    public AppSettings getChannelPage(Subscription tvSubscription, Subscription mobileSubscription, Subscription credentialSubscription) throws ServiceException {
        // fetch new settings
        try {
            // Fetches with all three subscriptions. Any ServiceException from here or from the
            // check below is caught by the outer handler.
            final AppSettings appSettings
                    = TvServiceClient.fetchApplicationSettings(
                    this.tvSession.getListener(),
                    this.appProvider,
                    this.tvSession.getSession(),
                    tvSubscription,
                    mobileSubscription,
                    credentialSubscription
            );
            try {
                // The check list holds only the TV and mobile subscriptions that are not null; the
                // credential subscription is left out.
                final List<Subscription> activeSubscriptions = new ArrayList<>();
                if (tvSubscription != null) activeSubscriptions.add(tvSubscription);
                if (mobileSubscription != null) activeSubscriptions.add(mobileSubscription);

                // When the mobile subscription has the mobile option, the offer id is overwritten
                // with a fixed value before the check. That changed copy is the one that is saved
                // and returned.
                AppSettings finalSettings = (Subscription.SubscriptionHelper.hasMobileOption(mobileSubscription))
                        ? AppSettings.builderFrom(appSettings).withOfferId("virtual_profil_mobile_srr").build() : appSettings;
                // check settings
                AppSettings.AppSettingsChecker.check(activeSubscriptions, finalSettings);

                // save for reference
                EpgPreferences.saveLastSettings(this.application, finalSettings);

                // return
                return finalSettings;

            } catch (UserData.UserDataException e) {
                // push analytics data
                final Report event = Report.builder()
                        .setType(Report.ReportType.ERROR)
                        .setKey(Report.ReportKey.ERROR_PROFILE_EXCEPTION)
                        .setMessage(e.getErrors().toString())
                        .build();
                // Sends an error report holding the checker's error list, then rethrows the same
                // exception unchanged.
                this.tvSession.getListener().trackEvent(event);
                throw e;
            }

        } catch (ServiceException e) {
            // error retry date
            EpgPreferences.saveSettingsErrorDate(this.application);
            // Records the error date before rethrowing. That date is what isSettingsRetryDue reads
            // in getDefaultChannelPage.
            throw e;
        }
    }

    @Override
    public List<SFRTvOption> listTvOptions(final ServiceInfo2.Kind... pKinds) throws ServiceException {
        final List<SFRTvOption> options
                = TvServiceClient.fetchOptions(
                this.tvSession.getListener(),
                this.appProvider,
                this.tvSession.getSession(),
                pKinds
        );
        // Sorted by ascending id so callers get a stable order whatever order the service returns.
        Collections.sort(options, SFRTvOption.comparatorFor(SFRTvOption.OptionSortOrder.ID_ASCENDING));
        return options;
    }

    @Override
    public List<SFRTvOption> getTvOptions(final SFRChannel pChannel, final ServiceInfo2.Kind... pKinds) throws ServiceException {
        // fetch groups
        List<ChannelGroup> groups = pChannel.getKeys();
        // When the passed channel has no groups, the database copy is used instead. findChannel
        // throws if that channel is not cached, and a copy with no groups throws
        // MISSING_CHANNEL_INFORMATIONS.
        if ((groups == null) || (groups.size() == 0)) {
            // label lookup
            final SFRChannel channelCopy = findChannel(SFRChannel.ChannelKey.CHANNEL_ID, pChannel.getId());
            groups = channelCopy.getKeys();
            if ((groups == null) || (groups.size() == 0)) {
                throw new ServiceException(ChannelException.ChannelErrorCode.MISSING_CHANNEL_INFORMATIONS, "No " + ChannelGroup.class.getSimpleName() + "s for channel=" + channelCopy);
            }
        }
        // These labels are the group ids that option categories are matched against below.
        final List<String> labels = ChannelGroup.ChannelGroupLabels.extractLabels(groups);

        // fetch options
        final List<SFRTvOption> options
                = TvServiceClient.fetchOptions(
                this.tvSession.getListener(),
                this.appProvider,
                this.tvSession.getSession(),
                pKinds
        );

        // filter options by channel reference
        final List<SFRTvOption> channelOptions = new ArrayList<>();
        // The labelled continue moves to the next option at the first matching category, so an
        // option with several matching categories is added only once.
        Option_lp:
        for (SFRTvOption op : options) {
            for (Category cat : op.getCategories()) {
                if (labels.contains(cat.getId())) {
                    channelOptions.add(op);
                    continue Option_lp;
                }
            }
        }
        // Sorted by ascending id after filtering, the same order listTvOptions uses.
        Collections.sort(channelOptions, SFRTvOption.comparatorFor(SFRTvOption.OptionSortOrder.ID_ASCENDING));
        return channelOptions;
    }

    @Override
    public void updateSubscription(final SubscriptionAction pAction, final SFRTvOption pOption) throws ServiceException {
        // The option reference is sent as its string form. Any action other than SUBSCRIBE or
        // UNSUBSCRIBE throws notImplementedException and sends no request.
        switch (pAction) {
            case SUBSCRIBE:
                TvServiceClient.subscribeOption(
                        this.tvSession.getListener(),
                        this.appProvider,
                        this.tvSession.getSession(),
                        String.valueOf(pOption.reference));
                break;
            case UNSUBSCRIBE:
                TvServiceClient.terminateOption(
                        this.tvSession.getListener(),
                        this.appProvider,
                        this.tvSession.getSession(),
                        String.valueOf(pOption.reference));
                break;
            default:
                throw new ServiceException(ServiceException.notImplementedException, "doTvOptionActionSync(" + pAction.name() + ", tvOption=" + pOption + ") - Bad action");
        }
    }

    public SFRChannel.ChannelType getChannelType() {
        return getChannelTypeOf(this.tvApplication);
    }

    @Override
    public ChannelAvailability getAvailability(SFRChannel pChannel) {
        // default playability
        final AppSettings appSettings = getDefaultChannelPage();

        // check default availability
        if (pChannel == null) return ChannelAvailability.UNDETERMINED;
        // Checks run in this order: a null channel is UNDETERMINED, then a disabled group is
        // NOT_AVAILABLE, and only then do the settings matter. The settings were loaded above even
        // for a null channel.
        if (!pChannel.getGroup().isEnabled()) return ChannelAvailability.NOT_AVAILABLE;
        if (appSettings == null) return ChannelAvailability.UNDETERMINED;

        // valid settings
        if (appSettings.getOfferId() == null) {
            // A null offer id, or any of the three listed offer ids compared without case, gives
            // UNDETERMINED before any bundle is looked at.
            return ChannelAvailability.UNDETERMINED;
        } else if (appSettings.getOfferId().equalsIgnoreCase("profil_fusion_fixe_nc_legacy")) {
            return ChannelAvailability.UNDETERMINED;
        } else if (appSettings.getOfferId().equalsIgnoreCase("profil_fusion_convergent_nc_legacy")) {
            return ChannelAvailability.UNDETERMINED;
        } else if (appSettings.getOfferId().equalsIgnoreCase("profil_fusion_default")) {
            return ChannelAvailability.UNDETERMINED;
        }

        // check channel labels against playable bundles
        final List<String> channelLabels
                = ChannelGroup.ChannelGroupLabels.extractLabels(pChannel.getKeys());

        // Example: channel labels [A, B] with user bundles C (accessible) and B (accessible)
        // returns AVAILABLE at B. With only A present and not accessible, the result is IN_OPTION.
        // An empty bundle list also gives IN_OPTION; only a null list gives UNDETERMINED.
        final List<AppSettings.UserBundle> userBundles
                = appSettings.getUserBundles();
        if (userBundles != null) {
            for (final AppSettings.UserBundle bundle : userBundles) {
                if (bundle.accessible) {
                    if (channelLabels.contains(bundle.bundleId)) {
                        return ChannelAvailability.AVAILABLE;
                    }
                }
            }

            // in option
            return ChannelAvailability.IN_OPTION;
        }

        // no bundle information
        return ChannelAvailability.UNDETERMINED;
    }

    @Override
    public boolean isChannelPlayable(SFRChannel channel) {
        // Playability is judged against the stored settings only, with no network call.
        return AppSettings.AppSettingsChecker.isChannelInSettings(getDefaultChannelPage(), channel);
    }

    @Override
    public SFRChannel findChannel(SFRChannel.ChannelKey pKey, String pValue) throws ServiceException {
        // A null result from the database becomes a NO_CHANNEL exception, so callers never receive
        // null.
        final SFRChannel channel = this.channelDatabase.findChannel(getChannelType(), pKey, pValue, true);
        if (channel == null) {
            throw new ChannelException(ChannelException.ChannelErrorCode.NO_CHANNEL,
                    "getChannel(type=" + pKey.name() + ", id=" + pValue + ")");
        }
        return channel;
    }

    @Override
    public List<SFRChannel> searchChannels(String search, int channelCount) throws ServiceException {
        // The search text and count are passed straight through with both trailing flags false,
        // unlike the sport filters, which pass the playable flag as true.
        return this.channelDatabase.searchChannels(getChannelType(), search, channelCount, false, false);
    }

    private static SFRChannel.ChannelType getChannelTypeOf(final ConfigProvider pTvReferenceProvider) {
        // The channel type depends only on the provider's current offer type, so it can change if
        // that offer type changes.
        return SFRChannel.ChannelUtils.toChannelType(pTvReferenceProvider.getServiceProvider().getOfferType());
    }

    private void checkAuthorized(final ContentRights pChannelGroup) throws ServiceException {
        // Chromecast specific

        final List<Subscription> subscriptions
                = this.tvApplication.getServiceProvider().getAccountService().listAccounts();

        // A null subscription list allows casting. An empty list leaves the flag false and throws.
        // The loop stops at the first subscription whose type allows the screen.
        boolean isCCAllowed = false;
        if (subscriptions != null) {
            for (final Subscription sub : subscriptions) {
                isCCAllowed = ContentRights.RightsUtils.isAllowedForScreen(true, pChannelGroup, sub.getType());
                if (isCCAllowed) break;
            }
        } else {
            isCCAllowed = true;
        }

        if (!isCCAllowed) {
            throw new ServiceException(ServiceException.chromecastLiveChannelNotAuthorized, "Channel not authorized");
        }
    }

    private void checkNetworkAccess(final ContentRights pChannelGroup, final SFRCommonType.NetworkType pNetworkType) throws ServiceException {
        // get provider
        final ContentRights.ProviderType providerType;
        // The three listed fibre box offers map to the NC provider type; every other offer maps to
        // the other provider type.
        switch (this.tvApplication.getServiceProvider().getOfferType()) {
            case BOX_FTTB_NUMERICABLE:
            case BOX_FTTB_SFR:
            case BOX_FTTB_RED_FIBRE_SFR:
                providerType = ContentRights.ProviderType.NC;
                break;
            default:
                providerType = ContentRights.ProviderType.SFR;
                break;
        }

        // check LaBox restriction
        final boolean isLabox = ContentRights.RightsUtils.isLaboxRestricted(pChannelGroup);
        // Box restriction applies only to NC providers: a restricted channel passes only when the
        // decoder type is DECODEUR_FIBRE_ONE_BOX, and any other decoder type throws.
        if ((providerType == ContentRights.ProviderType.NC) && (isLabox)) {
            final RemoteControl accessManager = tvApplication.getServiceProvider().getRemoteControl();
            switch (accessManager.getDecoderType()) {
                case DECODEUR_FIBRE_ONE_BOX:
                    break;
                default:
                    throw new ServiceException(ServiceException.preCheckLiveOutsideLaboxNotAuthorized, "Channel not authorized outside of a LaBox network");
            }
        }

        // DRM restriction is checked but not enforced
        if (ContentRights.RightsUtils.hasDrmRestrictions(pChannelGroup)) {
            final boolean drmAllowed = ContentRights.RightsUtils.firstProviderMatches(pChannelGroup, providerType.getId());
            if (!drmAllowed) {
            }
        }
    }

    public static void checkDataNetwork(final Context pContext) throws ServiceException {
        // Throws when NetworkUtils reports that no data network is allowed for the given flags. It
        // is static so it can be called without an instance.
        if (!NetworkUtils.isDataAllowed(pContext, false, true, true, true, true, true)) {
            throw new ServiceException(ServiceException.preCheckNoNetworkAvailable, "No Data Network available");
        }
    }

    /**
     * get list of channel Ids that are part of the bundle IDs specified.
     */
    public ArrayList<Integer> getChannelIds(List<String> pBundles) {
        // Delegates to the database. Which ids are returned for an empty or unknown bundle list
        // depends on findChannelIds.
        return channelDatabase.findChannelIds(pBundles);
    }

    public int syncBundle(int version) throws ServiceException {
        int latestVersion;
        try {
            // The listener passed here replaces the cached tables with the data it receives. If
            // the returned version equals the requested one, expiry is pushed out a day; a
            // different version is returned without extending.
            latestVersion = EpgRequests.fetchBundles(tvSession.getListener(), appProvider, version, new ChannelSyncListener());
            if (latestVersion == version) {
                extendExpiry();
            }
        } catch (ServiceException se) {
            // On failure, records past the cutoff are purged before the error is rethrown, so a
            // failed sync does not leave them in place.
            purgeExpired();
            throw se;
        }
        return latestVersion;
    }

    /**
     * Clears all cached bundles, channels and genres, and the ESG update record.
     */
    private boolean refreshData() {
        boolean success = true;
        // Uses &= rather than &&, so all three deletes run even after one fails, and any single
        // failure makes the result false.
        channelDatabase.openDatabase();
        success &= channelDatabase.deleteAllBundles();
        success &= channelDatabase.deleteAllChannels();
        success &= channelDatabase.deleteAllGenres();
        channelDatabase.closeDatabase();

        // clear cache
        final LastUpdateDao lastUpdateDao = new LastUpdateDao(this.tvSession.getAccessManager());
        // Removing the ESG update record makes later update checks treat the cache as never
        // updated.
        lastUpdateDao.delete(UpdateInfo.UpdateType.ESG);

        return success;
    }

    /**
     * Removes all outdated records from the cache.
     */
    protected boolean purgeExpired() throws ServiceException {
        boolean success = true;

        channelDatabase.openDatabase();

        // All three tables share the same cutoff of five in the morning today.
        long time5am = DateUtils.fiveAmToday();
        success &= channelDatabase.deleteBundlesSince(time5am);
        success &= channelDatabase.deleteChannelsSince(time5am);
        success &= channelDatabase.deleteGenresSince(time5am);

        channelDatabase.closeDatabase();

        return success;
    }

    /**
     * Extends the validity of all cached records by one day.
     */
    public boolean extendExpiry() {
        boolean success = true;

        channelDatabase.openDatabase();

        // 24 * 3600 * 1000 = 86,400,000 ms, one day. The long literal makes the last
        // multiplication long, so the expiry is five in the morning tomorrow.
        final long extendedExpiry = DateUtils.fiveAmToday() + 24 * 3600 * 1000l;

        success &= channelDatabase.closeBundleValidity(extendedExpiry);
        success &= channelDatabase.closeChannelValidity(extendedExpiry);
        success &= channelDatabase.closeGenreValidity(extendedExpiry);

        channelDatabase.closeDatabase();

        return success;
    }

    /**
     * gets the number of cached channels
     */
    public int getChannelCount() {
        return channelDatabase.countChannels();
    }

    /**
     * Fetch and payload-wrap an ESG stream URL
     *
     * @param pSourceType The source type.
     * @param channel     channel bundle id
     */
    private StreamGroup fetchLiveStream(
            final SFRStream.SourceType pSourceType,
            final int channel) throws ServiceException {

        // Token parameters come from the current session and are appended to the stream URL built
        // next.
        final String sessionParams = TvServiceClient.buildTokenParams(this.tvSession.getSession());
        // One builder is shared by the success and failure events, so both carry the same
        // service-call type.
        final ReportEvent.Builder builder = ReportEvent.builder()
                .setType(ReportEvent.ServiceCall.WS_WSAE_GET_STREAMINGTOKEN);

        try {
            // build URL

            final String streamUrl
                    = EpgRequests.buildStreamUrl(
                    this.appProvider,
                    pSourceType,
                    Integer.toString(channel),
                    sessionParams
            );

            // build stream
            final StreamGroup streamGroup
                    = TvServiceClient.requestTokens(
                    this.appProvider,
                    pSourceType,
                    SFRStream.ContentType.LIVE,
                    String.valueOf(channel),
                    streamUrl
            ).getStream();
            // The success event is sent only after the token request has returned a stream group.
            this.tvSession.getListener().trackEvent(builder.setKey(ReportEvent.Outcome.SUCCESS).build());
            return streamGroup;

        } catch (ServiceException ex) {
            // Only a ServiceException produces a failure event; any other exception leaves without
            // being reported.
            this.tvSession.getListener().trackEvent(builder.setKey(ReportEvent.Outcome.FAILURE).setThrowable(ex).build());
            throw ex;
        }
    }

    ///////////////////////////////////////////////////
    // Live Streams

    private rx.Observable<StreamGroup> createStreamTask(
            final SFRStream.SourceType pSourceType,
            final int pChannel) {

        // fromCallable defers the work: nothing is fetched until the observable is subscribed, and
        // each subscription, such as a token retry, fetches again.
        return rx.Observable.fromCallable
                (new Callable<StreamGroup>() {
                    // Holds the fetch so that call can delegate to it.
                    public StreamGroup fetchStream() throws Exception {
                        return fetchLiveStream(pSourceType, pChannel);
                    }

                    @Override
                    public StreamGroup call() throws Exception {
                        return fetchStream();
                    }
                });
    }

    /**
     * Gets List<SfrChannel> corresponding to the specified Channel Group identifiers.
     */
    public List<SFRChannel> getChannelsByIds(List<String> channelLegacyIds, SFRChannel.ChannelType pType, int pChannelAge) {
        // Passes true as the second argument, whereas the ALL_ACCESS filter passes false to the
        // same query.
        return channelDatabase.findChannelsByBundles(channelLegacyIds, true, pType, pChannelAge);
    }

    private static String buildImageUrl(final String pChannelName) {
        // Passes -1 for both size arguments and false as the first flag, for the live product
        // section.
        return EpgRequests.imageUrl(false, TvServiceClient.ProductSection.LIVE, pChannelName, -1, -1);
    }

    /**
     * Builds image info holding only the URI from buildImageUrl.
     */
    public static SFRImageInfo createImageInfo(final String channelName) {
        return SFRImageInfo.builder()
                .setUri(buildImageUrl(channelName))
                .build();
    }

    /**
     * Each callback replaces one table: summaries replace genres, schedules (channels) replace
     * channels, and programs (bundles) replace bundles. A null list leaves stored data as it is, while an empty list
     * clears that table.
     */
    public class ChannelSyncListener implements EpgResultCallback {

        /**
         * Stores the received summaries as genres. A null list leaves the table untouched; an
         * empty list deletes all genres and saves none.
         */
        @Override
        public void onChannelBundlesReceived(List<ProgramSummary> pSummaries) {
            if (null == pSummaries) return;
            channelDatabase.openDatabase();

            channelDatabase.deleteAllGenres();
            for (ProgramSummary summary : pSummaries) {
                channelDatabase.saveGenre(summary);
            }

            channelDatabase.closeDatabase();
        }

        @Override
        public void onProgramRecordsReceived(List<ChannelSchedule> pChannelSchedules) {
            // Replaces every channel row with the received schedules; null returns before the
            // database is opened.
            if (null == pChannelSchedules) return;

            channelDatabase.openDatabase();

            channelDatabase.deleteAllChannels();
            for (ChannelSchedule channelSchedule : pChannelSchedules) {
                channelDatabase.saveChannel(channelSchedule);
            }

            channelDatabase.closeDatabase();
        }

        @Override
        public void onPersonRecordsReceived(List<ChannelProgram> pChannelPrograms) {

            // Replaces every bundle row with the received programs; null returns before the
            // database is opened.
            if (null == pChannelPrograms) return;

            channelDatabase.openDatabase();

            channelDatabase.deleteAllBundles();
            for (ChannelProgram channelProgram : pChannelPrograms) {
                channelDatabase.saveBundle(channelProgram);
            }

            channelDatabase.closeDatabase();
        }

    }

    private void loadChannelNames() {
        // Example: on the first call against an empty database the map stays empty and the flag
        // stays false, so the next call queries again. Once names exist, later calls skip the
        // database.
        if (!namesLoaded) {
            TreeMap<Integer, String> loadedNames = channelDatabase.channelEpgLogos();
            // A null result keeps the previous map instead of clearing it.
            if (loadedNames != null) {
                channelNames = loadedNames;
            }
            if (channelNames.size() > 0) {
                namesLoaded = true;
            }
        }
    }

    public static SFRImageInfo getChannelLogo(Context context, int channelId) {
        // Returns null when the id has no entry or maps to an empty name. Otherwise it builds
        // image info from the name through createImageInfo.
        String channelName = channelNames.get(channelId);
        SFRImageInfo imageInfo = null;
        if (TextUtils.isEmpty(channelName)) {
            if (channelNames.size() == 0) {
                // no channel names loaded yet
            }

        } else {
            imageInfo = createImageInfo(channelName);
        }

        return imageInfo;

    }

}
