/*
 * Asks the package manager whether the device declares the multitouch screen feature or the
 * telephony feature. Each call queries it again through the given context.
 */
package com.welvelia.android.device.feature;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemFeatures {
	
	// 7
	public static boolean hasMultitouchScreen(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}
	
	public static boolean hasTelephony(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

}
