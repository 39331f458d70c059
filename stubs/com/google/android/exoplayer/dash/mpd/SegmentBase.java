// Stand-in for ExoPlayer r1.x's SegmentBase: how the segments of a DASH representation are addressed. Only
// SegmentTemplate is read here: initialization and media URL templates ($RepresentationID$, $Number$,
// $Bandwidth$, $Time$, with an optional %0Nd width), numbered from startNumber, timed by a SegmentTimeline or a
// fixed duration (in timescale units).
package com.google.android.exoplayer.dash.mpd;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SegmentBase {

    public static final class SegmentTemplate extends SegmentBase {

        private static final Pattern IDENTIFIER = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0\\d+d)?\\$");

        private final String initialization;
        private final String media;
        private final int startNumber;
        private final long timescale;
        private final long duration;
        /** Start time and duration of each segment, or null when they have the fixed duration. */
        private final List<long[]> timeline;
        /** Duration of the presentation, used when the caller gives no period duration. */
        private final long presentationDurationUs;

        public SegmentTemplate(String initialization, String media, int startNumber, long timescale, long duration,
                List<long[]> timeline, long presentationDurationUs) {
            this.initialization = initialization;
            this.media = media;
            this.startNumber = startNumber;
            this.timescale = timescale;
            this.duration = duration;
            this.timeline = timeline;
            this.presentationDurationUs = presentationDurationUs;
        }

        public RangedUri getInitialization(Representation representation) {
            return initialization == null ? null
                    : new RangedUri(representation.baseUrl, fill(initialization, representation, 0, 0));
        }

        public int getFirstSegmentNum() {
            return startNumber;
        }

        /** The last segment number; a period duration of 0 or less stands for the whole presentation. */
        public int getLastSegmentNum(long periodDurationUs) {
            if (timeline != null) {
                return startNumber + timeline.size() - 1;
            }
            long durationUs = periodDurationUs > 0 ? periodDurationUs : presentationDurationUs;
            long segmentUs = duration * 1000000 / timescale;
            return startNumber + (int) ((durationUs + segmentUs - 1) / segmentUs) - 1;
        }

        public long getSegmentTimeUs(int segmentNum) {
            return startTime(segmentNum) * 1000000 / timescale;
        }

        public long getSegmentDurationUs(int segmentNum, long periodDurationUs) {
            long segmentDuration = timeline != null ? timeline.get(segmentNum - startNumber)[1] : duration;
            return segmentDuration * 1000000 / timescale;
        }

        public RangedUri getSegmentUrl(Representation representation, int segmentNum) {
            return new RangedUri(representation.baseUrl,
                    fill(media, representation, segmentNum, startTime(segmentNum)));
        }

        private long startTime(int segmentNum) {
            return timeline != null ? timeline.get(segmentNum - startNumber)[0]
                    : (long) (segmentNum - startNumber) * duration;
        }

        private static String fill(String template, Representation representation, int number, long time) {
            Matcher matcher = IDENTIFIER.matcher(template);
            StringBuffer url = new StringBuffer();
            while (matcher.find()) {
                String name = matcher.group(1);
                Object value = name.equals("RepresentationID") ? representation.format.id
                        : name.equals("Number") ? (Object) number
                        : name.equals("Bandwidth") ? (Object) representation.format.bitrate : (Object) time;
                String format = matcher.group(2) != null && !(value instanceof String) ? matcher.group(2) : "%s";
                matcher.appendReplacement(url, Matcher.quoteReplacement(String.format(format, value)));
            }
            matcher.appendTail(url);
            return url.toString().replace("$$", "$");
        }
    }
}
