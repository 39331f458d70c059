// Stand-in for ExoPlayer r1.x's MediaPresentationDescription: a parsed DASH manifest (MPD).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public final class MediaPresentationDescription {

    public static final class Period {
        public final List<AdaptationSet> adaptationSets;

        public Period(List<AdaptationSet> adaptationSets) {
            this.adaptationSets = adaptationSets;
        }
    }

    /** mediaPresentationDuration in ms, -1 if absent. */
    public final long duration;
    /** True for type="dynamic" (live). */
    public final boolean dynamic;
    private final List<Period> periods;

    public MediaPresentationDescription(long duration, boolean dynamic, List<Period> periods) {
        this.duration = duration;
        this.dynamic = dynamic;
        this.periods = periods;
    }

    /** The period at index, or null if there is none. */
    public Period getPeriod(int index) {
        return index < periods.size() ? periods.get(index) : null;
    }
}
