/*
 * Turns external-storage broadcasts into two application callbacks: a mounted medium reports
 * storage as available, while bad removal, eject, no filesystem, removal, sharing, unmountable and
 * unmounted report it as unavailable. Any other action is ignored, as is every broadcast whose
 * application context is not the app's own application class.
 */
package com.welvelia.android.mobiletv.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welvelia.android.mobiletv.SFRTVApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdCardReceiver extends BroadcastReceiver {

    private static final Logger logger = LoggerFactory
            .getLogger(SdCardReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        Context applicationContext = context.getApplicationContext();
        // The callbacks exist only on the app's application subclass, so under any other
        // application context the broadcast is dropped without effect.
        if (applicationContext instanceof SFRTVApplication) {
            SFRTVApplication application = (SFRTVApplication) applicationContext;
            // Only ACTION_MEDIA_MOUNTED signals availability. Each other handled action reports
            // the storage as gone, including SHARED, where Android has unmounted the medium to
            // share it over USB.
            if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                application.onExternalStorageAvailable();
            }
            else if (Intent.ACTION_MEDIA_NOFS.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_SHARED.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_UNMOUNTABLE.equals(action)) {
                application.onExternalStorageUnavailable();
            }
            else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                application.onExternalStorageUnavailable();
            }
        }

    }

}
