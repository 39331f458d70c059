// Stand-in for the device's native audio track queries (the output sample rate of a stream type, which a
// device's audio mixer answers and the host (Robolectric) does not): the rate of the device's primary output.
package natives;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return ShadowDeviceAudioOutput.SAMPLE_RATE;
    }
}
