package dorsafen.nmp.sdk.calibration;

import android.os.Build;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.info.DeviceCPU;

/**
 * \addtogroup sdk
 * @{
 */

/**
 * This class controls device calibration of the maximum playback bitrate.
 */

public class DeviceCalibration {
	private static final String TAG = "DeviceCalibration";

	private static boolean mCalibrationEnabled = true;
	private static int mCalibratedBitrate = 0;
	private static DeviceCalibrationPreset gDevCalPreset = new DeviceCalibrationPreset();
	
	/**
	 * To enable device calibartion while playing further videos. Calibration will be enable by default.
	 * @return void
	 */
	public static void enable() {
		mCalibrationEnabled = true;
		// The cached bitrate is pushed back to native code only when a calibration has produced
		// one; 0 means there is nothing to restore.
		if (mCalibratedBitrate > 0) {
			setCalibrationBitrate(mCalibratedBitrate);
		}
		NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);
	}

	/**
	 * To disable device calibration while playing further videos. Device calibration is enabled by default.
	 * @return void
	 */
	 public static void disable() {
		mCalibrationEnabled = false;
		// Only the native limit is cleared; mCalibratedBitrate is kept so a later enable() can
		// restore it.
		setCalibrationBitrate(0);
		NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);
	}

	/**
	 * To query if device calibration is enabled or not.
	 * @return boolean value indicating wheter or not Enabled
	 */
	public static boolean isEnabled() {
		return mCalibrationEnabled;		
	}
	
	/**
	 * To get calibrated maximum bit rate for this device.
	 * @return int value of calibrated maximum bitrate
	 */
	public static int getMaximumBitrate() {
		return mCalibratedBitrate;
	}

	/**
	 * To set the device profiles configuration string which is to be used while calibrating device.
	 * @param configurationString JSON format configuration string.
	 * @return boolean value indicating wheter or not configuration string is accepted
	 */
	public static boolean setConfiguration(String configurationString) {
		boolean success = false;
		if (gDevCalPreset.parseJSONData(configurationString)) {
			DeviceCPU info = new DeviceCPU();
			info.populateInfo();
			// A configuration that parses is applied at once, and true is returned even when no
			// profile matches and the bitrate stays 0.
			calibrate(info);
			success = true;
		}				
		return success;
	}

	/**
	 * Will fetch device details and return an identifiers strings in JSON format.
 	 * @return String value containing device identifiers string in JSON foramt.
	 */
	public static String getDeviceIdentifiers() {
		// These keys are the same names DeviceCalibrationPreset matches against in Specific
		// entries.
		String retVal = "{\"DeviceIdentifiers\":{";
		retVal += "\"Manufacturer\":\"" + Build.MANUFACTURER + "\",";
		retVal += "\"Model\":\"" + Build.MODEL + "\",";
		retVal += "\"Product\":\"" + Build.PRODUCT + "\",";
		retVal += "\"Device\":\"" + Build.DEVICE + "\",";
		retVal += "\"Board\":\"" + Build.BOARD + "\",";
		retVal += "\"Hardware\":\"" + Build.HARDWARE + "\"}}";
		return retVal;
	}
	
	
	public static int calibrate(DeviceCPU info) {

		NMPLog.d(TAG, "DeviceCalibrationEnabled : " + mCalibrationEnabled);

		// The result is cached even when calibration is disabled or the result is 0, so
		// getMaximumBitrate() and enable() see the latest outcome. With null info, only specific
		// profiles are searched.
		mCalibratedBitrate = gDevCalPreset.calibrateDevice(info);
		if (mCalibrationEnabled) {
			NMPLog.i(TAG, "Setting Calibrated Bitrate : " + mCalibratedBitrate);
			setCalibrationBitrate(mCalibratedBitrate);
		}

		NMPLog.d(TAG, "Leave with : " + mCalibratedBitrate);
		return mCalibratedBitrate;
	}

	/**
	 * Clears the cached state only; the native limit and the parsed presets are left as they are.
	 */
	protected static void reset() {
		mCalibratedBitrate = 0;
		mCalibrationEnabled = true;
	}

	private static native void setCalibrationBitrate(int maxBitrate);
}

/** @} */
