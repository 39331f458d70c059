// Stand-in for ExoPlayer r1.x's HlsPlaylist: a parsed playlist, master or media, with the URL it was read from.
package com.google.android.exoplayer.hls;

public class HlsPlaylist {

    public static final int TYPE_MASTER = 0;
    public static final int TYPE_MEDIA = 1;

    public final String baseUri;
    public final int type;

    public HlsPlaylist(String baseUri, int type) {
        this.baseUri = baseUri;
        this.type = type;
    }
}
