package com.welvelia.android.mobiletv;

import android.content.Context;

import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.util.device.Prefs;

public class PlatformModeStore extends SettingsStore {

    /** Class logger */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PlatformModeStore.class);

    /**
     * Key of the last used platform mode
     */
    private static final String AUDIO_TRACKS_KEY = "last_provider_platform_mode";

    /**
     * Store the platform mode.
     *
     * @param ctxt          Android context.
     * @param mode          mode.
     */
    public static void setAudioTracks(final Context ctxt, final MobileTvManager.PlatformMode mode){
        // Stores the constant's name so loadPlatformMode can read it back with valueOf. A null
        // mode throws NullPointerException here.
        Prefs.putSecureString(ctxt, AUDIO_TRACKS_KEY, mode.name());
    }

    /**
     * Forget the stored platform mode, so loadPlatformMode gives the default mode again.
     */
    public static void clearPlatformMode(final Context ctxt) {
        Prefs.removeSecurePrefs(ctxt, AUDIO_TRACKS_KEY);
    }

    /**
     * Get the last used platform mode
     *
     * @param ctxt          Android context.
     * @return  last platform mode, or the default mode if none or unknown.
     */
    public static MobileTvManager.PlatformMode loadPlatformMode(final Context ctxt) {
        final String mode = Prefs.getSecureString(ctxt, AUDIO_TRACKS_KEY);
        if (mode == null) {
            return MobileTvManager.defaultMode;
        } else {
            // A stored value that no longer matches any constant, for example after a rename,
            // gives defaultMode instead of an error.
            try {
                return MobileTvManager.PlatformMode.valueOf(mode);
            } catch (IllegalArgumentException ignore) {
                // Recover by returning the default value
            }
        }
        return MobileTvManager.defaultMode;
    }
}
