package com.welvelia.android.core;

import android.os.Build;

/**
 * The platform version the app runs on, and the platform features that depend on it.
 */
public final class AndroidVersion {

    /** Content descriptions, accessibility events and the accessibility manager. */
    public static final boolean ACCESSIBILITY_SUPPORTED = getSdkVersion() >= Build.VERSION_CODES.DONUT;

    /** VelocityTracker.computeCurrentVelocity(units, maxVelocity). */
    public static final boolean HAS_VELOCITY_UNITS = getSdkVersion() >= Build.VERSION_CODES.DONUT;

    /** Intent.setPackage. */
    public static final boolean hasIntentPackageApi = getSdkVersion() >= Build.VERSION_CODES.DONUT;

    /** Multi-touch pointers of MotionEvent. */
    public static final boolean HAS_POINTER_API = getSdkVersion() >= Build.VERSION_CODES.ECLAIR;

    /** Per-pointer velocities of VelocityTracker. */
    public static final boolean HAS_XY_VELOCITY = getSdkVersion() >= Build.VERSION_CODES.ECLAIR;

    /** SharedPreferences.Editor.apply. */
    public static final boolean supportsEditorApply = getSdkVersion() >= Build.VERSION_CODES.GINGERBREAD;

    public static final boolean IS_HONEYCOMB_OR_LATER = getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB;

    /** The immersive system UI flags. */
    public static final boolean IMMERSIVE_SUPPORTED = getSdkVersion() >= Build.VERSION_CODES.KITKAT;

    private AndroidVersion() {
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
