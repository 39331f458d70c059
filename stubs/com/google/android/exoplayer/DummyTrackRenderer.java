// Stand-in for ExoPlayer r1.x's DummyTrackRenderer: fills an unused renderer slot.
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {
    public DummyTrackRenderer() {
        super(null);
    }
}
