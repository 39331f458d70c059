/*
 * Builds and owns the services of the application and hands them out through the ServiceProvider
 * getters. The constructor wires them in a fixed order around one shared event dispatcher, account
 * service and remote control, after reading the platform mode from PlatformModeStore. initServices
 * builds the four mode dependent services (news, channels, program guide, replay), from
 * EsgRepositories for GAIA or from a ManagerHub for WSAE. setPlatformMode reruns it, gives the new
 * channel repository to the cast manager and reloads channels for the user's subscriptions.
 * getOfferType maps the default channel page's offer id to an OfferType, and release tears the
 * services down in a fixed chain.
 */
package com.welvelia.android.mobiletv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.welvelia.android.accounts.v3.impl.AccountManagerRouter;
import com.welvelia.android.accounts.v3.impl.TokenManager;
import com.welvelia.android.auth.AccountServiceImpl;
import com.welvelia.android.auth.LocalAccountStore;
import com.welvelia.android.auth.accounts.store.AccountSyncManager;
import com.welvelia.android.auth.accounts.store.UserDataManager;
import com.welvelia.android.auth.ags.AgsToCasTokenConverter;
import com.welvelia.android.auth.provider.LoginProvider;
import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.imageloader.AbstractImageLoader;
import com.welvelia.android.connection.ConnectionPolicy;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.otg.AppEnvironment;
import com.welvelia.android.mobiletv.otg.OtgContentManager;
import com.welvelia.android.mobiletv.otg.PassportManager;
import com.welvelia.android.mobiletv.otg.StreamProtectionManager;
import com.welvelia.android.mobiletv.otg.SuggestionProvider;
import com.welvelia.android.mobiletv.pvr.AccountPvrProvider;
import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.esg.cache.ResponseCache;
import com.welvelia.android.tv.devices.DeviceServiceImpl;
import com.welvelia.android.tv.epg.service.EpgServiceImpl;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.epg.data.EpgRepository;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.hub.HubServiceFactory;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.lookup.RecordTag;
import com.welvelia.android.tv.model.lookup.TypeNotFoundException;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgProvider;
import com.welvelia.android.tv.radio.RadioServiceImpl;
import com.welvelia.android.tv.remote.discovery2.DnsDiscovery;
import com.welvelia.android.tv.remote.discovery2.ParallelDiscovery;
import com.welvelia.android.tv.root.startup.StartupTracker;
import com.welvelia.android.tv.service.AccountResolver;
import com.welvelia.android.tv.service.AccountService;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.NetworkService;
import com.welvelia.android.tv.service.OfferResolver;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.DeviceChannelService;
import com.welvelia.android.tv.service.DeviceDiscovery;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.MediaService;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.PlayerController;
import com.welvelia.android.tv.service.ProgramListService;
import com.welvelia.android.tv.service.RadioService2;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.RemoteControl;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.ServiceProvider.OfferType;
import com.welvelia.android.tv.service.StreamPlayer;
import com.welvelia.android.tv.service.StreamService;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.tv.service.VodNcCategoryService;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.service.VodService2;
import com.welvelia.android.tv.sharecast.SharecastStreamProvider;
import com.welvelia.android.tv.surcouf.SurcoufStreamProvider;
import com.welvelia.android.tv.vod.data.VodCatalogRepository;
import com.welvelia.android.tv.vodnc.provider.VodNcRepository;
import com.welvelia.android.tv.vod.VodNCItemLoader;
import com.welvelia.android.util.device.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Handling of all managers of the application.
 *
 */
public class MobileTvManager implements ServiceProvider {

    /**
     * Selects which backend initServices builds the mode dependent services from. Any value other
     * than GAIA takes the WSAE branch.
     */
    enum PlatformMode {
        WSAE,
        GAIA
    }

    /** Class logger */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(MobileTvManager.class);

    /**
     * Default platform mode
     */
    public final static PlatformMode defaultMode = PlatformMode.WSAE;

    /**
     * Kept for setPlatformMode, which passes it as the context to initServices, and for release,
     * which clears preferences with it.
     */
    private Application application;

    /**
     * Global application context.
     */
    private AppEnvironment appContext;

    /**
     * News provider service
     */
    private ProgramListService newsProvider;

    /**
     * Channel service
     */
    private ChannelService2 channelRepository;

    /**
     * Program guide service
     */
    private EpgService epgDatabase;

    /**
     * Replay service
     */
    private ReplayService replayService;

    /**
     * VOD service
     */
    private VodCatalogRepository vodCatalogService;

    /**
     * VOD NC category service
     */
    private VodNcRepository vodNcCategoryService;

    /**
     * VOD NC item service
     */
    private VodNcItemService vodNcItemService;

    /**
     * Built once in the constructor as a SuggestionProvider. Later initServices calls push new
     * sources into this object instead of replacing it.
     */
    private TvService tvService;

    /**
     * Built with this manager itself and then handed to the OTG provider. release calls its
     * release near the end of the teardown chain.
     */
    private StreamPlayer streamProtection;

    /** Connected device provider */
    private NmpOtgProvider otgProvider;

    /**
     * OTG Service
     */
    private OtgService otgService;

    /**
     * Record service
     */
    private RecordService recordService;

    /**
     * VOD 2 service
     */
    private VodService2 vodService;

    /**
     * Application global event dispatcher
     */
    private AppEventListenerRegistry dispatcher;

    /**
     * Passed to every initServices call, so the channel repository of each mode shares this one
     * session object.
     */
    private PassportService passportService;

    /**
     * Created with the HTTP client, which is still null here if creating the client failed.
     */
    private StreamService authenticator;

    private AccountResolver tokenService;

    /**
     * Combines the catalog service, authenticator and token service. It is then wrapped by the
     * account service built after it.
     */
    private AccountService accountManager;

    /**
     * Account service
     */
    private AccountService2 accountService;

    /**
     * Remote Control manager service
     */
    private RemoteControl remoteControl;

    /**
     * Cast service
     */
    private CastService castService;

    private NetworkService network;

    /**
     * This is the same object as the PlatformServices instance whose player supplies the OTG
     * source.
     */
    private PlayerController playbackService;

    private RadioService2 radioService;

    private MediaService mediaService;

    /**
     * Feature configuration
     */
    private ChannelService featureConfig;

    /**
     * Remote control and connected app provider
     */
    private DeviceDiscovery deviceDiscovery;

    /**
     * Connected device provider
     */
    private DeviceChannelService deviceService;

    /**
     * Stays null when HttpClient creation throws. getHttpClient then returns null, and every
     * service built with it receives null.
     */
    private HttpClient httpClient = null;

    /**
     * Order matters here. platformMode must be loaded before initServices switches on it. The
     * dispatcher, catalogService, authenticator and tokenService must exist before the account
     * services take them. initServices must run before SuggestionProvider reads newsProvider,
     * channelRepository, epgDatabase and replayService.
     */
    public MobileTvManager(final SFRTVApplication context) {
        // Kept because setPlatformMode rebuilds services after construction and needs a context
        // for that.
        application = context;
        appContext = new AppEnvironment(context);

        // Last used mode
        platformMode = PlatformModeStore.loadPlatformMode(context);

        // Initialise HTTP client
        try {
            // If a later line of this block throws, the client stays assigned but without the
            // policy fully applied. Only a failure in this constructor call leaves the field null.
            this.httpClient = new HttpClient(context, 5000, 20000);
            this.httpClient.setUserAgent(appContext.getAppId());
            final ConnectionPolicy policy = new ConnectionPolicy();
            policy.setUseAppSecrets(true);
            policy.setForbidWifi(false);
            policy.setForceHttpsOverWifi(false);
            this.httpClient.ensureNetwork(policy);
        } catch (final Exception e) {
            // The client stays unset when it cannot be created
        }

        // Global dispatcher, used by all classes
        AppEventListenerList dispatch = new AppEventListenerList();
        // The same list is stored as the registry and kept in dispatch for adding observers. Every
        // service built below shares it.
        dispatcher = dispatch;

        // Added before any service is built, so it is already registered when those services start
        // using the dispatcher.
        dispatch.addObserver(new StartupTracker(context, appContext));

        // Fully qualified because the field type RemoteControl is the service interface with the
        // same simple name.
        remoteControl = new com.welvelia.android.tv.remote.RemoteControl(appContext);

        passportService = new PassportManager(context);

        // All three must exist before accountManager, on the next line, takes them. catalogService
        // is a field declared at the end of the class.
        catalogService = new ResponseCache(appContext, dispatcher);
        authenticator = new AgsToCasTokenConverter(appContext, dispatcher, httpClient);
        tokenService = new LoginProvider(appContext, remoteControl, dispatcher);

        accountManager = new UserDataManager(appContext, dispatcher,
                catalogService, authenticator, tokenService);

        // The router and token manager feed AccountServiceImpl. AccountSyncManager then wraps it
        // together with the local store and accountManager to form accountService.
        final AccountManagerRouter accountManagerProxy = new AccountManagerRouter(context);
        final TokenManager tokenManager = new TokenManager(context, accountManagerProxy);
        final AccountServiceImpl accountServiceImpl =
                new AccountServiceImpl(context, tokenManager, accountManagerProxy);
        accountService = new AccountSyncManager(
                context, appContext, remoteControl, accountServiceImpl,
                LocalAccountStore.getInstance(context), accountManager, dispatcher, httpClient);

        HubServiceFactory eventListener = new HubServiceFactory(appContext);
        // Needs accountService, so this observer can only be registered after that service is
        // built.
        dispatch.addObserver(eventListener.getHubService(accountService));

        radioService = new RadioServiceImpl(appContext);

        mediaService = new SurcoufStreamProvider(appContext, accountService, dispatcher);

        // Connected device provider
        deviceService = new DeviceServiceImpl(appContext, dispatcher, accountService);

        // Init services that are mode dependent
        initServices(context, accountService, passportService);

        // VOD service
        vodCatalogService = new VodCatalogRepository(dispatcher, appContext, accountService);

        // VOD NC category service
        vodNcCategoryService = new VodNcRepository(appContext, dispatcher, accountService);

        // VOD NC item service
        vodNcItemService = new VodNCItemLoader(appContext, dispatcher, accountService);

        // Built after initServices, so it receives the current mode's news, channel, guide and
        // replay services. epgDatabase may be null here if the guide failed to build.
        tvService = new SuggestionProvider(
                context,
                newsProvider,
                channelRepository,
                epgDatabase,
                replayService,
                passportService,
                vodNcCategoryService,
                vodCatalogService);

        // This one instance supplies the OTG player and is also stored as playbackService.
        final PlatformServices platformServices = new PlatformServices(dispatcher, appContext);

        // Receives this manager while the constructor is still running, so any getter it calls now
        // only sees the fields set so far.
        streamProtection = new StreamProtectionManager(this);

        otgProvider = new NmpOtgProvider(appContext, streamProtection);

        // OTG service
        otgService = new OtgContentManager(this, platformServices.getPlayer().getOtgSource(vodCatalogService), otgProvider);

        // Record service
        recordService = new AccountPvrProvider(appContext, accountService, dispatcher, remoteControl);

        vodService = new SharecastStreamProvider(appContext, accountService, remoteControl, dispatcher);

        // Cast service provider
        castService = new ChromecastManager(dispatcher, appContext, channelRepository, MobileTV.class);

        // Assigned here rather than when created, so getPlaybackService returns null until this
        // line runs.
        playbackService = platformServices;

        // A fresh MobileTvConfig, whose answers are all fixed or chosen by offer.
        featureConfig = new MobileTvConfig();

        network = new NetworkService(context);

        // Below Lollipop only DnsDiscovery is used; newer versions get ParallelDiscovery.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Remote control and connected app provider
            deviceDiscovery = new DnsDiscovery();
        } else {
            // Remote control and connected app provider
            deviceDiscovery = new ParallelDiscovery(appContext, null);
        }
    }

    /**
     * Current application mode
     */
    private PlatformMode platformMode;

    /**
     * Update the current platform mode and rebuild the mode dependent services.
     *
     * @param mode The new mode to apply.
     */
    public void setPlatformMode(final PlatformMode mode) {
        // Does nothing when the mode is unchanged, so applying the same mode again keeps the
        // current services and preferences.
        if (platformMode != mode) {

            // passportService is always the PassportManager built in the constructor, so this
            // clearing always runs before the rebuild.
            if (passportService instanceof PassportManager) {
                ((PassportManager) passportService).clearPreferences(true);
            }

            // Apply new mode and rebuild the services using the new platform
            platformMode = mode;
            // Replaces the four mode dependent fields and pushes them into tvService. The cast
            // manager is updated on the next line.
            initServices(application, accountService, passportService);
            // The cast manager reads channels from the repository, so it is given the new one.
            ((ChromecastManager) castService).setChannelRepository(channelRepository);

            // Any ServiceException raised while listing accounts or loading channels is dropped.
            // The mode has already changed and the services are rebuilt either way.
            try {
                // Each stays null when the user has no subscription of that type, and
                // getChannelPage then receives that null.
                Subscription fixeAbonnement = null;
                Subscription mobileAbonnement = null;
                Subscription ottAbonnement = null;

                // When several subscriptions share a type, the last one listed wins. Types other
                // than MOBILE, FIXE and OTT are skipped.
                for (final Subscription rawAbonnement : accountService.listAccounts()) {
                    switch (rawAbonnement.getType()) {
                        case MOBILE:
                            mobileAbonnement = rawAbonnement;
                            break;
                        case FIXE:
                            fixeAbonnement = rawAbonnement;
                            break;
                        case OTT:
                            ottAbonnement = rawAbonnement;
                            break;
                        default:
                            break;
                    }
                }

                // Load the new channels
                channelRepository.getChannelPage(fixeAbonnement, mobileAbonnement, ottAbonnement);
            } catch (ServiceException e) {
                // Nothing
            }
        }
    }

    /**
     * Init the user services that are mode dependent.
     *
     * @param context           Current context.
     * @param accountService    Account services.
     * @param passportService   Current session.
     */
    private void initServices(final Context context, final AccountService2 accountService, final PassportService passportService) {

        // loadPlatformMode never returns null, so the constructor always leaves a value to switch
        // on here.
        switch(platformMode) {
            case GAIA:

                // Each GAIA rebuild creates a new EsgRepositories, and the channel, guide and
                // catalog repositories are all taken from it.
                EsgRepositories platform = new EsgRepositories(dispatcher, appContext);

                // Serves three fixed editorial items built from string and drawable resources
                // instead of from a backend.
                newsProvider = new ProgramListService() {
                    private final List<Edito> items = new ArrayList<>();
                    @Override
                    public List<Edito> getPrograms(final int cempId) throws ServiceException {
                        // Built on the first call and then kept. cempId is ignored, and every call
                        // returns the same mutable list, so a caller that changes it changes what
                        // later calls see.
                        if (items.size() == 0) {
                            // Build type suffix, empty in this build
                            String packagePrefix = new StringBuilder().append(context.getPackageName())
                                    .append("".contains("debug") ? ".dev" : "").toString();
                            // Each item uses its label string as both title and description. Its
                            // image uri is built from the package prefix and a drawable name
                            // string.
                            items.add(
                                    Edito.newBuilder()
                                            .setTitle(context.getString(R.string.tv_news_edito_a_label))
                                            .setDescription(context.getString(R.string.tv_news_edito_a_label))
                                            .setImageInfo(SFRImageInfo
                                                    .builder()
                                                    .setUri(AbstractImageLoader.buildResUri(
                                                            packagePrefix,
                                                            context.getString(R.string.tv_news_edito_a_drawable)))
                                                            .build())
                                            .build());
                            items.add(
                                    Edito.newBuilder()
                                            .setTitle(context.getString(R.string.tv_news_edito_b_label))
                                            .setDescription(context.getString(R.string.tv_news_edito_b_label))
                                            .setImageInfo(SFRImageInfo
                                                    .builder()
                                                    .setUri(AbstractImageLoader.buildResUri(
                                                            packagePrefix,
                                                            context.getString(R.string.tv_news_edito_b_drawable)))
                                                            .build())
                                            .build());
                            items.add(
                                    Edito.newBuilder()
                                            .setTitle(context.getString(R.string.tv_news_edito_c_label))
                                            .setDescription(context.getString(R.string.tv_news_edito_c_label))
                                            .setImageInfo(SFRImageInfo
                                                    .builder()
                                                    .setUri(AbstractImageLoader.buildResUri(
                                                            packagePrefix,
                                                            context.getString(R.string.tv_news_edito_c_drawable)))
                                                            .build())
                                            .build());
                        }
                        return items;
                    }

                    @Override
                    public void refreshPrograms() throws ServiceException {
                        // There is nothing to refresh, so the items are never rebuilt once filled.
                        return;
                    }
                };

                // The guide repository built next takes this repository, so this step must come
                // first.
                channelRepository = platform.getChannelRepository(accountService, passportService);

                // EPG manager
                try {
                    // On failure epgDatabase keeps its previous value: null on the first call, or
                    // the previous mode's service on a rebuild. The error is reported and shown,
                    // and initialisation carries on.
                    epgDatabase = platform.getReplayRepository(accountService, channelRepository);
                } catch (final EpgRepository.EpgException e) {
                    dispatcher.trackEvent(
                            Report.builder()
                                    .setType(Report.ReportType.ERROR)
                                    .setKey(Report.ReportKey.ERROR_UNCAUGHT_EXCEPTION)
                                    .setMessage(e.toString())
                                    .build());
                    // Show the error in a dedicated activity
                    final Intent intent = new Intent(context, UncaughtExceptionDialog.class);
                    // Required because context may be the Application rather than an Activity, and
                    // starting an activity from a non-Activity context needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            UncaughtExceptionDialog.extraMessageKey,
                            context.getString(R.string.error_init_nc_epg_db_init));
                    // The exception travels as an extra, which works because every Throwable is
                    // Serializable.
                    intent.putExtra(UncaughtExceptionDialog.extraThrowableKey, e);
                    context.startActivity(intent);
                }

                // Replay manager
                replayService = platform.getCatalogRepository(accountService);

                break;
            // default sits with WSAE, so any mode value not handled above falls into the hub
            // branch.
            default:
            case WSAE:
            {
                // Manager hub
                ManagerHub hub = new ManagerHub(dispatcher, appContext, accountService, passportService);

                // News provider service
                newsProvider = hub.getUniverseSync();

                // Channel service
                channelRepository = hub.getCacheManager();

                // Program guide service
                try {
                    // Built from the channelRepository assigned just above, so the guide and the
                    // channels always come from the same mode.
                    epgDatabase = new EpgServiceImpl(
                            dispatcher,
                            appContext,
                            accountService,
                            channelRepository);
                } catch (final EpgServiceImpl.InitializationException e) {
                    // Reporting and dialog work as in the GAIA branch, and epgDatabase likewise
                    // keeps its previous value.
                    dispatcher.trackEvent(
                            Report.builder()
                                    .setType(Report.ReportType.ERROR)
                                    .setKey(Report.ReportKey.ERROR_UNCAUGHT_EXCEPTION)
                                    .setMessage(e.toString())
                                    .build());
                    // Show the error in a dedicated activity
                    final Intent intent = new Intent(context, UncaughtExceptionDialog.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(
                            UncaughtExceptionDialog.extraMessageKey,
                            context.getString(R.string.error_init_nc_epg_db_init));
                    intent.putExtra(UncaughtExceptionDialog.extraThrowableKey, e);
                    context.startActivity(intent);
                }

                // Replay service
                replayService = hub.getEpgManager();

                break;
            }
        }

        // Update the suggestion sources
        if (tvService != null && tvService instanceof SuggestionProvider) {
            ((SuggestionProvider)tvService).updateSources(newsProvider, channelRepository, epgDatabase, replayService);
        }
    }

    /**
     * @return the HTTP client, or null if it could not be created
     */
    public HttpClient getHttpClient() {
        return this.httpClient;
    }

    /**
     * The type of OfferType for the current active session(s)
     *
     * @return  The offer type matching the profile of the default channel page
     */
    @Override
    public OfferType getOfferType() {
        // A null offer id throws NullPointerException, because toProfile switches on the string.
        final String profile = getChannelService().getDefaultChannelPage().getOfferId();
        return toProfile(profile);
    }

    /**
     * Retrieve the enum value matching the profile parameter.
     *
     * @param profile       The profile code to translate.
     * @return              The OfferType matching the profile code (default is BOX_FTTB_SFR).
     */
    protected OfferType toProfile(String profile) {
        // Codes must match exactly, with case. For example "profil_fusion_fixe_red_sfr" gives
        // BOX_ADSL, "virtual_profil_mobile_srr" gives MOBILE_SRR, and an unknown code such as "x"
        // gives BOX_FTTB_SFR. This method never returns BOX_ADSL_MB or BOX_FTTB_MB.
        switch (profile) {

            case "profil_fusion_default":
                return OfferType.DEFAULT;
            case "profil_ott":
                return OfferType.OTT;

            case "profil_fusion_convergent2PS":
            case "profil_fusion_fixe2PS":
                return OfferType.BOX_2P_STARBUCK_SFR;
            case "profil_fusion_convergent2P":
            case "profil_fusion_convergent_2p_fttb":
            case "profil_fusion_fixe2P":
            case "profil_fusion_fixe_2p_fttb":
                return OfferType.BOX_2P_SFR;
            case "profil_fusion_convergent_r3p":
            case "profil_fusion_convergent_ncm":
            case "profil_fusion_fixe_r3p":
            case "profil_fusion_fixe_ncm":
                return OfferType.BOX_FTTB_RED_FIBRE_SFR;
            case "profil_fusion_convergent":
            case "profil_fusion_convergent_b":
            case "profil_fusion_convergent_red_sfr":
            case "profil_fusion_fixe":
            case "profil_fusion_fixe_b":
            case "profil_fusion_fixe_red_sfr":
                return OfferType.BOX_ADSL;
            case "profil_fusion_mobile":
                return OfferType.MOBILE_SFR;
            case "virtual_profil_mobile_srr":
                return OfferType.MOBILE_SRR;
            case "profil_fusion_convergent_nc_legacy":
            case "profil_fusion_fixe_nc_legacy":
                return OfferType.BOX_FTTB_NUMERICABLE;

            // These four listed codes and every unknown code share the default result.
            case "profil_fusion_convergent_ncb":
            case "profil_fusion_fixe_ncb":
            case "profil_fusion_convergent_nc":
            case "profil_fusion_fixe_nc":
            default:
                return OfferType.BOX_FTTB_SFR;
        }
    }

    @Override
    public RecordTag getService(Class serviceClass) throws TypeNotFoundException {
        RecordTag component;
        // Classes are matched by identity, so only these exact two resolve. A subtype or any other
        // class throws TypeNotFoundException.
        if (serviceClass == AppContext.class) {
            component = appContext;
        } else {
            if (serviceClass != AppEventListenerRegistry.class) {
                throw new TypeNotFoundException(serviceClass);
            }
            component = dispatcher;
        }
        return component;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public AccountService2 getAccountService() {
        return accountService;
    }

    @Override
    public TvService getTvService() {
        return tvService;
    }

    @Override
    public AppEventListenerRegistry getEventDispatcher() {
        return dispatcher;
    }

    @Override
    public MediaService getMediaService() {
        return mediaService;
    }

    /**
     * Returns whatever initServices last built, so a caller that keeps the result holds the old
     * repository after a mode switch.
     */
    @Override
    public ChannelService2 getChannelService() {
        return channelRepository;
    }

    /**
     * May be null if the guide service failed to build in initServices.
     */
    @Override
    public EpgService getEpgService() {
        return epgDatabase;
    }

    @Override
    public PassportService getPassportService() {
        return passportService;
    }

    @Override
    public ReplayService getReplayService() {
        return replayService;
    }

    @Override
    public RecordService getRecordService() {
        return recordService;
    }

    @Override
    public RadioService2 getRadioService() {
        return radioService;
    }

    @Override
    public VodService getVodCatalogService() {
        return vodCatalogService;
    }

    @Override
    public VodNcCategoryService getVodNcCategoryService() {
        return vodNcCategoryService;
    }

    @Override
    public VodNcItemService getVodNcItemService() {
        return vodNcItemService;
    }

    @Override
    public OtgService getOtgService() {
        return otgService;
    }

    @Override
    public DeviceDiscovery getDeviceDiscovery() {
        return deviceDiscovery;
    }

    @Override
    public VodService2 getVodService() {
        return vodService;
    }

    @Override
    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    @Override
    public StreamPlayer getStreamProtection() {
        return streamProtection;
    }

    @Override
    public CastService getCastService() {
        return castService;
    }

    @Override
    public PlayerController getPlaybackService() {
        return playbackService;
    }

    @Override
    public DeviceChannelService getDeviceService(){
        return deviceService;
    }

    @Override
    public ChannelService getFeatureConfig(){
        return featureConfig;
    }

    @Override
    public NetworkService getNetwork() {
        return network;
    }

    @Override
    public void release(){

        // Resets the DRM manager of the current item before any other teardown. Any exception here
        // is swallowed so teardown continues, including a failed cast when the item is not a
        // ContentSessionManager, or a null item.
        try {
            if (getPlaybackService() != null){
                ((ContentSessionManager)getPlaybackService().getCurrentItem()).getDrmManager(false).reset();
            }
        } catch(Exception e) {
            // Ignored
        }

        // Every step runs even when an earlier one throws, and Prefs.clearPrefs always runs.
        // A ServiceException is then ignored; runtime exceptions propagate to the caller.
        try {
            // Each step sits in the finally block of the one before, so they run in this order:
            // tv, channel cache, guide, VOD catalog, VOD NC categories, OTG, records, stream
            // protection, preferences. If several steps throw, the exception from the later step
            // replaces the earlier one, so only the last one reaches the catch below.
            try {
                if (getTvService() != null){
                    getTvService().release();
                }
            } finally {
                try {
                    if (getChannelService() != null){
                        getChannelService().clearCache();
                    }
                } finally {
                    try {
                        if(getEpgService() != null){
                            getEpgService().release();
                        }
                    } finally {
                        try {
                            if(getVodCatalogService() != null){
                                getVodCatalogService().clearState();
                            }
                        } finally {
                            try {
                                if(getVodNcCategoryService() != null) {
                                    getVodNcCategoryService().clearCache(true);
                                }
                            } finally {
                                try {
                                    if(getOtgService() != null) {
                                        getOtgService().release();
                                    }
                                } finally {
                                    try {
                                        if(getRecordService() != null) {
                                            getRecordService().clearRecords();
                                        }
                                    } finally {
                                        try {
                                            if(getStreamProtection() != null){
                                                getStreamProtection().release();
                                            }
                                        } finally {
                                            Prefs.clearPrefs(application, false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (ServiceException e) {
            // Ignored
        }
    }

    /**
     * Service providing information about catalog contracts.
     */
    private OfferResolver catalogService;
}
