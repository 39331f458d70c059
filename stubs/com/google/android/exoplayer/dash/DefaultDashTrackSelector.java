// Stand-in for ExoPlayer r1.x's DefaultDashTrackSelector: for each adaptation set of its type, the video instance
// reports all representations as one adaptive track (when there are several), then every instance reports each
// representation as a fixed track. No representation is filtered out by device capabilities.
package com.google.android.exoplayer.dash;

import android.content.Context;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;

import java.util.List;

public final class DefaultDashTrackSelector implements DashTrackSelector {

    private final int adaptationSetType;

    private DefaultDashTrackSelector(int adaptationSetType) {
        this.adaptationSetType = adaptationSetType;
    }

    public static DefaultDashTrackSelector newVideoInstance(Context context, boolean filterVideoRepresentations,
            boolean filterProtectedHdContent) {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_VIDEO);
    }

    public static DefaultDashTrackSelector newAudioInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_AUDIO);
    }

    public static DefaultDashTrackSelector newTextInstance() {
        return new DefaultDashTrackSelector(AdaptationSet.TYPE_TEXT);
    }

    @Override
    public void selectTracks(MediaPresentationDescription manifest, int periodIndex, Output output) {
        List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
        for (int i = 0; i < adaptationSets.size(); i++) {
            AdaptationSet adaptationSet = adaptationSets.get(i);
            if (adaptationSet.type != adaptationSetType) {
                continue;
            }
            int count = adaptationSet.representations.size();
            if (adaptationSetType == AdaptationSet.TYPE_VIDEO && count > 1) {
                int[] representationIndices = new int[count];
                for (int j = 0; j < count; j++) {
                    representationIndices[j] = j;
                }
                output.adaptiveTrack(manifest, periodIndex, i, representationIndices);
            }
            for (int j = 0; j < count; j++) {
                output.fixedTrack(manifest, periodIndex, i, j);
            }
        }
    }
}
