/*
 * Checks for empty strings with String.isEmpty; isEmpty throws on null, while isNullOrEmpty
 * returns true for null.
 */
package com.welvelia.android.device.text;

public class Strings {
	
	public static boolean isEmpty(String str) {
		return str.isEmpty();
	}
	
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}

}
