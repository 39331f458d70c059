// Stand-in for ExoPlayer r1.x's Representation: one encoding of a DASH adaptation set, with its resolved base URL.
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;

public final class Representation {

    public final Format format;
    public final String baseUrl;

    public Representation(Format format, String baseUrl) {
        this.format = format;
        this.baseUrl = baseUrl;
    }

    public Format getFormat() {
        return format;
    }
}
