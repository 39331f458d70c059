/*
 * Gives a FrameLayout an optional gesture detector that sees every touch before normal dispatch.
 * setGestureDetector can be called at any time, and passing null restores plain FrameLayout
 * behaviour.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Theme friendly FrameLayout implementation
 */
public class ThemeGestureFrameLayout extends FrameLayout {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ThemeGestureFrameLayout.class);

    private GestureDetectorCompat gestureDetector = null;

    public ThemeGestureFrameLayout(Context context) {
        super(context);
    }

    public ThemeGestureFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeGestureFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGestureDetector(GestureDetectorCompat gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            // When the detector reports the event as handled, returning true here means neither
            // the children nor this layout's own touch handling receive it.
            if (gestureDetector.onTouchEvent(ev)) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
