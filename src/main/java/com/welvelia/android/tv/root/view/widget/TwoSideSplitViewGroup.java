/*
 * Measures each visible child to exactly half the inner width and places it in the left or right
 * half by its side, with every child starting at the top padding. The group takes the full width
 * of its measure spec, and its height is the tallest child's height plus vertical padding, limited
 * by the spec.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Splits its area, inside its padding, into two sides of equal width: side 0 on the left, side 1 on the right.
 * Each child goes to the side its layout params name and fills its width; children of one side lie one over the
 * other, the last added on top.
 */
public class TwoSideSplitViewGroup extends ViewGroup {

    public TwoSideSplitViewGroup(Context context) {
        super(context);
    }

    public TwoSideSplitViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoSideSplitViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division drops an odd pixel. An inner width of 101 gives two sides of 50 and
        // leaves the last column empty, and Math.max keeps the side at 0 when padding exceeds the
        // width.
        int sideWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / 2);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // The child's own layout width is ignored, and its layout height is resolved
                // against the parent's spec less vertical padding.
                child.measure(MeasureSpec.makeMeasureSpec(sideWidth, MeasureSpec.EXACTLY),
                        getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), child.getLayoutParams().height));
                height = Math.max(height, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // This is taken from the final bounds, so it matches onMeasure's side width only when the
        // group ends up as wide as it was measured.
        int sideWidth = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / 2);
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Only side 1 moves to the right half, while 0 and any other value stay on the
                // left.
                int left = getPaddingLeft() + (((LayoutParams) child.getLayoutParams()).side == 1 ? sideWidth : 0);
                // A child taller than the inner area is cut at the bottom padding. An inner bottom
                // of 300, top padding of 10 and measured height of 400 give a frame from 10 to
                // 300.
                child.layout(left, getPaddingTop(), left + sideWidth, Math.min(bottom, getPaddingTop() + child.getMeasuredHeight()));
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied, so side and slot start at 0 and the child lands on the
        // left.
        return new LayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** The side (0 left, 1 right) of a child, and its slot within the side. */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        public int side;

        public int slot;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
