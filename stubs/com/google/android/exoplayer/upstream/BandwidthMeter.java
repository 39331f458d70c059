// Stand-in for ExoPlayer r1.x's BandwidthMeter, with the listener the player code implements.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
    interface EventListener {
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
