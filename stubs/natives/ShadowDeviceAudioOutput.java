// Stand-in for the device's primary audio output as the platform's native audio system reports it (sample rate
// and frames per buffer of the output mixer, which a device has and the host (Robolectric) does not): the
// output of a common phone, 48 kHz with 256-frame buffers. The player SDK sizes its audio from these.
package natives;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(AudioSystem.class)
public class ShadowDeviceAudioOutput extends ShadowAudioSystem {

    static final int SAMPLE_RATE = 48000;
    static final int FRAMES_PER_BUFFER = 256;

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return SAMPLE_RATE;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return FRAMES_PER_BUFFER;
    }
}
