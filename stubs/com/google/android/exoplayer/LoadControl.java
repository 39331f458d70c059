// Stand-in for ExoPlayer r1.x's LoadControl: the stand-in sources buffer nothing, so there is nothing to control.
package com.google.android.exoplayer;

public interface LoadControl {
}
