/*
 * Modal dialog that blocks the UI: it builds a title-less window with its own layout, blurs the
 * screen behind it before Honeycomb and dims it on later versions, and stops the search key from
 * opening search.
 */
package com.welvelia.android.theme.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.welvelia.android.theme.R;

/**
 * Dialog used to block the UI
 */
public class BlockingDialog extends Dialog {
    public BlockingDialog(Context context) {
        this(context, R.style.Theme_SFR_Dialog_Blocking);
    }

    public BlockingDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Blur
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        } else {
            // Dim
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Half-strength dim, where 0.0 leaves the background untouched and 1.0 makes it fully
            // dark.
            getWindow().getAttributes().dimAmount = 0.5f;

        }

        setContentView(R.layout.theme_blocking_dialog);
        setCancelable(true);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false means the search key does not open search while the dialog is up.
        return false;
    }
}
