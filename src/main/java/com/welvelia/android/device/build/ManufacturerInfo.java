/*
 * Returns the device manufacturer from the platform build fields.
 */
package com.welvelia.android.device.build;

import android.os.Build;

public class ManufacturerInfo {
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

}
