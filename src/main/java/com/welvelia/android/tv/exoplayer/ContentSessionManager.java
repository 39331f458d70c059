/*
 * Builds and holds the DRM and download managers under one user's storage folder, then uses them
 * to turn VOD items or streams into playable Content and to query or acquire DRM rights. The
 * constructor starts initialisation on a background executor, while reset() tears both managers
 * down and rebuilds them on the calling thread. The state field records how far initialisation
 * got. Getters that find a manager missing call start() again instead of waiting. tokenProvider is
 * the one HTTP client source given to the DRM manager, the download manager and ContentFactory.
 */
package com.welvelia.android.tv.exoplayer;

import android.net.Uri;
import android.os.AsyncTask;

import okhttp3.OkHttpClient;

import com.welvelia.android.drm.PlayReadyLibrary;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.media.content.ContentFactory;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.ExoDownloadManagerFactory;
import com.welvelia.android.exo.drm.DrmManager;
import com.welvelia.android.exo.drm.DrmManagerFactory;
import com.welvelia.android.tv.exoplayer.PlayerException.ErrorType;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.exoplayer.otg.OtgContentManager;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.model.vod.SFRVodItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentSessionManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ContentSessionManager.class);

    private AppEventListenerRegistry settings;
    private AppContext sessionConfig;
    private File contentDir;
    private File drmDir;
    private File downloadDir;
    private DrmManager drmManager;
    /**
     * Starts as NOT_INITIALISED so that the constructor's call to start() launches the first
     * background initialisation.
     */
    private ManagerState state = ManagerState.NOT_INITIALISED;
    private DownloadManager2 downloadManager;
    private OtgContentManager otgSource;

    private final DataSourceProvider tokenProvider;

    public ContentSessionManager(AppEventListenerRegistry settings, AppContext sessionConfig) {
        this.settings = settings;
        this.sessionConfig = sessionConfig;
        // Calls sessionConfig.getCatalog() each time a client is requested rather than capturing
        // one client at construction.
        tokenProvider = new DataSourceProvider() {
            @Override
            public OkHttpClient getDataSourceFactory() {
                return ContentSessionManager.this.sessionConfig.getCatalog();
            }
        };
        // The storage path is read here and again on each reset(); initialize() derives the drm
        // and downloads paths from it.
        contentDir = new File(sessionConfig.getUserInfo().getStoragePath());
        // Initialisation runs asynchronously, so both managers can still be null right after
        // construction.
        start();
    }

    public AppContext getSessionConfig() {
        return sessionConfig;
    }

    /**
     * Created lazily on the first call; later calls return that same instance and do not use their
     * service argument.
     */
    public OtgContentManager getOtgSource(VodService service) {
        if (otgSource == null) {
            otgSource = new OtgContentManager(this, service);
        }
        return otgSource;
    }

    /**
     * Unlike start(), this rebuilds on the calling thread. Both managers are nulled and their
     * factories released first, so initialize() takes its create branches instead of reusing the
     * old managers.
     */
    public synchronized void reset() {
        state = ManagerState.NOT_INITIALISED;
        drmManager = null;
        DrmManagerFactory.release();
        downloadManager = null;
        ExoDownloadManagerFactory.reset();
        contentDir = new File(sessionConfig.getUserInfo().getStoragePath());
        initialize();
    }

    public synchronized void start() {

        // doInBackground runs initialize() on the executor, and its boolean result is handed to
        // onInitResult on the main thread.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPostExecute(final Boolean initSuccessful) {
                onInitResult(initSuccessful);
            }

            @Override
            protected Boolean doInBackground(final Void... params) {
                return runInit(params);
            }

            protected Boolean runInit(Void... params) {
                return initialize();
            }

            protected void onInitResult(Boolean b) {

            }
        };

        // Only launches when nothing has started yet. The state becomes INITIALISING here,
        // before the task runs.
        if (state == ManagerState.NOT_INITIALISED) {
            state = ManagerState.INITIALISING;
            // A call in any other state builds the task but never runs it, so repeated getter
            // calls during a run do not launch a second initialisation.
            task.executeOnExecutor(com.welvelia.android.util.executor.Executors2.defaultExecutor);
        }

    }

    /**
     * A failure building one manager does not stop the other from being built. On any failure the
     * state returns to NOT_INITIALISED, so start() can launch again. INITIALISED is set only when a
     * download manager exists and nothing failed.
     */
    private synchronized boolean initialize() {
        boolean initSuccessful = true;
        setState(ManagerState.INITIALISING);
        // Paths are recomputed on every run, so after reset() changes contentDir the new managers
        // point at the new folders.
        drmDir = new File(contentDir, "drm");
        // A manager kept from an earlier run is reused, and only its stage is recorded.
        if (drmManager == null) {
            try {
                drmManager = DrmManagerFactory.create(tokenProvider, drmDir);
                setState(ManagerState.DRM_MANAGER_INITIALISED);
            } catch (UnsatisfiedLinkError e) {
                initSuccessful = false;
            } catch (DrmManager.DrmException e) {
                initSuccessful = false;
            } catch (Exception e) {
                initSuccessful = false;
            }
        } else {
            setState(ManagerState.DRM_MANAGER_INITIALISED);
        }

        downloadDir = new File(contentDir, "downloads");
        if (downloadManager == null) {
            try {
                downloadManager = ExoDownloadManagerFactory.getOrCreate(sessionConfig.getApplication(), downloadDir, tokenProvider);
                setState(ManagerState.DOWNLOAD_MANAGER_INITIALISED);
            } catch (DownloadManager2.DownloadException e) {
                initSuccessful = false;
            } catch (Exception e) {
                initSuccessful = false;
            }
        } else {
            setState(ManagerState.DOWNLOAD_MANAGER_INITIALISED);
        }
        List<DownloadItem> items = new ArrayList<>();
        if (items != null && downloadManager != null) {
            downloadManager.setItems(items);
            if (items.size() > 0) {
                downloadManager.start();
                setState(ManagerState.DOWNLOAD_MANAGER_STARTED);
            }
            if (initSuccessful) {
                setState(ManagerState.INITIALISED);
            }
        }
        if (!initSuccessful) {
            setState(ManagerState.NOT_INITIALISED);
        }
        return initSuccessful;
    }

    /**
     * True once the DRM and download managers are both up; start() opens them.
     */
    public boolean isSessionValid() {
        return state == ManagerState.INITIALISED;
    }

    private void setState(ManagerState newState) {
        state = newState;
    }

    public File getContentDir() {
        return contentDir;
    }

    /**
     * start() only schedules background work, so when drmManager was null this can still return
     * null and callers must check. With reset true, an existing manager's secure clock is reset,
     * and a DrmException there becomes RESET_SECURE_CLOCK_ERROR.
     */
    public DrmManager getDrmManager(boolean reset) throws PlayerException {
        try {
            if (drmManager == null) {
                start();
            }
            if (drmManager != null && reset) {
                drmManager.resetSecureClock();
            }
            return drmManager;
        } catch (DrmManager.DrmException e) {
            throw new PlayerException(ErrorType.RESET_SECURE_CLOCK_ERROR, e);
        }
    }

    public DownloadManager2 getDownloadManager() throws PlayerException {
        // Never waits: a missing manager schedules start() and throws CONTEXT_NOT_READY at once,
        // so a later call can succeed.
        if (downloadManager == null) {
            start();
            throw new PlayerException(ErrorType.CONTEXT_NOT_READY, "Unable to get DownloadManager");
        } else {
            return downloadManager;
        }
    }

    /**
     * Accepts a VOD item directly or unwraps one from OTG content. A null content, an OTG wrapper
     * without an item, or any other type fails with CONTENT_NOT_SUPPORTED.
     */
    public static SFRVodItem getVodItem(SFRContent content) throws PlayerException {
        SFRVodItem item;
        if (content == null) {
            throw new PlayerException(ErrorType.CONTENT_NOT_SUPPORTED, "Bad " + SFRContent.class.getSimpleName() + " " + ContentSessionManager.class.getSimpleName());
        } else if (content instanceof SFRVodItem) {
            item = (SFRVodItem) content;
        } else if (content instanceof ExoPlayerOtgContent) {
            item = ((ExoPlayerOtgContent) content).getVodItem();
            if (item == null) {
                throw new PlayerException(ErrorType.CONTENT_NOT_SUPPORTED, "Bad " + SFRContent.class.getSimpleName() + " " + ContentSessionManager.class.getSimpleName());
            }
        } else {
            throw new PlayerException(ErrorType.CONTENT_NOT_SUPPORTED, "Bad " + SFRContent.class.getSimpleName() + " " + ContentSessionManager.class.getSimpleName() + " does not support " + content.getClass().getSimpleName());
        }

        return item;
    }

    /**
     * The item id becomes the stream URL and its download URL becomes the token, which openContent
     * parses as the network URI. With relaxed false the download URL is also stored under the OTG
     * key, so openContent first looks for a downloaded copy; relaxed skips that lookup.
     */
    public Content buildVodContent(SFRVodItem item, boolean relaxed) throws PlayerException {

        SFRStream.StreamBuilder builder = SFRStream.builder()
                .setProtocol(SFRStream.Protocol.SS)
                .setContentType(SFRStream.ContentType.OTG_VOD_EXO)
                .setUrl(item.getId())
                .setToken(item.getDownloadUrl())
                .putExtra(SFRStream.StreamParams.catalogKey, item.getCatalog().name());
        if (!relaxed) {
            builder.putExtra(SFRStream.StreamParams.otgUrlKey, item.getDownloadUrl());
        }
        SFRStream stream = builder.build();
        return openContent(stream);
    }

    public Content openContent(SFRStream stream) throws PlayerException {
        Content content;
        try {
            String otgUrl = stream.getExtra(SFRStream.StreamParams.otgUrlKey);
            Uri uri;
            // A non-empty OTG URL gives a downloaded copy priority. If the download manager has no
            // item for it, playback falls back to the token URI as in the plain case. A
            // CONTEXT_NOT_READY from getDownloadManager() propagates as is, since only
            // ContentException is caught.
            if (!com.welvelia.android.tv.model.common.util.StringUtils.isEmpty(otgUrl)) {
                Uri otg = Uri.parse(otgUrl);
                DownloadItem item = getDownloadManager().getItem(otg);
                if (item != null) {
                    try {
                        content = getDownloadManager().getMediaItem(item);
                        return content;
                    } catch (DownloadManager2.DownloadException e) {
                        throw new PlayerException(ErrorType.CREATE_CONTENT_ERROR, e);
                    }
                }
                uri = Uri.parse(stream.getToken());
            } else {
                uri = Uri.parse(stream.getToken());
            }
            // The stream uid is random per call, so two Content objects built from the same stream
            // get different ids.
            content = ContentFactory.create(
                    sessionConfig.getApplication(),
                    StreamUtils.getStreamFormat(stream),
                    StreamUtils.getStreamUid(stream),
                    uri,
                    sessionConfig.getAppId(),
                    tokenProvider
            );
        } catch (Content.ContentException e) {
            throw new PlayerException(ErrorType.CREATE_CONTENT_ERROR, e);
        }
        return content;
    }

    public Date getLicenseExpiry(Content content) {
        // Returns null when no rights exist, when the DRM manager is not ready, or when the query
        // throws anything. getDrmManager(false) leaves the secure clock alone.
        Date expires = null;
        try {
            DrmManager.RightsInfo rights = getDrmManager(false).queryRights(content);
            if (rights != null) {
                expires = rights.getEndDate();
            }
        } catch (PlayerException e) {

        } catch (DrmManager.DrmException e) {

        } catch (Exception e) {

        }
        return expires;
    }

    /**
     * Holds the same lock as reset() and initialize(). The reset done inside a retry therefore
     * cannot interleave with another acquisition on this instance.
     */
    public synchronized DrmManager.RightsInfo acquireRights(Content content, String url) throws PlayerException {
        return acquireRightsWithRetry(content, url, 0);
    }

    private DrmManager.RightsInfo acquireRightsWithRetry(Content content, String url, int attempt) throws PlayerException {
        DrmManager.RightsInfo rights = null;

        // Resets the secure clock before each attempt. A null manager means initialisation has not
        // finished, and the content is then reported as unsupported.
        getDrmManager(true);
        if (drmManager == null) {
            throw new PlayerException(ErrorType.CONTENT_NOT_SUPPORTED);
        }

        if (content.isPlayable()) {
            ReportEvent.Builder e = ReportEvent.builder()
                    .setType(ReportEvent.ServiceCall.WS_ASGUARD_ACQUIRE_DRM_RIGHTS);
            try {
                // Existing rights are reused; a license request and the SUCCESS event happen only
                // when the query returns null.
                rights = drmManager.queryRights(content);
                if (rights == null) {
                    rights = drmManager.acquireRights(content, new DrmManager.SessionRequest(url));
                    settings.trackEvent(e.setKey(ReportEvent.Outcome.SUCCESS).build());

                }
            } catch (DrmManager.DrmException e0) {
                // The cause is unwrapped from DrmException to PlayReadyException to
                // SoapActionException. Every branch tracks one FAILURE event per failed attempt
                // before throwing or retrying.
                if (e0.getCause() instanceof PlayReadyLibrary.PlayReadyException) {
                    PlayReadyLibrary.PlayReadyException e1 = (PlayReadyLibrary.PlayReadyException) e0.getCause();
                    if (e1.getCause() instanceof PlayReadyLibrary.SoapActionException) {
                        PlayReadyLibrary.SoapActionException e2 = (PlayReadyLibrary.SoapActionException) e1.getCause();
                        String errorMessage;
                        if ((errorMessage = e2.getErrorMessage()) != null) {
                            settings.trackEvent(e.setKey(ReportEvent.Outcome.FAILURE).setValue(errorMessage).build());
                            // A SOAP error message containing WC0201 becomes MAX_DEVICE_ERROR and
                            // carries the message text; any other SOAP message becomes
                            // RIGHT_ACQUISITION_ERROR.
                            if (errorMessage.contains("WC0201")) {
                                throw new PlayerException(ErrorType.MAX_DEVICE_ERROR, errorMessage);
                            } else {
                                throw new PlayerException(ErrorType.RIGHT_ACQUISITION_ERROR, e0);
                            }
                        } else {
                            settings.trackEvent(e.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e0).build());
                            throw new PlayerException(ErrorType.RIGHT_ACQUISITION_ERROR, e0);
                        }
                    } else {
                        // Only this exact message, compared ignoring case, triggers a full reset()
                        // and a retry with the rebuilt DRM manager.
                        if ("Cannot find requested license in response".equalsIgnoreCase(e1.getMessage())) {
                            reset();
                            settings.trackEvent(e.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e0).build());
                            // attempt starts at 0, so calls run with 0, 1 and 2, and the failure
                            // at 2 throws: at most three tries in total.
                            if (attempt > 1) {
                                throw new PlayerException(ErrorType.RIGHT_ACQUISITION_ERROR, e0);
                            } else {
                                return acquireRightsWithRetry(content, url, attempt + 1);
                            }
                        } else {
                            settings.trackEvent(e.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e0).build());
                            throw new PlayerException(ErrorType.RIGHT_ACQUISITION_ERROR, e0);
                        }
                    }
                } else {
                    settings.trackEvent(e.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e0).build());
                    throw new PlayerException(ErrorType.RIGHT_ACQUISITION_ERROR, e0);
                }
            }

        } else {
            // Content that reports itself as not playable never reaches the DRM manager.
            throw new PlayerException(ErrorType.UNABLE_TO_ACQUIRE_ON_A_NOT_DRM_CONTENT);
        }
        return rights;
    }

    /**
     * Stages that initialize() records in order. setState accepts any transition, and this class
     * tests only NOT_INITIALISED (in start) and INITIALISED (in isSessionValid).
     */
    private enum ManagerState {
        NOT_INITIALISED,
        INITIALISING,
        DRM_MANAGER_INITIALISED,
        DOWNLOAD_MANAGER_INITIALISED,
        DOWNLOAD_MANAGER_STARTED,
        INITIALISED,
    }
}
