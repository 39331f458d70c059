/*
 * Reads the device's native audio output sample rate and frames per buffer. The constructor builds
 * a streaming AudioTrack and then calls getInfo. On API 17 and later getInfo reads AudioManager
 * properties; on older levels it queries the track itself. sampleRate and framesPerBuffer then
 * return the cached values.
 */
package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class NMPAudioSpecifications extends AudioTrack {
    private static final String TAG = "NMPAudioSpecs";
    private int mFramesPerBuffer;
    private long mSampleRate;

    public NMPAudioSpecifications(Context context) {
        // Uses the Android constants STREAM_MUSIC (3), CHANNEL_OUT_MONO (4), ENCODING_PCM_8BIT (3)
        // and MODE_STREAM (1). getNativeOutputSampleRate is static, so it can be called before
        // super runs.
        super(3, getNativeOutputSampleRate(3), 4, 3, AudioTrack.getMinBufferSize(getNativeOutputSampleRate(3), 4, 3), 1);
        getInfo(context);
    }

    public void getInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getInfoFromAudioManager(context);
        } else {
            getInfoFromAudioTrack();
        }
    }

    private void getInfoFromAudioTrack() {
        this.mSampleRate = getNativeOutputSampleRate(3);
        // Divides the track's native frame count by 8. For example, 4096 frames gives 512.
        this.mFramesPerBuffer = getNativeFrameCount() / 8;
        NMPLog.d(TAG, "From audio track: sr: " + this.mSampleRate + " fpb: " + this.mFramesPerBuffer);
    }

    @TargetApi(17)
    private void getInfoFromAudioManager(Context context) {
        AudioManager am = (AudioManager) context.getSystemService("audio");
        // If a property is missing, getProperty returns null and parsing throws
        // NumberFormatException, which escapes from the constructor.
        this.mSampleRate = Long.parseLong(am.getProperty("android.media.property.OUTPUT_SAMPLE_RATE"));
        this.mFramesPerBuffer = Integer.parseInt(am.getProperty("android.media.property.OUTPUT_FRAMES_PER_BUFFER"));
        NMPLog.d(TAG, "from audio manager: sr: " + this.mSampleRate + " fpb: " + this.mFramesPerBuffer);
    }

    public long sampleRate() {
        return this.mSampleRate;
    }

    public int framesPerBuffer() {
        return this.mFramesPerBuffer;
    }
}
