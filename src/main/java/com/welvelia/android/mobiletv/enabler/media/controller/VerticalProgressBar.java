/*
 * Draws a standard ProgressBar turned on its side. Measuring swaps the width and height specs,
 * onSizeChanged hands the base swapped sizes, and onDraw rotates the canvas a quarter turn
 * counter-clockwise, so the bar fills from bottom to top.
 */
package com.welvelia.android.mobiletv.enabler.media.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Progress bar orientée verticalement
 *
 */
public class VerticalProgressBar extends ProgressBar {
    public VerticalProgressBar(final Context context) {
        super(context);
    }

    public VerticalProgressBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalProgressBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(final Canvas c) {
        c.rotate(-90);
        // Without this shift the rotated drawing would fall outside the view. With it, horizontal
        // x from 0 to height maps to vertical height down to 0, so progress grows upward.
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The base measures as if the view were lying horizontally. Swapping the result back makes
        // the reported size tall.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // The base receives width and height swapped, so its layout matches the rotated canvas.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public synchronized void setProgress(final int progress) {
        super.setProgress(progress);
        // Forces a redraw after each progress change.
        invalidate();
    }
}
