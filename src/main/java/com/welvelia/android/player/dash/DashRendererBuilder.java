/*
 * Turns a DASH content into per-type track groups, each holding a sample source and an ExoPlayer
 * renderer for video, audio or text. prepare first refreshes a stale live manifest. It then
 * creates one bandwidth meter, one load control and, for the WIDEVINE_UUID scheme, one DRM session
 * manager, and hands them to the three build methods. Each build method wraps the content's tracks
 * of one type in a TrackGroup, picks a data source and chunk source by content.isAdaptive(),
 * stacks a ChunkSampleSource on top and attaches a renderer. The results land in the inherited
 * videoGroup, audioGroup and textGroup fields, and a type with no tracks gets null.
 */
package com.welvelia.android.player.dash;

import android.content.Context;
import android.media.MediaCodec;
import android.os.SystemClock;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.DefaultDashTrackSelector;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;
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
import com.welvelia.android.exo.drm.DrmKeyCallback;
import com.welvelia.android.exo.drm.DrmSampleSource;
import com.welvelia.android.exo.drm.PlayReadyDrmManager;
import com.welvelia.android.f.util.ExoUtils;
import com.welvelia.android.util.AppLogger;

import java.util.List;

/**
 * Builds the video, audio and text renderers of a DASH content.
 */
public class DashRendererBuilder  extends BasePlayer {

    private static final String TAG = "DashRendererBuilder";

    /**
     * Context passed to the video track selector, the starting bitrate lookup and the video
     * renderer.
     */
    private final Context context;
    /**
     * Supplies the tracks, manifest or manifest fetcher, DRM init data, user agent and download
     * store to every builder below, and getBaseContent returns this same instance.
     */
    private final DashContent content;

    public DashRendererBuilder(Context context, DashContent content) {
        super();
        this.context = context;
        this.content = content;
    }

    @Override
    public BaseContent getBaseContent() {
        return content;
    }

    /**
     * A DRM setup failure is reported through player.onPlayerError, and prepare then returns
     * without assigning any of the three groups. A manifest refresh failure is thrown as
     * PlaybackException instead.
     */
    @Override
    public void prepare(BaseMediaPlayer player) throws PlaybackException {
        StreamingDrmSessionManager drmSessionManager;

        if (LogFilter.isVerbose()) {
            AppLogger.debug(TAG, "buildRenderersSync called()");
        }

        ManifestFetcher<MediaPresentationDescription> manifestFetcher = content.getManifestFetcher();
        // Only live content is refreshed, and only when more than 1000 ms of elapsedRealtime have
        // passed since the last manifest load finished. For example, a load completed at 50000 ms
        // and a current time of 51200 ms gives 51200 > 51000, so updateManifest runs, while at
        // 50900 ms it is skipped.
        if (content.isLive() && SystemClock.elapsedRealtime() > manifestFetcher.getManifestLoadCompleteTimestamp() + 1000) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(TAG, "buildRenderersSync: need to refresh the manifest");
            }
            try {
                content.updateManifest();
            } catch (ContentException e) {
                throw new PlaybackException(e);
            }
        }

        // One meter is shared by all three HTTP sources and the video format evaluator, so every
        // transfer feeds the same estimate, and its events go to player on player's handler.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getHandler(), player);
        // One load control is shared by all three ChunkSampleSources, so their buffers draw on a
        // single allocator whose individual allocation size is Config.bufferSize.
        DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(Config.bufferSize));

        // Check drm support if necessary.
        if (PlayReadyDrmManager.WIDEVINE_UUID.equals(content.getDrmInitData().getUuid())) {
            // DRM sessions rely on the platform MediaDrm API, which exists only from
            // JELLY_BEAN_MR2 on, so older devices get an unsupported-scheme error instead of
            // renderers.
            if (Util.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                player.onPlayerError(new ExoPlaybackException(new UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)));
                return;
            }
            try {
                // Keys are requested through a DrmKeyCallback built from the content id and cache
                // key. The null argument leaves out optional key request parameters, and session
                // events reach player on its handler while the session runs on the playback
                // looper.
                drmSessionManager = new StreamingDrmSessionManager(PlayReadyDrmManager.WIDEVINE_UUID,
                        player.getPlaybackLooper(),
                        new DrmKeyCallback(content.getContentId(), content.getCacheKey()),
                        null,
                        player.getHandler(),
                        player);
            } catch (UnsupportedDrmException e) {
                player.onPlayerError(new ExoPlaybackException(e));
                return;
            }
        } else {
            // Without the WIDEVINE_UUID scheme, the video and audio renderers get a null manager,
            // and PLAYREADY_UUID content is handled later by wrapping sample sources in
            // DrmSampleSource.
            drmSessionManager = null;
        }

        // Build the video renderer.
        this.videoGroup = buildVideoRenderer(player, drmSessionManager, bandwidthMeter, loadControl);

        // Build the audio renderer.
        this.audioGroup = buildAudioRenderer(player, drmSessionManager, bandwidthMeter, loadControl);

        // Build the text renderer.
        this.textGroup = buildTextRenderer(player, bandwidthMeter, loadControl);
    }

    /**
     * Returns null when the content has no video tracks. Otherwise it returns a group whose sample
     * source and renderer use the DRM manager, meter and load control passed in.
     */
    private TrackGroup<VideoTrack, VideoQuality> buildVideoRenderer(BaseMediaPlayer player, DrmSessionManager drmSessionManager, DefaultBandwidthMeter bandwidthMeter, LoadControl loadControl) throws PlaybackException {
        final List<? extends VideoTrack> videoTracks = content.getVideoTracks();

        final TrackGroup<VideoTrack, VideoQuality> videoTrackGroup;

        if (videoTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(TAG, "buildVideoRenderer: no video tracks");
            }
            videoTrackGroup = null;
        } else {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(TAG, "buildVideoRenderer: videoTracks.size()" + videoTracks.size());
            }
            videoTrackGroup = new TrackGroup<>(TrackType.VIDEO);
            for (int i=0; i<videoTracks.size();i++) {
                videoTrackGroup.addTrack(videoTracks.get(i));
            }

            // The null content type predicate means responses are not filtered by MIME type, and
            // transfers are reported to the shared meter.
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource(content.getUserAgent(), null, bandwidthMeter);

            DataSource baseDataSource;
            // Adaptive content reads through a BaseDownloadDataSource built on the download store
            // and given the HTTP source. Other content uses DefaultUriDataSource, which serves
            // file, asset and content URIs itself and sends HTTP requests to the given source.
            if (content.isAdaptive()) {
                baseDataSource = new BaseDownloadDataSource(content.getContext(), content.getDownloadStore(), bandwidthMeter, dataSource);
            } else {
                baseDataSource = new DefaultUriDataSource(content.getContext(), bandwidthMeter, dataSource);
            }

            DashChunkSource videoChunkSource;
            // Adaptive content binds the chunk source to one manifest snapshot and a
            // FixedEvaluator, which keeps picking the first offered format rather than switching
            // on bandwidth.
            if (content.isAdaptive()) {
                MediaPresentationDescription manifest = content.getManifest();
                DefaultDashTrackSelector videoTrackSelector = DefaultDashTrackSelector.newVideoInstance(context, true /* filter */, false /* adaptiveDecoder */);
                FormatEvaluator.FixedEvaluator videoFormatEvaluator = new FormatEvaluator.FixedEvaluator();
                videoChunkSource = new DashChunkSource(manifest, videoTrackSelector, baseDataSource, videoFormatEvaluator);
            } else {
                ManifestFetcher<MediaPresentationDescription> manifestFetcher = content.getManifestFetcher();
                DefaultDashTrackSelector videoTrackSelector = DefaultDashTrackSelector.newVideoInstance(context, true /* filter */, false /* adaptiveDecoder */);

                // The starting bitrate comes from ExoUtils, so the first format choice does not
                // depend on a meter that has measured nothing yet.
                int lastKnownBitrate = ExoUtils.getInitialBitrate(context);

                // After the starting bitrate come 10000 ms of buffer needed before switching up,
                // 25000 ms of buffer below which it may switch down, 25000 ms kept after a
                // discard, and a 0.75 bandwidth fraction. For example, an estimate of 4,000,000
                // bit/s allows formats up to 3,000,000 bit/s.
                FormatEvaluator.AdaptiveEvaluator videoFormatEvaluator = new FormatEvaluator.AdaptiveEvaluator(bandwidthMeter,
                        lastKnownBitrate, 10000,
                        25000, 25000,
                        0.75F);

                // This source follows the fetcher, so it sees manifest refreshes.
                // Config.idleTimeout fills the live edge latency argument, and the final 0
                // is the event source id.
                videoChunkSource = new DashChunkSource(manifestFetcher,
                        videoTrackSelector,
                        baseDataSource,
                        videoFormatEvaluator,
                        Config.idleTimeout,
                        0, // elapsedRealtime offset
                        player.getHandler(),
                        player,
                        0);
            }

            // The buffer contribution is a whole multiple of Config.bufferSize, the allocator's
            // unit. For example, if Config.maxItems were 4 and Config.bufferSize were 65536, video
            // could hold 262144 bytes.
            int videoBufferSize = Config.maxItems * Config.bufferSize;
            // TrackType.VIDEO.ordinal() is the event source id, which lets player tell which track
            // type a load event came from.
            ChunkSampleSource videoSampleSource = new ChunkSampleSource(videoChunkSource, loadControl, videoBufferSize,
                    player.getHandler(), player, TrackType.VIDEO.ordinal());

            SampleSource sampleSource;
            // Only playable PLAYREADY_UUID content has its samples passed through a
            // DrmSampleSource built on the content's HTTP client, and the renderer below then
            // reads from that wrapper.
            if (content.isPlayable() && PlayReadyDrmManager.PLAYREADY_UUID.equals(content.getDrmInitData().getUuid())) {
                sampleSource = new DrmSampleSource(content.getHttpClient(), videoSampleSource);
            } else {
                sampleSource = videoSampleSource;
            }

            // The group stores the same source object the renderer reads, so both refer to the
            // wrapper when one is used.
            videoTrackGroup.setSampleSource(sampleSource);
            // The arguments set default codec selection, scale-to-fit output, 5000 ms of allowed
            // joining time and the shared DRM manager. They also set false so clear samples wait
            // for keys, and a report to player every 50 dropped frames.
            videoTrackGroup.setRenderer(new MediaCodecVideoTrackRenderer(context, sampleSource,
                    MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                    drmSessionManager, false, player.getHandler(), player, 50));
        }
        return videoTrackGroup;
    }


    /**
     * Same structure as the video builder, without the context or a format evaluator, and it
     * returns null when the content lists no audio tracks.
     */
    private TrackGroup<AudioTrack2, AudioQuality> buildAudioRenderer(BaseMediaPlayer player, DrmSessionManager drmSessionManager, DefaultBandwidthMeter bandwidthMeter, LoadControl loadControl) throws PlaybackException {
        final List<? extends AudioTrack2> audioTracks = content.getAudioTracks();

        final TrackGroup<AudioTrack2, AudioQuality> audioTrackGroup;

        if (audioTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(TAG, "buildAudioRenderer: no audio tracks");
            }
            audioTrackGroup = null;
        } else {
            audioTrackGroup = new TrackGroup<>(TrackType.AUDIO);
            for (int i=0; i<audioTracks.size();i++) {
                audioTrackGroup.addTrack(audioTracks.get(i));
            }

            DefaultHttpDataSource dataSource = new DefaultHttpDataSource(content.getUserAgent(), null, bandwidthMeter);

            DataSource baseDataSource;
            if (content.isAdaptive()) {
                baseDataSource = new BaseDownloadDataSource(content.getContext(), content.getDownloadStore(), bandwidthMeter, dataSource);
            } else {
                baseDataSource = new DefaultUriDataSource(content.getContext(), bandwidthMeter, dataSource);
            }

            DashChunkSource audioChunkSource;
            // A null evaluator is passed in both branches, so audio gets no bandwidth-driven
            // format switching.
            if (content.isAdaptive()) {
                MediaPresentationDescription manifest = content.getManifest();

                DefaultDashTrackSelector audioTrackSelector = DefaultDashTrackSelector.newAudioInstance();
                audioChunkSource = new DashChunkSource(manifest, audioTrackSelector, baseDataSource, null /* adaptiveFormatEvaluator */);
            } else {
                ManifestFetcher<MediaPresentationDescription> manifestFetcher = content.getManifestFetcher();
                DefaultDashTrackSelector audioTrackSelector = DefaultDashTrackSelector.newAudioInstance();

                // Same live-edge latency, event routing and source id 0 as the video chunk source,
                // so all three types follow the same fetcher.
                audioChunkSource = new DashChunkSource(manifestFetcher,
                        audioTrackSelector,
                        baseDataSource,
                        null, // no format evaluator
                        Config.idleTimeout,
                        0, // elapsedRealtime offset
                        player.getHandler(),
                        player,
                        0);
            }

            // Audio's contribution scales Config.bufferSize by Config.maxAge, which is independent
            // of the video multiplier.
            int audioBufferSize = Config.maxAge * Config.bufferSize;
            ChunkSampleSource audioSampleSource = new ChunkSampleSource(audioChunkSource, loadControl, audioBufferSize,
                    player.getHandler(), player, TrackType.AUDIO.ordinal());

            SampleSource sampleSource;
            // Audio uses the same PLAYREADY_UUID condition as video, so either both types are
            // wrapped or neither is.
            if (content.isPlayable() && PlayReadyDrmManager.PLAYREADY_UUID.equals(content.getDrmInitData().getUuid())) {
                sampleSource = new DrmSampleSource(content.getHttpClient(), audioSampleSource);
            } else {
                sampleSource = audioSampleSource;
            }

            audioTrackGroup.setSampleSource(sampleSource);
            // The renderer takes the shared DRM manager and false for playing clear samples
            // without keys, as the video renderer does.
            audioTrackGroup.setRenderer(new MediaCodecAudioTrackRenderer(sampleSource,
                    MediaCodecSelector.DEFAULT, drmSessionManager, false,
                    player.getHandler(), player));
        }

        return audioTrackGroup;
    }


    /**
     * Text gets no DRM manager and no DrmSampleSource wrapper, so its renderer reads straight from
     * the ChunkSampleSource, and it returns null when there are no text tracks.
     */
    private TrackGroup<TextTrack, QualityLevelInfo> buildTextRenderer(BaseMediaPlayer player, DefaultBandwidthMeter bandwidthMeter,
                                                                          LoadControl loadControl) throws PlaybackException {
        final List<? extends TextTrack> textTracks = content.getTextTracks();

        final TrackGroup<TextTrack, QualityLevelInfo> textTrackGroup;

        if (textTracks.isEmpty()) {
            if (LogFilter.isVerbose()) {
                AppLogger.debug(TAG, "buildTextRenderer: no text tracks");
            }
            textTrackGroup = null;
        } else {
            textTrackGroup = new TrackGroup<>(TrackType.TEXT);
            for (int i=0; i<textTracks.size();i++) {
                textTrackGroup.addTrack(textTracks.get(i));
            }

            DefaultHttpDataSource dataSource = new DefaultHttpDataSource(content.getUserAgent(), null, bandwidthMeter);

            DataSource baseDataSource;
            if (content.isAdaptive()) {
                baseDataSource = new BaseDownloadDataSource(content.getContext(), content.getDownloadStore(), bandwidthMeter, dataSource);
            } else {
                baseDataSource = new DefaultUriDataSource(content.getContext(), bandwidthMeter, dataSource);
            }

            DashChunkSource textChunkSource;
            // Text follows the same adaptive split as audio: a fixed manifest snapshot with no
            // evaluator, or the live fetcher.
            if (content.isAdaptive()) {
                MediaPresentationDescription manifest = content.getManifest();

                DefaultDashTrackSelector textTrackSelector = DefaultDashTrackSelector.newTextInstance();
                textChunkSource = new DashChunkSource(manifest, textTrackSelector, baseDataSource, null /* adaptiveFormatEvaluator */);
            } else {
                ManifestFetcher<MediaPresentationDescription> manifestFetcher = content.getManifestFetcher();
                DefaultDashTrackSelector textTrackSelector = DefaultDashTrackSelector.newTextInstance();

                textChunkSource = new DashChunkSource(manifestFetcher,
                        textTrackSelector,
                        baseDataSource,
                        null, // no format evaluator
                        Config.idleTimeout,
                        0, // elapsedRealtime offset
                        player.getHandler(),
                        player,
                        0);
            }

            // Text's contribution is Config.maxRetries times Config.bufferSize.
            int textBufferSize = Config.maxRetries * Config.bufferSize;
            ChunkSampleSource textSampleSource = new ChunkSampleSource(textChunkSource, loadControl, textBufferSize,
                    player.getHandler(), player, TrackType.TEXT.ordinal());

            textTrackGroup.setSampleSource(textSampleSource);
            // player receives the parsed cues on the looper of player's handler, and since no
            // parsers are passed, the library's default subtitle parsers are tried.
            textTrackGroup.setRenderer(new TextTrackRenderer(textSampleSource,
                    player, player.getHandler().getLooper()));
        }

        return textTrackGroup;
    }
}
