/*
 * Exposes offline (download-to-go) VOD content by adapting a DownloadManager2 obtained from the
 * ContentSessionManager into the OtgService contract. Each title is keyed by its download URL:
 * titles with no download item yet sit in two pending maps, and titles handed to the downloader
 * are recorded in an OfflineContentStore so that each DownloadItem can be matched back to its
 * SFRVodItem. getDownloader() is the single entry to the manager: it runs a one-time consistency
 * check and attaches the shared listener to each new manager instance. That listener turns
 * download events into ExoPlayerOtgContent objects and publishes them through contentObservable on
 * a background thread. A typical flow is getOtgContent() to stage a title as pending, then
 * getOtgContentForQuality() to pick tracks, move the title into the store and start downloading.
 */
package com.welvelia.android.tv.exoplayer.otg;

import android.net.Uri;

import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadTask;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.exoplayer.PlayerException;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGDownloadInfo;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * OtgService implementation around an
 * {@link DownloadManager2}.
 *
 */
public class OtgContentManager implements OtgService {

    /**
     * Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(OtgContentManager.class);

    /**
     * Receives every content update pushed to registered callbacks; starts with no value.
     */
    private final ObservableValue<OTGContent> contentObservable =
            new ObservableValue<>(null);
    private final ObservableValue<OTGDownloadInfo> statusObservable =
            new ObservableValue<>(new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.STOPPED, OTGStatus.NONE));

    /**
     * Download status stamped on most content objects built here; stop() sets it to NONE and
     * stopDownloads() sets it from the caller's info.
     */
    private OTGStatus currentStatus = OTGStatus.NONE;

    private List<Object> objects = new ArrayList<>(1);

    /**
     * ExoPlayer session house.
     */
    private ContentSessionManager exoPlayerManager;
    private final VodService drmHelper;
    private OfflineContentStore otgItemStore;


    /**
     * Builds the offline store from the application held in the session manager's config, so the
     * session manager must already be configured when this is constructed.
     */
    public OtgContentManager(ContentSessionManager exoPlayerManager, VodService drmHelper) {
        this.exoPlayerManager = exoPlayerManager;
        this.drmHelper = drmHelper;
        otgItemStore =new OfflineContentStore(exoPlayerManager.getSessionConfig().getApplication());

    }

    /**
     * Becomes true only after a check that completed without a PlayerException, so a failed check
     * is retried on the next getDownloader() call.
     */
    boolean consistencyChecked = false;

    /**
     * Compares the downloader's items with the URLs in the offline store. It fails on a size
     * mismatch or on any item whose URI string has no store entry; for example, two stored URLs
     * and two items, one with an unknown URI, give false. The list passed to the manager's
     * remove() starts empty, and the comparison uses whatever it holds afterwards.
     */
    private boolean checkConsistency() {
        boolean consistent = true;
        TreeMap<String, SFRVodItem> allDownloads = otgItemStore.getContents();
        List<DownloadItem> allItems = new ArrayList<>();
        try {
            exoPlayerManager.getDownloadManager().remove(allItems);
            if(allItems.size() != allDownloads.size()) {
                consistent =false;
            } else {
                for(DownloadItem item : allItems) {
                    if(allDownloads.get(item.getUri().toString()) == null ) {
                        consistent =false;
                    }
                }
            }
            AppLogger.verbose(logger, "consistencyCheck() = " + consistent);
            consistencyChecked = true;
        } catch (PlayerException exc) {
            // A PlayerException counts as inconsistent but leaves consistencyChecked false.
            consistent = false;
        }
        return consistent;
    }


    @Override
    public void init() {
        //do nothing
    }

    /**
     * Wraps a PlayerException from the session manager in an OtgException with
     * contextNotInitialized, so callers only handle OtgException. If the manager comes back null,
     * it is returned as is and no listener is attached.
     */
    protected DownloadManager2 getDownloader() throws OtgException {
        try {
            DownloadManager2 downloadManager = this.exoPlayerManager.getDownloadManager();
            // The consistency check runs at most once successfully; when it reports a mismatch,
            // the manager is released before being returned.
            if(!consistencyChecked && !checkConsistency()) {
              downloadManager.release();
            }
            // The shared listener is added once per download manager, guarded by
            // listenedManager: a session reset (an account change) makes a new manager.
            if(listenedManager != downloadManager && downloadManager != null) {
                downloadManager.addListener(this.downloadListener);
                listenedManager = downloadManager;
            }
            return downloadManager;
        } catch (PlayerException playerException) {
            throw new OtgException(ServiceException.contextNotInitialized, playerException);
        }
    }

    /**
     * Remembers the manager that already carries downloadListener, so the listener is not attached
     * twice to the same instance.
     */
    DownloadManager2 listenedManager = null;

    /**
     * Each callback looks up the vod item in the offline store by the item's URI string and
     * publishes a fresh content object; onItemAdded stamps OTGStatus.NONE instead of
     * currentStatus.
     */
    DownloadManager2.DownloadListener downloadListener = new DownloadManager2.DownloadListener() {

        @Override
        public void onItemAdded(DownloadItem item) {
            ExoPlayerOtgContent content = new ExoPlayerOtgContent(OtgContentManager.this,item, otgItemStore.getContent(item.getUri().toString()) , OTGStatus.NONE);
            notifyObservers(content, true);
        }

        @Override
        public void onItemRemoved(DownloadItem item) {
        }

        @Override
        public void onItemStopped(DownloadItem item) {
            ExoPlayerOtgContent content = new ExoPlayerOtgContent(OtgContentManager.this, item, otgItemStore.getContent(item.getUri().toString()), currentStatus);
            notifyObservers(content, true);
        }

        @Override
        public void onItemStarted(DownloadItem item) {
            // Takes its status from statusObservable's current value rather than from
            // currentStatus.
            ExoPlayerOtgContent content = new ExoPlayerOtgContent(OtgContentManager.this, item, otgItemStore.getContent(item.getUri().toString()), statusObservable.getValue().getStatus());
            notifyObservers(content, true);
        }

        @Override
        public void onTaskChanged(DownloadTask task) {
            // Progress events skip building content when no callback is registered, and they
            // publish without refresh so that the whole list is not re-read on each change.
            if (contentObservable.countObservers() > 0) {
                ExoPlayerOtgContent content = new ExoPlayerOtgContent(OtgContentManager.this,task, otgItemStore.getContent(task.getItem().getUri().toString()), currentStatus );
                notifyObservers(content, false);
            }
        }

        @Override
        public void onItemError(DownloadItem item, DownloadManager2.DownloadException exception) {

        }

        @Override
        public void onItemCompleted(DownloadItem item) {
            ExoPlayerOtgContent content = new ExoPlayerOtgContent(OtgContentManager.this, item,otgItemStore.getContent(item.getUri().toString()),  currentStatus);
            notifyObservers(content, true);
        }

    };


    /**
     * Pending entries are keyed by download URL and describe items that have no download item yet.
     * The two maps are written and removed together, and isItemStored() needs both.
     */
    HashMap<String, SFRVodItem> pendingItems = new HashMap<>();

    /**
     * Qualities computed by getOtgContent(), stored under the same download URL key as
     * pendingItems.
     */
    HashMap<String, List<OTGQuality>> pendingQualities = new HashMap<>();


    /**
     * Returns true only when both maps hold a non-null entry for the URL; a null vod item gives
     * false.
     */
    boolean isItemStored(SFRVodItem vodItem) {
        if(vodItem == null) {
            return false;
        }
        String key = vodItem.getDownloadUrl();
        if(pendingItems.get(key) != null && pendingQualities.get(key) != null) {
            return true;
        }
        return false;
    }

    /**
     * Stages the title only when the downloader has no item for its URL yet. If getDownloader()
     * fails, the OtgException is swallowed and nothing is stored.
     */
    void storeItem(SFRVodItem vodItem, List<OTGQuality> qualities) {
        String key = vodItem.getDownloadUrl();

        try {
            DownloadItem item = this.getDownloader().getItem(Uri.parse(key));
            if(item == null) {
                pendingItems.put(key, vodItem);
                pendingQualities.put(key, qualities);
            }
        } catch (OtgException e) {
            //do nothing
        }
    }

    /**
     * Drops both pending entries for the URL; calling it for a URL that is not pending has no
     * effect.
     */
    void removeItem(SFRVodItem vodItem) {
        pendingItems.remove(vodItem.getDownloadUrl());
        pendingQualities.remove(vodItem.getDownloadUrl());
    }


    /**
     * Each content pairs a download item with the store entry for its URI; a missing store entry
     * is passed on as null.
     */
    private List<OTGContent> toContents(List<DownloadItem> downloadItems) {
        // adapt the list of DownloadItem into a list of OTGContent
        List<OTGContent> otgContents = new ArrayList<>();
        for (DownloadItem downloadItem : downloadItems) {
            SFRVodItem vodItem = otgItemStore.getContent(downloadItem.getUri().toString());
            OTGContent otgContent = new ExoPlayerOtgContent(OtgContentManager.this, downloadItem,vodItem , currentStatus);
            otgContents.add(otgContent);
        }

        return otgContents;

    }

    /**
     * The comparison ignores case and uses the URI of the current task's item; it returns false
     * when there is no task or the downloader is unavailable.
     */
    public boolean isCurrentUrl(String urlDownload) {
        DownloadTask task = null;
        try {
            task = getDownloader().getTask();

            return task != null && task.getItem().getUri().toString().equalsIgnoreCase(urlDownload);
        } catch (OtgException e) {
           return false;
        }
    }

    /**
     * Reports IDLE when the downloader cannot be obtained, so callers always get a non-exception
     * answer.
     */
    public DownloadManager2.State getState() {
        DownloadManager2.State state = null;
        try {
            state = getDownloader().getState();
        } catch (OtgException e) {
            state = DownloadManager2.State.IDLE;
        }
        return state;
    }

    public File getDownloadDir() {
        return this.exoPlayerManager.getContentDir();
    }

    @Override
    public OTGContent getOtgContent(SFRContent sfrContent) throws OtgException {
        SFRVodItem vodItem;
        try {
            vodItem = ContentSessionManager.getVodItem(sfrContent);
        } catch(PlayerException pexc) {
            // Content that cannot be mapped to a vod item is reported as not implemented.
            throw new OtgException(ServiceException.notImplementedException, pexc);
        }
       if(this.isItemStored(vodItem)) {
           return this.createContent(sfrContent);
       } else {
           Content offlineContent = null;
           try {
               offlineContent = this.exoPlayerManager.buildVodContent(vodItem,true);
           } catch (PlayerException pexc) {
               throw new OtgException(OtgException.OtgErrorCode.CREATE_CONTENT_EXCEPTION, pexc);
           }

           // This temporary content exists only to compute the quality list; it is not returned.
           List<OTGQuality> qualities = new ExoPlayerOtgContent(this, offlineContent, vodItem).getQualities();

           // If the downloader already has an item for this URL, storeItem() skips it and
           // createContent() returns the item-backed content instead.
           storeItem(vodItem, qualities );
           return this.createContent(sfrContent);
       }



    }

    @Override
    public OTGContent getOtgContentForQuality(SFRContent sfrContent, OTGQuality quality) throws OtgException {
        SFRVodItem vodItem;
        try {
            vodItem = ContentSessionManager.getVodItem(sfrContent);
        } catch(PlayerException pexc) {
            throw new OtgException(ServiceException.notImplementedException, pexc);
        }

        Content offlineContent = null;
        try {
            offlineContent = this.exoPlayerManager.buildVodContent(vodItem, true);
        } catch (PlayerException pexc) {
            throw new OtgException(OtgException.OtgErrorCode.CREATE_CONTENT_EXCEPTION, pexc);
        }

        DownloadManager2.TrackList trackList = new DownloadManager2.TrackList();
        DownloadManager2.TrackDescriptor videoTrack = null;
        List<? extends Content.VideoTrackInfo> videoTrackInfos = offlineContent.getVideoTracks();
        // With a requested quality, the last fixed (non-adaptive) track whose bitrate falls in the
        // quality's range wins. If two tracks matched, the later one would be kept.
        if(quality != null) {
            // keep the last eligible video track matching the requested quality
            for (Content.VideoTrackInfo videoTrackInfo : videoTrackInfos) {
                if (!videoTrackInfo.isAdaptive() && videoTrackInfo.getVideoQuality() != null && quality.getPixelQuality().fitsBitrate(videoTrackInfo.getVideoQuality().getBitrate())) {
                    videoTrack = new DownloadManager2.TrackDescriptor(videoTrackInfo, videoTrackInfo.getVideoQuality());
                }
            }
        }
        // Without a requested quality, or when nothing matched, the last track in the list is used
        // whether or not it is adaptive. For example, with adaptive A, fixed B at 1 Mbps and fixed
        // C at 3 Mbps, a quality whose range covers both gives C; a range that covers neither
        // falls back to C as the last track.
        if (videoTrack == null && !videoTrackInfos.isEmpty()) {
            videoTrack = new DownloadManager2.TrackDescriptor(videoTrackInfos.get(videoTrackInfos.size() - 1));
        }
        trackList.addTrack(videoTrack);

        for (Content.AudioTrackInfo audioTrackInfo : offlineContent.getAudioTracks()) {
            DownloadManager2.TrackDescriptor audioTrack = new DownloadManager2.TrackDescriptor(audioTrackInfo);
            trackList.addTrack(audioTrack);
            break; // only the first audio track
        }

        try {
            // Clearing the pending entry first makes findContent() resolve the title through the
            // real download item. Recording the store entry before createItem() lets any listener
            // callback for the new item find its vod item by URL.
            this.removeItem(vodItem);
            otgItemStore.addContent(vodItem.getDownloadUrl(),vodItem);
            getDownloader().createItem(offlineContent, trackList);
            // start() is called only when the manager is not already STARTED.
            if(getDownloader().getState() != DownloadManager2.State.STARTED) {
                getDownloader().start();
            }
            // Each getDownloader() call here may also run the one-time check or attach the
            // listener.
            return this.createContent(sfrContent);
        } catch (DownloadManager2.DownloadException dexc) {
            throw new OtgException(OtgException.OtgErrorCode.ENQUEUE_DOWNLOAD_EXCEPTION, dexc);
        }
    }


     @Override
    public void deleteContent(SFRContent sfrContent) throws OtgException {
         SFRVodItem vodItem;
         try {
             vodItem = ContentSessionManager.getVodItem(sfrContent);
         } catch(PlayerException pexc) {
             throw new OtgException(ServiceException.notImplementedException, pexc);
         }

       try {
           DownloadItem downloadItem = getDownloader().getItem(Uri.parse(vodItem.getDownloadUrl()));
           getDownloader().enqueue(downloadItem);
           otgItemStore.removeContent(vodItem.getDownloadUrl());
           return;

       } catch (DownloadManager2.DownloadException dexc) {
           throw new OtgException(OtgException.OtgErrorCode.DELETE_EXCEPTION, "deleteDownloadSync(" + sfrContent + ") - Error", dexc);
       }
    }

    @Override
    public List<OTGContent> listContents() throws OtgException {
        List<DownloadItem> list = new ArrayList<>();
        getDownloader().remove(list);
        return toContents(list);

    }

    @Override
    public SFRStream getStream(OTGContent otgContent) {
        SFRStream.StreamBuilder streamBuilder = SFRStream.builder()
                .setProtocol(SFRStream.Protocol.SS)
                .setDrmType(SFRStream.DrmType.PR_DRM)
                .setContentType(SFRStream.ContentType.OTG_VOD_EXO)
                .setUrl(otgContent.getId())
                .setToken(otgContent.getContentId())
                .putExtra(SFRStream.StreamParams.otgUrlKey, otgContent.getContentId());
        // The offer type is set only for ExoPlayerOtgContent when the rights lookup returns a
        // non-null kind; a ServiceException leaves the stream without an offer type.
        if (otgContent instanceof ExoPlayerOtgContent) {
            // get offer pack value
            SFRVodItem vodItem = ((ExoPlayerOtgContent) otgContent).getVodItem();
            try {
                ServiceInfo2.Kind kind = this.drmHelper.getRightsKey(vodItem);
                if (kind != null) {
                    streamBuilder.setOfferType(kind);
                }

            } catch (ServiceException e) {

            }
        }

        return streamBuilder.build();
    }


    @Override
    public OTGContent createContent(SFRContent sfrContent) throws OtgException {
        SFRVodItem vodItem;
        try {
            vodItem = ContentSessionManager.getVodItem(sfrContent);
        } catch(PlayerException pexc) {
            throw new OtgException(ServiceException.notImplementedException, pexc);
        }
        return findContent(vodItem.getDownloadUrl());
    }

    @Override
    public OTGContent getOtgContentForStream(SFRStream sfrStream) throws OtgException {
          return findContent(sfrStream.getExtra(SFRStream.StreamParams.otgUrlKey));
    }

    /**
     * An empty id gives null. A known download item is paired with its store entry, a pending
     * title is built in STATE_PREPARED with its staged qualities, and anything else gives null.
     */
    private OTGContent findContent(String id) throws OtgException {
        OTGContent otgContent = null;
        if (!StringUtils.isEmpty(id)) {
            DownloadItem item = getDownloader().getItem(Uri.parse(id));
            if (item == null) {

                // check if it is a pending download
                SFRVodItem vodItem = pendingItems.get(id);
                if (vodItem != null) {
                    otgContent = new ExoPlayerOtgContent(OtgContentManager.this, vodItem, OTGContent.DOWNLOAD_STATE.STATE_PREPARED, pendingQualities.get(id), currentStatus);
                }
            } else {
               SFRVodItem vodItem = otgItemStore.getContent(item.getUri().toString());
               otgContent = new ExoPlayerOtgContent(OtgContentManager.this, item,vodItem , currentStatus);
            }
        }
        return otgContent;
    }


    /**
     * Resets currentStatus to NONE before calling the downloader's start(), so every content
     * published afterwards carries NONE.
     */
    public void stop() throws OtgException {
        currentStatus = OTGStatus.NONE;
        getDownloader().start();
        List<OTGContent> otgContents = listContents();
        if (otgContents != null) {
            for (OTGContent otgContent : otgContents) {
                contentObservable.setValue(otgContent);
            }
        }
    }

    /**
     * Records the caller's status first so that the contents republished after the downloader
     * stops carry it.
     */
    public void stopDownloads(OTGDownloadInfo downloadInfo) throws OtgException {
        currentStatus = downloadInfo.getStatus();
        getDownloader().stop();
        List<OTGContent> otgContents = listContents();
        if (otgContents != null) {
            for (OTGContent otgContent : otgContents) {
                contentObservable.setValue(otgContent);
            }
        }

    }

    /**
     * IDLE and STOPPED both map to the IDLE phase, and STARTED maps to DOWNLOADING; any other
     * state reaches the throw because the switch has no default.
     */
    public OTGDownloadInfo getStatus() throws OtgException {
        DownloadManager2.State state = getDownloader().getState();
        switch(state) {
            case IDLE:
            case STOPPED:
                return new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.IDLE, OTGStatus.NONE);
            case STARTED:
                return new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.DOWNLOADING, OTGStatus.NONE);
        }
        throw new OtgException(ServiceException.notImplementedException,"Unknown state "+state.name());
    }

    @Override
    public OTGContent enqueueDownload(SFRContent sfrContent) throws OtgException {
        stopDownloads(new OTGDownloadInfo(OTGDownloadInfo.DownloadPhase.IDLE, OTGStatus.NONE));
        return createContent(sfrContent);
    }

    @Override
    public OTGContent resumeDownload(SFRContent sfrContent) throws OtgException {
         stop();
         return createContent(sfrContent);
    }
    @Override
    public void pauseDownloads() throws OtgException {
        getDownloader().stop();
        try {
           getDownloader().release();
        } catch(NullPointerException npe) {
            // do nothing
        }
        otgItemStore.clearContents();
        getDownloader().start();
    }

    @Override
    public void release() {
        exoPlayerManager.reset();
    }

    @Override
    public void registerCallback(OtgCallback<OTGContent> otgContentOtgCallback) {
        contentObservable.addCallback(otgContentOtgCallback);
    }

    @Override
    public void unregisterCallback(OtgCallback<OTGContent> otgContentOtgCallback) {
        contentObservable.deleteObserver(otgContentOtgCallback);
    }

    /**
     * Publishes on a new thread per call. The new content goes out first; with refresh, every
     * other listed content (matched by a differing id) is republished. Any exception, including
     * from listContents(), is silently dropped.
     */
    private void notifyObservers(final OTGContent newContent, final boolean refresh) {
         new Thread(new Runnable() {
             @Override
             public void run() {
                 try {
                     contentObservable.setValue(newContent);
                     // query for the list of downloaded items and sync
                     // the SFRStream store
                     if(refresh) {
                         for (OTGContent otgContent : listContents()) {
                             if (!otgContent.getId().equals(newContent.getId())) {
                                 contentObservable.setValue(otgContent);
                             }
                         }
                     }
                 } catch(Exception exc) {}
             }
         }).start();
    }

}
