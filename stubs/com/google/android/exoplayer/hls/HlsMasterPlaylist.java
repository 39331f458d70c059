// Stand-in for ExoPlayer r1.x's HlsMasterPlaylist: the variant streams and subtitle renditions of a master playlist.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;
    public final List<Variant> subtitles;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Variant> subtitles) {
        super(baseUri, TYPE_MASTER);
        this.variants = variants;
        this.subtitles = subtitles;
    }
}
