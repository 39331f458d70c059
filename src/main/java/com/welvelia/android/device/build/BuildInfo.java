/*
 * Reads the SDK level once at class load and reaches the manufacturer and serial build fields only
 * when that level is high enough. Below level 4 the manufacturer getter throws a checked
 * Exception.
 */
package com.welvelia.android.device.build;

import com.welvelia.android.core.AndroidVersion;

public class BuildInfo {
	
	public static final int apiLevel = AndroidVersion.getSdkVersion();
	
	public static final boolean atLeastApi4 = (apiLevel >= 4);
	public static final boolean atLeastApi9 = (apiLevel >= 9);

	public static String getManufacturerOrThrow() throws Exception {
		if (atLeastApi4) {
			return ManufacturerInfo.getManufacturer();
		} else {
			throw new Exception("Unchecked - Api level inferior to 4");
		}
	}
	
	public static String getSerialIfSupported() {
		// Below level 9 this returns null without calling SerialInfo.
		String serial = atLeastApi9 ? SerialInfo.getSerial() : null;
		return serial;
	}
	
}
