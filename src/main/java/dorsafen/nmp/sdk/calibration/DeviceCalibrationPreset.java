/*
 * Turns a JSON device-profile configuration into lookup tables and picks a maximum playback
 * bitrate for the running device. parseJSONData builds a list of Specific entries and two maps of
 * Generic entries, one for Neon and one for non-Neon, keyed by core count. It replaces the
 * instance state only when every entry parses. calibrateDevice first tries the Specific entries
 * against the Build identifiers, then falls back to Generic entries chosen by the DeviceCPU's Neon
 * flag, core count and frequency. A result of zero means nothing matched, so it is all calibration
 * gives until a parse succeeds.
 */
package dorsafen.nmp.sdk.calibration;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.info.DeviceCPU;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceCalibrationPreset {
  	public static final String TAG = "DeviceCalibrationPreset";
  	
	public static final String DEVICE_PROFILES = "DeviceProfiles";
	public static final String SPECIFIC = "Specific";
	public static final String GENERIC = "Generic";
	public static final String DEVICE_MANUFACTURER = "Manufacturer";
	public static final String DEVICE_MODEL = "Model";
	public static final String DEVICE_PRODUCT = "Product";
	public static final String DEVICE_DEVICE = "Device";
	public static final String DEVICE_BOARD = "Board";
	public static final String DEVICE_HARDWARE = "Hardware";
	public static final String CPU_CORES = "CpuCores";
	public static final String CPU_NEON = "Neon";
	public static final String CPU_FREQ = "CpuFreq";
	
	public static String MAX_BITRATE = "MaxBitRate";
	
	/**
	 * Each map holds only the keys present in its JSON entry, plus an Integer under MAX_BITRATE.
	 */
	protected List<Map<String, Object>> mSpecifics = new ArrayList<Map<String, Object>>();
	/**
	 * Generic profiles whose Neon value is exactly 1, grouped by their CpuCores value.
	 */
	protected Map<Integer, List<GenericProfile>> mNeonGenerics = new HashMap<Integer, List<GenericProfile>>();
	/**
	 * Generic profiles with any other Neon value, grouped the same way.
	 */
	protected Map<Integer, List<GenericProfile>> mNormalGenerics = new HashMap<Integer, List<GenericProfile>>();

	public DeviceCalibrationPreset() {
		
	}
	
	public boolean parseJSONData(String json) {
		NMPLog.d(TAG, "Enter with jsonData: " + json);
		
		if (json == null) {
			NMPLog.e(TAG, "Leave with invalid String");
			return false;
		}
		
		JSONArray specificsArray = null;
		JSONArray genericsArray = null;
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject devProfileObj = jsonObj.getJSONObject(DEVICE_PROFILES);
			
			try {
				// A missing array leaves that list empty, yet the parse still succeeds and
				// replaces the earlier profiles.
				specificsArray = devProfileObj.has(SPECIFIC) ? devProfileObj.getJSONArray(SPECIFIC) : null;
				genericsArray = devProfileObj.has(GENERIC) ? devProfileObj.getJSONArray(GENERIC) : null;
			}
			catch (JSONException e) {
				// If Specific exists but is not an array, the Generic lookup is skipped as well,
				// and the parse goes on with both arrays null.
				NMPLog.w(TAG, "fetching specifics/genercs array failed " + e);
			}
		}
		catch (JSONException e) {
			NMPLog.e(TAG, "Leave with Error fetching DeviceProfiles: " + e);					
			return false;
		}

		// if parsing failed, this function returns false, 
		// hence it is safe to declare these variables here and update the 
		// class member variables, only at the end of successful parsing
		List<Map<String, Object>> specifics = new ArrayList<Map<String, Object>>();
		Map<Integer, List<GenericProfile>> neons = new HashMap<Integer, List<GenericProfile>>();
		Map<Integer, List<GenericProfile>> normals = new HashMap<Integer, List<GenericProfile>>();
		
		if (specificsArray != null) {
			try {
				for (int i = 0; i < specificsArray.length(); i++) {
					JSONObject obj = specificsArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();

					// Device keys may be omitted and act as wildcards. org.json get() throws for a
					// missing key, so every Specific entry needs MaxBitRate.
					if (obj.has(DEVICE_MANUFACTURER))
						map.put(DEVICE_MANUFACTURER, obj.getString(DEVICE_MANUFACTURER));

					if (obj.has(DEVICE_MODEL))
						map.put(DEVICE_MODEL, obj.getString(DEVICE_MODEL));

					if (obj.has(DEVICE_PRODUCT))
						map.put(DEVICE_PRODUCT, obj.getString(DEVICE_PRODUCT));

					if (obj.has(DEVICE_DEVICE))
						map.put(DEVICE_DEVICE, obj.getString(DEVICE_DEVICE));

					if (obj.has(DEVICE_BOARD))
						map.put(DEVICE_BOARD, obj.getString(DEVICE_BOARD));

					if (obj.has(DEVICE_HARDWARE))
						map.put(DEVICE_HARDWARE, obj.getString(DEVICE_HARDWARE));
					
					if (obj.get(MAX_BITRATE) != null)
						map.put(MAX_BITRATE, obj.getInt(MAX_BITRATE));
					
					specifics.add(map);					
				}
			}
			catch (JSONException e) {
				NMPLog.e(TAG, "Leave with error parsing device specifics: " + e);
				return false; 
			}
		}
		
		if (genericsArray != null) {
			try {
				for (int i = 0; i < genericsArray.length(); i++) {
					JSONObject obj = genericsArray.getJSONObject(i);
				
					GenericProfile generic = new GenericProfile();

					// org.json get() throws for a missing key, so every Generic entry needs all
					// four keys, and any one missing rejects the whole configuration.
					if (obj.get(CPU_CORES) != null)
						generic.CPUCores = obj.getInt(CPU_CORES);

					if (obj.get(CPU_NEON) != null)
						generic.CPUNeon = obj.getInt(CPU_NEON);

					if (obj.get(CPU_FREQ) != null)
						generic.CPUFreq = obj.getInt(CPU_FREQ);

					if (obj.get(MAX_BITRATE) != null)
						generic.MaxBitrate = obj.getInt(MAX_BITRATE);	

					Map<Integer, List<GenericProfile>> genericsMap = null;
					if (generic.CPUNeon == 1) 
						genericsMap = neons;
					else
						genericsMap = normals;
					
					// Profiles with the same core count share one list, which findBitrateByCores
					// later sorts in place.
					List<GenericProfile> list = genericsMap.get(generic.CPUCores);
					if (list == null) {
						list = new ArrayList<GenericProfile>();
						genericsMap.put(generic.CPUCores, list);						
					}
					list.add(generic);						
				}
			}
			catch (JSONException e) {
				NMPLog.e(TAG, "Leave with error parsing device generics: " + e);
				return false; 
			}
		}

		// at this point all parsing should be successful 
		// update the class variables
		mSpecifics = specifics;
		mNeonGenerics = neons;
		mNormalGenerics = normals;

		NMPLog.d(TAG, "Leave");
		return true;
	}
	
	/**
	 * Orders profiles by ascending CPUFreq, so the last element has the highest frequency.
	 */
	class SortGenericProfile implements Comparator {
		public int compare(Object o1, Object o2) {
			GenericProfile l = (GenericProfile)o1;
			GenericProfile r = (GenericProfile)o2;
			
			float diff = l.CPUFreq - r.CPUFreq;
			return (diff > 0) ? 1 : (diff < 0 ? -1 : 0);
		}		
	}

	class SortInteger implements Comparator {
		public int compare(Object o1, Object o2) {
			int l = (Integer)o1;
			int r = (Integer)o2;
			
			return (l > r ) ? 1 : (l < r ? -1 : 0);
		}
	}

	/**
	 * Returns zero when no Specific entry matches and either info is null or no Generic profile
	 * fits.
	 */
	public int calibrateDevice(DeviceCPU info) {
		NMPLog.d(TAG, "Enter");
		int bitrate = 0;
   
		if (mSpecifics.size() > 0) {
			bitrate = calibrateByDeviceProfile(Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, 
				Build.DEVICE, Build.BOARD, Build.HARDWARE);
		}

		// A matched Specific entry whose MaxBitRate is 0 also falls through to the Generic lookup.
		if (bitrate == 0 && info != null) {
			bitrate = calibrateByGenericProfile(info);
		}
		
		NMPLog.d(TAG, "Leave with " + bitrate);
		return bitrate;
	}
	
	/**
	 * Returns the MaxBitRate of the first entry in configuration order that matches, so earlier
	 * entries win over later ones.
	 */
	protected int calibrateByDeviceProfile(String manufacturer, String model, String product, 
		String device, String board, String hardware) {
		
		int bitrate = 0;
		for (Map<String, Object> map: mSpecifics) {
			int manuR = compareProfile(manufacturer, (String)map.get(DEVICE_MANUFACTURER));
			int modelR = compareProfile(model, (String)map.get(DEVICE_MODEL)); 
			int prodR = compareProfile(product, (String)map.get(DEVICE_PRODUCT));
			int devR = compareProfile(device, (String)map.get(DEVICE_DEVICE));
			int boardR = compareProfile(board, (String)map.get(DEVICE_BOARD));
			int hardwareR = compareProfile(hardware, (String)map.get(DEVICE_HARDWARE));
			
			// An entry matches when no field conflicts and at least one field is equal. For
			// example, an entry with only Model "x" matches a device whose model is "X" (modelR 1,
			// all others 0). An entry with no device keys has all zeros and never matches.
			if (manuR >= 0 && modelR >= 0 && prodR >= 0
				&& devR >= 0 && boardR >= 0 && hardwareR >= 0
				&& (manuR != 0 || modelR != 0 || prodR != 0
					|| devR != 0 || boardR != 0 || hardwareR != 0)) {
				// The cast is safe to rely on because parsing rejects any Specific entry without
				// MaxBitRate.
				bitrate = (Integer)map.get(MAX_BITRATE);
				NMPLog.i(TAG, "Matched device: " + model + ", max bitrate: " + bitrate);
				break;
			}
		}
		return bitrate;
	}
	
	/**
	 * Returns 1 for a case-insensitive match, -1 for a mismatch, and 0 when either side is null or
	 * empty, which callers treat as a wildcard.
	 */
	protected int compareProfile(String device, String specific) {
		int rc = 0;

		if (device == null || specific == null || device.isEmpty() || specific.isEmpty()) {
			rc = 0;
		} 
		else if (device.equalsIgnoreCase(specific)) { 
			rc = 1;   // got a match
		}
		else {
			rc = -1;  // not a match
		}
		return rc;		
	}
	
	protected int calibrateByGenericProfile(DeviceCPU info) {
		NMPLog.d(TAG, "Enter with cpu " + info);
		
		int bitrate = 0;
		// The Neon flag picks one map only; Neon devices never look at non-Neon profiles, and the
		// reverse also holds.
		Map<Integer, List<GenericProfile>> genericMap = 
			(info.neon ? mNeonGenerics : mNormalGenerics);

		if (genericMap.size() == 0) {
			NMPLog.e(TAG, "Leave with no valid generics profile based on neon/non-neon");
			return 0;
		}

		// Core counts are sorted ascending and then walked from the largest down.
		List<Integer> coreKeys = new ArrayList<Integer>(genericMap.keySet());
		Collections.sort(coreKeys, new SortInteger());

		// The device frequency is scaled by one million before comparing with CpuFreq, so 1.5
		// becomes 1500000.
		int maxCpuFreq = (int)(info.frequency * 1000000f);
		for (int i = coreKeys.size() - 1; i >= 0; i--) {
			int cores = coreKeys.get(i);
			// Profiles that ask for more cores than the device has are skipped. With keys {2, 4,
			// 8} and a 6-core device, 4 is tried first and then 2.
			if (cores > info.cores) 
				continue;

			NMPLog.i(TAG, "closet generic cores " + cores);
			List<GenericProfile> profiles = genericMap.get(cores);
			bitrate = findBitrateByCores(maxCpuFreq, profiles);
			// A zero result, from no fitting frequency or a profile whose MaxBitRate is 0, moves
			// on to the next lower core count.
			if (bitrate > 0) 
				break;
		}
		NMPLog.d(TAG, "Leave with " + bitrate);
		return bitrate;
	}
	
	/**
	 * Returns the MaxBitrate of the fastest profile whose CPUFreq does not exceed cpuFreq, or 0.
	 * With profiles at 1000000 (2000) and 1500000 (4000) and cpuFreq 1200000, the result is 2000.
	 */
	private int findBitrateByCores(int cpuFreq, List<GenericProfile> profiles) {
		// This sorts the list stored in the generic map itself, so later calls see it already
		// ordered.
		Collections.sort(profiles, new SortGenericProfile());
		
		int bitrate = 0;
		for (int j = profiles.size() - 1; j >= 0; j--) {
			GenericProfile prof = profiles.get(j);
			if (prof.CPUFreq > cpuFreq) 
				continue;
			
			NMPLog.i(TAG, "closet max bitrate " + prof.MaxBitrate);
			bitrate = prof.MaxBitrate;
			break;			
		}
		return bitrate;
	}
}
