// Stand-in for ExoPlayer r1.x's constants class C.
package com.google.android.exoplayer;

public final class C {
    public static final int SAMPLE_FLAG_ENCRYPTED = android.media.MediaExtractor.SAMPLE_FLAG_ENCRYPTED;

    private C() {
    }
}
