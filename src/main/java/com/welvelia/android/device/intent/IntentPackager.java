package com.welvelia.android.device.intent;

import android.content.Intent;

/**
 * Thin wrapper around Intent.setPackage. IntentPackageHelper calls it only when
 * AndroidVersion.hasIntentPackageApi is true.
 */
public class IntentPackager {

    /**
     * Set the package of an Intent.
     * @param intent
     * @param packageName
     */
    public static void applyPackage(final Intent intent, final String packageName) {
        intent.setPackage(packageName);
    }
}
