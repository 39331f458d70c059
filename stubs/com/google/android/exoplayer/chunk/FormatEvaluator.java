// Stand-in for ExoPlayer r1.x's FormatEvaluator: the stand-in chunk sources load no chunks, so none is chosen.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.upstream.BandwidthMeter;

public interface FormatEvaluator {

    final class FixedEvaluator implements FormatEvaluator {
    }

    final class AdaptiveEvaluator implements FormatEvaluator {
        public AdaptiveEvaluator(BandwidthMeter bandwidthMeter, int maxInitialBitrate,
                int minDurationForQualityIncreaseMs, int maxDurationForQualityDecreaseMs,
                int minDurationToRetainAfterDiscardMs, float bandwidthFraction) {
        }
    }
}
