/*
 * Routes every OTG operation to one of two providers, an ExoPlayer-based one and the NMP one, and
 * starts or stops their transfers as network conditions change. Calls about one item pick the
 * provider from the runtime type of the content or stream. Calls that cover all content use mode
 * instead, which init() derives from the offer type; until init() has run, those calls throw or do
 * nothing. Network changes arrive through a download-setting observer and a Wi-Fi broadcast
 * receiver, and both feed handleNetworkState. That method stores the state, then either runs
 * resumeTransfers or applies a STOPPED status.
 */
package com.welvelia.android.mobiletv.otg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.welvelia.android.mobiletv.PlatformModeStore;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGDownloadInfo;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgContent;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgException;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgProvider;
import com.welvelia.android.tv.root.helpers.SettingsStore.Callback;
import com.welvelia.android.tv.root.helpers.SettingsStore.SettingObserver;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.OtgService.ObservableValue;
import com.welvelia.android.tv.service.OtgService.OtgCallback;
import com.welvelia.android.tv.service.OtgService.OtgException;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.ServiceProvider.OfferType;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy to OTG service
 */
public class OtgContentManager implements OtgService {

    /**
     * Selects which providers serve the mode-wide calls. init() is the only place that sets mode,
     * and it assigns only EXO_ONLY or EXO_AND_NMP, so the NMP_ONLY branches elsewhere are reached
     * only if that mapping changes.
     */
    private enum ProviderMode {
        EXO_ONLY,
        NMP_ONLY,
        EXO_AND_NMP
    }

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(OtgContentManager.class);
    private final Context context;

    private ServiceProvider appConfig;

    /**
     * Set once by initNmpProvider and never cleared. getOtgContentForQuality uses it to skip
     * asking NMP for its status when NMP was never bound.
     */
    private boolean nmpInitialized = false;
    private com.welvelia.android.tv.exoplayer.otg.OtgContentManager exoPlayerProvider;

    private NmpOtgProvider nmpProvider;

    /**
     * Stays null until the first init() call with a new offer type. Each mode-dependent method
     * checks for null first.
     */
    private ProviderMode mode;

    /**
     * Non-null exactly while registered: registerWifiReceiver sets it and release clears it after
     * unregistering, so init() can register again after release.
     */
    private BroadcastReceiver wifiStateReceiver;

    /**
     * Last setting value passed to handleNetworkState. The Wi-Fi receiver reuses it because a
     * Wi-Fi broadcast does not carry it.
     */
    private boolean streamingEnabled = false;

    private boolean mobileNetworkAvailable = false;
    private boolean wifiConnected = false;
    private boolean operatorConfigured = false;
    /**
     * Offer type last fully handled by init(). A later call with the same value skips mode
     * selection and NMP setup.
     */
    private OfferType lastNetworkType;

    private final ObservableValue<OTGDownloadInfo> currentStatus = new ObservableValue<>(new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.STOPPED,
            OTGStatus.NONE));

    private SettingObserver<Boolean> networkObservable;

    public OtgContentManager(ServiceProvider appConfig, com.welvelia.android.tv.exoplayer.otg.OtgContentManager exoPlayerMb, NmpOtgProvider otgMbImpl) {
        this.appConfig = appConfig;
        this.exoPlayerProvider = exoPlayerMb;
        nmpProvider = otgMbImpl;

        // Must be set before registerWifiReceiver, which registers on this context; release
        // unregisters on the same one.
        context = this.appConfig.getAppContext().getApplication();
        registerWifiReceiver();
        networkObservable = new SettingObserver<Boolean>(context).setCallback(new Callback<Boolean>() {

            @Override
            public void onValueReceived(Boolean arg) {

                // The callback value becomes the stored streamingEnabled. Wi-Fi, airplane mode and
                // whether the SIM operator is the literal "00000" are read fresh at each call.
                handleNetworkState(arg,
                        NetworkUtils.isWifiConnected(context),
                        NetworkUtils.isAirplaneModeOn(context),
                        !NetworkUtils.getSimOperator(context).equals("00000"));

            }
        });
        // Hands the observer to PlatformModeStore, which is what delivers values to the callback
        // above.
        PlatformModeStore.addDownloadObserver(networkObservable);
    }

    private void registerWifiReceiver(){
        // The guard stops a second registration when init() runs while the receiver is still
        // registered.
        if (wifiStateReceiver == null) {
            wifiStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The filter below lists only WIFI_STATE_CHANGED_ACTION; the check guards
                    // against any other action.
                    if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {

                        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                        switch (state) {
                            case WifiManager.WIFI_STATE_DISABLED:

                                // Wi-Fi turned off: wifiAvailable is false, and the last stored
                                // streamingEnabled is reused. Example: stored false with no Wi-Fi
                                // leads handleNetworkState to apply the STOPPED status.
                                handleNetworkState(streamingEnabled,
                                        false,
                                        NetworkUtils.isAirplaneModeOn(OtgContentManager.this.context),
                                        !NetworkUtils.getSimOperator(OtgContentManager.this.context).equals("00000"));

                                break;
                            case WifiManager.WIFI_STATE_ENABLED:

                                handleNetworkState(streamingEnabled,
                                        true,
                                        NetworkUtils.isAirplaneModeOn(OtgContentManager.this.context),
                                        !NetworkUtils.getSimOperator(OtgContentManager.this.context).equals("00000"));
                                break;
                            // Transitional states are ignored; only the final ENABLED or DISABLED
                            // state changes the transfer state.
                            case WifiManager.WIFI_STATE_ENABLING:
                                break;
                            case WifiManager.WIFI_STATE_DISABLING:
                                break;
                            default:
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiStateReceiver, intentFilter);
        }
    }

    @Override
    public void init() {
        // release() unregisters the Wi-Fi receiver; it is registered again here.
        registerWifiReceiver();
        // The rest does nothing when the offer type equals the last one handled, so repeated calls
        // are cheap. Because lastNetworkType starts null, the first call with a non-null offer
        // type always runs.
        OfferType offerType = appConfig.getOfferType();

        if (offerType != lastNetworkType) {

            // Maps each offer type to a provider mode. The four BOX_ADSL/BOX_2P/DEFAULT types use
            // ExoPlayer only. The listed FTTB and mobile types, and any other type, use both
            // providers.
            switch (offerType) {

                case BOX_ADSL:
                case BOX_2P_SFR:
                case BOX_2P_STARBUCK_SFR:
                case DEFAULT:
                    mode = ProviderMode.EXO_ONLY;
                    break;
                case BOX_FTTB_SFR:
                case BOX_FTTB_RED_FIBRE_SFR:
                case BOX_FTTB_NUMERICABLE:
                case MOBILE_SFR:
                case MOBILE_SRR:
                    mode = ProviderMode.EXO_AND_NMP;
                    break;
                default:
                    mode = ProviderMode.EXO_AND_NMP;
                    break;
            }

            // NMP setup runs only for modes that include NMP, so under EXO_ONLY the NMP download
            // service is never bound.
            switch (mode) {
                case NMP_ONLY:
                case EXO_AND_NMP:
                    initNmpProvider();
                    break;
                case EXO_ONLY:
                default:
                    break;
            }

            // Applies the current network state at once instead of waiting for the next setting or
            // Wi-Fi change.
            handleNetworkState(PlatformModeStore.is3g4gDownloadAllowed(context),
                    NetworkUtils.isWifiConnected(context),
                    NetworkUtils.isAirplaneModeOn(context),
                    !NetworkUtils.getSimOperator(context).equals("00000"));

            // Recorded only after the steps above complete, so if any of them throws, the next
            // init() call runs them again.
            lastNetworkType = offerType;
        }
    }

    private void initNmpProvider() {
        if (!nmpInitialized) {
            // Binds the download service, then pauses all NMP transfers. The flag is set even when
            // the pause fails, so neither step repeats.
            nmpProvider.bindDownloadService();

            try {
                nmpProvider.pauseAllSync();
            } catch (NmpOtgException e) {

            }
            nmpInitialized = true;
        }
    }

    @Override
    public OTGContent getOtgContent(SFRContent content) throws OtgException {

        // Routing rule used by each per-content method: SFRVodItem and ExoPlayerOtgContent go to
        // ExoPlayer, VodNCItem and NmpOtgContent go to NMP. A null content matches neither branch
        // and reaches content.getClass(), which throws NullPointerException.
        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            return exoPlayerProvider.getOtgContent(content);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            return nmpProvider.getOtgContent(content);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }


    @Override
    public OTGContent getOtgContentForQuality(SFRContent content, OTGQuality otgQuality) throws OtgException {


        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            // Only one provider may download at a time. NMP status is queried only after
            // initNmpProvider has bound NMP; otherwise NMP is assumed idle.
            if (nmpInitialized) {
                if (nmpProvider.getStatus().getState() == OTGDownloadInfo.DownloadPhase.DOWNLOADING) {
                    throw new OtgException(OtgException.OtgErrorCode.CONCURRENT_DOWNLOAD_SYSTEM, "A download is ongoing on "
                            + NmpOtgProvider.class.getSimpleName() + " (not supported)");
                }
            }
            return exoPlayerProvider.getOtgContentForQuality(content, otgQuality);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            // The mirror check: an NMP request is refused with CONCURRENT_DOWNLOAD_SYSTEM while
            // ExoPlayer reports DOWNLOADING.
            if (exoPlayerProvider.getStatus().getState() == OTGDownloadInfo.DownloadPhase.DOWNLOADING) {
                throw new OtgException(OtgException.OtgErrorCode.CONCURRENT_DOWNLOAD_SYSTEM, "A download is ongoing on "
                        + com.welvelia.android.tv.exoplayer.otg.OtgContentManager.class.getSimpleName() + " (not supported)");
            }

            return nmpProvider.getOtgContentForQuality(content, otgQuality);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }

    @Override
    public void deleteContent(SFRContent content) throws OtgException {

        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            exoPlayerProvider.deleteContent(content);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            nmpProvider.deleteContent(content);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }

    @Override
    public List<OTGContent> listContents() throws OtgException {

        // Without mode it is unknown which providers hold content, so init() must have run first.
        if (mode == null) {
            throw new OtgException(ServiceException.contextNotInitialized, "Conf not initialized !");
        }

        List<OTGContent> res;
        switch (mode) {

            case EXO_ONLY:

                res = exoPlayerProvider.listContents();
                break;
            case NMP_ONLY:
                res = nmpProvider.listContents();
                break;
            case EXO_AND_NMP:

                // Builds a new list with ExoPlayer items first, then NMP items. In the
                // single-provider modes the provider's own list is returned as is.
                res = new ArrayList<>();
                res.addAll(exoPlayerProvider.listContents());
                res.addAll(nmpProvider.listContents());
                break;

            default:
                throw new OtgException(ServiceException.notImplementedException, OtgContentManager.class.getSimpleName() + " conf not supported : "
                        + mode.name());
        }

        return res;
    }


    @Override
    public SFRStream getStream(OTGContent otgContent) throws OtgException {

        // Routes on the OTGContent subtype only, because the content here was already produced by
        // one of the providers.
        if (otgContent instanceof ExoPlayerOtgContent) {
            return exoPlayerProvider.getStream(otgContent);

        } else if (otgContent instanceof NmpOtgContent) {
            return nmpProvider.getStream(otgContent);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + otgContent.getClass().getSimpleName());
        }
    }

    @Override
    public OTGContent getOtgContentForStream(SFRStream sfrStream) throws OtgException {


        // An SVOD stream over the SS protocol goes to ExoPlayer only when it carries a non-empty
        // otgUrlKey extra. Without that extra it falls through to the content-type checks and is
        // then rejected.
        if (sfrStream.getContentType() == SFRStream.ContentType.SVOD && sfrStream.getProtocol() == SFRStream.Protocol.SS && !StringUtils.isEmpty(sfrStream.getExtra(SFRStream.StreamParams.otgUrlKey))) {
            return exoPlayerProvider.getOtgContentForStream(sfrStream);
        } else if (sfrStream.getContentType() == SFRStream.ContentType.OTG_VOD_EXO) {
            return exoPlayerProvider.getOtgContentForStream(sfrStream);
        } else if (sfrStream.getContentType() == SFRStream.ContentType.OTG_VOD_NMP) {
            return nmpProvider.getOtgContentForStream(sfrStream);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, SFRStream.class.getSimpleName() + " not supported : "
                    + sfrStream);
        }
    }

    @Override
    public OTGContent createContent(SFRContent content) throws OtgException {
        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            return exoPlayerProvider.createContent(content);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            return nmpProvider.createContent(content);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }

    public void resumeTransfers() {
        // Runs on a new thread per call, so the caller never blocks. It calls
        // exoPlayerProvider.stop() and/or nmpProvider.pauseAllSync() according to mode. Concurrent
        // calls are not serialized, and any exception is discarded.
        new Thread() {
            @Override
            public void run() {
                try {

                    // Before init() there is no mode, so nothing is done.
                    if (mode != null) {
                        switch (mode) {
                            case NMP_ONLY:
                                nmpProvider.pauseAllSync();
                                break;
                            case EXO_AND_NMP:
                                exoPlayerProvider.stop();
                                nmpProvider.pauseAllSync();
                                break;
                            case EXO_ONLY:
                                exoPlayerProvider.stop();
                                break;
                            default:
                                throw new OtgException(ServiceException.notImplementedException, OtgContentManager.class.getSimpleName()
                                        + " conf not supported : " + mode.name());
                        }
                    }

                } catch (Exception e) {

                }
            }
        }.start();
    }

    /**
     * No-op while mode is null. In EXO_AND_NMP, Exo gets the status first; if stopDownloads throws, NMP
     * never receives it.
     */
    public void applyStatus(OTGDownloadInfo status) throws OtgException {

        if (mode != null) {

            switch (mode) {

                case NMP_ONLY:
                    nmpProvider.startDownloadsSync(status);
                    break;
                case EXO_AND_NMP:
                    exoPlayerProvider.stopDownloads(status);
                    nmpProvider.startDownloadsSync(status);
                    break;
                case EXO_ONLY:
                    exoPlayerProvider.stopDownloads(status);
                    break;
                default:
                    throw new OtgException(ServiceException.notImplementedException, OtgContentManager.class.getSimpleName() + " conf not supported : "
                            + mode.name());
            }
        }
    }

    @Override
    public void pauseDownloads() throws OtgException {

        if (mode == null) {
            throw new OtgException(ServiceException.badMethodParameters);
        }
        switch (mode) {
            case NMP_ONLY:
                nmpProvider.pauseDownloads();
                break;
            case EXO_AND_NMP:

                // In EXO_AND_NMP both providers are always asked to pause, even if the first one
                // fails.
                OtgException ex = null;
                try {

                    exoPlayerProvider.pauseDownloads();
                } catch (OtgException e) {
                    ex = e;
                }

                try {
                    nmpProvider.pauseDownloads();
                } catch (OtgException e) {
                    ex = e;
                }

                // If both providers fail, the NMP exception is thrown, because it overwrote the
                // ExoPlayer one; the ExoPlayer failure is then lost.
                if (ex != null) {

                    throw ex;
                }

                break;
            case EXO_ONLY:
                exoPlayerProvider.pauseDownloads();
                break;
            default:
                throw new OtgException(ServiceException.notImplementedException, OtgContentManager.class.getSimpleName() + " conf not supported : "
                        + mode.name());
        }
    }

    @Override
    public void registerCallback(OtgCallback<OTGContent> callback) {

        // Callbacks registered before init() are silently dropped; they never reach a provider,
        // and registering them again after init() is needed.
        if (mode != null) {

            switch (mode) {
                case NMP_ONLY:
                    nmpProvider.registerCallback(callback);
                    break;
                case EXO_AND_NMP:
                    exoPlayerProvider.registerCallback(callback);
                    nmpProvider.registerCallback(callback);
                    break;
                case EXO_ONLY:
                    exoPlayerProvider.registerCallback(callback);
                    break;
                default:
            }
        }
    }

    @Override
    public void unregisterCallback(OtgCallback<OTGContent> callback) {

        // Mirrors registerCallback: removal reaches only the providers of the current mode, and
        // nothing happens while mode is null.
        if (mode != null) {

            switch (mode) {
                case NMP_ONLY:
                    nmpProvider.unregisterCallback(callback);
                    break;
                case EXO_AND_NMP:
                    exoPlayerProvider.unregisterCallback(callback);
                    nmpProvider.unregisterCallback(callback);
                    break;
                case EXO_ONLY:
                    exoPlayerProvider.unregisterCallback(callback);
                    break;
                default:
            }
        }
    }

    @Override
    public OTGContent enqueueDownload(SFRContent content) throws OtgException {

        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            return exoPlayerProvider.enqueueDownload(content);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            return nmpProvider.enqueueDownload(content);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }

    @Override
    public OTGContent resumeDownload(SFRContent content) throws OtgException {
        if ((content instanceof SFRVodItem) || (content instanceof ExoPlayerOtgContent)) {
            return exoPlayerProvider.resumeDownload(content);
        } else if ((content instanceof VodNCItem) || (content instanceof NmpOtgContent)) {
            return nmpProvider.resumeDownload(content);
        } else {
            throw new OtgException(OtgException.OtgErrorCode.CONTENT_NOT_SUPPORTED_EXCEPTION, "Content not supported : "
                    + content.getClass().getSimpleName());
        }
    }

    @Override
    public void release() {

        // Releases both providers and the Wi-Fi receiver. mode and lastNetworkType are kept, so a
        // later init() with the same offer type only registers the receiver again.
        if (exoPlayerProvider != null) {
            exoPlayerProvider.release();
        }
        if (nmpProvider != null) {
            nmpProvider.release();
        }
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    /**
     * Stores the network state, then decides. If the setting is on and the operator flag is true,
     * transfers resume unless airplaneMode is true. Otherwise they resume only when wifiAvailable
     * is true, and else a STOPPED status is applied. Examples: setting false, Wi-Fi true leads to
     * resumeTransfers; setting false, Wi-Fi false leads to STOPPED; setting true, operator true,
     * airplane true changes nothing. A failing applyStatus is ignored.
     */
    private void handleNetworkState(Boolean streamingEnabled, boolean wifiAvailable, boolean airplaneMode, boolean notNmpAirplane) {
        // streamingEnabled must be non-null, because it is unboxed into the boolean field here.
        this.streamingEnabled = streamingEnabled;
        mobileNetworkAvailable = wifiAvailable;
        this.wifiConnected = airplaneMode;
        this.operatorConfigured = notNmpAirplane;
        try {
            // SIM operator present and setting enabled: resume unless in airplane mode
            if (notNmpAirplane && streamingEnabled) {
                if (!airplaneMode) {
                    resumeTransfers();
                }
            } else {
                // otherwise transfers only go on over Wi-Fi
                if (wifiAvailable) {
                    resumeTransfers();
                }else{
                    // No allowed bearer remains, so downloads stop with the status saying mobile
                    // network download is off.
                    applyStatus(new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.STOPPED,OTGStatus.MOBILE_NETWORK_BEARER_AND_MOBILE_NETWORK_DOWNLOAD_OFF));
                }
            }

        } catch (OtgException e) {

        }
    }



}
