/*
 * LinearLayout subclass with only the two inflation constructors, both passing straight to
 * LinearLayout; it adds no behaviour of its own.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base linear layout of the theme's widgets.
 */
public class SFRLinearLayout extends LinearLayout {

    public SFRLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SFRLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
