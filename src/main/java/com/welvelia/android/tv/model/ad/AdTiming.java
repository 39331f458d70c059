/*
 * Holds one ad's timing: where the content was when the ad began, the position within the ad kept
 * in milliseconds, and whether the ad is linear. NONE stands for no ad, with both positions at -1
 * and an UNKNOWN type.
 */
package com.welvelia.android.tv.model.ad;

import java.util.concurrent.TimeUnit;

public class AdTiming {

    public static  AdTiming  NONE = new AdTiming(-1, -1, TimeUnit.MILLISECONDS, AdType.UNKNOWN);

    private long startMs;
    private long positionMs;
    private AdTiming.AdType type;

    public AdTiming(final long pCurrentContentPositionMs, final long pCurrentAdPositionMs, TimeUnit pTimeUnit, final AdTiming.AdType pType) {
        // Stored as given; pTimeUnit converts only the ad position below.
        startMs = pCurrentContentPositionMs;
        positionMs = TimeUnit.MILLISECONDS.convert(pCurrentAdPositionMs, pTimeUnit);
        type = pType;
    }

    public long getPositionMs(final TimeUnit pCurrentAdPositionMs) {
        return pCurrentAdPositionMs.convert(positionMs, TimeUnit.MILLISECONDS);
    }

    public AdType getType() {
        return type;
    }

    public long getStartMs(final TimeUnit pTimeUnit) {
        return pTimeUnit.convert(startMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public String toString() {
        return "{ mStartTimeMs: " + startMs +
                " mType: " + type + ", mPositionMs: " + positionMs + " }";
    }

    public enum AdType {
        UNKNOWN,
        LINEAR,
        NON_LINEAR
    }
}
