// Stand-in for ExoPlayer r1.x's UnsupportedDrmException.
package com.google.android.exoplayer.drm;

/**
 * Only the unsupported-scheme reason exists here; ExoPlayer also defines
 * REASON_INSTANTIATION_ERROR.
 */
public final class UnsupportedDrmException extends Exception {

    public static final int REASON_UNSUPPORTED_SCHEME = 1;

    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
