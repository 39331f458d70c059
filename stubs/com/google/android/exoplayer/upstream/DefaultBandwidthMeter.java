// Stand-in for ExoPlayer r1.x's DefaultBandwidthMeter: the stand-in data sources report no transfers to measure.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
