/*
 * Reads the rotation of the activity's default display; getRotation needs API level 8, as
 * TargetApi marks.
 */
package com.welvelia.android.device.display;

import android.annotation.TargetApi;
import android.app.Activity;

public class ActivityRotation {

    /**
     * Gets the current display rotation
     */
	@TargetApi(8)
    public static int getRotation(Activity activity){
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }
}
