// Stand-in for ExoPlayer r1.x's AdaptationSet: one adaptation set of a DASH period. segmentBase is its own
// SegmentTemplate, if it has one.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public final class AdaptationSet {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_TEXT = 2;

    public final int type;
    public final List<Representation> representations;
    public final List<ContentProtection> contentProtections;
    public final SegmentBase segmentBase;

    public AdaptationSet(int type, List<Representation> representations, List<ContentProtection> contentProtections,
            SegmentBase segmentBase) {
        this.type = type;
        this.representations = representations;
        this.contentProtections = contentProtections;
        this.segmentBase = segmentBase;
    }
}
