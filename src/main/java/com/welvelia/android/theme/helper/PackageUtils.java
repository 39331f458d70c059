/*
 * Wraps PackageManager queries: whether a package is installed, whether it has a launch intent,
 * and an activity's display label. Empty or null package names give false without any query.
 */
package com.welvelia.android.theme.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.List;

public class PackageUtils {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(PackageUtils.class);


    public static boolean isInstalled(Context context, String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            final PackageManager packageManager = context.getPackageManager();
            // Fetches every installed package and compares names one by one, so the cost grows
            // with the number of installed apps.
            final List<PackageInfo> pkgAppsList = packageManager.getInstalledPackages(0);
            for( PackageInfo info : pkgAppsList ) {
                if ( packageName.equals(info.packageName) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A package can be installed yet still give false here, because getLaunchIntentForPackage
     * returns null when the package has no launcher entry.
     */
    public static boolean hasLaunchIntent(Context context, String packageName) {
        final Intent intent;

        if ( !TextUtils.isEmpty(packageName)) {
            final PackageManager packageManager = context.getPackageManager();
            intent = packageManager.getLaunchIntentForPackage(packageName);
        }
        else {
            intent = null;
        }

        return intent != null;
    }


    public static CharSequence getAppLabel(Activity activity) {
        CharSequence label;

        try {
            PackageManager pckManager = activity.getPackageManager();
            ActivityInfo appInfo = pckManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);

            label = appInfo.loadLabel(activity.getPackageManager()).toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            label = activity.getTitle();
        }
        return label;
    }

}
