package com.welvelia.android.media.content;

import android.net.Uri;

import okhttp3.OkHttpClient;

import com.google.android.exoplayer.extractor.mp4.PsshAtomUtil;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.player.PlayerException;
import com.welvelia.android.exo.download.DownloadManager2;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

/**
 * Content objects are Comparable; BaseContent orders them by content id.
 */
public interface Content extends Comparable<Content> {

    public interface TrackInfo {

        int getWidth();
        int getHeight();

        TrackType getType();
        int getIndex();
        boolean isAdaptive();

        QualityLevelInfo getQualityLevel();

        String getName();
    }

    public interface VideoQuality extends QualityLevelInfo {

        int getWidth();

        int getHeight();
    }

    public interface VideoTrackInfo extends TrackInfo {

        VideoQuality getVideoQuality();
    }

    public interface AudioQuality extends QualityLevelInfo {

    }

    public interface AudioTrackInfo extends TrackInfo {

        String getLanguage();
    }

    public interface TextTrackInfo extends TrackInfo {

        String getLanguage();
    }

    public interface QualityLevelInfo {

        int getBitrate();
    }

    /**
     * METADATA tracks never receive a per-type index in BaseContent.getNextTrackIndex.
     */
    public static enum TrackType {
        VIDEO, AUDIO, TEXT, METADATA, OTHER
    }

    public static enum ContentType {
        SS,    DASH,    HLS,   MP3,  DEFAULT;
    }

    /**
     * DRM scheme id plus raw init bytes.
     */
    public static class DrmInitData {
        private UUID uuid;
        private byte[] data;

        public DrmInitData(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }

        public UUID getUuid() {
            return uuid;
        }

        /**
         * Returns the scheme-specific payload when the bytes parse as a PSSH box for this uuid;
         * otherwise returns the raw bytes unchanged. Either way the array is returned without
         * copying.
         */
        public byte[] getData() {
            byte[] result;
            byte[] schemeSpecificData = PsshAtomUtil.parseSchemeSpecificData(data, uuid);
            if (null != schemeSpecificData) {
                result = schemeSpecificData;
            }
            else {
                result = data;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuffer score = new StringBuffer();
            score.append(this.getClass().getSimpleName()).append("{");
            if (null != uuid) {
                score.append("uuid=").append(uuid.toString()).append(", ");
            }
            // The bytes are decoded as UTF-8 for display only. UTF-8 support is required on every
            // Java platform, so the catch branch only guards the checked exception.
            try {
                score.append("data=").append(new String(getData(), "UTF-8")).append(", ");
            }
            catch (UnsupportedEncodingException e) {
                score.append("data=decode-error");
            }
            score.append("}");
            return score.toString();
        }
    }

    /**
     *
     * @return the id uniquely identifying a video stream content.
     */
    public String getContentId();

    /**
     * Get the video stream content type.
     *
     * @return the video stream content type.
     */
    public ContentType getContentType();

    /**
     * Returns the {@link android.net.Uri} associated with the content.
     *
     * @return the content uri.
     */
    public Uri getContentUri();

    /**
     * Returns the name of the client software that is retrieving the video stream content. By default, it is something like {@code "ExoPlayerLib/1.5.5 (Linux;Android
     * 4.1.2)"}.
     *
     * @return the name of the client software
     */
    public String getUserAgent();

    /**
     * Returns the collection of Video tracks for this content.
     *
     * @return the collection of video tracks.
     */
    public List<? extends VideoTrackInfo> getVideoTracks();

    /**
     * Returns the collection of Audio tracks for this content.
     *
     * @return the collection of audio tracks.
     */
    public List<? extends AudioTrackInfo> getAudioTracks();

    /**
     * Returns the collection of Text tracks for this content.
     *
     * @return the collection of text tracks.
     */
    public List<? extends TextTrackInfo> getTextTracks();


    public boolean isPlayable();

    public DrmInitData getDrmInitData();

    public PlaybackControl getDrmSession();

    public OkHttpClient getHttpClient();

    public boolean isAdaptive();

    public long getDuration(DownloadManager2.TrackList trackList) throws ContentException;

    /**
     * Single exception type for content setup failures such as a missing track, store or manifest.
     */
    public static class ContentException extends PlayerException {
        public ContentException() {
        }

        public ContentException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public ContentException(String repr) {
            super(repr);
        }
    }

}
