/*
 * Prepares a download of DASH content by turning each fixed track of its loaded manifest into an
 * ordered list of segment URIs and times. The lists are stored per track in segmentGroups and also
 * flattened into segments; the manifest must already be loaded.
 */
package com.welvelia.android.player.dash;

import android.net.Uri;

import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.RangedUri;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.dash.mpd.SegmentBase;

import com.welvelia.android.cookie.LogFilter;
import com.welvelia.android.download.index.BaseActiveDownload;
import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.util.AppLogger;

import java.util.ArrayList;

public class SmoothStreamingDownloader extends BaseActiveDownload {

    public SmoothStreamingDownloader(final DashContent dc) {
        super(dc);
    }

    @Override
    protected void onPrepare() {

        // The constructor only accepts DashContent, so this cast matches what was passed in.
        DashContent dashContent = (DashContent) content;


        MediaPresentationDescription manifest = dashContent.getManifest();

        for (BaseContent.BaseTrack track : dashContent.getAllTracks()) {
            // Adaptive tracks are skipped; they hold -1 indices and no single representation.
            if (!track.isAdaptive()) {
                if (LogFilter.isVerbose()) {
                    AppLogger.debug("SmoothStreamingDownload", "initElementsSync: track: " + track + manifest);
                }

                // getWidth() serves as the adaptation set index and getHeight() as the
                // representation index within period 0.
                Representation representation = manifest.getPeriod(0).adaptationSets.get(track.getWidth()).representations.get(track.getHeight());
                AdaptationSet adaptationSet = manifest.getPeriod(0).adaptationSets.get(track.getWidth());

                ArrayList<Segment> trackElements = new ArrayList<>();

                Uri uri;
                if (LogFilter.isVerbose()) {
                    AppLogger.debug("SmoothStreamingDownload", "initElementsSync: quality level: " + track.getQualityLevel());
                }
                // Only template-based sets yield segments; for any other segment base an empty
                // list is still added for the track.
                if (adaptationSet.segmentBase != null && adaptationSet.segmentBase instanceof SegmentBase.SegmentTemplate) {
                    SegmentBase.SegmentTemplate segmentBase = (SegmentBase.SegmentTemplate) adaptationSet.segmentBase;
                    uri = segmentBase.getInitialization(representation).getUri();
                    long startTime = 0;
                    // The initialization segment comes first, numbered 0, with start and end both
                    // 0.
                    trackElements.add(new Segment(0, uri, startTime * 1000, (startTime + 0) * 1000));

                    // The last segment number is included; first 1 and last 3 give segments 1, 2
                    // and 3.
                    for (int i = segmentBase.getFirstSegmentNum(); i < segmentBase.getLastSegmentNum(0) + 1; i++) {

                        RangedUri rangedUri = segmentBase.getSegmentUrl(representation, i);
                        uri = rangedUri.getUri();
                        // Start times and durations are converted from microseconds to
                        // milliseconds before the segment is stored.
                        startTime = segmentBase.getSegmentTimeUs(i) / 1000;
                        long durationUs = segmentBase.getSegmentDurationUs(i, 0);
                        long duration = durationUs / 1000;

                        trackElements.add(new Segment(i, uri, startTime, startTime + duration));

                    }
                }
                segmentGroups.add(trackElements);
                segments.addAll(trackElements);
            }
        }

        if (LogFilter.isVerbose()) {
            AppLogger.debug("SmoothStreamingDownload", "initElementsSync: elements size: " + segments.size());
        }
    }

}
