/*
 * Brightness variant of MediaProgress. It swaps in the brightness icon and tints the bar's
 * progress layer with a fixed highlight color, which is parsed once into a static int.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.welvelia.android.mobiletv.R;

public class BrightnessProgress extends MediaProgress {

    private static final int highlightColor = Color.parseColor("#c9a243");

    public BrightnessProgress(final Context context) {
        this(context, null);
    }

    public BrightnessProgress(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BrightnessProgress(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        icon.setImageResource(R.drawable.media_controller_brightness);
        // Valid only after super(...) has inflated the layout and set bar, which setTint reads.
        setTint(highlightColor);
    }
}
