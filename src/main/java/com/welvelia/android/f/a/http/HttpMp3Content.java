/*
 * Represents a plain HTTP MP3 stream as a content item of type MP3 that carries exactly one audio
 * track, reports itself as live, offers no DRM data and estimates a download size of zero bytes.
 * Playback goes through getDrmSession, which wraps an HttpMp3RendererBuilder for this content in a
 * BaseMediaPlayer. That builder reads the first audio track of this content, so loadContent must
 * have run before the player is prepared.
 */
package com.welvelia.android.f.a.http;

import android.content.Context;
import android.net.Uri;

import okhttp3.OkHttpClient;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.ContentType;
import com.welvelia.android.media.content.Content.DrmInitData;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.exo.download.DownloadManager2;
import com.welvelia.android.util.AppLogger;

public class HttpMp3Content extends BaseContent {

    public HttpMp3Content(Context context, String contentId, String contentType, OkHttpClient dataSourceFactory, Uri contentUri, String userAgent) {
        super(context, contentId, contentType, ContentType.MP3, dataSourceFactory, contentUri, userAgent);
    }

    @Override
    public synchronized void loadContent() throws ContentException {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3Content", "initTracks() - do nothing");
        }

        // Adds the single audio track with element 0, track index -1 and no quality level,
        // numbered by getNextTrackIndex; nothing here clears earlier tracks first, unlike the
        // Smooth Streaming content.
        addTrack(new AudioTrack2(0, -1, getNextTrackIndex(TrackType.AUDIO), null, "audio", "fra"));
    }

    @Override
    public boolean isLive() {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3Content", "isLive() - return true");
        }

        // Reported as live whatever the stream is, with no manifest or duration to consult.
        return true;
    }

    @Override
    public boolean isPlayable() {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3Content", "isDrmProtected() - return false");
        }

        return false;
    }

    @Override
    public DrmInitData getDrmInitData() {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3Content", "getDrmInitData() - return null");
        }

        // No protection data exists for this content, so callers receive null.
        return null;
    }

    @Override
    public long getDuration(DownloadManager2.TrackList downloadTracks) throws ContentException {
        // Estimate the size of the media to download
        long estimatedSizeBytes = 0;

        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3Content", "estimateDownloadSizeBytes - return estimated size: " + estimatedSizeBytes + " bytes");
        }

        // The estimate stays fixed at zero bytes whatever track list is passed in.
        return estimatedSizeBytes;
    }

    @Override
    public PlaybackControl getDrmSession() {
        // The builder keeps a reference to this content and, in prepare, reads its context, user
        // agent, URI and first audio track.
        HttpMp3RendererBuilder rendererBuilder = new HttpMp3RendererBuilder(this);
        return new BaseMediaPlayer(rendererBuilder);
    }
}
