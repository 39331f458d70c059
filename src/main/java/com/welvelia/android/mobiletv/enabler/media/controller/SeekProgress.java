/*
 * Seek variant of MediaProgress that makes the bar invisible while keeping its space, leaving the
 * labels and icon. MediaProgressLayer.showSeek fills in both labels.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SeekProgress extends MediaProgress {

    public SeekProgress(final Context context) {
        this(context, null);
    }

    public SeekProgress(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        bar.setVisibility(View.INVISIBLE);
    }
}
