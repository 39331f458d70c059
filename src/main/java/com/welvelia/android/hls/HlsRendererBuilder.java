/*
 * Builds the ExoPlayer renderers that play an HlsContent, filling the video, audio, text and
 * metadata track groups kept by BasePlayer. prepare reads the manifest fetcher, manifest URL,
 * playlist and tracks that HlsContent sets in loadContent, so the content must be loaded before
 * prepare runs. prepare may refetch the manifest first, then builds one shared load control,
 * bandwidth meter, timestamp adjuster, chunk source and sample source. The video, audio and
 * metadata renderers all read from that one sample source. Text gets its own chunk and sample
 * source only when the master playlist lists subtitles.
 */
package com.welvelia.android.hls;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.hls.DefaultHlsTrackSelector;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.PtsTimestampAdjusterProvider;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.BasePlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.BaseContent.AudioTrack2;
import com.welvelia.android.media.content.BaseContent.TextTrack;
import com.welvelia.android.media.content.BaseContent.VideoTrack;
import com.welvelia.android.media.content.Content.AudioQuality;
import com.welvelia.android.media.content.Content.ContentException;
import com.welvelia.android.media.content.Content.QualityLevelInfo;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.media.content.Content.VideoQuality;
import com.welvelia.android.util.AppLogger;

import java.util.List;
import java.util.Map;

/**
 * Helper class to build media players for HLS contents
 */
public class HlsRendererBuilder extends BasePlayer {
  private static final String TAG = "HlsRendererBuilder";

  /** The Context base */
  private final Context context;
  /** The Content to play */
  private final HlsContent content;
  private final AudioCapabilities audioCapabilities;

  /**
   * Create the builder
   * @param context The base context
   * @param content The HLS content to play
   * @param audioCapabilities The audio capabilities
   */
  public HlsRendererBuilder(final Context context, final HlsContent content, final AudioCapabilities audioCapabilities) {
    this.context = context;
    this.content = content;
    this.audioCapabilities = audioCapabilities;
  }

  @Override
  public BaseContent getBaseContent() {
    return getHlsContent();
  }

  /**
   * Returns the abstract content.
   *
   * @return the {@link HlsContent} given to this builder.
   */
  public HlsContent getHlsContent(){
    return content;
  }

  /**
   * Build the renderers synchronously
   *
   * @throws PlaybackControl.PlaybackException if an error occurs while building the players
   */
  @Override
  public void prepare(final BaseMediaPlayer player) throws PlaybackControl.PlaybackException {
    if (LogFilter.isVerbose()) {
      AppLogger.debug(TAG, "buildRenderersSync");
    }

    ManifestFetcher<HlsPlaylist> manifestFetcher = content.getManifestFetcher();
    // Check if we need to refresh the manifest.
    if (content.isLive() && SystemClock.elapsedRealtime() > manifestFetcher.getManifestLoadCompleteTimestamp() + 1000) {
      if (LogFilter.isVerbose()) {
        AppLogger.debug(TAG, "buildRenderersSync: need to refresh the manifest");
      }
      try {
        content.updateManifest();
      } catch (ContentException ce){
        throw new PlaybackControl.PlaybackException(ce);
      }
    }

    // Allocations are taken in 262144-byte (256 KiB) segments from one allocator that the video,
    // audio and subtitle sample sources all share.
    DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(262144));
    // One meter is given to the HTTP data source and to both chunk sources, so measured throughput
    // drives adaptive variant choice. Its events reach the player on the player's handler.
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getHandler(), player);
    // The same provider goes to the subtitle chunk source, so subtitle timestamps line up with the
    // main stream.
    PtsTimestampAdjusterProvider timestampAdjusterProvider = new PtsTimestampAdjusterProvider();

    // Build the video/audio/metadata renderers.
    DefaultHttpDataSource httpDataSource = new DefaultHttpDataSource(content.getUserAgent(), null, bandwidthMeter);
    // Wrapping the HTTP source lets the same chunk source also read local file, asset or content
    // URIs.
    DefaultUriDataSource manifestDataSource = new DefaultUriDataSource(content.getContext(), bandwidthMeter, httpDataSource);
    // ADAPTIVE_MODE_SPLICE lets the source switch variants during playback. The default selector
    // picks variants from the master playlist loaded by the content.
    HlsChunkSource chunkSource = new HlsChunkSource(true /* isMaster */, manifestDataSource, content.getManifestUrl(),
      content.getManifest(), DefaultHlsTrackSelector.newDefaultInstance(context), bandwidthMeter,
      timestampAdjusterProvider, HlsChunkSource.ADAPTIVE_MODE_SPLICE);
    // Buffers up to 16777216 bytes (16 MiB), and reports load events tagged with the VIDEO
    // ordinal.
    HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
      16777216, player.getHandler(), player, TrackType.VIDEO.ordinal());

    // Video and audio receive the same chunk and sample source. The text builder also reuses the
    // sample source when it falls back to EIA-608 captions.
    videoGroup = buildVideoRenderer(player, chunkSource, sampleSource);
    audioGroup = buildAudioRenderer(player, chunkSource, sampleSource);
    textGroup = buildTextRenderer(player, loadControl, sampleSource, timestampAdjusterProvider, bandwidthMeter, content.getUserAgent());
    genericGroup = buildMetadataRenderer(player, sampleSource, player.createMetadataRenderer());
  }

  private TrackGroup<Object, QualityLevelInfo> buildMetadataRenderer(final BaseMediaPlayer player,
                                           HlsSampleSource sampleSource, MetadataTrackRenderer.MetadataRenderer<Map<String, Object>> id3MetadataRenderer) {
    // This group holds no tracks, only an ID3 metadata renderer fed from the shared sample source.
    TrackGroup group = new TrackGroup<>(TrackType.METADATA);
    group.setRenderer(new MetadataTrackRenderer<>(sampleSource, new Id3Parser(), player.createMetadataRenderer(), player.getHandler().getLooper()));
    return group;
  }

  private TrackGroup<TextTrack, QualityLevelInfo> buildTextRenderer(final BaseMediaPlayer player,
                                       LoadControl loadControl, HlsSampleSource sampleSource, PtsTimestampAdjusterProvider timestampAdjusterProvider,
                                       BandwidthMeter bandwidthMeter, String userAgent) throws PlaybackControl.PlaybackException {
    TrackGroup group = new TrackGroup<>(TrackType.TEXT);
    // Check for subtitles.
    boolean haveSubtitles = false;
    // A media playlist, or a master playlist with an empty subtitle list, leads to the EIA-608
    // branch.
    if (content.getManifest() instanceof HlsMasterPlaylist) {
      haveSubtitles = !((HlsMasterPlaylist) content.getManifest()).subtitles.isEmpty();
    }
    if (haveSubtitles) {
      DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter ,userAgent);
      // Unlike the main source, this is not a master source, and the VTT selector chooses only
      // subtitle renditions.
      HlsChunkSource chunkSource = new HlsChunkSource(false /* isMaster */, dataSource, content.getManifestUrl(),
        content.getManifest(), DefaultHlsTrackSelector.newVttInstance(), bandwidthMeter, timestampAdjusterProvider,
        HlsChunkSource.ADAPTIVE_MODE_SPLICE);
      // Uses a smaller 524288-byte (512 KiB) buffer and tags its events with the TEXT ordinal.
      HlsSampleSource sampleSourceText = new HlsSampleSource(chunkSource, loadControl,
        524288, player.getHandler(), player, TrackType.TEXT.ordinal());
      group.setChunkSource(chunkSource);
      group.setSampleSource(sampleSourceText);
      group.setRenderer(new TextTrackRenderer(sampleSourceText, player, player.getHandler().getLooper()));
    } else {
      // Check for eia608.
      group.setRenderer(new Eia608TrackRenderer(sampleSource, player, player.getHandler().getLooper()));
    }
    return group;
  }

  private TrackGroup<VideoTrack, VideoQuality> buildVideoRenderer(final BaseMediaPlayer player,
                                        HlsChunkSource chunkSource, HlsSampleSource sampleSource) throws PlaybackControl.PlaybackException {
    List<VideoTrack> videoTracks = content.getVideoTracks();
    TrackGroup<VideoTrack, VideoQuality> group;
    // When no video tracks exist, the video group is null rather than empty, so code using
    // videoGroup must handle null.
    if (videoTracks.isEmpty()) {
      if (LogFilter.isVerbose()) {
        AppLogger.debug(TAG, "buildVideoRenderer: no video tracks");
      }
      group = null;
    } else {
      if (LogFilter.isVerbose()) {
        AppLogger.debug(TAG, "buildVideoRenderer: videoTracks number(s) : " + videoTracks.size());
      }
      group = new TrackGroup<>(TrackType.VIDEO);
      // Tracks keep the order in which HlsContent's adaptiveTrack and fixedTrack callbacks added
      // them.
      for (int i = 0; i < videoTracks.size(); i++) {
        if (LogFilter.isVerbose()) {
          AppLogger.debug(TAG, "buildVideoRenderer: trackIndex " + i);
        }
        group.addTrack(videoTracks.get(i));
      }

      group.setChunkSource(chunkSource);
      group.setSampleSource(sampleSource);
      // The renderer allows 5000 ms for joining an ongoing playback and reports dropped frames to
      // the player every 50 frames.
      group.setRenderer(new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
        MediaCodecVideoTrackRenderer.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000L,
        player.getHandler(), player, 50));
    }
    return group;

  }

  private TrackGroup<AudioTrack2, AudioQuality> buildAudioRenderer(final BaseMediaPlayer player,
                                        HlsChunkSource chunkSource, HlsSampleSource sampleSource) throws PlaybackControl.PlaybackException {
    TrackGroup group =  new TrackGroup<>(TrackType.AUDIO);
    // Only the first audio track is used. HlsContent.extractTracks adds a default audio track
    // after successful track selection, so the list is not empty after loading.
    group.addTrack(content.getAudioTracks().get(0));
    group.setChunkSource(chunkSource);
    group.setSampleSource(sampleSource);
    // No DRM session manager is given, and true lets clear samples play without keys. Audio output
    // goes to the music stream, with capabilities read from the context.
    group.setRenderer(new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, null, true, player.getHandler(),
      player, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC));
    return group;
  }
}
