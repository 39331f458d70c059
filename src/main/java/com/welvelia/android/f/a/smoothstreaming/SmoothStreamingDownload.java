/*
 * Builds the download plan for a SmoothStreamingContent whose manifest has already been loaded.
 * onPrepare walks every track of the content and creates one Segment per chunk of each
 * non-adaptive track's stream element, with its request URI and start and end times in
 * milliseconds. Each track's segments are added as one group to segmentGroups and also to the flat
 * segments list. An adaptive track adds a null group instead, so segmentGroups keeps one entry per
 * track.
 */
package com.welvelia.android.f.a.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest;
import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.media.content.BaseContent.BaseTrack;
import com.welvelia.android.download.index.BaseActiveDownload;
import com.welvelia.android.util.AppLogger;

import java.util.ArrayList;

public class SmoothStreamingDownload extends BaseActiveDownload {

    public SmoothStreamingDownload(SmoothStreamingContent content) {
        super(content);
    }

    @Override
    protected void onPrepare() {
        SmoothStreamingContent smoothContent = (SmoothStreamingContent) content;
        SmoothStreamingManifest manifest = smoothContent.getManifest();

        // Create download for each extracted track
        for (BaseTrack track : smoothContent.getAllTracks()) {
            if (!track.isAdaptive()) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug("SmoothStreamingDownload", "initElementsSync: track: " + track);
                }

                // Add element
                SmoothStreamingManifest.StreamElement streamElement = manifest.streamElements[track.getWidth()];
                ArrayList<Segment> elementGroup = new ArrayList<>();
                if (LogFilter.isVerbose()) {
                    AppLogger.debug("SmoothStreamingDownload", "initElementsSync: quality level: " + track.getQualityLevel());
                }
                for (int i = 0; i < streamElement.chunkCount; i++) {
                    Uri uri = streamElement.buildRequestUri(track.getHeight(), i);
                    long startTimeMs = streamElement.getStartTimeUs(i) / 1000;
                    // Times are converted from microseconds to milliseconds. For example, a chunk
                    // starting at 4,000,000 µs and lasting 2,000,000 µs spans 4000 ms to 6000 ms.
                    long endTimeMs = startTimeMs + streamElement.getChunkDurationUs(i) / 1000;
                    elementGroup.add(new Segment(i, uri, startTimeMs, endTimeMs));
                }

                segmentGroups.add(elementGroup);
                segments.addAll(elementGroup);
            } else {
                // The null placeholder keeps the group positions in step with the track order.
                segmentGroups.add(null);
            }
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug("SmoothStreamingDownload", "initElementsSync: elements size: " + segments.size());
        }
    }

}
