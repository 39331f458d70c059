/*
 * Adapts one offline-download entry to the OTGContent model by combining catalogue metadata from a
 * VOD item with download data from one of four sources: a stored download item, a download task, a
 * remote content description, or a prepared entry with a given quality list. Metadata getters
 * delegate to the VOD item and fall back to null or the superclass. Download state and status are
 * worked out on each call from the OtgContentManager and its downloader, so they change as the
 * manager starts, stops or moves to another URL. getStatus builds on getDownloadState, which
 * builds on getContentId. Instances rebuilt from a parcel have no manager and report the
 * superclass's parcelled values.
 */
package com.welvelia.android.tv.exoplayer.otg;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvelia.android.player.PlayerException;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadItem;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.exo.download.DownloadTask;
import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.ServiceInfo2;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExoPlayerOtgContent extends OTGContent {

    private final static Logger LOG = LoggerFactory.getLogger(ExoPlayerOtgContent.class);

    private OtgContentManager downloader;
    private Content remoteContent;
    private ContentOption option;
    private DownloadItem localContent;
    private DownloadTask contentHolder;
    private SFRVodItem vodItem;
    private DOWNLOAD_STATE downloadState2;
    List<OTGQuality> qualities2;

    /**
     * Built from a local download item; title2 is the file URI of the item's file, and the given
     * status is the one getStatus can return while the manager is stopped.
     */
    public ExoPlayerOtgContent(OtgContentManager parent, DownloadItem content, SFRVodItem vodItem, OTGStatus status) {
        downloader = parent;
        localContent = content;
        this.vodItem = vodItem;
        option = ContentOption.OPTION1;
        title2 = Uri.fromFile(content.getFile()).toString();
        this.status = status;
    }

    /**
     * Built from remote content only, so localContent stays null and getDownloadState gives NONE;
     * title2 is the URI of the manager's download directory and status keeps the superclass value.
     */
    public ExoPlayerOtgContent(OtgContentManager parent, Content content, SFRVodItem vodItem) {
        downloader = parent;
        remoteContent = content;
        this.vodItem = vodItem;
        option = ContentOption.OPTION2;
        title2 = Uri.fromFile(parent.getDownloadDir()).toString();
    }

    /**
     * Built from a download task, whose item becomes localContent, so state, progress and
     * qualities come from that item just as in the first constructor.
     */
    public ExoPlayerOtgContent(OtgContentManager parent, DownloadTask content, SFRVodItem vodItem, OTGStatus status) {
        downloader = parent;
        localContent = content.getItem();
        contentHolder = content;
        this.vodItem = vodItem;
        option = ContentOption.OPTION3;
        title2 = Uri.fromFile(content.getItem().getFile()).toString();
        this.status = status;
    }

    /**
     * Only STATE_PREPARED is accepted, and any other state throws OtgException; with
     * downloadState2 fixed to prepared, getContentId, getDownloadState, getProgress and
     * getQualities all take their prepared branch first.
     */
    public ExoPlayerOtgContent(OtgContentManager parent, SFRVodItem vodItem, DOWNLOAD_STATE pState, List<OTGQuality> qualities, OTGStatus status)
            throws OtgService.OtgException {
        downloader = parent;
        if (pState != DOWNLOAD_STATE.STATE_PREPARED) {
            throw new OtgService.OtgException(ServiceException.notImplementedException, "Constructor only support " + DOWNLOAD_STATE.STATE_PREPARED.name() + " but not " + pState.name());
        }
        this.vodItem = vodItem;
        this.downloadState2 = pState;
        this.qualities2 = qualities;
        option = ContentOption.OPTION4;
        this.status = status;
        title2 = Uri.fromFile(parent.getDownloadDir()).toString();
    }

    public SFRVodItem getVodItem() {
        return this.vodItem;
    }

    /**
     * The stored status is returned only while the manager is STOPPED and the entry is waiting,
     * paused or blocked. While STARTED, every state except running reports MAX_DOWNLOAD_REACH.
     * Every other case gives NONE. Without a manager (read from a parcel), the parcelled status.
     */
    @Override
    public OTGStatus getStatus() {
        if (downloader == null) {
            return super.getStatus();
        }
        // For example, with the manager stopped and an unfinished local item, getDownloadState
        // gives PAUSED, so the stored status is returned.
        switch (downloader.getState()) {
            case STARTED:
                if (getDownloadState() != null) {
                    switch (getDownloadState()) {
                        case STATE_RUNNING:
                            return OTGStatus.NONE;
                        default:
                            return OTGStatus.MAX_DOWNLOAD_REACH;
                    }
                }
                break;
            case STOPPED:
                if (getDownloadState() != null) {
                    switch (getDownloadState()) {
                        case STATE_WAITING:
                        case STATE_PAUSED:
                        case STATE_BLOCKED:
                            return status;
                        default:
                            return OTGStatus.NONE;
                    }
                }
                break;
            default:
                return OTGStatus.NONE;
        }
        return OTGStatus.NONE;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Without a VOD item the id falls back to getContentId, giving the local item's URI or the
     * remote content URI.
     */
    @Override
    public String getId() {
        return vodItem != null
                ? vodItem.getId()
                : getContentId();
    }

    @Override
    public String getTitle() {
        return vodItem != null
                ? vodItem.getTitle()
                : null;
    }

    @Override
    public String getDescription() {
        return vodItem != null
                ? vodItem.getDescription()
                : null;
    }

    @Override
    public SFRImageInfo getImageInfo() {
        return vodItem != null
                ? vodItem.getImageInfo()
                : null;
    }

    @Override
    public SFRImageInfo getThumbnailInfo() {
        return vodItem != null
                ? vodItem.getThumbnailInfo()
                : null;
    }

    @Override
    public SFRCommonType.VIDEO_QUALITY getVideoQuality() {
        return vodItem != null
                ? vodItem.getVideoQuality()
                : null;
    }

    @Override
    public SFRCommonType.AgeRating getCsa() {
        return vodItem != null
                ? vodItem.getCsa()
                : null;
    }

    @Override
    public Integer getRating() {
        return vodItem != null
                ? vodItem.getRating()
                : null;
    }

    @Override
    public Integer getDurationInSeconds() {
        return vodItem != null
                ? vodItem.getDurationInSeconds()
                : null;
    }

    @Override
    public Integer getDurationInMinutes() {
        return vodItem != null
                ? vodItem.getDurationInMinutes()
                : null;
    }

    @Override
    public String getGenre() {
        return vodItem != null
                ? vodItem.getGenre()
                : null;
    }

    /**
     * Unlike the other metadata getters, this falls back to the superclass list rather than null
     * when there is no VOD item.
     */
    @Override
    public List<ServiceInfo2> getPeople() {
        return vodItem != null
                ? vodItem.getPeople()
                : super.getPeople();
    }

    @Override
    public boolean hasPeople() {
        return vodItem != null
                ? vodItem.hasPeople()
                : false;
    }

    @Override
    public Integer getYear() {
        return vodItem != null
                ? vodItem.getYear()
                : null;
    }

    @Override
    public String getSubtitle() {
        return vodItem != null
                ? vodItem.getSubtitle()
                : null;
    }

    @Override
    public SFRCommonType.AudioVersion getAudioVersion() {
        return vodItem != null
                ? vodItem.getAudioVersion()
                : null;
    }

    @Override
    public List<LabeledItem> getTags() {
        return vodItem != null
                ? vodItem.getTags()
                : null;
    }

    @Override
    public boolean hasTags() {
        return vodItem != null
                ? vodItem.hasTags()
                : false;
    }

    @Override
    public String getContentId() {
        // For a prepared entry this is the VOD item's download URL, otherwise the local item's
        // URI, then the remote content URI; getDownloadState compares this value with the
        // manager's current URL to decide whether the entry is running.
        return downloadState2 == DOWNLOAD_STATE.STATE_PREPARED
                ? vodItem.getDownloadUrl()
                : localContent != null
                ? localContent.getUri().toString()
                : remoteContent != null
                ? remoteContent.getContentUri().toString()
                : super.getContentId();
    }

    /**
     * Precedence is: prepared first, then a finished local item as complete (even while blocked),
     * then blocked, then paused if the manager is not STARTED. After that the entry is running
     * only if the manager's current URL equals this content id, otherwise waiting. Remote-only
     * content gives NONE. Without a manager (read from a parcel), the parcelled state.
     */
    @Override
    public DOWNLOAD_STATE getDownloadState() {
        if (downloader == null) {
            return super.getDownloadState();
        }
        // Downloads are blocked unless the downloader is started or idle
        boolean blocked = true;
        // If reading the downloader's state throws OtgException, blocked stays true, so an
        // unfinished local item reports BLOCKED.
        try {
            switch (downloader.getDownloader().getState()) {
                case STARTED:
                case IDLE:
                    blocked = false;
                    break;
                default:
                    break;
            }
        } catch (OtgService.OtgException e) {
        }
        // For example, with the manager STARTED, the downloader IDLE and an unfinished local item
        // whose URI is the manager's current URL, the result is RUNNING; with another URL it is
        // WAITING.
        return downloadState2 == DOWNLOAD_STATE.STATE_PREPARED
                ? DOWNLOAD_STATE.STATE_PREPARED
                : localContent != null
                ? localContent.isDownloaded()
                ? DOWNLOAD_STATE.STATE_COMPLETE
                : blocked
                ? DOWNLOAD_STATE.STATE_BLOCKED
                : downloader.getState() != DownloadManager2.State.STARTED
                ? DOWNLOAD_STATE.STATE_PAUSED
                : downloader.isCurrentUrl(getContentId())
                ? DOWNLOAD_STATE.STATE_RUNNING
                : DOWNLOAD_STATE.STATE_WAITING
                : DOWNLOAD_STATE.NONE;
    }

    @Override
    public int getProgress() {
        // Prepared and remote-only entries report 0, a local item its own progress, and an entry
        // with neither the superclass value.
        return downloadState2 == DOWNLOAD_STATE.STATE_PREPARED ? 0 : localContent != null ? localContent.getProgress() : remoteContent != null ? 0 : super.getProgress();
    }

    @Override
    public List<OTGQuality> getQualities() {
        // The list passed to the prepared constructor is returned as it was given.
        if (downloadState2 == DOWNLOAD_STATE.STATE_PREPARED)
            return qualities2;
        if (localContent != null) {
            int quality = 0;
            try {
                // The item's status value, its video bitrate, gives the pixel quality. It stays 0
                // if reading it fails.
                quality = localContent.getStatus();
            } catch (PlayerException e) {

            }
            List<OTGQuality> ret = new ArrayList<>();
            // A local item always yields exactly one quality, sized by the item's getSize.
            ret.add(createQuality(quality, localContent.getSize()));
            return ret;
        }
        if (remoteContent != null) {
            // Only the first audio track is counted in each size estimate
            Iterator<? extends Content.AudioTrackInfo> itt = remoteContent.getAudioTracks().iterator();
            // descrA stays null when the content has no audio tracks, and then each track list
            // holds only the video track.
            DownloadManager2.TrackDescriptor descrA = null;
            if (itt.hasNext()) {
                Content.AudioTrackInfo info = itt.next();
                descrA = new DownloadManager2.TrackDescriptor(info);
            }
            List<OTGQuality> ret = new ArrayList<>();

            // Adaptive (Auto) video tracks are skipped, so the result can be empty.
            List<? extends Content.VideoTrackInfo> vtrack = remoteContent.getVideoTracks();
            Iterator<? extends Content.VideoTrackInfo> it = vtrack.iterator();
            while (it.hasNext()) {
                Content.VideoTrackInfo v = it.next();
                if (!v.isAdaptive()) {
                    Content.VideoQuality vq = v.getVideoQuality();
                    DownloadManager2.TrackDescriptor descrv = new DownloadManager2.TrackDescriptor(v, vq);

                    // One track list is built per non-adaptive video track, so three fixed tracks
                    // plus one adaptive track give three qualities.
                    DownloadManager2.TrackList list = new DownloadManager2.TrackList();
                    list.addTrack(descrv);
                    if (descrA != null) {
                        list.addTrack(descrA);
                    }
                    long size = 0L;
                    try {
                        // If getDuration throws ContentException, the size for this quality stays
                        // 0.
                        size = remoteContent.getDuration(list);
                    } catch (Content.ContentException e) {

                    }
                    // The video quality's bitrate picks the pixel quality, and the getDuration
                    // value goes in as the size.
                    ret.add(createQuality(vq.getBitrate(), size));
                }
            }
            return ret;
        }
        return super.getQualities();
    }

    /**
     * Converts a video bitrate through VIDEO_PIXEL_QUALITY.fromBitrate before building the
     * quality.
     */
    private OTGQuality createQuality(int quality, long size) {
        SFRCommonType.VIDEO_PIXEL_QUALITY q = SFRCommonType.VIDEO_PIXEL_QUALITY.fromBitrate(quality);
        // The size argument is passed to setBitrate, so the built quality's bitrate holds that
        // size value.
        return OTGQuality.builder().setPixelQuality(q).setBitrate(size).build();
    }

    /**
     * Each constructor sets a different option, one per source of download data.
     */
    private enum ContentOption {
        OPTION1,
        OPTION2,
        OPTION3,
        OPTION4,
    }


    /**
     * Rebuilds instances through the parcel constructor; createFromParcel and newArray delegate to
     * the typed helpers fromParcel and newArrayOf.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        public ExoPlayerOtgContent fromParcel(Parcel parcel) {
            return new ExoPlayerOtgContent(parcel);
        }

        public ExoPlayerOtgContent[] newArrayOf(int len) {
            return new ExoPlayerOtgContent[len];
        }

        @Override
        public Object[] newArray(int size) {
            return newArrayOf(size);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }
    };

    /**
     * Only the superclass reads from the parcel. The fields declared here keep their defaults, so
     * the VOD-backed getters return null or defer to the superclass; without the manager,
     * getStatus and getDownloadState return the parcelled values.
     */
    public ExoPlayerOtgContent(Parcel parcel) {
        super(parcel);
    }


}
