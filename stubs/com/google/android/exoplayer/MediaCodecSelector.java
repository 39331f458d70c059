// Stand-in for ExoPlayer r1.x's MediaCodecSelector: the stand-in renderers pick no codec.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
