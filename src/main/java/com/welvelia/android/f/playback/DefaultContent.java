/*
 * Content type for a single media URI without DRM data. It reports itself as neither playable nor
 * live, registers one audio track and one video track when loaded, and builds its player from a
 * DefaultRendererBuilder.
 */
package com.welvelia.android.f.playback;

import android.content.Context;
import android.net.Uri;

import okhttp3.OkHttpClient;

import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

/**
 * DefaultContent.
 *
 */
public class DefaultContent extends BaseContent {

    private static final String CLS_NAME = "DefaultContent";

    public DefaultContent(Context context, String bitmovinId, String bitmovinLicenceUrl,
                          OkHttpClient dataSourceFactory, Uri contentUri, String userAgent) {

        // The content type is fixed to DEFAULT; the other arguments pass through unchanged.
        super(context, bitmovinId, bitmovinLicenceUrl, Content.ContentType.DEFAULT, dataSourceFactory, contentUri, userAgent);

    }

    @Override
    public Content.DrmInitData getDrmInitData() {
        return null;
    }

    /**
     * @return false
     */
    @Override
    public boolean isPlayable() {
        return false;
    }

    /**
     * @return false
     */
    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public synchronized void loadContent() throws Content.ContentException {
        if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "initTracks() - do nothing");

        // Track indexes come from getNextTrackIndex per type, so repeated calls add further tracks
        // with new indexes. The audio track is labelled "audio" with language "fra".
        addTrack(new BaseContent.AudioTrack2(0, 0, getNextTrackIndex(Content.TrackType.AUDIO), null, "audio", "fra"));
        addTrack(new BaseContent.VideoTrack(true, 0, 0, getNextTrackIndex(Content.TrackType.VIDEO), null, null));
    }

    @Override
    public long getDuration(DownloadManager2.TrackList selected) throws Content.ContentException {
        // Always returns 0 for any track selection.
        final long totalBytes = 0;
        if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "estimateDownloadSizeBytes - return estimated size: " + totalBytes + " bytes");
        return totalBytes;
    }

    @Override
    public PlaybackControl getDrmSession() {
        // A new renderer builder and player are created on each call.
        DefaultRendererBuilder renderersBuilder = new DefaultRendererBuilder(context, this);
        return new BaseMediaPlayer(renderersBuilder);
    }

}
