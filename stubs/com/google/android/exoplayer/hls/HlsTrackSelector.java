// Stand-in for ExoPlayer r1.x's HlsTrackSelector: picks tracks of a master playlist and reports them to an Output.
package com.google.android.exoplayer.hls;

import java.io.IOException;

public interface HlsTrackSelector {

    interface Output {
        void adaptiveTrack(HlsMasterPlaylist playlist, Variant[] variants);

        void fixedTrack(HlsMasterPlaylist playlist, Variant variant);
    }

    void selectTracks(HlsMasterPlaylist playlist, Output output) throws IOException;
}
