/*
 * Builds the ExoPlayer video, audio and text renderers for SmoothStreaming content, using a track
 * provider that supplies the tracks, manifest, data-source settings and flags. prepare first
 * refreshes a stale live manifest. It then creates one bandwidth meter and one load control and
 * passes both to the three builders, so all renderers share the same buffer allocator and
 * bandwidth estimate. Each builder runs the same chain: tracks into a TrackGroup, then an HTTP
 * data source wrapped for download or URI access, then a chunk source, then a ChunkSampleSource
 * (optionally DRM-wrapped), and finally a renderer. A builder returns null when its track list is
 * empty.
 */
package com.welvelia.android.f.a.smoothstreaming;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.smoothstreaming.DefaultSmoothStreamingTrackSelector;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingChunkSource;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.ttml.TtmlParser;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.welvelia.android.config.Config;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.BasePlayer;
import com.welvelia.android.player.PlaybackControl.PlaybackException;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.BaseContent.AudioTrack2;
import com.welvelia.android.media.content.BaseContent.TextTrack;
import com.welvelia.android.media.content.BaseContent.VideoTrack;
import com.welvelia.android.media.content.Content.AudioQuality;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.QualityLevelInfo;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.media.content.Content.VideoQuality;
import com.welvelia.android.download.index.BaseDownloadDataSource;
import com.welvelia.android.exo.drm.DrmSampleSource;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.util.AppLogger;

import java.util.List;

/**
 * A {@link BasePlayer} building ExoPlayer renderers for SmoothStreaming content.
 */
public class SmoothStreamingRendererBuilder extends BasePlayer {
    /**
     * Used by the video track selector, the initial-bitrate lookup and the video renderer; the
     * data sources instead take the provider's own context.
     */
    private final Context context;
    /**
     * The single source of tracks, manifest, user agent, download store, HTTP client and the
     * live/adaptive/playable flags that pick each branch below.
     */
    private final SmoothStreamingContent trackProvider;

    /**
     * Exposes the provider as the content under build, so callers of the base type reach the same
     * object as getTrackProvider.
     */
    @Override
    public BaseContent getBaseContent() {
        return getTrackProvider();
    }

    /**
     * @param context            The {@link Context}.
     * @param trackProvider      helper providing track information from which renderers are built
     */
    public SmoothStreamingRendererBuilder(Context context,
                                          SmoothStreamingContent trackProvider) {
        this.context = context;
        this.trackProvider = trackProvider;
    }

    /**
     * @return the {@link BaseContent} under build
     */
    public SmoothStreamingContent getTrackProvider() {
        return trackProvider;
    }

    /**
     * Must run before the video, audio and text groups are read, because it is what assigns them.
     * Each group stays null when the matching track list is empty.
     */
    @Override
    public void prepare(BaseMediaPlayer player) throws PlaybackException {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("SmoothStreamingRendererBuilder", "buildRenderersSync called()");
        }
        ManifestFetcher<SmoothStreamingManifest> manifestFetcher = trackProvider.getManifestFetcher();
        // Only live content is refreshed; for other content the already-loaded manifest is used as
        // is.
        if (trackProvider.isLive()) {
            // Refresh the manifest if it was loaded more than a second ago
            if ((SystemClock.elapsedRealtime() > (manifestFetcher.getManifestLoadCompleteTimestamp() + 1000L))) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug("SmoothStreamingRendererBuilder", "buildRenderersSync: need to refresh the manifest");
                }
                try {
                    trackProvider.refreshManifest();
                } catch (ContentException e) {
                    // A failed refresh aborts the whole prepare before any renderer is built,
                    // surfacing as a PlaybackException that carries the ContentException as its
                    // cause.
                    throw new PlaybackException(e);
                }

            }
        }

        // The player is both the event handler's owner and the listener, so bandwidth samples are
        // reported back to it on its handler.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getHandler(), player);
        // One allocator and load control serve all three sample sources, so their buffers draw
        // from the same shared allocation budget.
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(Config.bufferSize));
        videoGroup = buildVideoRenderer(player, bandwidthMeter, loadControl);
        audioGroup = buildAudioRenderer(player, bandwidthMeter, loadControl);
        textGroup = buildTextRenderer(player, bandwidthMeter, loadControl);
    }

    /**
     * Returns null when there are no video tracks; otherwise returns a group that holds every
     * video track, its sample source and a MediaCodec video renderer.
     */
    private TrackGroup<VideoTrack, VideoQuality> buildVideoRenderer(final BaseMediaPlayer player,
                                                                    final DefaultBandwidthMeter bandwidthMeter,
                                                                    LoadControl loadControl) throws PlaybackException {
        // Check whether we have any video tracks before creating a renderer.
        SampleSource videoSampleSource = null;
        List<? extends VideoTrack> videoTracks = trackProvider.getVideoTracks();
        TrackGroup<VideoTrack, VideoQuality> videoGroup = null;
        if (videoTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingRendererBuilder", "buildVideoRenderer: no video tracks");
            }
        } else {
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingRendererBuilder", "buildVideoRenderer: videoTracks.size()" + videoTracks.size());
            }
            videoGroup = new TrackGroup<>(TrackType.VIDEO);
            for (int i = 0; i < videoTracks.size(); i++) {
                videoGroup.addTrack(videoTracks.get(i));
            }

            // The null argument leaves the HTTP source without a content-type predicate, so no
            // response is rejected by type; the bandwidth meter observes each transfer.
            DefaultHttpDataSource videoDataSource = new DefaultHttpDataSource(trackProvider.getUserAgent(), null,
                    bandwidthMeter);
            DataSource videoDataSource2;
            // When isAdaptive is true, reads go through the download store via
            // BaseDownloadDataSource, falling back to the HTTP source; otherwise
            // DefaultUriDataSource picks a handler by URI scheme, with HTTP as the network path.
            if (trackProvider.isAdaptive()) {
                videoDataSource2 = new BaseDownloadDataSource(trackProvider.getContext(), trackProvider.getDownloadStore(),
                        bandwidthMeter, videoDataSource);
            } else {
                videoDataSource2 = new DefaultUriDataSource(trackProvider.getContext(), bandwidthMeter,
                        videoDataSource);
            }

            SmoothStreamingChunkSource videoChunkSource;
            if (trackProvider.isAdaptive()) {
                // In this branch the chunk source gets a fixed manifest snapshot rather than the
                // fetcher, so it does not follow later manifest updates, and a FixedEvaluator
                // keeps the selected format instead of switching on bandwidth.
                SmoothStreamingManifest manifest = trackProvider.getManifest();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newVideoInstance(this.context, true, false);
                FormatEvaluator.FixedEvaluator qualityEvaluator = new FormatEvaluator.FixedEvaluator();
                videoChunkSource = new SmoothStreamingChunkSource(manifest, trackSelector, videoDataSource2, qualityEvaluator);
            } else {
                ManifestFetcher<SmoothStreamingManifest> manifestFetcher = trackProvider.getManifestFetcher();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newVideoInstance(this.context, true, false);
                int initialBitrate = ExoUtils.getInitialBitrate(this.context);
                // The adaptive evaluator starts from the context-derived bitrate, waits 10000 ms
                // of buffer before switching up, switches down below 25000 ms, keeps 25000 ms
                // after discarding, and uses 0.75 of the measured bandwidth.
                FormatEvaluator.AdaptiveEvaluator qualityEvaluator = new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter, initialBitrate, 10000, 25000, 25000, 0.75F);
                // This constructor takes a ManifestFetcher, so the chunk source can follow
                // manifest refreshes; Config.idleTimeout fills the library's live edge latency
                // slot in milliseconds.
                videoChunkSource = new SmoothStreamingChunkSource(manifestFetcher, trackSelector, videoDataSource2,
                        qualityEvaluator, Config.idleTimeout);
            }
            // The buffer target is Config.bufferSize times Config.maxItems; the track type's
            // ordinal becomes the event source id, so player callbacks can tell video, audio and
            // text loads apart.
            videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl,
                    Config.bufferSize * Config.maxItems, player.getHandler(), player, TrackType.VIDEO.ordinal());
            // The DRM wrapper replaces the sample source before it is stored and handed to the
            // renderer, so the group and the renderer read from the same wrapped instance.
            if (trackProvider.isPlayable()) {
                videoSampleSource = new DrmSampleSource(trackProvider.getHttpClient(), videoSampleSource);
            }
            videoGroup.setSampleSource(videoSampleSource);

            MediaCodecSelector videoCodecSelector = MediaCodecSelector.DEFAULT;
            // No DRM session manager is passed (null, with clear samples not played without keys);
            // joining may take up to 5000 ms, and dropped frames are reported to the player in
            // batches of 50.
            videoGroup.setRenderer(new MediaCodecVideoTrackRenderer(this.context, videoSampleSource, videoCodecSelector,
                    1, 5000, null, false,
                    player.getHandler(), player, 50));
        }
        return videoGroup;
    }

    /**
     * Follows the same steps as the video builder, but with no format evaluator and with an audio
     * renderer; it returns null when no audio tracks exist.
     */
    private TrackGroup<AudioTrack2, AudioQuality> buildAudioRenderer(BaseMediaPlayer player,
                                                                     DefaultBandwidthMeter bandwidthMeter,
                                                                     LoadControl loadControl) throws PlaybackException {
        // Check whether we have any audio tracks before creating a renderer.
        List<? extends AudioTrack2> audioTracks = trackProvider.getAudioTracks();
        TrackGroup<AudioTrack2, AudioQuality> audioTrackGroup = null;
        if (audioTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingRendererBuilder", "buildAudioRenderer: no audio tracks");
            }
        } else {
            audioTrackGroup = new TrackGroup<>(TrackType.AUDIO);
            for (int i = 0; i < audioTracks.size(); i++) {
                audioTrackGroup.addTrack(audioTracks.get(i));
            }

            // Build the audio renderer.
            DefaultHttpDataSource audioDataSource = new DefaultHttpDataSource(trackProvider.getUserAgent(), null,
                    bandwidthMeter);
            DataSource audioDataSource2;
            if (trackProvider.isAdaptive()) {
                audioDataSource2 = new BaseDownloadDataSource(trackProvider.getContext(), trackProvider.getDownloadStore(),
                        bandwidthMeter, audioDataSource);
            } else {
                audioDataSource2 = new DefaultUriDataSource(trackProvider.getContext(), bandwidthMeter,
                        audioDataSource);
            }

            SmoothStreamingChunkSource audioChunkSource;
            if (trackProvider.isAdaptive()) {
                SmoothStreamingManifest manifest = trackProvider.getManifest();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newAudioInstance();
                // A null evaluator suits the audio selector here; unlike video, the non-fetcher
                // branch does not use a FixedEvaluator.
                audioChunkSource = new SmoothStreamingChunkSource(manifest, trackSelector, audioDataSource2, null);
            } else {
                ManifestFetcher<SmoothStreamingManifest> manifestFetcher = trackProvider.getManifestFetcher();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newAudioInstance();
                audioChunkSource = new SmoothStreamingChunkSource(manifestFetcher, trackSelector, audioDataSource2,
                        null, Config.idleTimeout);
            }
            // The audio buffer target is Config.bufferSize times Config.maxAge, a different
            // multiplier from the one used for video.
            SampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl,
                    Config.bufferSize * Config.maxAge, player.getHandler(), player, TrackType.AUDIO.ordinal());
            if (trackProvider.isPlayable()) {
                audioSampleSource = new DrmSampleSource(trackProvider.getHttpClient(), audioSampleSource);
            }
            audioTrackGroup.setSampleSource(audioSampleSource);

            MediaCodecSelector audioCodecSelector = MediaCodecSelector.DEFAULT;
            // The renderer reads the possibly DRM-wrapped source and gets a null DRM session
            // manager; events go to the player on its handler.
            audioTrackGroup.setRenderer(new MediaCodecAudioTrackRenderer(audioSampleSource,
                    audioCodecSelector, null, false, player.getHandler(), player));


        }
        return audioTrackGroup;
    }

    /**
     * Builds subtitles the same way, except that the text sample source is never DRM-wrapped and
     * samples are decoded as TTML; it returns null when there are no text tracks.
     */
    private TrackGroup<TextTrack, QualityLevelInfo> buildTextRenderer(BaseMediaPlayer player,
                                                                 DefaultBandwidthMeter bandwidthMeter, LoadControl loadControl) throws PlaybackException {
        // Check whether we have any text tracks before creating a text renderer.
        TrackGroup<TextTrack, QualityLevelInfo> textGroup = null;
        List<? extends TextTrack> textTracks = trackProvider.getTextTracks();
        if (textTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug("SmoothStreamingRendererBuilder", "buildTextRenderer: no text tracks");
            }
        } else {
            // Build the text renderer.
            textGroup = new TrackGroup<TextTrack, QualityLevelInfo>(TrackType.TEXT);
            for (int i = 0; i < textTracks.size(); i++) {
                textGroup.addTrack(textTracks.get(i));
            }
            DefaultHttpDataSource httpDataSource = new DefaultHttpDataSource(trackProvider.getUserAgent(), null, bandwidthMeter);
            DataSource dataSource;
            if (trackProvider.isAdaptive()) {
                dataSource = new BaseDownloadDataSource(trackProvider.getContext(), trackProvider.getDownloadStore(),
                        bandwidthMeter, httpDataSource);
            } else {
                dataSource = new DefaultUriDataSource(trackProvider.getContext(), bandwidthMeter,
                        httpDataSource);
            }

            SmoothStreamingChunkSource textChunkSource;
            if (trackProvider.isAdaptive()) {
                SmoothStreamingManifest manifest = trackProvider.getManifest();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newTextInstance();
                textChunkSource = new SmoothStreamingChunkSource(manifest, trackSelector, dataSource, null);
            } else {
                ManifestFetcher<SmoothStreamingManifest> manifestFetcher = trackProvider.getManifestFetcher();
                DefaultSmoothStreamingTrackSelector trackSelector = DefaultSmoothStreamingTrackSelector.newTextInstance();
                textChunkSource = new SmoothStreamingChunkSource(manifestFetcher, trackSelector, dataSource,
                        null, Config.idleTimeout);
            }
            // The text buffer target uses Config.maxRetries as its multiplier, and the TEXT
            // ordinal tags this source's load events.
            SampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl,
                    Config.bufferSize * Config.maxRetries, player.getHandler(), player, TrackType.TEXT.ordinal());
            textGroup.setSampleSource(textSampleSource);

            // Parsed cues go to the player, which acts as the text output, on the looper of the
            // player's handler, so output arrives on that handler's thread.
            textGroup.setRenderer(new TextTrackRenderer(textSampleSource, player, player
                    .getHandler().getLooper(), new TtmlParser()));
        }
        return textGroup;
    }




}
