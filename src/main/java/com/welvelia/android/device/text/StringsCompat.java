/*
 * Checks emptiness with String.isEmpty from level 9 and with a length comparison below it, reading
 * the level on each call. isEmptyCompat throws on null on both branches.
 */
package com.welvelia.android.device.text;

import com.welvelia.android.core.AndroidVersion;

public class StringsCompat {
	
	public static final boolean isEmptyCompat(String str) {
		return AndroidVersion.getSdkVersion() >= 9  ? Strings.isEmpty(str) : str.length() == 0;
	}
	
	public static final boolean isNullOrEmptyCompat(String str) {
		return AndroidVersion.getSdkVersion() >= 9  ? Strings.isNullOrEmpty(str) : str == null || str.length() == 0;
	}

}
