// Stand-in for ExoPlayer r1.x's TimeRange: the available range of a live stream, as the DASH listener receives it.
package com.google.android.exoplayer;

public interface TimeRange {
}
