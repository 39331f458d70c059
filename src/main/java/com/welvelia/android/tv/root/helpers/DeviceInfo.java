/*
 * Builds a plain-text diagnostic report in which each line has the form key [value]. The values
 * come from build constants, system feature checks, network state, display metrics, permissions,
 * device identifiers, services from the application's service provider, stored settings and JVM
 * system properties. getDeviceInfo is the single entry point and appends these sections in a fixed
 * order. getDensityBucket and getDensitySizeName turn display metrics into readable bucket names
 * for the display section. The class keeps no state besides its logger, so each call rebuilds the
 * report from current values, and null values appear as the text null.
 */
package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.welvelia.android.core.AndroidVersion;
import com.welvelia.android.device.build.BuildInfo;
import com.welvelia.android.device.feature.SystemFeaturesCompat;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.device.DeviceId;
import com.welvelia.android.util.device.DeviceIdException;
import com.welvelia.android.util.network.NetworkUtils;

import java.util.List;
import java.util.Properties;

/**
 * Collects device, network and application information as a text report
 */
public class DeviceInfo {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DeviceInfo.class);



    /**
     * Compares the SDK level reported by AndroidVersion against API 16 (Jelly Bean); the result
     * becomes the tv.device.supported entry, so a device on API 15 or lower reports false.
     */
    public static boolean isJellyBeanOrNewer() {
        return AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Runs synchronously and returns the whole report. The argument must be non-null, because it
     * serves as the Context for every system query and as the source of the service provider. Only
     * three lookups are guarded: the manufacturer, the device id and the account listing.
     * Exceptions from any other lookup propagate to the caller and no partial report is returned.
     */
    public static String getDeviceInfo(SFRTvApplication sfrTvApplication) {

        // Each entry is a key, a space, the value in square brackets and a newline, for example
        // common.build.version.sdk [28].
        final StringBuilder deviceInfo = new StringBuilder();


        // Build
        try {
            // If reading the manufacturer throws, the exception is swallowed below and the report
            // has no manufacturer line at all, rather than a line with an empty or placeholder
            // value.
            final String manufacturer = BuildInfo.getManufacturerOrThrow();
            deviceInfo.append("common.build.manufacturer [").append(manufacturer)
                    .append("]\n");
        }
        catch (Exception err) {
            // ignore
        }
        // Written exactly as BuildInfo returns it; a null result shows up as the text null,
        // because StringBuilder appends null that way.
        deviceInfo.append("common.build.serial [").append(BuildInfo.getSerialIfSupported())
                .append("]\n");
        deviceInfo.append("common.build.model [").append(Build.MODEL).append("]\n");
        deviceInfo.append("common.build.version.sdk [").append(Build.VERSION.SDK_INT).append("]\n");
        deviceInfo.append("common.build.version.release [").append(Build.VERSION.RELEASE)
                .append("]\n");
        deviceInfo.append("common.build.version.incremental [").append(Build.VERSION.INCREMENTAL)
                .append("]\n");
        deviceInfo.append("common.build.display [").append(Build.DISPLAY).append("]\n");
        deviceInfo.append("common.build.product [").append(Build.PRODUCT).append("]\n");

        // Supported features
        deviceInfo.append("common.telephony_supported [")
                .append(SystemFeaturesCompat.hasTelephonyCompat(sfrTvApplication)).append("]\n");
        deviceInfo.append("common.multitouch_supported [").append(SystemFeaturesCompat.hasMultitouchScreenCompat(sfrTvApplication)).append("]\n");

        // Network
        deviceInfo.append("common.network.wifi.connected [").append(NetworkUtils.isWifiConnected(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.network.wifi.enabled [").append(NetworkUtils.isWifiEnabled(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.network.wifi.ssid [").append(NetworkUtils.getWifiSsid(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.network.ethernet.enabled [").append(NetworkUtils.isEthernetConnected(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.network.plane_mode [").append(NetworkUtils.isAirplaneModeOn(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.network.roaming [").append(NetworkUtils.isRoaming(sfrTvApplication))
                .append("]\n");

        // The mobile network is queried only to read its extra info, which on cellular connections
        // holds the access point name.
        final ConnectivityManager cm = (ConnectivityManager) sfrTvApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo cellInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Without a mobile network the entry is written with an empty value. A mobile NetworkInfo
        // whose extra info is null is written as null.
        final String apn = (cellInfo != null) ? cellInfo.getExtraInfo() : "";
        deviceInfo.append("common.network.apn [").append(apn).append("]\n");


        // Display
        final DisplayMetrics displayMetricsHome = sfrTvApplication.getResources().getDisplayMetrics();
        deviceInfo.append("common.display.height.pixels [").append(displayMetricsHome.heightPixels)
                .append("]\n");
        deviceInfo.append("common.display.width.pixels [").append(displayMetricsHome.widthPixels)
                .append("]\n");
        deviceInfo.append("common.display.density [").append(displayMetricsHome.density)
                .append("]\n");
        // The float density is mapped to a named bucket; for example 2.625 becomes xhdpi (see
        // getDensityBucket).
        deviceInfo.append("common.display.density.name [").append(getDensityBucket(displayMetricsHome.density))
                .append("]\n");
        deviceInfo.append("common.display.density.dpi [").append(displayMetricsHome.densityDpi)
                .append("]\n");
        // Combines the exact dpi value with the screen layout size from the configuration; for
        // example, a normal layout at 320 dpi gives normal-xhdpi.
        deviceInfo.append("common.display.density.size.name [").append(getDensitySizeName(sfrTvApplication, displayMetricsHome.densityDpi))
                .append("]\n");
        deviceInfo.append("common.display.xdpi [").append(displayMetricsHome.xdpi)
                .append("]\n");
        deviceInfo.append("common.display.ydpi [").append(displayMetricsHome.ydpi)
                .append("]\n");
        deviceInfo.append("common.tablet [").append(SystemBarPadding.isTablet(sfrTvApplication))
                .append("]\n");
        deviceInfo.append("common.permission.overlay [").append(OverlayPermissions.canDrawOverlays((Context) sfrTvApplication)).append("]\n");
        deviceInfo.append("common.permission.write_settings [").append(OverlayPermissions.canWriteSettings(sfrTvApplication)).append("]\n");


        // Device
        String deviceId;
        // A DeviceIdException is replaced by a fixed marker, so the sea.device.id entry is always
        // written. Other exception types are not caught here.
        try {
            deviceId = DeviceId.getDeviceId(sfrTvApplication);
        }
        catch (DeviceIdException e) {
            deviceId = "generic_error_device_id";
        }
        deviceInfo.append("sea.device.id [").append(deviceId).append("]\n");
        deviceInfo.append("sea.device.name [").append(DeviceId.getModel()).append("]\n");
        deviceInfo.append("sea.device.version [").append(DeviceId.getDisplayVersion()).append("]\n");
        deviceInfo.append("sea.platform.name [").append("android").append("]\n");
        // Repeats Build.VERSION.RELEASE, so it always matches common.build.version.release.
        deviceInfo.append("sea.platform.version [").append(Build.VERSION.RELEASE).append("]\n");
        deviceInfo.append("sea.sim.code [").append(NetworkUtils.getSimCodeCached(sfrTvApplication)).append("]\n");



        // minimum supported operating system version
        deviceInfo.append("tv.device.supported [").append(isJellyBeanOrNewer()).append("]\n");


        // The service provider supplies the app context, channel service, offer type and account
        // service for the remaining sections. None of them is null-checked, so each must be
        // non-null.
        ServiceProvider serviceProvider = sfrTvApplication.getServiceProvider();
        final AppContext appContext = serviceProvider.getAppContext();

        deviceInfo.append("tv.context.first_launch [").append(appContext.isLoggedIn()).append
                ("]\n");
        deviceInfo.append("tv.context.launch.counter [").append(appContext.getVersionCode()).append
                ("]\n");

       	// settings
        ChannelService2 channelService = serviceProvider.getChannelService();
        // getDefaultChannelPage is called separately for the offer id and for the version, so each
        // value comes from whatever page that call returns.
        deviceInfo.append("tv.app.settings.offer.id [").append(channelService.getDefaultChannelPage().getOfferId()).append
                ("]\n");
        deviceInfo.append("tv.app.settings.version [").append(channelService.getDefaultChannelPage().getVersion()).append
                ("]\n");

        // profile
        ServiceProvider.OfferType offerType = serviceProvider.getOfferType();
        // The profile is written twice: name() gives the enum constant's identifier, and getLabel
        // gives the label carried by the offer type.
        deviceInfo.append("tv.macro.profile [").append(offerType.name()).append
                ("]\n");
        deviceInfo.append("tv.macro.profile.sea [").append(offerType.getLabel()).append
                ("]\n");

        // Accounts
        final AccountService2 accountService = serviceProvider.getAccountService();
        // Any exception while listing or reading accounts is swallowed and ends the account
        // section early; lines already written for earlier accounts stay in the report.
        try {
            final List<Subscription> accounts = accountService.listAccounts();
            for (Subscription sub : accounts) {
                // Type and source names are read before anything is appended, so a failure while
                // reading them adds nothing for that account.
                final String typeName = sub.getType().name();
                final String sourceName = sub.getSource().name();
                // Keys are built from tv.account, an optional active segment, then type, source
                // and login; for example, an active account gives
                // tv.account.active.TYPE.SOURCE.login [name].
                deviceInfo.append("tv.account.");                
                if (sub.isActive()) {
                    deviceInfo.append("active.");                                    
                }
                deviceInfo.append(typeName).append(".")
                        .append(sourceName)
                        .append(".login [").append(sub.getName()).append("]\n");
            }
        }
        catch (Exception err) {
            // ignore
        }


        // Settings
        deviceInfo.append("tv.settings.video_mode [").append(SettingsStore.getVideoMode(sfrTvApplication).name()).append
                ("]\n");
        deviceInfo.append("tv.settings.download.3G4G [").append(SettingsStore.is3g4gDownloadAllowed(sfrTvApplication)).append
                ("]\n");
        deviceInfo.append("tv.settings.download.auto.hq [").append(SettingsStore.isAutoHighQualityDownloadEnabled(sfrTvApplication)).append
                ("]\n");
        deviceInfo.append("tv.settings.pip.request.enable [").append(SettingsStore.isOverlayRequestPermissionEnabled(sfrTvApplication)).append
                ("]\n");

        // System properties
        Properties properties = System.getProperties();
        // Only String keys are reported. Entries follow the iteration order of the Properties key
        // set, which is not sorted.
        for (Object key : properties.keySet()) {
            if (key instanceof String) {
                deviceInfo.append("system.props.").append(key).append(" [")
                        .append(properties.getProperty((String) key)).append("]\n");
            }
        }

        return deviceInfo.toString();
    }

    /**
     * Picks the highest bucket whose lower bound the density reaches, checking from 4.0 downward.
     * For example, 3.0 gives xxhdpi and 1.33 gives mdpi, because there is no tvdpi bucket.
     * Anything below 1.0, such as 0.75, gives ldpi.
     */
    private static String getDensityBucket(float deviceDensity) {
        String densityBucket;
        if (deviceDensity >= 4.0) {
            densityBucket = "xxxhdpi";
        } else if (deviceDensity >= 3.0) {
            densityBucket = "xxhdpi";
        } else if (deviceDensity >= 2.0) {
            densityBucket = "xhdpi";
        } else if (deviceDensity >= 1.5) {
            densityBucket = "hdpi";
        } else if (deviceDensity >= 1.0) {
            densityBucket = "mdpi";
        } else {
            densityBucket = "ldpi";
        }
        return densityBucket;
    }

    /**
     * Returns the screen size class and density bucket, e.g. "normal-xhdpi".
     */
    public static String getDensitySizeName(Context context, int densityDpi) {
        // The size class comes from the SCREENLAYOUT_SIZE bits of the current configuration and is
        // compared with small, normal, large and xlarge in turn. The density part matches only the
        // seven exact DisplayMetrics constants, so an in-between value such as 420 dpi yields a
        // name ending in -unknown, for example normal-unknown.
        String densitySizeName;
        if ((context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            // DENSITY_TV (213 dpi) gets its own tvdpi name here, unlike in getDensityBucket, which
            // has no tvdpi bucket.
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densitySizeName = "small-ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitySizeName = "small-mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitySizeName = "small-tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitySizeName = "small-hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitySizeName = "small-xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitySizeName = "small-xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitySizeName = "small-xxxhdpi";
                    break;
                default:
                    densitySizeName = "small-unknown";
                    break;
            }
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densitySizeName = "normal-ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitySizeName = "normal-mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitySizeName = "normal-tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitySizeName = "normal-hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitySizeName = "normal-xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitySizeName = "normal-xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitySizeName = "normal-xxxhdpi";
                    break;
                default:
                    densitySizeName = "normal-unknown";
                    break;
            }
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densitySizeName = "large-ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitySizeName = "large-mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitySizeName = "large-tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitySizeName = "large-hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitySizeName = "large-xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitySizeName = "large-xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitySizeName = "large-xxxhdpi";
                    break;
                default:
                    densitySizeName = "large-unknown";
                    break;
            }
        }
        else if ((context.getResources().getConfiguration().screenLayout & Configuration
                .SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densitySizeName = "xlarge-ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitySizeName = "xlarge-mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitySizeName = "xlarge-tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitySizeName = "xlarge-hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitySizeName = "xlarge-xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitySizeName = "xlarge-xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitySizeName = "xlarge-xxxhdpi";
                    break;
                default:
                    densitySizeName = "xlarge-unknown";
                    break;
            }
        }
        else {
            // Reached when the layout size bits are undefined or match none of the four known
            // classes; the size part then becomes ? while the density suffix is chosen as in the
            // other branches.
            switch (densityDpi) {
                case DisplayMetrics.DENSITY_LOW:
                    densitySizeName = "?-ldpi";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densitySizeName = "?-mdpi";
                    break;
                case DisplayMetrics.DENSITY_TV:
                    densitySizeName = "?-tvdpi";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densitySizeName = "?-hdpi";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densitySizeName = "?-xhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densitySizeName = "?-xxhdpi";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densitySizeName = "?-xxxhdpi";
                    break;
                default:
                    densitySizeName = "?-unknown";
                    break;
            }
        }
        return densitySizeName;
    }
}
