/*
 * Shows a dialog that cannot be cancelled, with an error message taken from the launching intent
 * or a default text. The close button and a timer both dismiss the dialog and finish the activity.
 * onDestroy removes the pending timer and dismisses the dialog so that neither outlives the
 * activity.
 */
package com.welvelia.android.mobiletv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.tv.root.helpers.StringUtils;

/**
 * This Activity shows a modal popup when an uncaught exception occurs
 */
public class UncaughtExceptionDialog extends Activity {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(UncaughtExceptionDialog.class);

    public static String extraMessageKey = "extraKeyMessage";
    public static String extraThrowableKey = "extraKeyThrowable";

    private MessageProgressDialog shownDialog;
    private Handler autoCloseHandler;
    private Runnable autoCloseRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.uncaught_exception_dialog_activity);

        final MessageProgressDialog dialog = new MessageProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle(R.string.default_error_title);

        Intent intent = this.getIntent();
        String message = this.getString(R.string.default_uncaught_error_description);

        // A missing intent, or an extra that is absent or empty, leaves the default message in
        // place.
        if (intent != null && !StringUtils.isEmpty(intent.getStringExtra(UncaughtExceptionDialog.extraMessageKey))) {
            message = intent.getStringExtra(UncaughtExceptionDialog.extraMessageKey);
        }

        dialog.setMessageText(message);

        dialog.setNegativeButton(R.string.theme_btn_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UncaughtExceptionDialog.this.finish();
            }
        });

        dialog.show();
        // Kept, together with the handler and runnable below, so that onDestroy can clean them up.
        shownDialog = dialog;

        // Close the dialog automatically after 30 seconds
        Handler handler = new Handler();
        autoCloseHandler = handler;
        autoCloseRunnable = new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                UncaughtExceptionDialog.this.finish();
            }
        };
        handler.postDelayed(autoCloseRunnable, 30000);

    }

    @Override
    protected void onDestroy() {
        // Removing the callback stops the timer from firing after the activity is gone.
        if (autoCloseHandler != null && autoCloseRunnable != null) {
            autoCloseHandler.removeCallbacks(autoCloseRunnable);
        }
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        super.onDestroy();
    }
}
