// Stand-in for ExoPlayer r1.x's DefaultLoadControl.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl(Allocator allocator) {
    }
}
