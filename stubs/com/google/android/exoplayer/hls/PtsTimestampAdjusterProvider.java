// Stand-in for ExoPlayer r1.x's PtsTimestampAdjusterProvider: shared by HLS chunk sources that load no segments.
package com.google.android.exoplayer.hls;

public final class PtsTimestampAdjusterProvider {
}
