/*
 * Draws a row of equally spaced copies of one dot drawable, one per step, and marks the current
 * page (or every page up to it) as selected. The constructor reads the drawable, the tint list and
 * the include-previous flag from attributes, and setDotDrawable derives the dot width and stride
 * from the drawable. setMaxCount recomputes the minimum size and requests a layout, while setPage
 * only redraws. onDraw centres the row in the padded area and sets the shared drawable's state,
 * color filter and bounds for each dot before handing it to drawDot.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.welvelia.android.theme.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SFRDotStepperView extends View {

    private static final Logger LOG = LoggerFactory.getLogger(SFRDotStepperView.class);

    protected boolean includePrevious;

    protected int count = 0;
    protected int page = 0;

    private int reserved = 0;
    protected int dotWidth;
    /**
     * Horizontal distance from one dot's left edge to the next dot's left edge: the dot width plus
     * the rounded spacing.
     */
    protected int dotStride;

    protected Drawable dotDrawable = null;

    protected ColorStateList stepColor = null;

    private final Rect bounds = new Rect();

    public SFRDotStepperView(Context context) {
        this(context, null);
    }

    public SFRDotStepperView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.themeStyleStepper);
    }

    public SFRDotStepperView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ThemeStepper, defStyleAttr, 0);

        includePrevious = a.getBoolean(R.styleable.ThemeStepper_themeIncludePrevious, false);
        stepColor = a.getColorStateList(R.styleable.ThemeStepper_themeStepColor);
        setDotDrawable(a.getDrawable(R.styleable.ThemeStepper_themeStepDrawable));

        a.recycle();
    }

    public void setPage(int p) {
        if (page != p) {
            page = p;
            invalidate();
        }
    }

    public void setMaxCount(int c) {
        if (count != c) {
            count = c;
            updateMinimumSize();
        }
    }

    private void setDotDrawable(Drawable d) {
        dotDrawable = d;
        if (d != null) {
            dotWidth = d.getIntrinsicWidth();
            // dotWidth must be assigned first because getSpacing is derived from it. A 20 px dot
            // gives a spacing of 9.0, rounded as (int) 9.5 = 9, so the stride is 29. A null
            // drawable leaves the width and stride at their previous values.
            dotStride = dotWidth + (int) (0.5f + getSpacing());
        }
    }

    private void updateMinimumSize() {
        // The last dot has no gap after it, so one spacing is subtracted: three 20 px dots need 3
        // * 29 - 9 = 78 px.
        setMinimumWidth(count * dotStride - (int) getSpacing());
        if (dotDrawable != null) {
            setMinimumHeight(dotDrawable.getIntrinsicHeight());
        }
        requestLayout();
        invalidate();
    }

    protected float getSpacing() {
        return dotWidth * .45f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int w = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int h = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (dotDrawable != null) {
            Rect bounds = this.bounds;

            // Center the dots within the padded area
            final int paddingTop = getPaddingTop();
            // Half of the leftover vertical space goes above the dots; the shift by one halves it,
            // rounding toward negative infinity.
            bounds.top = paddingTop + ((getHeight() - paddingTop - getPaddingBottom() - getSuggestedMinimumHeight()) >> 1);
            bounds.bottom = bounds.top + dotDrawable.getIntrinsicHeight();

            final int paddingLeft = getPaddingLeft();
            // The +1 rounds the halved slack up: a 100 px wide view with no padding and a 78 px
            // row starts at (101 - 78) >> 1 = 11.
            int x = paddingLeft + ((getWidth() + 1 - paddingLeft - getPaddingRight() - getSuggestedMinimumWidth()) >> 1);

            int i = 0;

            final boolean includePrevious = this.includePrevious;
            final int max = count;
            final int stride = dotStride;
            while (i < max) {
                // With includePrevious, page 2 selects dots 0, 1 and 2; without it, only dot 2 is
                // selected. A negative page selects no dot.
                final boolean selected = (includePrevious)? (i <= page) : (i == page);

                // All dots share one drawable instance, so its state and its SRC_IN filter (when a
                // tint list exists) are reset for every dot. A state missing from the list falls
                // back to the list's default color.
                dotDrawable.setState(selected? SELECTED_STATE_SET : EMPTY_STATE_SET);
                if (stepColor != null) {
                    dotDrawable.setColorFilter(
                        stepColor.getColorForState(
                            selected? SELECTED_STATE_SET : EMPTY_STATE_SET,
                            stepColor.getDefaultColor()
                        ),
                        PorterDuff.Mode.SRC_IN
                    );
                }

                bounds.left = x;
                bounds.right = x + dotWidth;

                drawDot(canvas, bounds);

                ++i;
                x += stride;
            }
        }
    }

    /**
     * Hook for subclasses, called once per dot after the drawable's state and color filter are set
     * and with bounds spanning exactly one dot.
     */
    protected void drawDot(final Canvas canvas, final Rect bounds) {
        final Drawable dot = dotDrawable;

        dot.setBounds(bounds);
        dot.draw(canvas);
    }
}
