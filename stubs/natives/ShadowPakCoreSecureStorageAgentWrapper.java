// Stand-in for the native secure storage of the DRM agent (dorsafen.cpak's JNI side, which exists for Android
// devices only), run by the host (Robolectric) in its place: each agent keeps its items in memory, so nothing of
// them reaches the disk.
package natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "dorsafen.cpak.wrapper.PakCoreSecureStorageAgentWrapper", isInAndroidSdk = false)
public class ShadowPakCoreSecureStorageAgentWrapper {

    private final Map<String, String> items = new HashMap<>();

    @Implementation
    protected synchronized void clear() {
        items.clear();
    }

    @Implementation
    protected synchronized String getItem(String key) {
        return items.get(key);
    }

    @Implementation
    protected synchronized void removeItem(String key) {
        items.remove(key);
    }

    @Implementation
    protected synchronized boolean setItem(String key, String value) {
        if (key == null) {
            return false;
        }
        items.put(key, value);
        return true;
    }

    @Implementation
    protected synchronized void releaseJniResource() {
        items.clear();
    }
}
