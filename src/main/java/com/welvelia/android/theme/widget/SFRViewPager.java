/*
 * Lets a ViewPager be locked so that touches stop swiping between pages. setNoScroll stores the
 * lock in a flag that both touch callbacks read on every event. While the lock is set, the pager
 * neither intercepts nor consumes touches, so they pass to its children, and it asks its parents
 * not to intercept until the finger lifts.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Offers a the ability to a viewPager to be locked manually, preventing swipe move between
 * pages.
 */
public class SFRViewPager extends ViewPager {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRViewPager.class);

    private AtomicBoolean noScroll = new AtomicBoolean(false);

    public SFRViewPager(Context context) {
        super(context);
    }

    public SFRViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        // While locked, returning false leaves the gesture to the children, and the parents are
        // kept from taking it.
        if (noScroll.get()) {
            requestDisallowInterceptTouchEvent(true);

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // allow curently block event to going through us
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }

        } else {
            // While unlocked, an ACTION_UP releases any earlier hold on the parents before the
            // normal swipe detection runs.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    // allow curently block event to going through us
                    requestDisallowInterceptTouchEvent(false);
                    break;
            }
            result = super.onInterceptTouchEvent(event);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (noScroll.get()) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    public void setNoScroll(boolean value) {
        noScroll.set(value);
        requestDisallowInterceptTouchEvent(value);
    }
}
