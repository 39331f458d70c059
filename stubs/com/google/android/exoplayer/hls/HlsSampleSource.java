// Stand-in for ExoPlayer r1.x's HlsSampleSource: it loads no segments, so it knows no tracks and no duration.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.ChunkSampleSource;

public final class HlsSampleSource implements SampleSource, SampleSource.SampleSourceReader {

    public interface EventListener extends ChunkSampleSource.EventListener {
    }

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            Handler eventHandler, EventListener eventListener, int eventSourceId) {
    }

    @Override
    public SampleSourceReader register() {
        return this;
    }
}
