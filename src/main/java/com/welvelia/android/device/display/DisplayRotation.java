package com.welvelia.android.device.display;

import android.app.Activity;

import com.welvelia.android.core.AndroidVersion;

public class DisplayRotation {

    /**
     * Both fields are read once, when the class loads.
     */
    public static final int sdkVersion = AndroidVersion.getSdkVersion();
    public static final boolean hasRotationApi = sdkVersion >= 8;
    /**
     * Gets the rotation according to SDK version
     *
     * @param activity to get Rotation
     * @return rotation
     */
    public static int getDisplayRotation(final Activity activity){
        // SDK 8 and later use getRotation. Earlier SDKs fall back to the deprecated
        // getOrientation.
        return hasRotationApi?ActivityRotation.getRotation(activity):
                ActivityOrientation.getOrientation(activity);
    }
}
