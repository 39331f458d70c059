/*
 * Shows an alert as a themed dialog titled with the app name. "Quitter" dismisses the alert, and
 * "Ok" opens the alert's URI with its id and extras.
 */
package com.welvelia.android.mobiletv.alert;

import android.os.Bundle;
import android.view.View;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.enabler.theme.ThemedAlertDialog;

public class AlertDialogActivity extends CustomAbstractAlertDialogActivity {

    @Override
    protected final void showAlertDialog(String message, String uri, String id, Bundle extras) {
        ThemedAlertDialog dialog = new ThemedAlertDialog(this, (byte) 0);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(message);
        dialog.setNegativeButton("Quitter", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissAlert();
			}
		});
        dialog.setPositiveButton("Ok", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchAlertUri(uri, id, extras);
			}
		});

        // The base class uses this static field right after showAlertDialog returns, making it
        // non-cancelable and showing it. It must therefore be assigned here.
        AlertDialogActivity.dialog = dialog;
    }

}
