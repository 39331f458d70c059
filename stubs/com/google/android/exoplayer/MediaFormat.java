// Stand-in for ExoPlayer r1.x's MediaFormat: a track's format, of which the stand-in keeps the size and duration.
package com.google.android.exoplayer;

import java.util.List;

/**
 * Keeps only duration, width and height, dropping the track id, mime type, bitrate, initialization
 * data, channel count, sample rate and language that ExoPlayer's MediaFormat holds.
 */
public final class MediaFormat {

    public static final int NO_VALUE = -1;

    public final long durationUs;
    public final int width;
    public final int height;

    private MediaFormat(long durationUs, int width, int height) {
        this.durationUs = durationUs;
        this.width = width;
        this.height = height;
    }

    public static MediaFormat createVideoFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int width, int height, List<byte[]> initializationData) {
        return new MediaFormat(durationUs, width, height);
    }

    public static MediaFormat createAudioFormat(String trackId, String mimeType, int bitrate, int maxInputSize,
            long durationUs, int channelCount, int sampleRate, List<byte[]> initializationData, String language) {
        return new MediaFormat(durationUs, NO_VALUE, NO_VALUE);
    }

    public static MediaFormat createFormatForMimeType(String trackId, String mimeType, int bitrate, long durationUs) {
        return new MediaFormat(durationUs, NO_VALUE, NO_VALUE);
    }

    public static MediaFormat createTextFormat(String trackId, String mimeType, int bitrate, long durationUs,
            String language) {
        return new MediaFormat(durationUs, NO_VALUE, NO_VALUE);
    }
}
