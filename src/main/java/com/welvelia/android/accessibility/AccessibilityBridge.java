/*
 * Passes accessibility calls straight to the Android View and AccessibilityManager APIs with no
 * platform-level check of its own. AccessibilityHelper guards each call with
 * AndroidVersion.ACCESSIBILITY_SUPPORTED before it reaches here.
 */
package com.welvelia.android.accessibility;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

/**
 * Classe de bridge qui appelle directement le framework de a11y.
 */
public class AccessibilityBridge {

    public static void setContentDescription(View view, CharSequence charSequence) {
        view.setContentDescription(charSequence);
    }

    public static void sendAccessibilityEvent(View view, int eventType) {
        view.sendAccessibilityEvent(eventType);
    }

    /**
     * Asks the system AccessibilityManager whether accessibility is currently on.
     */
    public static boolean isAccessibilityEnabled(Context context) {
        return ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
    }
}
