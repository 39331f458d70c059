/*
 * Shows two dialogs from an Activity: an NPS dialog whose button navigates to the "/theme/nps"
 * route, and a promotion dialog that can open a store page for the app. While a dialog is showing
 * it is held in a static field. Every close path, whether a button or a cancel, clears that field
 * only if the field still points at the same dialog, so a newer dialog shown in between is kept.
 */
package com.welvelia.android.theme.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.theme.widget.NpsDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpsDialogHelper {

    private static final Logger LOG = LoggerFactory.getLogger(NpsDialogHelper.class);

    /**
     * Holds the last NPS dialog shown, and is null once that dialog has been clicked or cancelled.
     */
    private static NpsDialog npsDialog;

    private static MessageProgressDialog promoDialog;

    public static void showNpsDialog (final Activity a, final NavigationRouter router) {
        // Kept in a final local so the listeners act on this dialog even if showNpsDialog is
        // called again and the static field is replaced.
        final NpsDialog shown = new NpsDialog(a);
        npsDialog = shown;
        npsDialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static reference is cleared first if it still holds this dialog. Nothing static then
                // keeps the dialog, and it can still be dismissed after navigating.
                NpsDialog dialog = shown;
                if (npsDialog == dialog) npsDialog = null;
                router.navigate("/theme/nps", null);
                dialog.dismissSilently();
                dialog.setButtonListener(null);
            }
        });
        npsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // The DialogInterface passed in is the dialog being cancelled, so the field is
                // cleared only if it still holds that dialog.
                if (npsDialog == d) npsDialog = null;
            }
        });

        npsDialog.show();
    }

    public static void showPromoDialog(final Activity a) {
        final MessageProgressDialog shown = new MessageProgressDialog(a);
        promoDialog = shown;
        promoDialog.setTitle(a.getString(R.string.theme_nps_title));
        promoDialog.setMessageRes(R.string.theme_nps_promote_message);
        promoDialog.setCancelable(true);
        promoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (promoDialog == d) promoDialog = null;
            }
        });
        // The positive button carries the cancel label and only closes the dialog; listeners are
        // cleared after the dismiss.
        promoDialog.setPositiveButton(R.string.theme_btn_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageProgressDialog dialog = shown;
                if (promoDialog == dialog) promoDialog = null;
                dialog.dismiss();
                dialog.clearButtonListeners();
            }
        });
        promoDialog.setNegativeButton(R.string.theme_nps_promote_store, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageProgressDialog dialog = shown;
                if (promoDialog == dialog) promoDialog = null;
                dialog.dismiss();
                dialog.clearButtonListeners();
                // The store URI comes from a format string, with the package name as its argument.
                String url = a.getString(R.string.theme_nps_promote_store_details_uri, a.getPackageName());
                Intent believeItOrNot = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                // If no app can handle the URI, ActivityNotFoundException is caught and ignored,
                // so the click only closes the dialog.
                try {
                    a.startActivity(believeItOrNot);
                } catch (ActivityNotFoundException e) {
                    // no market
                }
            }
        });
        promoDialog.show();
    }

}
