// Stand-in for the native bitrate limit of the player SDK's device calibration (libnmpsdk, which exists for
// Android devices only), run by the host (Robolectric) in its place: the stand-in player fetches no stream, so
// a limit has nothing to act on.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dorsafen.nmp.sdk.calibration.DeviceCalibration", isInAndroidSdk = false)
public class ShadowDeviceCalibration {

    @Implementation
    protected static void setCalibrationBitrate(int maxBitrate) {
    }
}
