/*
 * Builds the ExoPlayer audio pipeline for an HttpMp3Content. prepare creates a URI data source
 * from the content's context and user agent, an extractor sample source over the content URI, and
 * a MediaCodec audio renderer, then stores them in a track group held in the inherited audioGroup
 * field. The group takes only the first audio track of the content, so the content must be loaded
 * before prepare is called.
 */
package com.welvelia.android.f.a.http;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.player.BaseMediaPlayer;
import com.welvelia.android.player.BasePlayer;
import com.welvelia.android.player.PlaybackControl;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.media.content.BaseContent.AudioTrack2;
import com.welvelia.android.media.content.Content.AudioQuality;
import com.welvelia.android.media.content.Content.TrackInfo;
import com.welvelia.android.media.content.Content.TrackType;
import com.welvelia.android.util.AppLogger;

public class HttpMp3RendererBuilder extends BasePlayer {

    // Private Data Members

    private final HttpMp3Content content;

    @Override
    public BaseContent getBaseContent() {
        return getContent();
    }

    // Public Methods

    public HttpMp3RendererBuilder(HttpMp3Content content) {
        this.content = content;
    }

    public HttpMp3Content getContent() {
        return content;
    }

    @Override
    public void prepare(BaseMediaPlayer drmPlayer) throws PlaybackControl.PlaybackException {
        if (LogFilter.isVerbose()) {
            AppLogger.debug("HttpMp3RendererBuilder", "buildRenderersSync requested");
        }

        // Memory is handed out in 65,536-byte (64 KiB) segments.
        DefaultAllocator allocator = new DefaultAllocator(65536);

        // Build the data source
        DefaultUriDataSource dataSource = new DefaultUriDataSource(content.getContext(), content.getUserAgent());

        // Build the audio renderer
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(content.getContentUri(), dataSource, allocator, 10485760);
        // The result goes into the audioGroup field inherited from BasePlayer, which is where the
        // player picks up the renderer.
        audioGroup = buildAudioRenderer(drmPlayer, sampleSource);
    }

    // Sub-methods

    private TrackGroup<AudioTrack2, AudioQuality> buildAudioRenderer(BaseMediaPlayer drmPlayer, ExtractorSampleSource audioSampleSource)
            throws PlaybackControl.PlaybackException {
        // Build the audio renderer
        TrackGroup audioGroup = new TrackGroup<AudioTrack2, AudioQuality>(TrackType.AUDIO);
        // Relies on loadContent having added at least one audio track; only the first one is
        // attached to the group.
        TrackInfo firstTrack = (TrackInfo) content.getAudioTracks().get(0);
        audioGroup.addTrack(firstTrack);

        // The renderer pulls decoded samples from the extractor source, using the default codec
        // selector to pick a decoder.
        audioGroup.setRenderer(new MediaCodecAudioTrackRenderer(audioSampleSource, MediaCodecSelector.DEFAULT));

        return audioGroup;
    }

}
