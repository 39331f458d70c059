/*
 * Lets a horizontal drag that starts on a child scroll the gallery instead. The x position of each
 * down event is stored. Once a move drifts more than 20 pixels from it, that move is replayed to
 * the gallery as a down and the gesture is intercepted.
 */
package com.welvelia.android.mobiletv.view.catchup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class CatchupGallery extends Gallery {

    /**
     * X coordinate of the last ACTION_DOWN seen by onInterceptTouchEvent. Moves are measured
     * against it.
     */
    private float touchStartX;

    public CatchupGallery(Context context) {
        super(context);
    }

    public CatchupGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CatchupGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchStartX = event.getX();
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a down at x=100 and a move at x=125 gives 25 > 20, so the gesture is taken.
            // A move at x=115 stays with the child.
            if (Math.abs(event.getX() - touchStartX) > 20) {
                // Gallery swipe detected
                event.setAction(MotionEvent.ACTION_DOWN);
                // Recasting the move as a down lets Gallery's own handler start its scroll from
                // this point, since it did not handle the original down.
                onTouchEvent(event);
                ret = true;
            }
        }
        return ret;
    }

}
