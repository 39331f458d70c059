/*
 * Handles package-replaced broadcasts for this app alone: it reruns startup and registration-state
 * updates, then starts a new push IP registration unless a registered one is already stored.
 * Subclasses supply the application, service and sender ids, and the registration callbacks do
 * nothing.
 */
package com.welvelia.android.alerting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.alerting.ip.IpRegistrationListener;
import com.welvelia.android.alerting.ip.IpRegistrationTask;
import com.welvelia.android.app.startup.AppStartup;
import com.welvelia.android.common.storage.AlertStore;

public abstract class PackageUpdateReceiver
        extends BroadcastReceiver implements IpRegistrationListener {

    private final static String pmaKey = AlertKeys.get("PMA");

    protected Context context = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        String action = intent.getAction();
        // The scheme-specific part of the data URI is compared with this app's package name, so
        // updates to other packages are skipped.
        if (Intent.ACTION_PACKAGE_REPLACED.equals(action) && intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {

            AppStartup.initialize(context);
            IpRegistrationState.update(context);

            // renew the IP push registration after a package update
            String existingRegistration = AlertStore.getString(
                    context,
                    "ip.reg",
                    null);
            // A missing entry, or one that IpRegistrationState does not report as registered,
            // triggers re-registration with this receiver as the listener.
            if (existingRegistration == null || !IpRegistrationState.isRegistered(existingRegistration)) {
                // No valid registration is stored: do the registration again
                new IpRegistrationTask(this.getApplicationId(), this.getServiceId(), this.getSenderId())
                        .register(context, pmaKey, this);
            }
        }
    }

    @Override
    public final void onRegistrationSuccess() {
        // ignore
    }

    @Override
    public final void onRegistrationFailure(int errorCode, String errorMessage) {
        // ignore
    }
}
