// Stand-in for the native side of the player SDK's start-up (libnmpsdk's native_init, which exists for Android
// devices only), run by the host (Robolectric) in its place: the stand-in player needs no set-up.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "dorsafen.nmp.sdk.NMPSDK", isInAndroidSdk = false)
public class ShadowNMPSDK {

    @Implementation
    protected static void native_init() {
    }
}
