/*
 * Holds the app and device identity used for reporting, built once per instance from constructor
 * arguments, stored preferences and Build properties. Every constructor chains into the
 * six-argument one. That constructor writes the app fields to preferences, so the one-argument
 * constructor can later rebuild the same values, and then fills the device fields from stored
 * values with computed defaults. Getters and onMessage read and write under the instance lock, and
 * init callbacks get a fixed protocol version.
 */
package com.welvelia.android.sea.common;

import android.content.Context;
import android.os.Build;

import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;
import com.welvelia.android.util.device.Prefs;
import com.welvelia.android.util.network.NetworkUtils;

public class AppConfig implements InitCallback {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AppConfig.class);
    
    /** Defines lock object to define synchronized code */
    protected final Object lock = new Object();
    
    protected Context context = null;
    
    protected String pfName = null;
    protected String appId = null;
    protected String appKey = null;
    protected String appVersion = null;
    private int appVersionCode = 0;
    private int sdkVersion = Build.VERSION.SDK_INT;
    protected String platformVersion = null;
    
    protected String deviceName = null;
    protected String deviceVersion = null;
    
    protected String installId = null;
    protected String deviceId = null;
    protected String userId = null;

    public AppConfig(Context context) {
        // Every app field is read from preferences, with "android" as the platform default, null
        // strings and 0 for the version code when nothing is stored; the chained constructor then
        // writes them back unchanged.
        this(context, Prefs.getStringOrDefault(context, "pfName", "android"), //$NON-NLS-1$
                Prefs.getStringOrDefault(context, "appId", null),
                Prefs.getStringOrDefault(context, "appKey", null),
                Prefs.getStringOrDefault(context, "appV", null),
                Prefs.getInt(context, "appVC", 0));
    }
    
    public AppConfig(Context context, String appId, String appKey, String appVersion, int appVersionCode) {
        this(context, Prefs.getStringOrDefault(context, "pfName", "android"), appId, appKey, appVersion, appVersionCode); //$NON-NLS-1$
    }
    

    public AppConfig(Context context, String pfName, String appId, String appKey, String appVersion, int appVersionCode) {
        this.context = context;
        this.appVersionCode = appVersionCode;
        // Persisting before assigning lets a later AppConfig(context) start from these same
        // values; a null argument is stored as given.
        Prefs.putString(context, "pfName", pfName);
        Prefs.putString(context, "appId", appId);
        Prefs.putString(context, "appKey", appKey);
        Prefs.putString(context, "appV", appVersion);
        Prefs.putInt(context, "appVC", appVersionCode);
        this.pfName = pfName;
        this.appId = appId;
        this.appKey = appKey;
        this.appVersion = appVersion;

        // Each default is computed before the lookup, so readDeviceId below runs even when "dvId"
        // already holds a value.
        this.platformVersion = Prefs.getStringOrDefault(context, "pfV", Build.VERSION.RELEASE);
        this.deviceName = Prefs.getStringOrDefault(context, "dvName", DeviceId.getModel());

        long lastUpdateTimestamp = Build.TIME;
        // Build.TIME is a build time in milliseconds, so a positive value such as 1500000000000
        // becomes the string "1500000000000"; zero or a negative value falls back to
        // Build.DISPLAY.
        this.deviceVersion = Prefs.getStringOrDefault(context, "dvV", lastUpdateTimestamp > 0 ? Long.valueOf(lastUpdateTimestamp).toString() : Build.DISPLAY);
        this.deviceId = Prefs.getStringOrDefault(context, "dvId", readDeviceId(context));
        this.installId = NetworkUtils.getSimCodeCached(context);
        this.userId = null;
    }
    
    @Override
    public SeaEnums.InitAppVersion getVersion() {
        return SeaEnums.InitAppVersion.INIT_APP_V3;
    }
    
    public String getAppId() {
        synchronized (lock) {
            return appId;
        }
    }
    
    public String getAppKey() {
        synchronized (lock) {
            return appKey;
        }
    }
    
    public String getAppVersion() {
        synchronized (lock) {
            return appVersion;
        }
    }
    
    public String getDeviceId() {
        synchronized (lock) {
            return deviceId;
        }
    }
    
    @Override
    public void onMessage(String userId) {
        synchronized (lock) {
            // A null id clears the user, an id starting with "local_" is ignored and leaves the
            // previous user in place, and any other id replaces it.
            if (userId == null) {
                this.userId = null;
            } else if (!userId.startsWith("local_")) {
                this.userId = userId;
            }
        }
    }
    
    public String getSummary() {
        synchronized (lock) {
            // Joins four fields with " - ", e.g. "app1 - 2.0 - Pixel - 1500000000000"; a null
            // field appears as "null".
            return appId + " - " + appVersion + " - " + deviceName + " - " + deviceVersion;
        }
    }
    
    /**
     * Asks DeviceId once; on failure it clears the stored ids and retries once, returning
     * "generic_error_device_id" only if the retry also throws.
     */
    public static String readDeviceId(Context context) {
        String deviceId;
        try {
            deviceId = DeviceId.getDeviceId(context);
        } catch (DeviceIdException e) {
            DeviceId.clearIds(context);
            
            // Last try !
            deviceId = "generic_error_device_id";
            try {
                deviceId = DeviceId.getDeviceId(context);
            } catch (DeviceIdException e1) {
            }
            
        }
        
        return deviceId;
    }
    
}
