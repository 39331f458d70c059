package com.welvelia.android.theme.widget;

import android.content.Context;
import android.view.View;

/**
 * The alert dialog: a notification dialog (title, images, message) whose content can be clicked
 * and whose buttons are given by their labels.
 */
public class ThemeAlertDialog extends NotificationDialog implements ThemeDialog {

    public ThemeAlertDialog(Context context) {
        super(context);
    }

    public void setTitleText(CharSequence title) {
        setHeading(title);
    }

    public void setContentClickListener(View.OnClickListener listener) {
        setImageClickListener(listener);
    }

    public void setNegativeButton(CharSequence text, View.OnClickListener listener) {
        setPrimaryButton(text, listener);
    }

    public void setPositiveButton(CharSequence text, View.OnClickListener listener) {
        setSecondaryButton(text, listener);
    }

    /**
     * @return true when the dialog has something to show
     */
    public boolean prepare() {
        return hasVisibleContent();
    }

    @Override
    public void release() {
        clearButtonListeners();
    }
}
