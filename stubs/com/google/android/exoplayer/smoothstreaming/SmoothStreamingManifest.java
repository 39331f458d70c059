// Stand-in for ExoPlayer r1.x's SmoothStreamingManifest: a parsed Smooth Streaming client manifest.
package com.google.android.exoplayer.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.Util;

import java.util.List;
import java.util.UUID;

public final class SmoothStreamingManifest {

    /** Duration in microseconds, -1 if unknown. */
    public final long durationUs;
    public final boolean isLive;
    /** The DRM system and its protection header, or null if the content is clear. */
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;

    public SmoothStreamingManifest(long durationUs, boolean isLive, ProtectionElement protectionElement,
            StreamElement[] streamElements) {
        this.durationUs = durationUs;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
    }

    public static final class ProtectionElement {
        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    public static final class TrackElement {
        public final Format format;
        /** Codec specific data (for video one entry per NAL unit, with its start code), or null if none given. */
        public final byte[][] csd;

        public TrackElement(Format format, byte[][] csd) {
            this.format = format;
            this.csd = csd;
        }
    }

    /** One StreamIndex: its tracks (quality levels) and its chunks, timed in timescale units. */
    public static final class StreamElement {

        public static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_AUDIO = 0;
        public static final int TYPE_VIDEO = 1;
        public static final int TYPE_TEXT = 2;

        public final int type;
        public final String name;
        public final String language;
        public final TrackElement[] tracks;
        public final int chunkCount;
        private final String baseUri;
        private final String chunkTemplate;
        private final long timescale;
        private final long[] chunkStartTimes;
        private final long lastChunkDuration;

        public StreamElement(String baseUri, String chunkTemplate, int type, String name, String language,
                long timescale, TrackElement[] tracks, List<Long> chunkStartTimes, long lastChunkDuration) {
            this.baseUri = baseUri;
            this.chunkTemplate = chunkTemplate;
            this.type = type;
            this.name = name;
            this.language = language;
            this.timescale = timescale;
            this.tracks = tracks;
            this.chunkCount = chunkStartTimes.size();
            this.chunkStartTimes = new long[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                this.chunkStartTimes[i] = chunkStartTimes.get(i);
            }
            this.lastChunkDuration = lastChunkDuration;
        }

        public long getStartTimeUs(int chunkIndex) {
            return chunkStartTimes[chunkIndex] * 1000000 / timescale;
        }

        public long getChunkDurationUs(int chunkIndex) {
            long duration = chunkIndex == chunkCount - 1 ? lastChunkDuration
                    : chunkStartTimes[chunkIndex + 1] - chunkStartTimes[chunkIndex];
            return duration * 1000000 / timescale;
        }

        /** The URL of a chunk of a track: the StreamIndex Url with {bitrate} and {start time} filled in. */
        public Uri buildRequestUri(int track, int chunkIndex) {
            String bitrate = Integer.toString(tracks[track].format.bitrate);
            String startTime = Long.toString(chunkStartTimes[chunkIndex]);
            String chunkUrl = chunkTemplate.replace("{bitrate}", bitrate).replace("{Bitrate}", bitrate)
                    .replace("{start time}", startTime).replace("{start_time}", startTime);
            return Uri.parse(Util.resolve(baseUri, chunkUrl));
        }
    }
}
