/*
 * Keeps the first child pinned to the visible part of the parent while this frame moves sideways,
 * resetting the child's left edge after every layout pass and every horizontal offset.
 */
package com.welvelia.android.tv.root.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.android.tv.root.R;

public class OffsetFrameLayout extends FrameLayout {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OffsetFrameLayout.class);

    public OffsetFrameLayout(Context context) {
        super(context);
        inflate(context, R.layout.tv_guide_program, this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        adjustChild(l);
    }

    @Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        adjustChild(offset);
    }

    /**
     * The argument is overwritten, so the shift depends only on getLeft, getRight and the child's
     * left. Example: a frame at left -50 gives child left 50, starting at the parent's x 0. A
     * frame with right ≤ 0 moves the child to its own width, and a frame with left ≥ 0 moves it to
     * 0.
     */
    private void adjustChild(int shift) {
        final View firstChild = getChildAt(0);
        final int l = getLeft();
        final int r = getRight();

        if (r <= 0) {
            shift = r - l - firstChild.getLeft();
            firstChild.offsetLeftAndRight(shift);
        } else {
            if (l >= 0) {
                shift = -firstChild.getLeft();
                firstChild.offsetLeftAndRight(shift);
            } else {
                shift = -l - firstChild.getLeft();
                firstChild.offsetLeftAndRight(shift);
            }
        }
    }
}
