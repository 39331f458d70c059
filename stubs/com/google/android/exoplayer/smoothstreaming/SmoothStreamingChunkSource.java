// Stand-in for ExoPlayer r1.x's SmoothStreamingChunkSource: it loads no chunks; it tells the duration of its
// manifest (the fetcher's current one when given a fetcher) and the fetcher's error.
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public final class SmoothStreamingChunkSource implements ChunkSource {

    private final SmoothStreamingManifest manifest;
    private final ManifestFetcher<SmoothStreamingManifest> manifestFetcher;

    public SmoothStreamingChunkSource(SmoothStreamingManifest manifest, SmoothStreamingTrackSelector trackSelector,
            DataSource dataSource, FormatEvaluator adaptiveFormatEvaluator) {
        this.manifest = manifest;
        this.manifestFetcher = null;
    }

    public SmoothStreamingChunkSource(ManifestFetcher<SmoothStreamingManifest> manifestFetcher,
            SmoothStreamingTrackSelector trackSelector, DataSource dataSource,
            FormatEvaluator adaptiveFormatEvaluator, long liveEdgeLatencyMs) {
        this.manifest = null;
        this.manifestFetcher = manifestFetcher;
    }

    @Override
    public long getDurationUs() {
        SmoothStreamingManifest current = manifestFetcher != null ? manifestFetcher.getManifest() : manifest;
        return current == null || current.isLive ? -1 : current.durationUs;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (manifestFetcher != null) {
            manifestFetcher.maybeThrowError();
        }
    }
}
