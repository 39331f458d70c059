/*
 * Zoom variant of MediaProgress that hides the bar and shows the value as a percentage label.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ZoomProgress extends MediaProgress {

    public ZoomProgress(final Context context) {
        this(context, null);
    }

    public ZoomProgress(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Does not call super, so the invisible bar is never moved and only the label changes, e.g.
     * 150 shows "150%".
     */
    @Override
    public final void setValue(final int value) {
        final String text = value + "%";
        label.setText(text);
    }
}
