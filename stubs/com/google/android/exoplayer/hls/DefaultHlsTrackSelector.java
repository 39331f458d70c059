// Stand-in for ExoPlayer r1.x's DefaultHlsTrackSelector. The default instance reports all variants as one adaptive
// track (when there are several), then each variant as a fixed track; the VTT instance reports each subtitle
// rendition as a fixed track. No variant is filtered out by device capabilities.
package com.google.android.exoplayer.hls;

import android.content.Context;

import java.util.List;

public final class DefaultHlsTrackSelector implements HlsTrackSelector {

    private final boolean subtitles;

    private DefaultHlsTrackSelector(boolean subtitles) {
        this.subtitles = subtitles;
    }

    public static DefaultHlsTrackSelector newDefaultInstance(Context context) {
        return new DefaultHlsTrackSelector(false);
    }

    public static DefaultHlsTrackSelector newVttInstance() {
        return new DefaultHlsTrackSelector(true);
    }

    @Override
    public void selectTracks(HlsMasterPlaylist playlist, Output output) {
        List<Variant> variants = subtitles ? playlist.subtitles : playlist.variants;
        if (!subtitles && variants.size() > 1) {
            output.adaptiveTrack(playlist, variants.toArray(new Variant[variants.size()]));
        }
        for (Variant variant : variants) {
            output.fixedTrack(playlist, variant);
        }
    }
}
