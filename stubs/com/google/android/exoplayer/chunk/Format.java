// Stand-in for ExoPlayer r1.x's chunk Format: the format of one representation, variant or quality level.
package com.google.android.exoplayer.chunk;

import java.util.Comparator;

/**
 * Unlike ExoPlayer's Format, which counts two formats with the same id as equal, this stub keeps
 * Object's equals and hashCode, so only the same instance matches.
 */
public class Format {

    public static final int NO_VALUE = -1;

    /** Orders formats from the highest bitrate to the lowest. */
    public static final class DecreasingBandwidthComparator implements Comparator<Format> {
        @Override
        public int compare(Format a, Format b) {
            return b.bitrate - a.bitrate;
        }
    }

    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int audioChannels;
    public final int audioSamplingRate;
    public final int bitrate;
    public final String language;
    public final String codecs;

    public Format(String id, String mimeType, int width, int height, float frameRate, int audioChannels,
            int audioSamplingRate, int bitrate, String language, String codecs) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.audioChannels = audioChannels;
        this.audioSamplingRate = audioSamplingRate;
        this.bitrate = bitrate;
        this.language = language;
        this.codecs = codecs;
    }
}
