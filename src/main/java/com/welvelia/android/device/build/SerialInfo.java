/*
 * Returns the device serial from the platform build fields; BuildInfo checks the level before
 * calling it.
 */
package com.welvelia.android.device.build;

import android.os.Build;

public class SerialInfo {
	
	public static String getSerial() {
		return Build.SERIAL;
	}

}
