// Stand-in for Google Play services' GoogleApiAvailability (not served here): the services report themselves
// available on this host.
package com.google.android.gms.common;

import android.app.PendingIntent;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Services that are always available have no error to resolve. */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        return null;
    }

    /** The stand-in ships no third-party licence texts. */
    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return null;
    }
}
