/*
 * Supplies the application's package name, version and build to the inherited package-update
 * receiver. Each getter returns null while the inherited context field is null.
 */
package com.welvelia.android.mobiletv.alert;

import com.welvelia.android.mobiletv.SFRTVApplication;

public class PackageUpdateReceiver extends com.welvelia.android.alerting.PackageUpdateReceiver {

    @Override
    public final String getAppPackage() {
        // The application context is cast to SFRTVApplication, which the version and build getters
        // also rely on.
        return context != null ? ((SFRTVApplication) context.getApplicationContext()).getPackageName() : null;
    }

    @Override
    public final String getAppVersion() {
        return context != null ? ((SFRTVApplication) context.getApplicationContext()).getAppVersion() : null;
    }

    
    @Override
    public final String getAppBuild() {
        return context != null ? ((SFRTVApplication) context.getApplicationContext()).getAppBuild() : null;
    }

}
