/*
 * A FrameLayout that caps its measured width and height at optional limits taken from
 * android:maxWidth and android:maxHeight. It measures normally first. For each dimension that
 * comes out larger than its cap, it measures again with an exact spec at the cap. A limit of -1,
 * the default, means unbounded.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRFrameLayout extends FrameLayout {

    private static final Logger LOG = LoggerFactory.getLogger(SFRFrameLayout.class);

    protected int maxWidth    = -1;
    protected int maxHeight   = -1;

    public SFRFrameLayout(Context context) {
        // This constructor reads no attributes, so both limits stay -1 until the setters are
        // called.
        super(context);
    }

    public SFRFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SFRFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, MaxSizeAttributes.attrs, defStyleAttr, 0);
        // Indices 0 and 1 follow the order of MaxSizeAttributes.attrs; an absent attribute keeps
        // the current value of -1.
        setMaxWidth(a.getDimensionPixelSize(0, maxWidth));
        setMaxHeight(a.getDimensionPixelSize(1, maxHeight));
        a.recycle();
    }

    public void setMaxWidth(final int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(final int maxHeight) {
        this.maxHeight = maxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This first pass measures the children as usual, and its results are what get compared
        // with the caps.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean needsRemeasuring = false;
        if (maxWidth >= 0 && getMeasuredWidth() > maxWidth) {
            // For example, a maxWidth of 300 and a first-pass width of 420 lead to a second pass
            // with EXACTLY 300, so children are measured against the capped width. A dimension
            // within its cap keeps its original spec.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            needsRemeasuring = true;
        }

        if (maxHeight >= 0 && getMeasuredHeight() > maxHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            needsRemeasuring = true;
        }

        if (needsRemeasuring) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private static final class MaxSizeAttributes {
        static final int[] attrs = {
                android.R.attr.maxWidth,
                android.R.attr.maxHeight
        };
    }
}
