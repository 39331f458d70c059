/*
 * Supplies a random UUID identifying this installation: it is created on first request, stored
 * encrypted in the persistent preference file, then cached in a static field. Synchronization
 * stops concurrent first calls in one process from generating two UUIDs.
 */
package com.welvelia.android.util.device;

import android.content.Context;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallationId extends SecurePrefs {
    private static final Logger LOG = LoggerFactory.getLogger(InstallationId.class);

    private static final String KEY_INSTALLATION_ID = "Installation.ID";

    private static String installationId = null;

    public static synchronized String getInstallationId(final Context ctx) {
        if( installationId == null) {
            installationId = getEncrypted(ctx, Prefs.SECURE_PREFS, KEY_INSTALLATION_ID, null);
            if( installationId == null) {
                installationId = UUID.randomUUID().toString();
                putEncrypted(ctx, Prefs.SECURE_PREFS, KEY_INSTALLATION_ID, installationId);
            }
        }
        return installationId;
    }

}
