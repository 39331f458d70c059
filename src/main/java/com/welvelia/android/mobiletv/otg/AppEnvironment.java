/*
 * Builds and serves the app-wide AppContext: identity strings for the app and device, the current
 * network type, an HTTP client, a storage path and a set of service configuration objects. The
 * constructor first composes the static user-agent string from the version name, manufacturer and
 * model, form factor and OS release, then fills the configuration fields from AppConfig2,
 * ConfigStrings and literals. After that, the getters return those same instances. The launch
 * count and the program details are loaded lazily and cached in fields, while the storage path and
 * the HTTP client are rebuilt on every call.
 */
package com.welvelia.android.mobiletv.otg;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import okhttp3.TlsVersion;
import okhttp3.OkHttpClient;

import com.welvelia.android.auth.AccountFlags;
import com.welvelia.android.common.util.TlsSocketFactory;
import com.welvelia.android.device.build.BuildInfo;
import com.welvelia.android.mobiletv.AppConfig;
import com.welvelia.android.mobiletv.AppConfig2;
import com.welvelia.android.mobiletv.PlatformModeStore;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.epg.service.EpgConfig;
import com.welvelia.android.tv.hub.HubItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.lookup.ModelNotFoundException;
import com.welvelia.android.tv.model.lookup.RecordKey;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.surcouf.SurcoufParams;
import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;
import com.welvelia.android.util.device.Prefs;
import com.welvelia.android.util.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppEnvironment implements AppContext {

    private static final Logger LOG = LoggerFactory.getLogger(AppEnvironment.class);

    /**
     * Keeps this placeholder until an AppEnvironment is constructed; being static, each new
     * instance overwrites it for all readers, and getAppId returns it.
     */
    public static String userAgent = "MobileTV - undef - undef - undef - Android OS undef";

    /**
     * Null means the launch count has not been read yet; resetSession puts it back to null so the
     * next getVersionCode reloads it.
     */
    private Integer cachedLaunchCount = null;
    private SFRTVApplication application;

    private ProviderDescriptor providerDescriptor;
    private ApiEndpoints apiEndpoints;
    private EpgConfig epgConfig;
    private PairInfo pairInfo;
    private SurcoufParams surcoufParams;
    private StreamInfo streamInfo;
    private AccountProfile accountProfile;
    private AssetInfo assetInfo;
    private ChannelMetadata channelMetadata;
    private ProgramDetails2 programDetails;
    private ProgramInfo2 programInfo;
    private TitleInfo titleInfo;
    private SessionInfo sessionInfo;
    private ServiceUrls serviceUrls;
    private ContentInfo contentInfo;
    private ParentalInfo parentalInfo;
    private BoxInfo boxInfo;
    private ProviderInfo providerInfo;

    private HubItem hubItem;
    private AccountFlags accountFlags;

    /**
     * The application must be assigned before buildUserAgent runs, since getCountry, getLocale and
     * the tablet check all go through it; initConfigs also needs it for the restart margins and
     * the app key.
     */
    public AppEnvironment(SFRTVApplication application) {
        this.application = application;
        buildUserAgent();
        initConfigs();
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public String getAppId() {
        return userAgent;
    }

    @Override
    public String getDeviceId() {
        // Falls back to this fixed value whenever DeviceId throws DeviceIdException.
        String deviceId = "12345678";
        try {
            deviceId = DeviceId.getDeviceId(application);
        } catch (DeviceIdException e) {
            // Ignore
        }
        return deviceId;
    }

    @Override
    public String getUserToken() {
        // Returns the Android release string, which buildUserAgent also appends after "Android
        // OS".
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getLocale() {
        String deviceModel = "undef";
        try {
            // Any exception from the manufacturer lookup leaves the result as "undef".
            deviceModel = BuildInfo.getManufacturerOrThrow() + " " + Build.MODEL;
        } catch (Exception e) {
            // Ignore
        }
        return deviceModel;
    }

    @Override
    public String getCountry() {
        String versionName = null;
        try {
            PackageInfo info = getApplication().getPackageManager()
                    .getPackageInfo(getApplication().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            // Ignore
        }
        // Yields "7.2" both when the package lookup fails and when the package has no versionName.
        return (versionName == null) ? "7.2" : versionName;
    }

    @Override
    public OfferType getSessionId() {
        return OfferType.SFR_TV;
    }

    @Override
    public SFRCommonType.NetworkType getPlatformType() {
        int networkType = NetworkUtils.getConnectionType(application);
        // Any of the low four bits marks a mobile connection, 5 being LTE
        if ((networkType & 0xf) != 0) {
            // Worked cases: a type of 5 gives 5 & 0xf = 5, so MOBILE_4G; a type of 3 gives
            // MOBILE_3G; 0 falls through to WIFI, and so does 16, whose low four bits are zero.
            return networkType == 5 ?
                    SFRCommonType.NetworkType.MOBILE_4G :
                    SFRCommonType.NetworkType.MOBILE_3G;
        }
        return SFRCommonType.NetworkType.WIFI;
    }

    @Override
    public OkHttpClient getCatalog() {

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        // Connect, read and write timeouts are each 10 seconds, and redirects are followed both
        // within a scheme and between http and https.
        okHttpBuilder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true);

        // Connection Spec
        okhttp3.ConnectionSpec MODERN_TLS = new okhttp3.ConnectionSpec.Builder(okhttp3.ConnectionSpec.MODERN_TLS)
                .tlsVersions(AppConfig.TLS_VERSIONS.toArray(new TlsVersion[0]))
                .cipherSuites(AppConfig.CIPHERS.toArray(new okhttp3.CipherSuite[0]))
                .build();
        // Listing CLEARTEXT beside the restricted TLS spec keeps plain http requests working;
        // https connections use only the TLS versions and cipher suites in AppConfig.
        List<okhttp3.ConnectionSpec> connectionSpecs = Arrays.asList(okhttp3.ConnectionSpec.CLEARTEXT, MODERN_TLS);
        okHttpBuilder.connectionSpecs(connectionSpecs);

        // Pre-Lollipop devices need TLS 1.1/1.2 enabled explicitly
        boolean enableTlsCompat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH &&
                (AppConfig.TLS_VERSIONS.contains(TlsVersion.TLS_1_1) ||
                        AppConfig.TLS_VERSIONS.contains(TlsVersion.TLS_1_2));
        // The custom socket factory is installed only on API levels from JELLY_BEAN up to, but not
        // including, KITKAT_WATCH, and only when AppConfig asks for TLS 1.1 or 1.2. Other devices
        // keep OkHttp's default factory.
        if (enableTlsCompat) {
            try {
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory(factory, trustManager) needs the single X509 trust
                // manager that backs the factory. Any other shape throws here, the catch below
                // swallows it, and the builder keeps its default socket factory.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                okHttpBuilder.sslSocketFactory(
                        new TlsSocketFactory(AppConfig.TLS_VERSIONS, AppConfig.CIPHERS, trustManagers), trustManager
                );
            } catch (Exception e) {
                // Ignore
            }
        }

        // Each call creates a fresh builder and so a separate client, with its own connection pool
        // and dispatcher.
        return okHttpBuilder.build();
    }

    @Override
    public void setLoggingEnabled(boolean enabled) {
        // Writes the same "firstLaunch" preference that isLoggedIn reads, so a value stored here
        // is returned there.
        Prefs.putBoolean(application, "firstLaunch", enabled);
    }

    @Override
    public boolean isLoggedIn() {
        // Returns true until setLoggingEnabled has stored a value.
        return Prefs.getBoolean(application, "firstLaunch", true);
    }

    @Override
    public void resetSession() {
        cachedLaunchCount = null;
    }

    @Override
    public int getVersionCode() {
        if (cachedLaunchCount == null) {
            // Reads the NPS launch count from the store preferences once and serves the cached
            // value until resetSession clears it.
            cachedLaunchCount = StorePreferencesHelper.getInstance().getNpsLaunchCount(application);
        }
        return cachedLaunchCount;
    }

    @Override
    public boolean isDebugEnabled() {
        return AppConfig2.legacyAndroid;
    }

    @Override
    public RecordKey getService(Class serviceClass) throws ModelNotFoundException {
        RecordKey service;
        // Matches by class identity, not by assignability, so a subclass of any of these types
        // falls through to ModelNotFoundException.
        if (serviceClass == ProviderDescriptor.class) {
            service = providerDescriptor;
        } else if (serviceClass == EpgConfig.class) {
            service = epgConfig;
        } else if (serviceClass == ApiEndpoints.class) {
            service = apiEndpoints;
        } else if (serviceClass == SurcoufParams.class) {
            service = surcoufParams;
        } else if (serviceClass == HubItem.class) {
            service = hubItem;
        } else if (serviceClass == AccountFlags.class) {
            service = accountFlags;
        } else {
            // Classes other than the six listed throw here. The six listed are assigned in
            // initConfigs, so after construction they return non-null objects.
            throw new ModelNotFoundException(serviceClass);
        }
        return service;
    }

    @Override
    public PairInfo getPairInfo() {
        return pairInfo;
    }

    @Override
    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    @Override
    public AccountProfile getAccountProfile() {
        return accountProfile;
    }

    @Override
    public AssetInfo getAssetInfo() {
        return assetInfo;
    }

    @Override
    public ChannelMetadata getChannelMetadata() {
        return channelMetadata;
    }

    @Override
    public ProgramDetails2 getProgramDetails() {
        // Loads the last saved configuration on first use. If loading throws, the field stays null
        // and the next call tries again.
        if (programDetails == null) {
            try {
                programDetails = SettingsStore.getLastSeaConfiguration(application);
            } catch (Exception e) {
                // Ignore
            }
        }
        return programDetails;
    }

    @Override
    public void setProgramDetails(ProgramDetails2 details) {
        programDetails = details;
        // Updates the in-memory copy and the persisted copy together, so a later lazy load in
        // getProgramDetails returns the same details.
        SettingsStore.setLastSeaConfiguration(application, details);
    }

    @Override
    public ProgramInfo2 getProgramInfo() {
        return programInfo;
    }

    @Override
    public TitleInfo getTitleInfo() {
        return titleInfo;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public ServiceUrls getServiceUrls() {
        return serviceUrls;
    }

    @Override
    public UserInfo getUserInfo() {

        // The removable-storage check uses Environment.isExternalStorageRemovable(File), which
        // exists only from Lollipop on, so older devices go straight to the default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                if (PlatformModeStore.isDownloadStorageSetting(application)) {

                    File[] externalFilesDirs = application.getExternalFilesDirs(null);

                    if (externalFilesDirs != null && externalFilesDirs.length > 0) {
                        // Returns the first directory that is non-null, removable and mounted. If
                        // none qualifies, or anything throws, control reaches the default storage
                        // below.
                        for (File externalFilesDir : externalFilesDirs) {
                            if (externalFilesDir != null && Environment.isExternalStorageRemovable(externalFilesDir) &&
                                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(externalFilesDir))) {
                                return UserInfo.builder()
                                        .storagePath(externalFilesDir.getAbsolutePath()).build();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Fall back to the default storage below
            }
        }

        // Compatibility mode
        File externalFilesDir;
        // With primary external storage mounted, the app's external files directory is used;
        // otherwise the internal files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            externalFilesDir = application.getApplicationContext().getExternalFilesDir(null);
        } else {
            externalFilesDir = application.getApplicationContext().getFilesDir();
        }

        // getExternalFilesDir can return null even when storage reports mounted, so the internal
        // files directory is tried next, and the fixed path is a last resort.
        if (externalFilesDir == null) {
            externalFilesDir = application.getApplicationContext().getFilesDir();
            if (externalFilesDir == null) {
                // The directory is created here because nothing else is shown creating it before
                // its path is handed out.
                externalFilesDir = new File("/data/data/com.welvelia.android.mobiletv/files/");
                externalFilesDir.mkdirs();
            }
        }

        // The path is worked out again on each call, so a card inserted or removed between calls
        // changes the result.
        return UserInfo.builder().storagePath(externalFilesDir.getAbsolutePath()).build();
    }

    @Override
    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    @Override
    public ParentalInfo getParentalInfo() {
        return parentalInfo;
    }

    @Override
    public BoxInfo getBoxInfo() {
        return boxInfo;
    }

    @Override
    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }

    private void buildUserAgent() {
        String appVersion = getCountry();
        // Hyphens in the manufacturer and model are turned into spaces so that the only hyphens
        // left are the " - " separators between fields.
        String model = getLocale().replace('-', ' ');
        String formFactor = SystemBarPadding.isTablet(application.getApplicationContext()) ? "tablette" : "mobile";
        String osVersion = "Android OS " + getUserToken();
        // Example: version "7.2", model "Maker Tab-2", a tablet and release "9" give "MobileTV -
        // 7.2 - Maker Tab 2 - tablette - Android OS 9".
        userAgent = "MobileTV - " + appVersion + " - " + model + " - " + formFactor + " - " + osVersion;
    }

    private void initConfigs() {

        // getService returns this object for ProviderDescriptor, with its keys copied from
        // AppConfig2.
        providerDescriptor = new ProviderDescriptor();
        providerDescriptor.ap3Key = AppConfig2.ap3Key;
        providerDescriptor.wbuKey = AppConfig2.wbuKey;
        providerDescriptor.weuKey = AppConfig2.weuKey;
        providerDescriptor.wedKey = AppConfig2.wedKey;
        providerDescriptor.wiuKey = AppConfig2.wiuKey;
        providerDescriptor.wesuKey = AppConfig2.wesuKey;
        providerDescriptor.wsuKey = AppConfig2.wsuKey;

        apiEndpoints = new ApiEndpoints();
        // getService returns these endpoints for ApiEndpoints, and they carry the same AppConfig2
        // version string as epgConfig and programInfo.
        apiEndpoints.gaiaVersion = "v1";
        apiEndpoints.gaiaUrl = "http://ws-gaia.tv.provider.example/gaia/rest/";
        apiEndpoints.versionString = AppConfig2.versionString;
        apiEndpoints.searchUrl = "search.tvguide.example/Search.svc/";
        apiEndpoints.imageBaseUrl = "http://tvimages.tvguide.example/epg/";
        apiEndpoints.programGuideUrl = "http://wsprogramguide.tvguide.example";
        apiEndpoints.epgDbUrl = "http://wsprogramguide.tvguide.example/ProgramGuide.svc/1.5/downloadEpgDb/1";

        epgConfig = new EpgConfig();
        epgConfig.environment = EpgConfig.Environment2.PROD;
        epgConfig.apiVersion = AppConfig2.versionString;
        epgConfig.searchUrl = "search.tvguide.example/Search.svc/";
        epgConfig.programGuideUrl = "programguide.tvguide.example/ProgramGuide.svc/";

        pairInfo = new PairInfo();
        pairInfo.ap6Key = AppConfig2.ap6Key;
        // The CKP value comes from ConfigStrings at construction time, as do the ConfigStrings
        // values looked up further down.
        pairInfo.ckp = ConfigStrings.lookupString("CKP");

        surcoufParams = new SurcoufParams();
        surcoufParams.token = AppConfig2.rbuKey;
        // The restart margins are read once here, so later changes in PlatformModeStore are not
        // picked up until a new instance is built.
        surcoufParams.offsetStartMinutes = PlatformModeStore.getRestartMarginStart(application);
        surcoufParams.offsetEndMinutes = PlatformModeStore.getRestartMarginEnd(application);
        // Registers these stream format names with the parameters, in the order given.
        surcoufParams.addUrls("HSS_PR", "HLS_ENC_NOAUDIOONLY", "DASH", "SMOOTH", "SMOOTH_ENC", "HLS_ENC", "HLS");

        streamInfo = new StreamInfo();
        streamInfo.commerceUrl = AppConfig2.commerceUrl;
        streamInfo.catalogUrl = "http://cv.pfd.provider.example";
        streamInfo.mainStoreImagesUrl = "http://cv.pfd.provider.example/wcsstore/MainStore/images/catalog";
        streamInfo.infinityStoreImagesUrl = "http://cv.pfd.provider.example/wcsstore/CanalInfinityStore/images/catalog";
        streamInfo.neoStoreImagesUrl = "http://cv.pfd.provider.example/wcsstore/NeoStore/images/catalog";
        streamInfo.catalogKey = AppConfig2.catalogKey;
        streamInfo.mainStoreId = "198659";
        streamInfo.mainCatalogId = "195500";
        streamInfo.infinityStoreId = "43149";
        streamInfo.infinityCatalogId = "35501";
        streamInfo.neoStoreId = "272195";
        streamInfo.neoCatalogId = "286005";
        streamInfo.extraStoreId = "412761";
        streamInfo.extraCatalogId = "396007";
        streamInfo.purchaseUrl = AppConfig2.purchaseUrl;
        streamInfo.rentalUrl = AppConfig2.rentalUrl;
        streamInfo.playbackUrl = AppConfig2.playbackUrl;
        streamInfo.rightsUrl = AppConfig2.rightsUrl;
        // DASH is set as the preferred protocol and Smooth Streaming as the fallback.
        streamInfo.preferredProtocol = SFRStream.Protocol.DASH;
        streamInfo.fallbackProtocol = SFRStream.Protocol.SS;

        // The NC VOD addresses and the key of its cache database are AppConfig2's NC keys.
        accountProfile = AccountProfile.builder().authUrl(AppConfig2.authUrl).profileUrl(AppConfig2.profileUrl)
                .accountUrl(AppConfig2.nscBuKey)
                .serviceKey(AppConfig2.serviceKey).accessKey(AppConfig2.accessKey).clientId(AppConfig2.clientId)
                .clientSecret(AppConfig2.clientSecret).realm(AppConfig2.realm)
                .vodBaseUrl(AppConfig2.nsvBuKey).catalogUrl(AppConfig2.nsvCaKey).searchUrl(AppConfig2.nsmSeKey)
                .tilesUrl(AppConfig2.nsdvBuKey).databaseKey(AppConfig2.nsvDpKey).build();

        // Fixed anonymous credentials and service path for the asset service.
        assetInfo = new AssetInfo();
        assetInfo.servicePath = "1.5";
        assetInfo.userName = "anonymous";
        assetInfo.password = "undefined";

        channelMetadata = new ChannelMetadata();
        channelMetadata.pmu = ConfigStrings.lookupString("PMU");
        channelMetadata.pmun = ConfigStrings.lookupString("PMUN");
        channelMetadata.pmuns = ConfigStrings.lookupString("PMUNS");
        channelMetadata.pmk = ConfigStrings.lookupString("PMK");
        channelMetadata.pmi = ConfigStrings.lookupString("PMI");

        programInfo = new ProgramInfo2();
        programInfo.versionString = AppConfig2.versionString;
        programInfo.channelsPageUrl = "http://www.provider.example/box-internet/television-box-tv-fibre/tv-chaines.html";
        programInfo.channelsUrl = AppConfig2.channelsUrl;
        programInfo.logosUrl = AppConfig2.logosUrl;
        programInfo.thumbnailsUrl = AppConfig2.thumbnailsUrl;
        programInfo.loginUrl = AppConfig2.ncAuthKey;
        programInfo.profileTokenUrl = AppConfig2.ncAuthPtkKey;

        titleInfo = new TitleInfo();
        titleInfo.titleUrl = AppConfig2.titleUrl;
        titleInfo.titleKey = AppConfig2.titleKey;

        // The session info holds only the NSEI string from ConfigStrings.
        sessionInfo = SessionInfo.builder().nsei(ConfigStrings.lookupString("NSEI")).build();

        // DRM settings: the addresses and identifiers come from AppConfig2, and the opvault data
        // is passed as a raw resource id rather than loaded here.
        serviceUrls = ServiceUrls.builder().serverUrl(AppConfig2.drmServerUrl).provisioningUrl(AppConfig2.drmProvisioningUrl)
                .licenseUrl(AppConfig2.drmLicenseUrl).operatorId(AppConfig2.drmOperatorId)
                .portalUrl(AppConfig2.drmPortalUrl).customerId(AppConfig2.drmCustomerId)
                .applicationId(AppConfig2.drmApplicationId).opvaultResource(R.raw.opvault)
                .sdkVersion("CPAK_3.1.4.6_2.8.0_2")
                .platform("Android").build();

        contentInfo = new ContentInfo();
        contentInfo.commerceUrl = AppConfig2.commerceUrl;
        // Fixed store and catalog identifiers for content, separate from the several store and
        // catalog pairs held by streamInfo.
        contentInfo.storeId = "10251";
        contentInfo.catalogId = "11151";
        contentInfo.serviceKey = AppConfig2.serviceKey;

        parentalInfo = new ParentalInfo();
        // The bind action string and the enabled flag are fixed at construction.
        parentalInfo.bindAction = "com.welvelia.android.tv.remote.BIND_RC_SERVICE";
        parentalInfo.enabled = true;

        boxInfo = new BoxInfo();
        // Page size is fixed at 15.
        boxInfo.pageSize = 15;

        hubItem = new HubItem();
        // getService returns this HubItem for HubItem.class; its label is set to a fixed host and
        // port.
        hubItem.label = "http://203.0.113.10:4361";

        accountFlags = new AccountFlags();
        accountFlags.primary = false;
        accountFlags.secondary = false;
        // getService returns these flags for AccountFlags: primary and secondary off, locked on.
        accountFlags.locked = true;

        providerInfo = new ProviderInfo();
        // Built by joining the CBU string, the application's app key and "/conf/radios/".
        providerInfo.radiosConfigUrl = ConfigStrings.lookupString("CBU") + application.getAppKey() + "/conf/radios/";

    }

}
