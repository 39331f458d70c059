/*
 * Builds the ExoPlayer renderers for a DefaultContent. A single ExtractorSampleSource reads the
 * content URI through a DefaultUriDataSource backed by OkHttp, and it feeds both a video renderer
 * and an audio renderer. prepare stores the resulting groups in the inherited videoGroup and
 * audioGroup fields. The video group is null when the content has no video tracks. The audio group
 * always takes the first audio track, so the content must have at least one.
 */
package com.welvelia.android.f.playback;

import android.content.Context;
import android.media.MediaCodec;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.BasePlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.Content;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.util.AppLogger;

import java.util.List;

/**
 * DefaultRendererBuilder.
 *
 */
public class DefaultRendererBuilder extends BasePlayer {

    private static final String CLS_NAME = "DefaultRendererBuilder";

    /**
     * Size of each allocator block, 65,536 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    /**
     * With 160 blocks of 64 KiB, the sample source may buffer up to 10,485,760 bytes (10 MiB).
     */
    private static final int BUFFER_SEGMENT_COUNT = 160;

    private final Context context;
    private final DefaultContent content;


    public DefaultRendererBuilder(Context context, DefaultContent content) {
        this.context = context;
        this.content = content;
    }

    public DefaultContent getContent() {
        return content;
    }

    @Override
    public BaseContent getBaseContent() {
        return getContent();
    }

    @Override
    public void prepare(BaseMediaPlayer player) throws PlaybackControl.PlaybackException {
        if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "buildRenderersSync requested");

        // The allocator hands out blocks of BUFFER_SEGMENT_SIZE bytes to the extractor.
        final Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // prepare data source
        UriDataSource httpSource = new OkHttpDataSource(content.getHttpClient(), content.getUserAgent(), null);
        // DefaultUriDataSource sends http and https URIs to the OkHttp source and reads file,
        // asset and content URIs locally.
        DataSource defaultSource = new DefaultUriDataSource(content.getContext(), null, httpSource);
        ExtractorSampleSource sampleSource;
        // The same sample source is shared by both renderers, each taking its own track from it.
        sampleSource = new ExtractorSampleSource(content.getContentUri(), defaultSource, allocator,
                BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

        // Video is built before audio. Either builder can throw PlaybackException out of prepare.
        videoGroup = buildVideoRenderer(player, sampleSource);
        audioGroup = buildAudioRenderer(player, sampleSource);
    }


    /**
     * Constructs the audio renderer.
     *
     * @param source media source
     * @return the audio renderer
     */
    private TrackGroup<BaseContent.AudioTrack2, Content.AudioQuality> buildAudioRenderer(final BaseMediaPlayer player, final ExtractorSampleSource source)
            throws PlaybackControl.PlaybackException {
        TrackGroup<BaseContent.AudioTrack2, Content.AudioQuality> audioGroup = new TrackGroup<>(Content.TrackType.AUDIO);
        // Requires at least one audio track; get(0) on an empty list throws
        // IndexOutOfBoundsException.
        audioGroup.addTrack(content.getAudioTracks().get(0));
        audioGroup.setRenderer(new MediaCodecAudioTrackRenderer(source, MediaCodecSelector.DEFAULT));
        return audioGroup;
    }

    /**
     * Constructs the video renderer.
     *
     * @param source media source
     * @return the video renderer
     */
    private TrackGroup<BaseContent.VideoTrack, Content.VideoQuality> buildVideoRenderer(final BaseMediaPlayer player, final ExtractorSampleSource source)
            throws PlaybackControl.PlaybackException {

        TrackGroup<BaseContent.VideoTrack, Content.VideoQuality> videoGroup = null;
        final List<? extends Content.TrackInfo> videoTracks = content.getVideoTracks();
        if (videoTracks.isEmpty()) {
            // unable to build video renderer
            if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "buildVideoRenderer: no video tracks");
        } else {

            if (LogFilter.isVerbose()) AppLogger.debug(CLS_NAME, "buildVideoRenderer: videoTracks.size()" + videoTracks.size());
            videoGroup = new TrackGroup<>(Content.TrackType.VIDEO);
            // Only the first video track is used, even when several are registered.
            videoGroup.addTrack(content.getVideoTracks().get(0));
            // Arguments in order: scale-to-fit scaling, 5000 ms allowed joining time, no DRM
            // session manager, clear samples played without keys, events posted on the player's
            // handler to the player, and dropped-frame reports after 50 frames.
            videoGroup.setRenderer(new MediaCodecVideoTrackRenderer(context, source, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    5000, null, true, player.getHandler(),
                    player, 50));
        }
        return videoGroup;
    }
}
