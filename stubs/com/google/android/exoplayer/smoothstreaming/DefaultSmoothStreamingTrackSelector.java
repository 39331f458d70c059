// Stand-in for ExoPlayer r1.x's DefaultSmoothStreamingTrackSelector: for each stream element of its type, the
// video instance reports all tracks as one adaptive track (when there are several), then every instance reports
// each track as a fixed track. No track is filtered out by device capabilities.
package com.google.android.exoplayer.smoothstreaming;

import android.content.Context;

public final class DefaultSmoothStreamingTrackSelector implements SmoothStreamingTrackSelector {

    private final int streamElementType;

    private DefaultSmoothStreamingTrackSelector(int streamElementType) {
        this.streamElementType = streamElementType;
    }

    public static DefaultSmoothStreamingTrackSelector newVideoInstance(Context context,
            boolean filterVideoRepresentations, boolean filterProtectedHdContent) {
        return new DefaultSmoothStreamingTrackSelector(SmoothStreamingManifest.StreamElement.TYPE_VIDEO);
    }

    public static DefaultSmoothStreamingTrackSelector newAudioInstance() {
        return new DefaultSmoothStreamingTrackSelector(SmoothStreamingManifest.StreamElement.TYPE_AUDIO);
    }

    public static DefaultSmoothStreamingTrackSelector newTextInstance() {
        return new DefaultSmoothStreamingTrackSelector(SmoothStreamingManifest.StreamElement.TYPE_TEXT);
    }

    @Override
    public void selectTracks(SmoothStreamingManifest manifest, Output output) {
        for (int i = 0; i < manifest.streamElements.length; i++) {
            SmoothStreamingManifest.StreamElement element = manifest.streamElements[i];
            if (element.type != streamElementType) {
                continue;
            }
            int count = element.tracks.length;
            if (streamElementType == SmoothStreamingManifest.StreamElement.TYPE_VIDEO && count > 1) {
                int[] trackIndices = new int[count];
                for (int j = 0; j < count; j++) {
                    trackIndices[j] = j;
                }
                output.adaptiveTrack(manifest, i, trackIndices);
            }
            for (int j = 0; j < count; j++) {
                output.fixedTrack(manifest, i, j);
            }
        }
    }
}
