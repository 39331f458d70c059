// Stand-in for ExoPlayer r1.x's ExoPlaybackException: the error the player reports, with its cause.
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
