// Stand-in for ExoPlayer r1.x's ChunkSource: what the stand-in ChunkSampleSource asks of the DASH and Smooth
// Streaming chunk sources.
package com.google.android.exoplayer.chunk;

import java.io.IOException;

public interface ChunkSource {
    /** The duration of the presentation in microseconds, or -1 when unknown (live). */
    long getDurationUs();

    void maybeThrowError() throws IOException;
}
