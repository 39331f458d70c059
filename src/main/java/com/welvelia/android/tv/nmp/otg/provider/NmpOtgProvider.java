/*
 * Adapts the NMP download library to the app's OtgService. Items are registered with the download
 * manager, marked as queued by storing encoded private metadata, started one at a time in date
 * order, and reported to callbacks as NmpOtgContent. The manager exists only after the bound
 * download service connects; that connection also sets the storage folder and registers this
 * object as listener, and before it every call through getManager throws. Blocking operations hold
 * the SyncState lock, call the manager, and then wait up to 15 seconds on a condition that a
 * listener callback signals, receiving the resulting Download through SyncState.
 */
package com.welvelia.android.tv.nmp.otg.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGDownloadInfo;
import com.welvelia.android.tv.model.otg.OTGDownloadInfo.DownloadPhase;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.nmp.otg.provider.NmpOtgException.ErrorCode;
import com.welvelia.android.tv.nmp.otg.service.DownloadService;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.StreamPlayer;
import com.welvelia.android.util.AppLogger;

import java.io.File;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import dorsafen.nmp.sdk.download.Download;
import dorsafen.nmp.sdk.download.DownloadManager;
import dorsafen.nmp.sdk.download.DownloadState;
import dorsafen.nmp.sdk.download.IDownloadListener;
import dorsafen.nmp.sdk.download.MediaInfo;

/**
 * OTG provider backed by the NMP {@link DownloadService}
 */
public class NmpOtgProvider implements OtgService, IDownloadListener {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(NmpOtgProvider.class);

    /**
     * Supplies the service URL formatter (for the registration URL and each item's service URL),
     * the Application used to start and bind the service, and the user storage path.
     */
    final private AppContext environment;
    final private StreamPlayer settings;
    /**
     * Created in the constructor and handed to bindService; its connect callback is the only place
     * downloadManager is assigned.
     */
    private ServiceConnection serviceConnection;

    private DownloadService.DownloadBinder downloadBinder;
    /**
     * Null until the service connects. getManager turns null into a NOT_INITIALISED error, while
     * startNextDownload and attachDownloadListener test the field directly and quietly do nothing.
     */
    private DownloadManager downloadManager;

    /**
     * Read by startNextDownload, which starts queued downloads only while this is true, and by
     * createContent, which reports library-paused items as PAUSED when true and BLOCKED when
     * false. pauseAllSync sets it to true and startDownloadsSync sets it to false.
     */
    private boolean paused;
    /**
     * Carries one OTGContent per published change and starts with null; setValue is called from
     * the progress, state-change and notify threads, not from the caller's thread.
     */
    private ObservableValue<OTGContent> contentObservable = new ObservableValue<>(null);
    /**
     * Global phase and status. It starts as STOPPED/NONE and is replaced only through
     * updateStatus; createContent copies its status into each item, and the PAUSED callback skips
     * scheduling while the phase is STOPPED.
     */
    private ObservableValue<OTGDownloadInfo> statusObservable = new ObservableValue<>(
            new OTGDownloadInfo(DownloadPhase.STOPPED, OTGStatus.NONE));

    /**
     * Time in milliseconds of the last published progress update; starting at 0 lets the first
     * progress event through.
     */
    private long lastProgressTime;
    /**
     * Single hand-off shared by every blocking operation and the listener callbacks that complete
     * them.
     */
    private SyncState syncState = new SyncState();

    /**
     * Simple constructor
     */
    public NmpOtgProvider(AppContext environment, StreamPlayer settings) {

        this.environment = environment;
        this.settings = settings;
        paused = false;

        // Operations are not held back until this connection fires: until onServiceConnected runs,
        // calls through getManager fail with NMP_OTG_DOWNLOAD_MANAGER_NOT_INITIALISED.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Any other binder type is ignored, which leaves downloadManager null.
                if (binder instanceof DownloadService.DownloadBinder) {
                    downloadBinder = (DownloadService.DownloadBinder) binder;
                    // The field must be set before attachDownloadListener, since that method and
                    // getManager read downloadManager rather than a parameter.
                    downloadManager = downloadBinder.getDownloadManager();
                    try {
                        // A storage failure here still leaves the listener registered.
                        attachDownloadListener();
                    } catch(Exception e) {
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
    }

    /**
     * Simply bind the NMP download service
     */
    public void bindDownloadService() {
        // Must run before the provider can do any work. Binding completes asynchronously, and
        // nothing is bound when no matching service exists in this package.
        bindService(serviceConnection);
    }

    @Override
    public void init() {
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////// IDownloadListener listeners //////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDownloadAdded(Download download) {
    }

    /**
     * Publishes at most one progress update per 1.5 seconds, and only while contentObservable has
     * observers. Each event gets its own thread, because toContent reads metadata through the
     * manager; a failure drops that single update.
     */
    @Override
    public void onDownloadProgress(final Download download) {
        new Thread() {
            @Override
            public void run() {
                if (contentObservable.countObservers() > 0) {
                    long current = System.currentTimeMillis();
                    // Example: after a publish at t=10000 ms, an event at 11000 is skipped (1000
                    // is not above 1500), and one at 11600 is published (1600) and becomes the new
                    // reference time.
                    if (current - lastProgressTime > 1500) {
                        lastProgressTime = current;
                        try { contentObservable.setValue(toContent(download)); }
                        catch(Exception e) { }
                    }
                }
            }
        }.start();
    }

    /**
     * Wakes the thread waiting in removeDownloadByUuid and clears the shared download slot. The
     * uuid is not compared, so any removal wakes whichever removal is waiting.
     */
    @Override
    public void onDownloadRemoved(String uuid) {
        signalSync(syncState.getDeleteCondition(), null, null);
    }

    /**
     * Routes library state changes. It wakes the blocking operation waiting for that state,
     * updates the global status, may schedule the next queued download, and finally republishes
     * every download. A null state skips all of this.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDownloadStateChange(final Download download) {
        DownloadState state = download.getState();
        if (download.getState() != null) {
            switch (state) {
                case STATE_FAILED:
                    // Failed downloads are removed on a separate thread, because
                    // removeDownloadByUuid waits up to 15 seconds for onDownloadRemoved and should
                    // not block inside this callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try { deleteDownload(download); }
                            catch (Exception e) { }
                        }
                    }).start();
                    break;
                // Completes the registration that prepareDownloadSync is waiting for and hands
                // over the new Download.
                case STATE_PREPARED:
                    signalSync(syncState.getPrepareCondition(), download, null);
                    break;
                case STATE_PAUSED:
                    // While the global phase is STOPPED, a pause changes nothing else; otherwise
                    // the phase drops to IDLE/NONE and another queued download may start. Pause
                    // waiters (enqueueDownload, pauseContentSync) are signalled in both cases.
                    if (statusObservable.getValue().getState() != DownloadPhase.STOPPED) {
                        updateStatus(new OTGDownloadInfo(DownloadPhase.IDLE, OTGStatus.NONE));
                        scheduleNextDownload();
                    }
                    signalSync(syncState.getPauseCondition(), download, null);
                    break;
                case STATE_RUNNING:
                    // A running download sets the phase to DOWNLOADING with MAX_DOWNLOAD_REACH;
                    // updateStatus ignores the call when these already hold.
                    updateStatus(new OTGDownloadInfo(DownloadPhase.DOWNLOADING,
                            OTGStatus.MAX_DOWNLOAD_REACH));
                    // The pending download was stored by resumeContentSync or startDownload just
                    // before their manager call, and its state is read live now. If it is still
                    // PAUSED, this is a resume; if it is still PREPARED, this is a start. Any
                    // other state signals nothing, and that waiter times out.
                    Download pending = syncState.getDownload();
                    if (pending != null && pending.getState() == DownloadState.STATE_PAUSED)
                        signalSync(syncState.getResumeCondition(), download, null);
                    else if (pending != null && pending.getState() == DownloadState.STATE_PREPARED)
                        signalSync(syncState.getStartCondition(), download, null);
                    break;
                case STATE_SUCCESSFUL:
                    // Completion frees the slot: the phase returns to IDLE/NONE, the finished item
                    // is published, and the next queued download is started in the background.
                    updateStatus(new OTGDownloadInfo(DownloadPhase.IDLE, OTGStatus.NONE));
                    notifyContent(download, false);
                    scheduleNextDownload();
                    break;
                default:
                    break;
            }
            // Runs for every non-null state, so a completed download is published twice: once
            // above, and again here together with all the others.
            notifyContent(download, true);
        }
    }

    /**
     * Stores the result for the waiting thread and wakes one waiter on the given condition.
     * Because the lock is taken first, a callback arriving on another thread while the caller is
     * still inside its manager call blocks here until that caller's await releases the lock, so
     * the signal cannot be lost.
     */
    private void signalSync(Condition condition, Download download, NmpOtgException error) {
        syncState.getLock().lock();
        try {
            syncState.setDownload(download);
            syncState.setError(error);

            condition.signal();
        } catch(Exception | Error e) {

        } finally {
            syncState.getLock().unlock();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// download operations to sync ///////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    private NmpOtgContent prepareDownloadSync(SFRContent sfrContent) throws NmpOtgException {
        // Returns the library download for a content, registering it when none exists. An existing
        // PREPARED download is returned as is, a FAILED one is removed and registered again, and
        // any other state is refused. The result is always built without the queue flag, so it
        // reports PREPARED until downloadContentSync adds metadata.
        Download[] downloads;
        String contentId = getContentId(sfrContent);

        // Only the first download returned for the content id is considered.
        if ((downloads = getManager().getDownloadByContentId(contentId)) != null && downloads.length > 0) {
            Download download = downloads[0];
            switch (download.getState()) {
                case STATE_PREPARED:
                    // don't add metadata and consider as queued element
                    return createContent(download, sfrContent, false, null);
                case STATE_FAILED:
                    removeDownloadByUuid(download.getUUID());
                    break;
                default:
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_UNEXPECTED_DOWNLOAD_STATE,
                            "prepareDownloadSync(contentId:" + contentId + ") - DownloadState:" +
                                    download.getState());
            }
        }
        // An empty formatted URL is rejected before the lock is taken, so no registration is
        // attempted.
        String urlContent = environment.getServiceUrls().formatUrl(contentId);
        // sanity check for badMethodParameters
        if (urlContent == null || urlContent.isEmpty())
            throw new NmpOtgException(NmpOtgException.badMethodParameters, "Empty or null url");

        // The lock is held across registerDownload, so the PREPARED callback, which needs the same
        // lock to signal, can only signal once await is waiting.
        syncState.getLock().lock();
        try {
            getManager().registerDownload(urlContent);
            // block until we have the confirmation from the library
            if (syncState.getPrepareCondition().await(15, TimeUnit.SECONDS)) {

                if (syncState.getError() != null)
                    throw syncState.getError();

                Download download = syncState.getDownload();
                // A null or FAILED download in the slot means registration did not produce a
                // usable item.
                if (download != null && download.getState() != null && download.getState()
                        != DownloadState.STATE_FAILED) {
                    return createContent(download, sfrContent, false, null);
                } else
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_UNEXPECTED_DOWNLOAD_STATE,
                            "prepareDownloadSync(contentId:" + contentId + ") - failed to register " +
                                    "the download (null download)");
            } else
               throw new NmpOtgException(
                       ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                       "prepareDownloadSync(contentId:" + contentId + ") - Transaction timeout " +
                               "elapsed");
        }  catch (Exception | Error e) {
            // Every failure inside the lock, including the timeout and state errors thrown just
            // above, is rewrapped here as NMP_OTG_UNEXPECTED_DOWNLOAD_STATE with the original as
            // cause.
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_UNEXPECTED_DOWNLOAD_STATE,
                    "Failed to register the download",
                    e);
        } finally {
            syncState.getLock().unlock();
        }
    }

    /**
     * Queues a previously prepared download with the chosen quality. getOtgContent must have
     * registered the content first; otherwise this fails with CONTENT_NOT_FOUND. Writing the
     * metadata is what marks the item as queued, so an item that already has metadata is refused
     * as already in queue, and only the PREPARED state is accepted.
     */
    @SuppressWarnings("deprecation")
    private NmpOtgContent downloadContentSync(SFRContent sfrContent, OTGQuality quality)
            throws NmpOtgException {
        Download[] downloads;
        String contentId = getContentId(sfrContent);

        // Only the first download for the id counts; a prepared one without metadata is the single
        // accepted case.
        if ((downloads = getManager().getDownloadByContentId(contentId)) != null && downloads.length > 0) {
            Download download = downloads[0];
            if (download != null && download.getState() != null) {
                switch (download.getState()) {
                    case STATE_PREPARED:
                        if (hasMetadata(download))
                            throw new NmpOtgException(
                                    ErrorCode.NMP_OTG_DOWNLOAD_ERROR,
                                    "downloadContentSync(sfrContent:"
                                            + sfrContent + " quality:" + quality + ") - "
                                            + "Already in queue");
                        // Metadata is stored before the start attempt so that startPrioritized can
                        // find and order this item.
                        createMetadata(download, sfrContent, quality);
                        // start the download
                        try {
                            // Starts a queued download only when paused is true and nothing is
                            // running; errors are ignored and the item stays queued.
                            startNextDownload();
                        } catch (Exception | Error e) { }
                        // Built with the queue flag, so it shows as WAITING or BLOCKED depending
                        // on paused.
                        return createContent(download, sfrContent, true, quality);
                    default:
                        throw new NmpOtgException(
                                ErrorCode.NMP_OTG_DOWNLOAD_ERROR,
                                "downloadContentSync(sfrContent:"
                                        + sfrContent + " quality:" + quality + ") - Wrong Download "
                                        + "state:" + download.getState());
                }
            } else
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_DOWNLOAD_ERROR,
                        "downloadContentSync(sfrContent:"
                                + sfrContent + " quality:" + quality + ") - Wrong Download "
                                + "state:" + download.getState());
        }
        throw new NmpOtgException(
                ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                "downloadContentSync(sfrContent:"
                        + sfrContent + " quality:" + quality + ") - No content found");
    }

    /**
     * Removes the first download matching the content id, pausing it first if it is running;
     * missing content throws CONTENT_NOT_FOUND.
     */
    @Override
    public void deleteContent(SFRContent sfrContent)
            throws NmpOtgException {
        deleteContentById(getContentId(sfrContent));
    }

    /**
     * Lists paused, running and finished downloads, plus prepared ones that carry queue metadata.
     * Failed downloads are removed along the way, each removal waiting up to 15 seconds, and an
     * exception from any single download aborts the whole listing.
     */
    @Override
    public List<OTGContent> listContents()
            throws NmpOtgException {
        List<OTGContent> contents = new ArrayList<>();
        Download downloads[] = getManager().getDownloads();
        if (downloads != null && downloads.length > 0) {
            for (Download download : downloads) {
                switch (download.getState()) {
                    case STATE_PAUSED:
                    case STATE_RUNNING:
                    case STATE_SUCCESSFUL:
                        contents.add(toContent(download));
                        break;
                    case STATE_FAILED:
                        removeDownloadByUuid(download.getUUID());
                        break;
                    case STATE_PREPARED:
                        // exclude the element if it is not in queue
                        if (hasMetadata(download))
                            contents.add(toContent(download));
                        break;
                    default:
                        break;
                }
            }
        }
        return contents;
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// download operations ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public SFRStream getStream(OTGContent otgContent) {
        // Builds a playback stream for local content. SHARECAST_ID holds the content id, which
        // getStreamContentId reads back so that getOtgContentForStream can look the download up
        // again; the local URI is passed as the token.
        SFRStream.StreamBuilder builder = SFRStream.builder();
        if (otgContent instanceof NmpOtgContent) {
            // Title and media URL extras are set only for NmpOtgContent, the type this provider
            // builds.
            builder.putExtra("PRM_SYNTAX", ((NmpOtgContent) otgContent).getMediaTitle())
                    .putExtra("CONTENT_SESSION_ID", ((NmpOtgContent) otgContent).getMediaUrl());
        }
        builder.putExtra("SHARECAST_ID", otgContent.getId())
                .setUrl(otgContent.getId())
                .setOfferType(ServiceInfo2.Kind.FIXE)
                .setDrmType(SFRStream.DrmType.DORSAFEN_PRM)
                .setProtocol(SFRStream.Protocol.DORSAFEN)
                .setContentType(SFRStream.ContentType.OTG_VOD_NMP)
                .setToken(otgContent.getLocalUri())
                .setVideoQuality(otgContent.getVideoQuality())
                .build();

        // Pixel quality is set only when the item has a quality, which comes from stored metadata
        // or from downloadContentSync.
        if (otgContent instanceof NmpOtgContent && ((NmpOtgContent) otgContent).getQuality() != null)
            builder.setPixelQuality(((NmpOtgContent) otgContent).getQuality().getPixelQuality());

        return builder.build();
    }

    /**
     * Resumes a paused download or starts a prepared one; see resumeContentSync.
     */
    @Override
    public OTGContent resumeDownload(SFRContent otgContent) throws OtgException {
        return resumeContentSync(otgContent);
    }

    /**
     * Reapplies the storage directory. Failures, including a manager that is not yet connected,
     * are ignored.
     */
    @Override
    public void release() {
        try { applyStorageDirectory(); }
        catch(Exception e) { }
    }

    /**
     * Registered callbacks receive each OTGContent published by the progress, state-change and
     * notify threads.
     */
    @Override
    public void registerCallback(OtgCallback<OTGContent> otgCallback) {
        contentObservable.addCallback(otgCallback);
    }

    @Override
    public void unregisterCallback(OtgCallback<OTGContent> otgCallback) {
        contentObservable.deleteObserver(otgCallback);
    }

    /**
     * Registers the content with the library when needed; see prepareDownloadSync.
     */
    @Override
    public OTGContent getOtgContent(SFRContent sfrContent)
            throws NmpOtgException {
        return prepareDownloadSync(sfrContent);
    }

    /**
     * Looks the download up by the SHARECAST_ID extra; returns null when no download matches.
     */
    @Override
    public OTGContent getOtgContentForStream(SFRStream sfrStream)
            throws NmpOtgException {
        return getContentById(getStreamContentId(sfrStream));
    }

    /**
     * Queues an already prepared content at the given quality; see downloadContentSync.
     */
    @Override
    public OTGContent getOtgContentForQuality(SFRContent sfrContent, OTGQuality quality)
            throws NmpOtgException {
        return downloadContentSync(sfrContent, quality);
    }

    /**
     * Returns the content for an existing download without registering anything. With metadata,
     * the item is rebuilt from the stored content and quality and flagged as queued; without it,
     * the caller's content is used unflagged. A null or FAILED state removes the download and
     * returns null, and a content with no download also returns null.
     */
    @Override
    public OTGContent createContent(SFRContent sfrContent)
            throws NmpOtgException {
        OTGContent otgContent = null;
        String contentId = getContentId(sfrContent);
        Download downloads[] = getManager().getDownloadByContentId(contentId);
        if (downloads != null && downloads.length > 0) {
            // The first download decides; any other downloads for the same id are ignored.
            if (downloads[0].getState() != null && downloads[0].getState() != DownloadState.STATE_FAILED) {
                try {
                    if (getMetadata(downloads[0]) != null)
                        otgContent = toContent(downloads[0]);
                    else
                        otgContent = createContent(downloads[0], sfrContent, false, null);

                    AppLogger.debug(log, "filterDownloads(contentId:" + contentId + ") -> "
                            + "OTGContent:" + otgContent);
                } catch (Exception | Error e) {
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                            "filterDownloads(contentId:" + contentId + ") - failed to "
                                    + "get content");
                }
            } else
                // remove element that cannot be find
                removeDownloadByUuid(downloads[0].getUUID());
        }
        return otgContent;
    }

    /**
     * Pauses the first download of the content and waits up to 15 seconds for the PAUSED callback.
     * A missing download throws CONTENT_NOT_FOUND, and timeouts or stored errors are rewrapped as
     * NMP_OTG_DOWNLOAD_PAUSE_FAILED.
     */
    @SuppressWarnings("deprecation")
    @Override
    public OTGContent enqueueDownload(SFRContent sfrContent) throws OtgException {
        Download[] downloads;
        String contentId = getContentId(sfrContent);

        if ((downloads = getManager().getDownloadByContentId(getContentId(sfrContent))) == null
                || downloads.length <= 0)
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "pauseContentSync(contentId:" + contentId + ") - no content found");

        syncState.getLock().lock();
        try {
            getManager().pauseDownload(downloads[0].getUUID());
            // The lock stays held across pauseDownload for the same reason given at signalSync.
            if (syncState.getPauseCondition().await(15, TimeUnit.SECONDS)) {

                if (syncState.getError() != null)
                    throw syncState.getError();

                // The Download used here is the one handed over by the PAUSED callback, not
                // downloads[0].
                return createContent(syncState.getDownload(), sfrContent, false, null);
            } else
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                        "pauseContentSync(contentId:" + contentId + ") - "
                                + "Failed to pause the download");
        } catch (Exception | Error e) {
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_DOWNLOAD_PAUSE_FAILED,
                    "pauseContentSync(contentId:" + contentId + ") - failed to pause the "
                            + "download", e
            );
        } finally {
            syncState.getLock().unlock();
        }
    }

    /**
     * A PREPARED download is started through its stored metadata, so downloadContentSync must have
     * run first; without metadata, restoreDownload returns null and this throws RESUME_FAILED. Any
     * other state is resumed through the manager and waits for the RUNNING callback.
     */
    @SuppressWarnings("deprecation")
    private NmpOtgContent resumeContentSync(SFRContent sfrContent) throws NmpOtgException {
        Download[] downloads;
        String contentId = getContentId(sfrContent);

        if ((downloads = getManager().getDownloadByContentId(getContentId(sfrContent))) != null
                && downloads.length > 0) {
            if (downloads[0].getState() == DownloadState.STATE_PREPARED) {
                Download restored = restoreDownload(downloads[0]);
                if (restored == null)
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_DOWNLOAD_RESUME_FAILED,
                            "resumeContentSync(contentId:" + contentId + ") - failed to start the "
                                    + "download");
                return createContent(restored, sfrContent, false, null);
            } else {
                syncState.getLock().lock();
                try {
                    // Set before resumeDownload so the RUNNING callback can tell a resume from a
                    // start by this download's state.
                    syncState.setDownload(downloads[0]);
                    //resume the download
                    getManager().resumeDownload(downloads[0].getUUID());
                    // Times out when the RUNNING callback finds the stored download in any state
                    // other than PAUSED.
                    if (syncState.getResumeCondition().await(15, TimeUnit.SECONDS)) {

                        if (syncState.getError() != null)
                            throw syncState.getError();

                        // Returns the running Download supplied by the callback.
                        return createContent(syncState.getDownload(), sfrContent, false, null);
                    } else
                        throw new NmpOtgException(
                                ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                                "resumeContentSync(contentId:" + contentId + ") - "
                                        + "Failed to resume the download");
                } catch (Exception | Error e) {
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_DOWNLOAD_RESUME_FAILED,
                            "resumeContentSync(contentId:" + contentId + ") - failed to resume the "
                                    + "download", e
                    );
                } finally {
                    syncState.getLock().unlock();
                }
            }
        }
        // no download found
        throw new NmpOtgException(
                ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                "resumeContentSync(contentId:" + contentId + ") - no content found");
    }

    /**
     * Sets paused to true, which lets startNextDownload start queued downloads and makes
     * library-paused items report PAUSED. It then resets the phase to IDLE/NONE, republishes every
     * item, and tries to start the oldest queued download right away.
     */
    public void pauseAllSync() throws NmpOtgException {
        paused = true;
        updateStatus(new OTGDownloadInfo(DownloadPhase.IDLE, OTGStatus.NONE));
        notifyAllContents();
        startNextDownload();
    }

    /**
     * Sets paused to false, so no new queued download is started and paused items report BLOCKED.
     * It then applies the given status, pauses every running download (ignoring failures), and
     * republishes all items. A pause under a non-STOPPED phase makes the callback call
     * scheduleNextDownload, which does nothing while paused is false.
     */
    public void startDownloadsSync(OTGDownloadInfo status) throws NmpOtgException {
        paused = false;
        updateStatus(status);
        try { pauseRunningDownloads(); }
        catch (NmpOtgException e) { }
        notifyAllContents();
    }

    /**
     * Never null: statusObservable starts as STOPPED/NONE, and updateStatus dereferences each new
     * value before storing it.
     */
    public OTGDownloadInfo getStatus() throws NmpOtgException {
        return statusObservable.getValue();
    }

    /**
     * Walks a snapshot of all downloads. Running ones are paused by content id, and then every
     * download with a known state is removed by content id. Any failure stops the loop and
     * propagates.
     */
    @Override
    public void pauseDownloads() throws NmpOtgException {
        Download[] downloads;
        if ((downloads = getManager().getDownloads()) != null && downloads.length > 0) {
            for (Download download : downloads) {
                if (download.getState() != null) {
                    switch (download.getState()) {
                        case STATE_RUNNING:
                            // The lookup goes by content id, so the download paused is the first
                            // one returned for that id.
                            pauseContentById((download.getAsset().getPRMContentID()));
                            break;
                        default:
                            break;
                    }
                    deleteContentById((download.getAsset().getPRMContentID()));
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////// Helpers ////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////

    private static class SyncState {

        /**
         * Hand-off between a blocking operation and the listener callback that completes it: one
         * lock, one condition per operation kind, and slots for the resulting Download and an
         * error. The slots are shared by all operations and overwritten on every signal.
         */
        private Lock lock;
        private Condition prepareCondition;
        private Condition startCondition;
        private Condition pauseCondition;
        private Condition resumeCondition;
        private Condition deleteCondition;

        private Download download;
        private NmpOtgException error;

        public SyncState() {
            // A fair lock grants waiting threads access in arrival order. Every condition comes
            // from this lock, so await and signal both need it held.
            this.lock = new ReentrantLock(true);

            this.prepareCondition = lock.newCondition();
            this.startCondition = lock.newCondition();
            this.pauseCondition = lock.newCondition();
            this.resumeCondition = lock.newCondition();
            this.deleteCondition = lock.newCondition();

            this.download = null;
            this.error = null;
        }

        public Lock getLock() {
            return lock;
        }

        public Condition getPrepareCondition() {
            return prepareCondition;
        }

        public Condition getStartCondition() {
            return startCondition;
        }

        public Condition getPauseCondition() {
            return pauseCondition;
        }

        public Condition getResumeCondition() {
            return resumeCondition;
        }

        public Condition getDeleteCondition() {
            return deleteCondition;
        }

        public NmpOtgException getError() {
            return error;
        }

        public Download getDownload() {
            return download;
        }

        public void setDownload(Download download) {
            this.download = download;
        }

        public void setError(NmpOtgException error) {
            this.error = error;
        }
    }

    /**
     * Single access point for the connected manager; throws NOT_INITIALISED before the service
     * connects.
     */
    private DownloadManager getManager() throws NmpOtgException {
        if (downloadManager == null) {
            throw new NmpOtgException(NmpOtgException.ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_NOT_INITIALISED);
        }
        return downloadManager;
    }

    /**
     * Reads and decodes the metadata stored for the download; returns null when nothing is stored.
     */
    private OtgDownloadItem getMetadata(Download download) throws NmpOtgException {
        return parseMetadata(download.getUUID(),  getManager().getPrivateMetadata(download.getUUID()));
    }

    /**
     * Null or empty metadata gives null, meaning the item is not queued. When decoding fails
     * because the stored class no longer matches, the download itself is removed, without waiting
     * for the removal callback, before the error is rethrown.
     */
    private OtgDownloadItem parseMetadata(String downloadUUID, String metadata)
            throws NmpOtgException {
        OtgDownloadItem item = null;
        if (metadata != null && !metadata.isEmpty()) {
            try {
                item = OtgDownloadItem.decode(metadata);
            } catch (NmpOtgException e) {
                // the stored metadata cannot be read anymore: drop the download
                if (e.getCause() instanceof InvalidClassException)
                    downloadManager.removeDownload(downloadUUID);
                throw e;
            }
        }
        return item;
    }

    /**
     * A presence test only: any non-empty metadata string counts as queued, without decoding it.
     */
    private boolean hasMetadata(Download download) throws NmpOtgException {
        String metadata = getManager().getPrivateMetadata(download.getUUID());
        return (metadata != null && !metadata.isEmpty());
    }

    /**
     * Return the unique {@link String} identifier for the SFR content, it is based on the
     * {@link SFRContent} actual implementation
     */
    private String getContentId(SFRContent sfrContent) throws NmpOtgException {
        // Key used for all getDownloadByContentId lookups. Episodes use their id, other VodNCItem
        // kinds use their content id, and NmpOtgContent uses its media URL, which createContent
        // fills from the asset's PRM content id. Empty ids and any other type throw
        // badMethodParameters.
        String contentId;
        if (sfrContent != null) {
            if (sfrContent instanceof VodNCItem) {
                VodNCItem vodItem = (VodNCItem) sfrContent;
                if (vodItem.getType() == VodTypes.VodKind.EPISODE) {
                    if (vodItem.getId() != null && !vodItem.getId().isEmpty())
                        contentId = vodItem.getId();
                    else
                        // sanity check for badMethodParameters
                        throw new NmpOtgException(NmpOtgException.badMethodParameters, "Empty or " +
                                "null contentId");
                } else {
                    if (vodItem.getContentId() != null && !vodItem.getContentId().isEmpty())
                        contentId = vodItem.getContentId();
                    else
                        // sanity check for badMethodParameters
                        throw new NmpOtgException(NmpOtgException.badMethodParameters, "Empty or " +
                                "null contentId");
                }
            } else if (sfrContent instanceof NmpOtgContent) {
                NmpOtgContent otgContent = (NmpOtgContent) sfrContent;
                if (otgContent.getMediaUrl() != null && !otgContent.getMediaUrl().isEmpty())
                    contentId = otgContent.getMediaUrl();
                else
                    // sanity check for badMethodParameters
                    throw new NmpOtgException(NmpOtgException.badMethodParameters, "Empty or " +
                            "null contentId");
            } else
                throw new NmpOtgException(NmpOtgException.badMethodParameters, "incompatible "
                        + "sfrContent:" + sfrContent);
        } else
            throw new NmpOtgException(NmpOtgException.badMethodParameters, "incompatible "
                    + "sfrContent:" + sfrContent);

        return contentId;
    }

    /**
     * Return the unique {@link String} identifier for the SFR content, it is based on the
     * {@link SFRStream} actual implementation
     */
    private String getStreamContentId(SFRStream sfrStream) throws NmpOtgException {
        // Reads back the SHARECAST_ID extra written by getStream; a null stream or a missing or
        // empty extra throws badMethodParameters.
        String contentId;
        if (sfrStream != null && sfrStream.getExtra("SHARECAST_ID") != null && !sfrStream.getExtra("SHARECAST_ID").isEmpty())
            contentId = sfrStream.getExtra("SHARECAST_ID");
        // sanity check for badMethodParameters
        else throw new NmpOtgException(NmpOtgException.badMethodParameters, "Empty or null contentId");

        return contentId;
    }

    /**
     * Stores the new value only when phase or status differs, so repeated RUNNING callbacks do not
     * republish. Example: if the current value is DOWNLOADING/MAX_DOWNLOAD_REACH, the same pair is
     * ignored, while IDLE/NONE is stored.
     */
    private void updateStatus(OTGDownloadInfo info) {
        if (info.getState() != statusObservable.getValue().getState() || info.getStatus()
                != statusObservable.getValue().getStatus()) {
            statusObservable.setValue(info);
        }
    }

    /**
     * Publishes the given download and, when notifyAll is set, every other download that has a
     * state, all on a new thread. Others are matched by UUID so the given one is not sent twice,
     * and the first failure stops the remaining updates.
     */
    private void notifyContent(final Download download, final boolean notifyAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    contentObservable.setValue(toContent(download));
                    if (notifyAll) {
                        Download[] downloads;
                        if ((downloads = getManager().getDownloads()) != null && downloads.length
                                > 0) {
                            // notify every downloads except the current
                            for (Download currDownload : downloads)
                                if (!currDownload.getUUID().equals(download.getUUID())
                                        && currDownload.getState() != null)
                                    contentObservable.setValue(toContent(currDownload));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * Republishes every download with a known state on a new thread; the first failure ends the
     * pass.
     */
    private void notifyAllContents() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Download downloads[] = getManager().getDownloads();
                    if ( downloads != null && downloads.length > 0) {
                        for(Download download : downloads) {
                            if (download.getState() != null)
                                contentObservable.setValue(toContent(download));
                        }
                    }
                } catch ( Exception e ) {
                }
            }
        }).start();
    }

    /**
     * Runs startNextDownload off the callback thread, since it can wait up to 15 seconds for the
     * RUNNING callback of the download it starts.
     */
    private void scheduleNextDownload() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try { startNextDownload(); }
                catch (Exception e) { }
            }

        }).start();
    }

    /**
     * Starts the oldest queued download only when the manager exists, paused is true, and no
     * download is running; every failure is swallowed here.
     */
    @SuppressWarnings("deprecation")
    private void startNextDownload() throws NmpOtgException {
        // return if service closed
        if (downloadManager != null) {
            try {
                // start new download only if synchronization is still needed
                if (paused) {
                    Download[] downloads;
                    if ((downloads = getManager().getDownloads()) != null && downloads.length > 0
                            // start a new download only if none is running
                            && !hasDownloadInState(downloads, DownloadState.STATE_RUNNING)
                            ) {
                        // Blocks until the new download reports RUNNING or 15 seconds pass.
                        startPrioritized(downloads);
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Start the oldest queued prepared download, ordered by the date stored in its
     * {@link OtgDownloadItem} metadata
     * @return true if a download was started
     * @throws NmpOtgException
     */
    private boolean startPrioritized(Download[] downloads) throws NmpOtgException {
        // Candidates are PREPARED downloads whose metadata decodes to an item; in this class,
        // metadata is written only by createMetadata, so these are items queued by
        // downloadContentSync.
        boolean started = false;
        List<Download> filteredDownloads = filterByState(downloads, DownloadState.STATE_PREPARED);
        List<OtgDownloadItem> otgDownloadItems = new ArrayList<>();

        for (Download download : filteredDownloads) {
            try {
                // Items whose metadata cannot be decoded are skipped rather than stopping the
                // selection.
                OtgDownloadItem item = OtgDownloadItem.decode(getManager().getPrivateMetadata(download.getUUID()));
                if (item != null)
                    otgDownloadItems.add(item);
            } catch(Exception e) { }
        }

        // Sort by date
        Collections.sort(otgDownloadItems, new Comparator<OtgDownloadItem>() {
            // Sorts ascending by stored date; a missing item or date makes the pair compare equal.
            @Override
            public int compare(OtgDownloadItem lhs, OtgDownloadItem rhs) {
                int compared = 0;
                if (lhs != null && rhs != null) {
                    if (lhs.getDate() != null && rhs.getDate() != null) {
                        compared = lhs.getDate().compareTo(rhs.getDate());
                    }
                }
                return compared;
            }
        });

        if (!otgDownloadItems.isEmpty() && otgDownloadItems.get(0) != null) {
            // The item's name is the download UUID written by createMetadata, and its stored
            // quality picks the bitrate.
            startDownload(getManager().getDownloadByUUID(otgDownloadItems.get(0).getName()), otgDownloadItems.get(0).getQuality());
            started = true;
        }
        return started;
    }

    /**
     * Starts a prepared download at the quality stored in its metadata and returns the running
     * Download, or null when the metadata is missing or any step fails.
     */
    private Download restoreDownload(Download download) throws NmpOtgException {
        try {
            OtgDownloadItem item = OtgDownloadItem.decode(getManager().getPrivateMetadata
                    (download.getUUID()));
            if (item != null)
                return startDownload(getManager().getDownloadByUUID(item.getName()), item.getQuality());
        } catch (Exception e) { }
        return null;
    }

    /**
     * Pauses each running download one after another, each waiting up to 15 seconds; the first
     * failure stops the loop.
     */
    @SuppressWarnings("deprecation")
    private void pauseRunningDownloads() throws NmpOtgException {
        Download[] downloads;
        if ((downloads = getManager().getDownloads()) != null && downloads.length > 0) {
            for (Download download : downloads) {
                if (download.getState() != null) {
                    switch (download.getState()) {
                        case STATE_RUNNING:
                            pauseContentSync(download);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pauses the first download found for the content id, or throws CONTENT_NOT_FOUND when none
     * exists.
     */
    private void pauseContentById(String contentId) throws NmpOtgException {
        Download[] downloads;
        if ((downloads = getManager().getDownloadByContentId(contentId)) != null
                && downloads.length > 0) {
            pauseContentSync(downloads[0]);
        } else {
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "pauseContentSync(contentId:" + contentId + ") - No download found for this " +
                            "content");
        }
    }

    /**
     * Asks the manager to pause and waits up to 15 seconds for the PAUSED callback, with the lock
     * held across the call as in the other blocking operations. A timeout or stored error is
     * rewrapped as NMP_OTG_DOWNLOAD_PAUSE_FAILED; a null download throws CONTENT_NOT_FOUND.
     */
    @SuppressWarnings("deprecation")
    private void pauseContentSync(Download download)
            throws NmpOtgException {
        if (download != null) {
            syncState.getLock().lock();
            try {
                getManager().pauseDownload(download.getUUID());
                if (syncState.getPauseCondition().await(15, TimeUnit.SECONDS)) {

                    if (syncState.getError() != null)
                        throw syncState.getError();

                } else
                    throw new NmpOtgException(ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                            "pauseContentSync(download:" + download + ") - Transaction timeout "
                                    + "elapsed");
            } catch (Exception | Error e) {
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_DOWNLOAD_PAUSE_FAILED,
                        "pauseContentSync(download:" + download + ") - Failed to pause the download"
                        , e);
            } finally {
                syncState.getLock().unlock();
            }
        } else {
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "pauseContentSync(download:" + download + ") - No content found");
        }
    }

    /**
     * Removes the first download matching the content id, or throws CONTENT_NOT_FOUND when none
     * matches.
     */
    private void deleteContentById(String contentId) throws NmpOtgException {
        Download[] downloads;

        if ((downloads = getManager().getDownloadByContentId(contentId)) != null
                && downloads.length > 0) {
            deleteDownload(downloads[0]);
        } else {
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "deleteContentFromContentIdSync(contentId:" + contentId + ") - no content found"
            );
        }
    }

    /**
     * Removal always goes by UUID, so the download is looked up fresh before its state is checked.
     */
    private void deleteDownload(Download download) throws NmpOtgException {
        removeDownloadByUuid(download.getUUID());
    }

    /**
     * Looks the download up again by UUID, pauses it first when it is running, then removes it and
     * waits for onDownloadRemoved. Since pause and removal each wait up to 15 seconds, a removal
     * can take up to 30 seconds. The pause's callback may also schedule the next queued download
     * when the phase is not STOPPED.
     */
    @SuppressWarnings("deprecation")
    private void removeDownloadByUuid(String uuid) throws NmpOtgException {
        Download download = getManager().getDownloadByUUID(uuid);
        if (download != null) {
            // we need to pause the download first
            if (download.getState() != null && download.getState() == DownloadState.STATE_RUNNING)
                pauseContentSync(download);
            // The pause above has already released the lock; the removal takes it again for its
            // own wait.
            syncState.getLock().lock();
            try {
                getManager().removeDownload(download.getUUID());
                // onDownloadRemoved signals this condition for any removal, not only this uuid.
                if (syncState.getDeleteCondition().await(15, TimeUnit.SECONDS)) {

                    if (syncState.getError() != null)
                        throw syncState.getError();

                } else
                    throw new NmpOtgException(
                            ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                            "deleteContentFromContentIdSync(download:" + download + ") - Failed to "
                                    + "delete the download");
            } catch (Exception | Error e) {
                // Timeouts and stored errors come out as NMP_OTG_DOWNLOAD_DELETE_FAILED with the
                // original as cause.
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_DOWNLOAD_DELETE_FAILED,
                        "deleteContentFromContentIdSync(download:" + download + ") - failed to "
                                + "delete the download",
                        e);
            } finally {
                syncState.getLock().unlock();
            }
        } else
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "deleteContentFromContentIdSync(download:" + download + ") - no content found"
            );
    }

    /**
     * Builds content from the first download for the id, using its stored metadata. It returns
     * null when none exists, and any failure becomes CONTENT_NOT_FOUND.
     */
    private OTGContent getContentById(String contentId) throws NmpOtgException {
        Download downloads[] = getManager().getDownloadByContentId(contentId);

        OTGContent otgContent = null;
        if (downloads != null && downloads.length > 0) {
            try {
                otgContent = toContent(downloads[0]);
                AppLogger.debug(log, "getDownloadFromContentId(contentId:" + contentId + ") -> "
                        + "OTGContent:" + otgContent);
            } catch (Exception | Error e) {
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                        "filterDownloads(contentId:" + contentId + ") - failed to get content");
            }
        }
        return otgContent;
    }

    /**
     * Starts a prepared download at the bitrate matching the quality and waits up to 15 seconds
     * for RUNNING. The input is stored in syncState first so that the RUNNING callback, seeing it
     * still PREPARED, signals the start condition. The returned Download is the one the callback
     * handed over.
     */
    @SuppressWarnings("deprecation")
    private Download startDownload(Download download, OTGQuality selectedQuality)
            throws NmpOtgException {
        if (download != null) {
            syncState.getLock().lock();
            try {
                syncState.setDownload(download);

                // getBitrateForQuality throws for an unsupported quality before the manager is
                // called, which ends up here as NMP_OTG_DOWNLOAD_ERROR.
                getManager().startDownload(download.getUUID(), getBitrateForQuality(download.getAsset().getMediaInfo(),
                        selectedQuality));
                if (syncState.getStartCondition().await(15, TimeUnit.SECONDS)) {

                    if (syncState.getError() != null)
                        throw syncState.getError();

                    return syncState.getDownload();
                } else
                    throw new NmpOtgException(ErrorCode.NMP_OTG_DOWNLOAD_MANAGER_TRANSACTION_FAILED,
                            "startDownloadSync(download:" + download + " selectedQuality:" +
                                    selectedQuality
                                    + ") - Failed to start the download");
            } catch (Exception | Error e) {
                throw new NmpOtgException(
                        ErrorCode.NMP_OTG_DOWNLOAD_ERROR,
                        "startDownloadSync(download:" + download + " selectedQuality:" +
                                selectedQuality
                                + ") - Failed to start the download", e);
            } finally {
                syncState.getLock().unlock();
            }
        } else
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_CONTENT_NOT_FOUND,
                    "startDownloadSync(download:" + download + " selectedQuality:" + selectedQuality
                            + ") - No download found for this content");
    }

    /**
     * Start and bind the local download service, if one is found
     */
    private void bindService(ServiceConnection connection) {
        // Starting the service as well as binding it keeps it running apart from this binding, and
        // BIND_AUTO_CREATE creates it when needed.
        Intent intent = findServiceIntent(environment.getApplication());
        if (intent != null) {
            environment.getApplication().startService(intent);
            environment.getApplication().bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Search for a {@link DownloadService} from within the application package. Returns an
     * {@link Intent} pointing to the discovered {@link DownloadService}, null if nothing could be find
     * @param context to retrieve the package manager
     * @return a {@link DownloadService} {@link Intent}
     */
    private static Intent findServiceIntent(Context context) {
        // The implicit query can list services from other apps for the same action; the loop keeps
        // the first one whose package equals this app's package, ignoring case.
        Intent implicitIntent = new Intent();
        implicitIntent.setAction("com.welvelia.android.tv.nmp.otg.service.DOWNLOAD_SERVICE");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        Intent explicitIntent = null;

        if (resInfo != null) {
            ResolveInfo serviceInfo = null;

            for (ResolveInfo info: resInfo) {
                // we choose only local service
                if (info.serviceInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                    serviceInfo = info;
                    break;
                }
            }

            if (serviceInfo == null)
                return explicitIntent;

            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // The copy keeps the action and adds the component, since Android only binds services
            // through explicit intents.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }

        return explicitIntent;
    }

    /**
     * Set the storage directory and register this instance as download state listener
     */
    private void attachDownloadListener() throws NmpOtgException {
        if (downloadManager != null) {
            // The storage directory is set before the listener is registered. The listener is
            // registered even when the storage directory cannot be set.
            try {
                applyStorageDirectory();
            } finally {
                // Registration routes all library callbacks to the IDownloadListener methods of
                // this class.
                getManager().registerDownloadStateListener(this);
            }
        }
    }

    /**
     * Appends /VideoStore/ to the base path and creates the folder when missing; for example, a
     * base of /data/store yields /data/store/VideoStore/. A null or empty base, or a folder that
     * still does not exist after mkdirs, throws NMP_OTG_INVALID_STORAGE.
     */
    private String getStorageDirectory(String baseUrl) throws NmpOtgException {
        if (baseUrl != null && !baseUrl.isEmpty()) {
            String downloadDirPath = baseUrl + "/VideoStore/";
            File parent = new File(downloadDirPath);
            if (!parent.exists()) {
                // create the folders with in the storage path
                parent.mkdirs();
                if (parent.exists()) {
                    return downloadDirPath;
                }
            } else {
                return downloadDirPath;
            }
        }
        throw new NmpOtgException(
                ErrorCode.NMP_OTG_INVALID_STORAGE);
    }

    /**
     *  This function returns the bitrate of the media info matching the requested quality
     * @param mediaInfos
     * @param videoQuality
     * @return the bitrate to download
     * @throws NmpOtgException if an unsupported {@link OTGQuality} has been set
     *
     */
    private int getBitrateForQuality(MediaInfo[] mediaInfos, OTGQuality videoQuality)
            throws NmpOtgException {
        // Null or empty media info throws badMethodParameters before any quality is checked.
        if (mediaInfos == null || mediaInfos.length == 0)
            throw new NmpOtgException(NmpOtgException.badMethodParameters);

        // -1 marks "no match". Example: a range of 1000 to 3000 with bitrates 800, 1500, 2500 and
        // 4000 in array order gives 2500; with none inside the range, the method throws.
        int bitrate = -1;
        // keep the last bitrate within the range of the quality
        for (MediaInfo mediaInfo : mediaInfos)
            if (mediaInfo.getBitrate() >= videoQuality.getPixelQuality().getMinBitrate()
                    &&  mediaInfo.getBitrate() <= videoQuality.getPixelQuality().getMaxBitrate())
                bitrate = mediaInfo.getBitrate();

        if (bitrate == -1) {
            throw new NmpOtgException(NmpOtgException.unknown, "getBitRateForVideoPixelQuality"
                    + "(mediaInfos:" + mediaInfos
                    + "videoPixelQuality:" + videoQuality + ") - Unsupported quality");
        }
        return bitrate;
    }

    /**
     * A download without metadata yields an unqueued item with no SFR content and no quality.
     */
    private NmpOtgContent toContent(Download download) throws NmpOtgException {
        return buildContent(download, getMetadata(download));
    }

    /**
     * Having metadata is what sets the queue flag on the built item.
     */
    private NmpOtgContent buildContent(Download download, OtgDownloadItem otgDownloadItem)
            throws NmpOtgException {
        SFRContent sfrContent = null;
        OTGQuality quality = null;
        if (otgDownloadItem != null) {
            sfrContent = otgDownloadItem.getContent();
            quality = otgDownloadItem.getQuality();
        }
        return createContent(download,
                sfrContent,
                otgDownloadItem != null,
                quality);
    }

    /**
     * Maps one library download into an NmpOtgContent. It fills asset fields, the formatted
     * service URL, and progress out of 100, derives a display state from the library state plus
     * the paused and withQueue flags, and derives a status from the global phase.
     */
    private NmpOtgContent createContent(Download download, SFRContent sfrContent, boolean withQueue, OTGQuality quality) throws NmpOtgException {
        NmpOtgContent.Builder builder = NmpOtgContent.builder()
                .setMediaId(download.getUUID())
                .setMediaTitle(download.getAsset().getPRMSyntax())
                .setMediaUrl(download.getAsset().getPRMContentID())
                .setContent(sfrContent)
                .setLocalUri(download.getlocalURI())
                .setServiceUrl((download.getAsset().getPRMContentID() != null) ? environment.getServiceUrls().formatUrl
                        (download.getAsset().getPRMContentID()) : null)
                .addQualities(download.getAsset().getDuration(), download.getAsset().getMediaInfo())
                .setFileSize(download.getAsset().getDuration())
                .setBitrate(download.getBitrateEstimate())
                .setPriority(-1)
                .setProgress(getDownloadProgress(download, 100))
                .setTimeRemaining(download.getTimeRemaining())
                .setQuality(quality);

        if (download.getState() != null) {
            switch (download.getState()) {
                case STATE_RUNNING:
                    builder.setDownloadState(OTGContent.DOWNLOAD_STATE.STATE_RUNNING);
                    break;
                case STATE_SUCCESSFUL:
                    builder.setDownloadState(OTGContent.DOWNLOAD_STATE.STATE_COMPLETE);
                    break;
                // Library-paused items show as PAUSED while paused is true and as BLOCKED
                // otherwise.
                case STATE_PAUSED:
                    if (paused)
                        builder.setDownloadState(OTGContent.DOWNLOAD_STATE.STATE_PAUSED);
                    else
                        builder.setDownloadState(OTGContent.DOWNLOAD_STATE.STATE_BLOCKED);
                    break;
                case STATE_PREPARED:
                    // Example: a prepared, queued item shows WAITING while paused is true and
                    // BLOCKED otherwise; an unqueued one always shows PREPARED.
                    builder.setDownloadState(withQueue ? (paused ? OTGContent.DOWNLOAD_STATE.STATE_WAITING
                            : OTGContent.DOWNLOAD_STATE.STATE_BLOCKED)
                            : OTGContent.DOWNLOAD_STATE.STATE_PREPARED);
                    break;
                default:
                    builder.setDownloadState(OTGContent.DOWNLOAD_STATE.NONE);
                    break;
            }
        } else
            builder.setDownloadState(OTGContent.DOWNLOAD_STATE.NONE);

        // switch based on the downloadManager state
        switch(statusObservable.getValue().getState()) {
            // In IDLE and DOWNLOADING, every item takes the global status.
            case IDLE:
                builder.setStatus(statusObservable.getValue().getStatus());
                break;
            case DOWNLOADING:
                builder.setStatus(statusObservable.getValue().getStatus());
                break;
            // While STOPPED, only queued prepared items and paused items take the global status;
            // unqueued prepared items get NONE, and other states leave the status unset on the
            // builder.
            case STOPPED:
                if (download.getState() != null) {
                    switch (download.getState()) {
                        case STATE_PREPARED:
                            if (withQueue)
                                builder.setStatus(statusObservable.getValue().getStatus());
                            else
                                builder.setStatus(OTGStatus.NONE);
                            break;
                        case STATE_PAUSED:
                            builder.setStatus(statusObservable.getValue().getStatus());
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // When present, the SFR content supplies the id and descriptive fields; without it, the
        // item keeps only library-derived values.
        if (sfrContent != null)
            builder.setId(sfrContent.getId())
                    .setTitle(sfrContent.getTitle())
                    .setDescription(sfrContent.getDescription())
                    .setImageInfo(sfrContent.getImageInfo())
                    .setThumbnailInfo(sfrContent.getThumbnailInfo())
                    .setVideoQuality(sfrContent.getVideoQuality())
                    .setCsa(sfrContent.getCsa())
                    .setRating(sfrContent.getRating())
                    .setDurationInSeconds(sfrContent.getDurationInSeconds())
                    .setGenre(sfrContent.getGenre())
                    .setPeople(sfrContent.getPeople())
                    .setYear(sfrContent.getYear())
                    .setSubtitle(sfrContent.getSubtitle())
                    .setAudioVersion(sfrContent.getAudioVersion())
                    .setTags(sfrContent.getTags())
                    .setContent(sfrContent);

        return builder.build();
    }

    /**
     * Progress is 0 until the download has a start time. After that, the first media info with any
     * downloaded segments gives segments times divider divided by the asset's total segments, in
     * integer arithmetic. Example: 30 of 120 segments with a divider of 100 gives 25.
     */
    private int getDownloadProgress(Download download, int divider) {
        int downloadProgress = 0;

        if (download.getStartTime() != 0) {
            MediaInfo[] mediaInfos = download.getAsset().getMediaInfo();

            if (mediaInfos != null) {
                for (MediaInfo mediaInfo : mediaInfos) {
                    if (mediaInfo.getNumberOfSegmentsDownloaded() != 0) {
                        downloadProgress = (mediaInfo.getNumberOfSegmentsDownloaded()
                                * divider) / download.getAsset().getNumberOfSegments();
                        break;
                    }
                }
            }
        }
        return downloadProgress;
    }

    /**
     * Writes the queue marker: an item named by the download UUID (which startPrioritized and
     * restoreDownload use to find the download), holding the chosen quality, content id, syntax
     * and SFR content, stored as the download's private metadata. A null download or content
     * throws badMethodParameters.
     */
    private OtgDownloadItem createMetadata(Download download, SFRContent sfrContent, OTGQuality quality) throws NmpOtgException {
        if (download != null && sfrContent != null) {
            OtgDownloadItem metadata = OtgDownloadItem.builder()
                    .setName(download.getUUID())
                    .setQuality(quality)
                    .setKey(download.getAsset().getPRMContentID())
                    .setMediaUrl(download.getAsset().getPRMSyntax())
                    .setContent(sfrContent)
                    .build();
            getManager().setPrivateMetadata(download.getUUID(), metadata.encode());
            return metadata;
        } else
            throw new NmpOtgException(NmpOtgException.badMethodParameters);
    }

    /**
     * Keeps the non-null downloads whose state equals the given one, in array order; null or empty
     * input gives an empty list.
     */
    private List<Download> filterByState(Download[] downloads, DownloadState downloadState) throws NmpOtgException {
        List<Download> filteredDownloads = new ArrayList<>();
        if (downloads != null && downloads.length > 0) {
            for (Download download: downloads) {
                if (download != null && download.getState() != null) {
                    if (download.getState() == downloadState)
                        filteredDownloads.add(download);
                }
            }
        }
        return filteredDownloads;
    }
    /**
     * Returns true at the first non-null download in the given state; null or empty input gives
     * false.
     */
    private boolean hasDownloadInState(Download[] downloads, DownloadState downloadState) throws NmpOtgException {
        boolean hasRunningDownload = false;
        if (downloads != null && downloads.length > 0) {
            for (Download download: downloads)
                if (download != null && download.getState() != null)
                    if (download.getState() == downloadState) {
                        hasRunningDownload = true;
                        break;
                    }
        }
        return hasRunningDownload;
    }

    /**
     * Set the download storage directory if it is not the current one
     */
    private void applyStorageDirectory() throws NmpOtgException {
        // Changes the storage only when the manager has none or its path does not contain the
        // user's base path, so repeated calls with the same path do nothing. A false setStorage
        // result and any other exception, including an unconnected manager, all surface as
        // NMP_OTG_INVALID_STORAGE.
        try {
            String storageBaseUrl = environment.getUserInfo().getStoragePath();
            if (getManager().getStorage() == null || !getManager().getStorage().contains(storageBaseUrl)) {
                if (!getManager().setStorage(getStorageDirectory(storageBaseUrl))) {
                    throw new NmpOtgException(
                            NmpOtgException.unknown,
                            "setStorage() failed: storageBaseUrl: " + storageBaseUrl + " path:" + getStorageDirectory(storageBaseUrl));
                }
            }
        } catch (Exception e) {
            throw new NmpOtgException(
                    ErrorCode.NMP_OTG_INVALID_STORAGE,
                    "setStorage() failed: " + e.getMessage(), e);
        }
    }
}
