/*
 * Declares the download manager contract and the types it exchanges. TrackList and TrackDescriptor
 * describe which tracks of a Content to download. DownloadItem and DownloadTask stand for queued
 * and running work, and DownloadListener receives item and task events. createItem turns a Content
 * and its chosen tracks into an item; enqueue, remove and setItems manage the set of items;
 * getMediaItem maps an item back to its Content. start, stop and release control the manager,
 * whose State is read through getState, and failures on these paths surface as DownloadException.
 */
package com.welvelia.android.exo.download;

import android.net.Uri;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.PlayerException;
import com.welvelia.android.media.content.Content;

import java.util.ArrayList;
import java.util.List;

public interface DownloadManager2 {

    /**
     * Callbacks for item lifecycle events. onItemError carries the DownloadException raised for
     * that item, and onTaskChanged reports the DownloadTask rather than an item.
     */
    interface DownloadListener {

        void onItemAdded(DownloadItem item);

        void onItemStarted(DownloadItem item);

        void onItemCompleted(DownloadItem item);

        void onItemError(DownloadItem item, DownloadException e);

        void onItemRemoved(DownloadItem item);

        void onItemStopped(DownloadItem item);

        void onTaskChanged(DownloadTask task);
    }

    /**
     * Overall manager state, as returned by getState.
     */
    enum State {
        IDLE,
        STARTED,
        STOPPED
    }

    /**
     * Ordered collection of track choices that createItem receives together with the Content.
     */
    class TrackList {

        private final List<TrackDescriptor> tracks;

        public TrackList() {
            tracks = new ArrayList<>();
        }

        /**
         * Returns the backing list itself, not a copy, so changes made through it or through
         * addTrack are seen by every holder of this TrackList.
         */
        public List<TrackDescriptor> getTracks() {
            return tracks;
        }

        public void addTrack(TrackDescriptor descriptor) {
            tracks.add(descriptor);
        }
    }

    class TrackDescriptor {
        private final int sourceTrackIndex;
        private final int sourceQualityIndex;
        private final Content.TrackType exoTrackType;
        private final int exoTrackIndex;
        private final int bitrate;

        /**
         * Uses the track's own quality level; when that is null, the next constructor stores a
         * bitrate of 0.
         */
        public TrackDescriptor(Content.TrackInfo trackInfo) {
            this(trackInfo, trackInfo.getQualityLevel());
        }

        /**
         * Takes the quality level separately, so a track can be paired with a quality other than
         * its own; a null quality level gives bitrate 0.
         */
        public TrackDescriptor(Content.TrackInfo trackInfo, Content.QualityLevelInfo qualityLevelInfo) {
            this(trackInfo.getWidth(), trackInfo.getHeight(), trackInfo.getType(), trackInfo.getIndex(),
                    qualityLevelInfo != null ? qualityLevelInfo.getBitrate() : 0);
        }

        public TrackDescriptor(int sourceTrackIndex, int sourceQualityIndex, Content.TrackType exoTrackType, int exoTrackIndex, int bitrate) {
            this.sourceTrackIndex = sourceTrackIndex;
            this.sourceQualityIndex = sourceQualityIndex;
            this.exoTrackType = exoTrackType;
            this.exoTrackIndex = exoTrackIndex;
            this.bitrate = bitrate;
        }

        public int getExoTrackIndex() {
            return exoTrackIndex;
        }

        public Content.TrackType getExoTrackType() {
            return exoTrackType;
        }

        public int getSourceTrackIndex() {
            return sourceTrackIndex;
        }

        public int getSourceQualityIndex() {
            return sourceQualityIndex;
        }

        public int getBitrate() {
            return bitrate;
        }

        @Override
        public String toString() {
            // Returns an empty string when verbose logging is off, so descriptors can be handed to
            // log calls without building text.
            if (!LogFilter.isVerbose()) {
                return "";
            }
            final StringBuilder sb = new StringBuilder();
            sb.append(TrackDescriptor.class.getSimpleName())
                    .append("={");
            sb.append("sourceTrackIndex=").append(sourceTrackIndex);
            sb.append(", sourceQualityIndex=").append(sourceQualityIndex);
            sb.append(", exoTrackType=").append(exoTrackType.name());
            sb.append(", exoTrackIndex=").append(exoTrackIndex);
            sb.append(", bitrate=").append(bitrate);
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Checked error for download operations; because it extends PlayerException, handlers for
     * player errors also catch it.
     */
    class DownloadException extends PlayerException {
        public DownloadException() {
            super();
        }

        public DownloadException(String message, Throwable cause) {
            super(message, cause);
        }

        public DownloadException(String message) {
            super(message);
        }

        public DownloadException(Throwable cause) {
            super(cause);
        }
    }

    DownloadTask getTask();

    DownloadItem getItem(Uri uri);

    DownloadItem createItem(Content mediaSpec, TrackList trackList) throws DownloadException;

    Content getMediaItem(DownloadItem item) throws DownloadException;

    State getState();

    void enqueue(DownloadItem item) throws DownloadException;

    void remove(List<DownloadItem> items);

    void setItems(List<DownloadItem> item);

    void addListener(DownloadListener listener);

    void start();

    void stop();

    void release();
}
