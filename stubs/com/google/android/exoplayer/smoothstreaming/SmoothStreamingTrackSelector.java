// Stand-in for ExoPlayer r1.x's SmoothStreamingTrackSelector: picks tracks of a manifest and reports them to an
// Output.
package com.google.android.exoplayer.smoothstreaming;

import java.io.IOException;

public interface SmoothStreamingTrackSelector {

    interface Output {
        void adaptiveTrack(SmoothStreamingManifest manifest, int element, int[] trackIndices);

        void fixedTrack(SmoothStreamingManifest manifest, int element, int trackIndex);
    }

    void selectTracks(SmoothStreamingManifest manifest, Output output) throws IOException;
}
