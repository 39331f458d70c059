package com.welvelia.android.f.util;

/**
 * Debug switch of the player stack: the app's one debug flag.
 */
public class DebugFlags {

    public static boolean isDebugEnabled() {
        return com.welvelia.android.theme.config.DebugFlags.ENABLED;
    }

    public static boolean isDebugEnabled(String tag) {
        return isDebugEnabled();
    }
}
