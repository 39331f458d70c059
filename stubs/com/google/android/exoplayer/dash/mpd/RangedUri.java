// Stand-in for ExoPlayer r1.x's RangedUri: a segment URL, a reference resolved against a base URL.
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

import com.google.android.exoplayer.util.Util;

public final class RangedUri {

    private final String baseUri;
    private final String reference;

    public RangedUri(String baseUri, String reference) {
        this.baseUri = baseUri;
        this.reference = reference;
    }

    public Uri getUri() {
        return Uri.parse(Util.resolve(baseUri, reference));
    }
}
