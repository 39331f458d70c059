// Stand-in for ExoPlayer r1.x's DashChunkSource: it loads no segments; it tells the duration of its manifest (the
// fetcher's current one when given a fetcher) and the fetcher's error.
package com.google.android.exoplayer.dash;

import android.os.Handler;

import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.FormatEvaluator;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Drops the track selector, data source, format evaluator, handler and listener, so no segment is
 * loaded, no track is selected and onAvailableRangeChanged is never called, unlike ExoPlayer's
 * DashChunkSource.
 */
public final class DashChunkSource implements ChunkSource {

    public interface EventListener {
        void onAvailableRangeChanged(int sourceId, TimeRange availableRange);
    }

    private final MediaPresentationDescription manifest;
    private final ManifestFetcher<MediaPresentationDescription> manifestFetcher;

    public DashChunkSource(MediaPresentationDescription manifest, DashTrackSelector trackSelector,
            DataSource dataSource, FormatEvaluator adaptiveFormatEvaluator) {
        this.manifest = manifest;
        this.manifestFetcher = null;
    }

    public DashChunkSource(ManifestFetcher<MediaPresentationDescription> manifestFetcher,
            DashTrackSelector trackSelector, DataSource dataSource, FormatEvaluator adaptiveFormatEvaluator,
            long liveEdgeLatencyMs, long elapsedRealtimeOffsetMs, Handler eventHandler, EventListener eventListener,
            int eventSourceId) {
        this.manifest = null;
        this.manifestFetcher = manifestFetcher;
    }

    @Override
    public long getDurationUs() {
        MediaPresentationDescription current = manifestFetcher != null ? manifestFetcher.getManifest() : manifest;
        return current == null || current.dynamic || current.duration < 0 ? -1 : current.duration * 1000;
    }

    @Override
    public void maybeThrowError() throws IOException {
        if (manifestFetcher != null) {
            manifestFetcher.maybeThrowError();
        }
    }
}
