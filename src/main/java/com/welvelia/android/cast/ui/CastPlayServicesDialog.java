/*
 * Shows a dialog when Google Play services cannot support Cast. The state is static and shared:
 * the last context and the current dialog. Once registerConsumer(true, ctx) has added a listener
 * to VideoCastManager, each device selection runs checkPlayServices with cc set to true.
 * checkPlayServices dismisses any dialog when the services are available. When they are not, it
 * shows a new error dialog only if the stored preference allows it or cc forces it, and it turns
 * the preference off so that unforced checks do not show the dialog again. createErrorDialog
 * builds that dialog, picking the message from the error code.
 */
package com.welvelia.android.cast.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.view.View;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.welvelia.android.cast.R;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.util.device.Prefs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Shows a dialog when Google Play services are not available for Google Cast
 * 
 */
public class CastPlayServicesDialog {

    /** Logger */
    private static final Logger
            LOG =
            LoggerFactory.getLogger(CastPlayServicesDialog.class);

    /**
     * Holds the last non-null context passed to registerConsumer or checkPlayServices;
     * unregistering sets it back to null.
     */
    private static Context appContext;

    /** dialog displayed when needed */
    private static MessageProgressDialog dialog = null;

    /** cast consumer */
    private static VideoCastConsumer castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onDeviceSelected(CastDevice device, MediaRouter.RouteInfo info) {
            // Always forces the check, so a dialog comes up on each device selection while the
            // services are unavailable, whatever the preference says. If appContext is null,
            // checkPlayServices returns at once.
            if (device != null) {
                // device connected-> check for play services on google play
                checkPlayServices(true, appContext);
            }
        }

    };

    /**
     * Registering with a null context does nothing. Unregistering clears appContext before
     * removing the listener, so an event still in flight finds no context and shows nothing.
     */
    public static void registerConsumer(boolean add, Context ctx) {
        if (add) {
            if (ctx != null) {
                appContext = ctx;
                VideoCastManager.getInstance().addVideoCastConsumer(castConsumer);
            }
        } else {
            appContext = null;
            VideoCastManager.getInstance().removeVideoCastConsumer(castConsumer);
        }
    }

    /**
     * cc forces the error dialog even after the preference has been turned off; ctx null makes the
     * whole call a no-op.
     */
    public static void checkPlayServices(boolean cc, Context ctx) {
        if (ctx != null) {
            appContext = ctx;
            GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
            int playServicesError = playServices.isGooglePlayServicesAvailable(appContext);

            MessageProgressDialog d;
            // Success turns the preference back on, so the next outage can show the dialog again
            // without being forced.
            if (playServicesError == ConnectionResult.SUCCESS) {
                // play services available -> the dialog may be shown again later
                Prefs.putBoolean(appContext,
                        "show_play_services_not_up_to_date_for_google_cast",
                                 true);

                if (dialog != null) {
                    // dismiss existing MessageProgressDialog
                    dialog.dismiss();
                }
            } else if (Prefs.getBoolean(appContext,
                    "show_play_services_not_up_to_date_for_google_cast", true) || cc) {
                // do not show the dialog automatically again
                Prefs.putBoolean(appContext,
                        "show_play_services_not_up_to_date_for_google_cast",
                                 false);

                // create MessageProgressDialog

                if (dialog != null) {
                    // dismiss the previous MessageProgressDialog before replacing it
                    dialog.dismiss();
                }
                // Reached when the preference was still true or cc was set. Example: a first
                // automatic check (cc false) on a failing device shows the dialog and clears the
                // preference; a second automatic check falls through to the final branch and only
                // dismisses; a device selection (cc true) shows it again.
                d = CastPlayServicesDialog.createErrorDialog(playServicesError, appContext);
                dialog = d;

                if (d != null) {
                    d.show();
                }
            } else {
                // Neither allowed nor forced: any dialog from an earlier check is dismissed.
                if (dialog != null) {
                    // dialog not requested -> dismiss dialog
                    dialog.dismiss();
                }
            }
        }
    }

    /**
     * 
     * @return the created Dialog or null if the creation failed
     */
    public static MessageProgressDialog createErrorDialog(final int errorCode, final Context ctx) {
        // Returns null only when ctx is null; otherwise a dialog is always returned, even if
        // setting its message threw.
        MessageProgressDialog dialog = null;
        if (ctx == null) {
            // no context -> dialog creation aborted
            dialog = null;
        } else {
            dialog = new MessageProgressDialog(ctx);
            dialog.setTitle(R.string.common_google_play_services_sfr_dialog);

            // set text according to error code
            try {
                String msg;

                // The missing, update-required and disabled codes each get their own text with the
                // app name inserted; any other code falls back to the install text.
                switch (errorCode) {
                    case ConnectionResult.SERVICE_MISSING:
                        msg =
                                ctx.getString(R.string.common_google_play_services_sfr_install_text,
                                        ctx.getString(R.string.app_name));
                        break;
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        msg =
                                ctx.getString(R.string.common_google_play_services_sfr_update_text,
                                        ctx.getString(R.string.app_name));
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                        msg =
                                ctx.getString(R.string.common_google_play_services_sfr_enable_text,
                                        ctx.getString(R.string.app_name));
                        break;
                    default:
                        msg =
                                ctx.getString(R.string.common_google_play_services_sfr_install_text,
                                        ctx.getString(R.string.app_name));
                }

                dialog.setMessageText(msg);
            } catch (Exception e) {
            }

            // A final copy of the dialog, so both click listeners can dismiss it.
            final MessageProgressDialog d = dialog;
            // Cancel dialog button: dissmiss dialog
            dialog.setPositiveButton(R.string.common_google_play_services_sfr_dialog_cancel,
                    new View.OnClickListener() {

                        // This positive button carries the cancel label and only closes the
                        // dialog.
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                        }

                    });

            // OK dialog button: show play services activity
            dialog.setNegativeButton(R.string.common_google_play_services_sfr_dialog_ok,
                    new View.OnClickListener() {

                        // This negative button carries the OK label: it closes the dialog, then
                        // starts the Play services fix for this error code, if one exists.
                        @Override
                        public void onClick(View v) {
                            d.dismiss();
                            // Request code 0; the call returns null for error codes that have no
                            // resolution, and then the dialog just closes.
                            PendingIntent errorResolutionPendingIntent =
                                    GoogleApiAvailability
                                            .getInstance()
                                            .getErrorResolutionPendingIntent(ctx, errorCode, 0);
                            // no resolution available for this error code
                            if (errorResolutionPendingIntent == null) {
                                return;
                            }
                            try {
                                // Launches the resolution; an intent that was already cancelled is
                                // ignored, leaving the dialog closed.
                                errorResolutionPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // pending intent has been canceled
                            }
                        }

                    });
        }
        return dialog;
    }
}
