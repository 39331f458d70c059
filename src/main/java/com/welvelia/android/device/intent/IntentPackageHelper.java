package com.welvelia.android.device.intent;

import android.content.Intent;

import com.welvelia.android.core.AndroidVersion;

/**
 * Version gate for restricting an Intent to a single package.
 */
public class IntentPackageHelper {

    /**
     * Set the package of an Intent where the platform supports it.
     * @param intent
     * @param packageName
     */
    public static void applyPackage(final Intent intent, final String packageName) {
        // When the flag is false the intent is left unchanged, so it is not limited to one
        // package.
        if (AndroidVersion.hasIntentPackageApi) {
            IntentPackager.applyPackage(intent, packageName);
        }
        // Nothing is done on older versions
    }
}
