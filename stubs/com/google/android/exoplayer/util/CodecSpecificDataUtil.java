// Stand-in for ExoPlayer r1.x's CodecSpecificDataUtil: builds the AAC AudioSpecificConfig (ISO 14496-3) of an AAC LC
// stream from its sample rate and channel count.
package com.google.android.exoplayer.util;

public final class CodecSpecificDataUtil {

    private static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
    private static final int AAC_LC = 2;

    private CodecSpecificDataUtil() {
    }

    public static byte[] buildAacAudioSpecificConfig(int sampleRate, int numChannels) {
        int index = 0;
        while (index < SAMPLE_RATES.length - 1 && SAMPLE_RATES[index] != sampleRate) {
            index++;
        }
        if (SAMPLE_RATES[index] != sampleRate) {
            throw new IllegalArgumentException("Unsupported sample rate: " + sampleRate);
        }
        return new byte[] {
                (byte) ((AAC_LC << 3) | (index >> 1)),
                (byte) (((index & 1) << 7) | (numChannels << 3))};
    }
}
