// Stand-in for ExoPlayer r1.x's HLS Variant: the URL of a variant stream (or subtitle rendition) and its format.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;

public final class Variant {

    public final String url;
    public final Format format;

    public Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }
}
