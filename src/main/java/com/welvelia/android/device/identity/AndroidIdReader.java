/*
 * Reads the Android ID from secure settings through the context's content resolver, with no level
 * check of its own.
 */
package com.welvelia.android.device.identity;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdReader {

	public static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return androidId;
	}

}
