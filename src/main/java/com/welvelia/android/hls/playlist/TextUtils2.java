/*
 * True for null, empty or whitespace-only strings, judged after trim.
 */
package com.welvelia.android.hls.playlist;

public class TextUtils2 {
	
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
