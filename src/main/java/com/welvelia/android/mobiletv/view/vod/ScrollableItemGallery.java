/*
 * Lets a Gallery inside a vertically scrolling parent take over touch events only when the user
 * drags mostly horizontally. Every event is fed to onTouchEvent, onScroll latches the scrolling
 * flag, and the flag stays set until an up or cancel event clears it.
 */
package com.welvelia.android.mobiletv.view.vod;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class ScrollableItemGallery extends Gallery {

    private boolean scrolling = false;

    public ScrollableItemGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollableItemGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollableItemGallery(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Every event is passed to the gallery's own handling so it can detect a scroll, but the
        // events are stolen from the children only once scrolling is true.
        onTouchEvent(ev);

        return scrolling;
    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        // The flag is latched: a move of distanceX 12 and distanceY 5 sets it, and later moves
        // keep scrolling even when they turn mostly vertical.
        if (Math.abs(distanceX) > Math.abs(distanceY) || scrolling) {
            scrolling = true;
            super.onScroll(e1, e2, distanceX, distanceY);
        }

        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared before super handles the event, so the gesture ends with
                // false returned to the caller.
                scrolling = false;
                break;
        }
        super.onTouchEvent(event);

        return scrolling;
    }
}
