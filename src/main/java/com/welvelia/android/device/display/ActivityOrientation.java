/*
 * Reads the orientation value of the activity's default display through the deprecated
 * getOrientation call.
 */
package com.welvelia.android.device.display;

import android.app.Activity;

public class ActivityOrientation {
    /**
     * Gets the current display orientation
     */
	@SuppressWarnings("deprecation")
    public static int getOrientation(Activity activity){
        return activity.getWindowManager().getDefaultDisplay().getOrientation();
    }
}
