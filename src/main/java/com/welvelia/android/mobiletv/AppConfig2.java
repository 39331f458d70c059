/*
 * Holds process-wide settings as static fields: stage and device choices copied from AppConfig,
 * flags derived from the running Android SDK level, fixed sizes and addresses, and many strings
 * fetched by name from ConfigStrings. Initial values come from class initialization, which runs
 * the field initializers and the two static blocks in source order, so a field can rely only on
 * those declared above it. Final fields are fixed once the class is loaded, while the non-final
 * ones can be reassigned by other code afterward.
 */
package com.welvelia.android.mobiletv;

import android.os.Build;
import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.mobiletv.config.ConfigStrings;

public class AppConfig2
{
    public enum DeviceModel {IPHONE , GPHONE, STARBUCK};
	public enum BackendStage {MOCK, PP, DEV, LOKI, PROD};
	public enum PlaybackEnvironment {DEV, PROD};
	public enum ServiceStage {MOCK, QLF, PP, PROD };
	public enum ServerEnvironment {DEV, PP, PROD};
	public enum Environment2 {DEV, PP, PROD};
    public enum ReleaseChannel {PROD, BETA, RECETTE};
    public enum CachingMode {FREEBASE, NCDN_FREEBASE_CACHING, TMDB};

    /**
     * Snapshot of AppConfig.DEVICE taken when this class initializes; because the field is final,
     * a later change to AppConfig.DEVICE is not seen here.
     */
    public static final DeviceModel deviceModel = AppConfig.DEVICE;
    public static final boolean apiAtLeast4 = AndroidVersion.getSdkVersion() >= 4;
    /**
     * Picks 8 on SDK 9 or newer and 3 otherwise; for example, SDK 8 gives 3 and SDK 10 gives 8.
     */
    public static final int sdkDependentLimit = AndroidVersion.getSdkVersion() >= 9 ? 8 : 3;
    public static final boolean apiAtLeast9 = AndroidVersion.getSdkVersion() >= 9;
    public static final boolean apiAtLeast9Secondary = AndroidVersion.getSdkVersion() >= 9;
    public static final boolean apiAtLeast14 = AndroidVersion.getSdkVersion() >= 14;
    /**
     * True only when the SDK is 14 or newer. apiAtLeast14 is declared above, so it is already set
     * when this expression runs, and the result always equals apiAtLeast14.
     */
    public static final boolean apiAtLeast14Combined = AndroidVersion.getSdkVersion() >= 14 && apiAtLeast14;
    public static final String versionString = "1.5";
    /**
     * Joins the looked-up DDU string with a version suffix; if the lookup returned null, Java
     * concatenation would produce the text null followed by 6.1.
     */
    public static final String userAgentV61 = ConfigStrings.lookupString("DDU") + "6.1";
    public static final String userAgentV43 = ConfigStrings.lookupString("DDU") + "4.3";
    /**
     * Not final: it is set here and then set again by the last static block below, so it ends up
     * holding that later lookup's result.
     */
    public static String ckpKey = ConfigStrings.lookupString("CKP");
    public static String pendingToken = null;
    public static boolean pendingFlag = false;
	/**
	 * Reads the platform constant directly rather than going through AndroidVersion; this is true
	 * on SDK 18 and below, since KITKAT is 19.
	 */
	public static final boolean legacyAndroid = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
	public static final String probeUrl = "http://cdn.media.example/tv/prob/2Mo.dat";
    /**
     * Decimal count: 2,000,000 rather than 2,097,152.
     */
    public static final int probeSizeBytes = 2000000;
    public static final int pageSize = 250;
    /**
     * Decimal 64,000, not 65,536.
     */
    public static final int bufferSize = 64000;

	/**
	 * Mutable default; other code can switch it to FREEBASE or TMDB at runtime.
	 */
	public static CachingMode cachingMode = CachingMode.NCDN_FREEBASE_CACHING;
    public static boolean enabledFlag = true;
	
    // Keys
	public static final String ruKey = ConfigStrings.lookupString("RU");
	public static final String ncAuthKey = ConfigStrings.lookupString("NCAUTH");
	public static final String ncAuthPtkKey = ConfigStrings.lookupString("NCAUTHPTK");
	public static final String nscKey =  ConfigStrings.lookupString("NSC");
	public static final String aasKey =  ConfigStrings.lookupString("AAS");
	public static final String asiKey =  ConfigStrings.lookupString("ASI");

    /**
     * Each lookup runs once during class initialization, in declaration order. An exception thrown
     * by ConfigStrings.lookupString here would make initialization of the whole class fail.
     */
    public static final String npDcuKey = ConfigStrings.lookupString("NPDCU");
    public static final String npLsuKey = ConfigStrings.lookupString("NPLSU");
    public static final String npDiuKey = ConfigStrings.lookupString("NPDIU");
    public static final String npEtuKey = ConfigStrings.lookupString("NPETU");
    public static final String npEcuKey = ConfigStrings.lookupString("NPECU");
    public static final String npSuKey = ConfigStrings.lookupString("NPSU");
    public static final String npSduKey = ConfigStrings.lookupString("NPSDU");
    public static final String nsvDpKey = ConfigStrings.lookupString("NSVDP");
    public static final String nsvBuKey = ConfigStrings.lookupString("NSVBU");
    public static final String nsvCaKey = ConfigStrings.lookupString("NSVCA");
    public static final String nsmSeKey = ConfigStrings.lookupString("NSMSE");
    public static final String nscBuKey = ConfigStrings.lookupString("NSCBU");
    public static final String nsdvBuKey = ConfigStrings.lookupString("NSDVBU");

	public static final String boxOfficeImagesUrl = "http://images-a.media.example/";
	        public static final String epgImagesUrl = "http://images-b.media.example/epg/";

    public static final boolean legacyVp9 = false;

    public static final String cauKey = ConfigStrings.lookupString("CAU");

    /**
     * These five copy AppConfig's stage and environment choices at class initialization. They are
     * non-final, so they can be reassigned later without affecting AppConfig.
     */
    public static ServiceStage environment = AppConfig.SERVICE_STAGE;
    public static BackendStage backendStage = AppConfig.BACKEND_STAGE;
    public static PlaybackEnvironment playbackEnvironment = AppConfig.PLAYBACK_ENV;
    public static ServerEnvironment serverEnvironment = AppConfig.SERVER_ENV;
    public static Environment2 buildEnvironment = AppConfig.STREAMING_MODE;

    static {
        DeviceFamily deviceFamily = (deviceModel != null && deviceModel != DeviceModel.GPHONE) ? (deviceModel == DeviceModel.IPHONE ? DeviceFamily.IPHONE : deviceModel == DeviceModel.STARBUCK ? DeviceFamily.STARBUCK : DeviceFamily.GPHONE) : DeviceFamily.GPHONE;
    }

    enum DeviceFamily {IPHONE , GPHONE, STARBUCK};

    public static final String ap3Key = ConfigStrings.lookupString("AP3");
    public static final String wl3Key = ConfigStrings.lookupString("WL3");
    public static final String wp3Key = ConfigStrings.lookupString("WP3");
    public static final String ap4Key = ConfigStrings.lookupString("AP4");
    public static final String wl4Key = ConfigStrings.lookupString("WL4");
    public static final String wp4Key = ConfigStrings.lookupString("WP4");
    public static final String ap6Key = ConfigStrings.lookupString("AP6");
    public static final String wl6Key = ConfigStrings.lookupString("WL6");
    public static final String wp6Key = ConfigStrings.lookupString("WP6");

    public static final String wbuKey = ConfigStrings.lookupString("WBU");
    public static final String wsuKey = ConfigStrings.lookupString("WSU");
    public static final String weuKey = ConfigStrings.lookupString("WEU");
    public static final String wedKey = ConfigStrings.lookupString("WEDU");
    public static final String wesuKey = ConfigStrings.lookupString("WESU");
    public static final String wiuKey = ConfigStrings.lookupString("WIU");
    public static final String wstuKey = ConfigStrings.lookupString("WSTU");

    public static final String cvbuKey = ConfigStrings.lookupString("CVBU");
    public static final String cvibuKey = ConfigStrings.lookupString("CVIBU");
    public static final String cvidKey = ConfigStrings.lookupString("CVIDU");
    public static final String cvicKey = ConfigStrings.lookupString("CVICU");
    public static final String cvinKey = ConfigStrings.lookupString("CVINU");

    /**
     * A constant null, so any code that reads it must handle null.
     */
    public static final String fallbackKey = null;

    public static final String idA = "874895";
    public static final String idB = "883055";
    /**
     * Unlike idA and idB, idC and idD are non-final and can be changed at runtime.
     */
    public static String idC = "1034891";
    public static String idD = "1097558";

    public static final String winuKey = ConfigStrings.lookupString("WINU");

    public static final String rbuKey = ConfigStrings.lookupString("RBU");

    // Re-read after the other keys have been loaded
    static {
        // Runs after every field initializer above, so this second lookup replaces the value from
        // the ckpKey declaration. pendingToken and pendingFlag are reset to the same defaults they
        // were declared with.
        ckpKey = ConfigStrings.lookupString("CKP");
        pendingToken = null;
        pendingFlag = false;
    }

    /**
     * Read by AppEnvironment. The tree holds no value for these (which of the hidden keys above
     * holds each one is not known), so they stay null unless set before AppEnvironment is built.
     */
    public static String commerceUrl, catalogKey, purchaseUrl, rentalUrl, playbackUrl, rightsUrl;
    public static String authUrl, profileUrl, serviceKey, accessKey, clientId, clientSecret, realm;
    public static String channelsUrl, logosUrl, thumbnailsUrl, titleUrl, titleKey;
    public static String drmServerUrl, drmProvisioningUrl, drmLicenseUrl, drmOperatorId, drmPortalUrl, drmCustomerId, drmApplicationId;

}
