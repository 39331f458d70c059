/*
 * Wraps AccessibilityBridge so that each accessibility call runs only when
 * AndroidVersion.ACCESSIBILITY_SUPPORTED is true. Otherwise, content descriptions and events are
 * silently skipped.
 */
package com.welvelia.android.accessibility;

import android.content.Context;
import android.view.View;

import com.welvelia.android.core.AndroidVersion;

/**
 * Helper qui adapte les appels aux méthodes du nouveau framework de a11y.
 */
public class AccessibilityHelper {

    public static void setContentDescription(View view, CharSequence charSequence) {
        if (AndroidVersion.ACCESSIBILITY_SUPPORTED)
            AccessibilityBridge.setContentDescription(view, charSequence);
    }

    public static void sendAccessibilityEvent(View view, int event) {
        if (AndroidVersion.ACCESSIBILITY_SUPPORTED)
            AccessibilityBridge.sendAccessibilityEvent(view, event);
    }

    /**
     * The short-circuit keeps AccessibilityBridge, and so AccessibilityManager, from being reached
     * when support is absent. In that case the result is false whatever the context.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        return AndroidVersion.ACCESSIBILITY_SUPPORTED && AccessibilityBridge.isAccessibilityEnabled(context);
    }
}
