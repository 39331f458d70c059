/*
 * Logs failed non-fatal checks under the caller's tag with an "ASSERT WARNING: " prefix, and never
 * throws.
 */
package com.google.android.exoplayer.util;

import com.welvelia.android.util.AppLogger;

public class AssertWarning {

	public static void assertWarning(String logTag, String message) {
		AppLogger.warn(logTag, "ASSERT WARNING: " + message);
	}
	
	public static void assertWarning(String logTag, String message, Exception e) {
		// Unlike the two-argument form, this logs at info level and passes the exception along.
		AppLogger.info(logTag, "ASSERT WARNING: " + message,e);
	}

}
