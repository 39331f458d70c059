// Stand-in for ExoPlayer r1.x's ChunkSampleSource: one track whose duration and errors are those of its chunk
// source; it loads no chunks. The listener holds the load events the player code implements.
package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * Ignores the load control, handler and listener, so no load event is ever sent; unlike ExoPlayer,
 * it loads no chunks, and through the interface defaults it never reads a sample.
 */
public final class ChunkSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    public interface EventListener {
        void onLoadStarted(int sourceId, long length, int type, int trigger, Format format, long mediaStartTimeMs,
                long mediaEndTimeMs);

        void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
                long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(int sourceId, long bytesLoaded);

        void onLoadError(int sourceId, IOException e);

        void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

        void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
    }

    private final ChunkSource chunkSource;

    public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
        this.chunkSource = chunkSource;
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }

    @Override
    public int getTrackCount() {
        return 1;
    }

    @Override
    public MediaFormat getFormat(int track) {
        // The format carries only the chunk source's duration, with no mime type, bitrate or size.
        return MediaFormat.createFormatForMimeType(null, null, MediaFormat.NO_VALUE, chunkSource.getDurationUs());
    }

    @Override
    public void maybeThrowError() throws IOException {
        chunkSource.maybeThrowError();
    }
}
