// Stand-in for ExoPlayer r1.x's TrackRenderer: the stand-in player has it prepare its sample source and report the
// duration; it decodes and renders nothing.
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class TrackRenderer {

    private final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /** Runs on the playback thread; returns the duration in microseconds, or -1 when unknown. */
    long prepare() throws ExoPlaybackException {
        if (source == null) {
            return -1;
        }
        SampleSource.SampleSourceReader reader = source.register();
        try {
            boolean prepared = reader.prepare(0);
            reader.maybeThrowError();
            return prepared && reader.getTrackCount() > 0 ? reader.getFormat(0).durationUs : -1;
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
    }
}
