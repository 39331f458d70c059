package com.welvelia.android.theme.widget;

import android.content.DialogInterface;

/**
 * A theme dialog whose listeners can be released before it is dismissed.
 */
public interface ThemeDialog extends DialogInterface {

    /**
     * Drops the listeners the dialog holds.
     */
    void release();
}
