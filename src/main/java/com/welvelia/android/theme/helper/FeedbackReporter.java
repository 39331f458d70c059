/*
 * Builds a plain-text diagnostic report on the device, its network state, its identifiers and the
 * JVM system properties, and sends it through an email intent. Each append method writes lines of
 * the form "key [value]\n" into the StringBuilder it receives, creates one when given null, and
 * returns it so calls can be chained. reportFeedback fills one builder in this order: device info,
 * device id info, the caller's message, then system properties, and places the text inside the
 * report body string resource.
 */
package com.welvelia.android.theme.helper;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.welvelia.android.theme.R;
import com.welvelia.android.util.EmailIntents;
import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;
import com.welvelia.android.util.network.NetworkUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Properties;

public class FeedbackReporter {
    private static final Logger LOG = LoggerFactory.getLogger(FeedbackReporter.class);

    /**
     * When there is no mobile network info, the APN line is written with an empty value, as
     * "common.network.apn []".
     */
    public static StringBuilder appendDeviceInfo(Context context, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        // device
        try {
            // Only the manufacturer read is guarded. If it throws, that line is dropped and the
            // rest of the report is still written.
            sb.append("common.build.manufacturer [").append(Build.MANUFACTURER).append("]\n");
        } catch (Exception ignore) {
        }
        sb.append("common.build.serial [").append(Build.SERIAL).append("]\n");
        sb.append("common.build.model [").append(Build.MODEL).append("]\n");

        sb.append("common.version.sdk [").append(Build.VERSION.SDK_INT).append("]\n");
        sb.append("common.version.release [").append(Build.VERSION.RELEASE).append("]\n");
        sb.append("common.build.product [").append(Build.PRODUCT).append("]\n");
        PackageManager pm = context.getPackageManager();
        boolean hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        sb.append("common.telephony_supported [").append(hasTelephony).append("]\n");
        boolean hasMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
        sb.append("common.multitouch_supported [").append(hasMultiTouch).append("]\n");
        sb.append("common.network.wifi.connected [").append(NetworkUtils.isWifiConnected(context)).append("]\n");
        sb.append("common.network.wifi.enabled [").append(NetworkUtils.isWifiEnabled(context)).append("]\n");
        sb.append("common.network.wifi.ssid [").append(NetworkUtils.getWifiSsid(context)).append("]\n");
        sb.append("common.network.ethernet.enabled [").append(NetworkUtils.isEthernetConnected(context)).append("]\n");
        sb.append("common.network.plane_mode [").append(NetworkUtils.isAirplaneModeOn(context)).append("]\n");
        sb.append("common.network.roaming [").append(NetworkUtils.isRoaming(context)).append("]\n");
        ConnectivityManager cnnxMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Asks for the mobile-type network info specifically, not for whichever network is active.
        NetworkInfo activeNetwork = cnnxMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        String apn = "";
        if(activeNetwork != null) {
            // If getExtraInfo returns null, StringBuilder.append writes the text "null" for the
            // APN.
            apn = activeNetwork.getExtraInfo();
        }
        sb.append("common.network.apn [").append(apn).append("]\n");
        return sb;
    }

    /**
     *
     * @param sb text bulder
     * @param context context
     */
    public static StringBuilder appendDeviceIdInfo(Context context, StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        // The fallback used when DeviceId.getDeviceId throws DeviceIdException, so the id line is
        // always written.
        String deviceId = "generic_error_device_id";
        try {
            deviceId = DeviceId.getDeviceId(context);
        } catch (DeviceIdException ex) {
            // keep default device id
        }
        sb.append("sea.device.id [").append(deviceId).append("]\n");
        sb.append("sea.device.name [").append(DeviceId.getModel()).append("]\n");
        sb.append("sea.device.version [").append(DeviceId.getDisplayVersion()).append("]\n");
        sb.append("sea.platform.name [").append("android").append("]\n");
        sb.append("sea.platform.version [").append(Build.VERSION.RELEASE).append("]\n");
        sb.append("sea.sim.code [").append(NetworkUtils.getSimCodeCached(context)).append("]\n");
        return sb;
    }

    public static StringBuilder appendSystemProperties(StringBuilder sb) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        // properties du système
        Properties props = System.getProperties();
        // Keys that are not Strings are skipped because getProperty only accepts a String.
        for (Object key : props.keySet()) {
            if (key instanceof String) {
                sb.append("system.props.").append(key).append(" [").append(props.getProperty((String)key)).append("]\n");
            }
        }
        return sb;
    }

    /**
     * Contacte la hotline : envoi de mail
     * @param context activité
     */
    public static void reportFeedback(final Activity context, String message) {
        // préparer le mail
        String appVersion = "unknown";
        // Stays 0 when the package lookup fails or the app declares no label resource; the subject
        // then falls back to loadLabel.
        int appLabel = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
            appLabel = pInfo.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException ex) {
            // version inconnue
        }
        // The subject format receives the app name and the version; the version stays "unknown" if
        // the package info lookup throws.
        String subject = context.getString(R.string.theme_help_report_subject,
                appLabel != 0 ? context.getString(appLabel)
                        : context.getApplicationInfo().loadLabel(pm).toString(), appVersion);
        // device
        StringBuilder sb = new StringBuilder();
        appendDeviceInfo(context, sb);
        // device_id
        appendDeviceIdInfo(context, sb);

        // The message goes between the device id lines and the properties with no separator added,
        // so the caller must supply its own newlines.
        if (message != null) {
            sb.append(message);
        }

        // properties du système
        Properties props = System.getProperties();
        // Repeats the appendSystemProperties loop inline on the same builder.
        for (Object key : props.keySet()) {
            if (key instanceof String) {
                sb.append("system.props.").append(key).append(" [").append(props.getProperty((String)key)).append("]\n");
            }
        }
        // The collected text is the second format argument of the report body, after the inner
        // body string. The recipient and the last string are passed as resource ids.
        EmailIntents.sendEmail(context, subject,
                context.getString(R.string.theme_help_report_body,
                        context.getString(R.string.theme_help_report_body_inner), sb.toString()),
                R.string.theme_help_report_recipient, R.string.theme_help_home_about_support);
    }
}
