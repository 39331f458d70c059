/*
 * Guards the feature queries by SDK level, reading the level on every call rather than caching it.
 */
package com.welvelia.android.device.feature;

import android.content.Context;

import com.welvelia.android.core.AndroidVersion;

public class SystemFeaturesCompat {
	
	public static final boolean hasMultitouchScreenCompat(Context context) {
		// Below level 7, multitouch is reported as absent.
		return AndroidVersion.getSdkVersion() >= 7 ? SystemFeatures.hasMultitouchScreen(context) : false;
	}
	
	public static final boolean hasTelephonyCompat(Context context) {
		// Below level 7, telephony is reported as present, the opposite default to multitouch.
		return AndroidVersion.getSdkVersion() >= 7 ? SystemFeatures.hasTelephony(context) : true;
	}

}
