/*
 * Returns the secure settings Android ID when the SDK level is 8 or higher, and null otherwise.
 * The level is read once at class load.
 */
package com.welvelia.android.device.identity;

import android.content.Context;

import com.welvelia.android.core.AndroidVersion;

public class AndroidIdProvider {
	
	public static final int apiLevel = AndroidVersion.getSdkVersion();

	public static final boolean atLeastApi8 = apiLevel >= 8;
	
	public static String getAndroidIdCompat(Context context) {
		String androidId = atLeastApi8? AndroidIdReader.getAndroidId(context) : null;
		return androidId;
	}

}
