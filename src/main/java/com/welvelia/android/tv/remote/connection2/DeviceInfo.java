/*
 * Gathers identifying details of the Android device: an ID, a manufacturer-plus-model label and an
 * SDK level string, all fixed when an instance is built. getInstance lazily creates one shared
 * instance and returns it on every later call. NcBoxCommands reads these values to fill the
 * DeviceId, DeviceModel and DeviceSoftVersion fields of its messages.
 */
package com.welvelia.android.tv.remote.connection2;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
	private static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);
	private static DeviceInfo instance;
	
	private String deviceId;
	/**
	 * Build.MODEL with spaces and slashes removed, e.g. "Pixel 4 XL" becomes "Pixel4XL".
	 */
	private final String model = Build.MODEL.replaceAll(" ", "").replaceAll("/", "");
	private final String manufacturerModel = Build.MANUFACTURER + " " + Build.MODEL;
	/**
	 * For example, API level 30 gives SDK30.
	 */
	private final String sdkVersion = "SDK" + Build.VERSION.SDK_INT;

	public DeviceInfo(Context context) {
		// Both branches obtain the ID the same way and fall back to default_device_id when
		// DeviceIdException is thrown.
		if(isTablet(context)){
			try{
				deviceId = DeviceId.getDeviceId(context);
			} catch(DeviceIdException e){
				deviceId = "default_device_id";
			}
		}
		else{
			try{
				deviceId = DeviceId.getDeviceId(context);
			} catch(DeviceIdException e){
				deviceId =  "default_device_id";
			}
		}
	}
	
	public static DeviceInfo getInstance(Context context) {
		if(instance == null) {
			instance = new DeviceInfo(context);
		}
		
		return instance;
	}
	
	public String getDeviceId(){ return deviceId; }
	public String getManufacturerModel(){ return manufacturerModel; }
	public String getSdkVersion(){ return sdkVersion; }
	
    public boolean isTablet(Context context){
    	// Android defines masked size classes 3 and 4 as large and extra-large screens.
    	return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 3
				|| (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4;
    }
}
