/*
 * Turns touches on the PIP into moves and resizes. Each touch down or pointer change schedules a
 * GestureStartRunnable 200 ms later, which enters move mode and records the start state. Until it
 * runs, moves are ignored because the pointer count does not match. One finger shifts the PIP by
 * its travel, and two fingers reshape it by the change in their bounding box. Lifting all fingers
 * or cancelling clamps the PIP on screen and leaves move mode.
 */
package com.welvelia.android.mobiletv.background;

import android.annotation.TargetApi;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Déplacement et redimensionnement du PIP au toucher.
 */
final class PipTouchListener implements View.OnTouchListener {

    /**
     * The layout margins and size at gesture start, set by GestureStartRunnable.
     */
    float startLeft;
    
    float startTop;
    
    float startWidth;
    
    float startHeight;
    
    /**
     * Pointer count of the started gesture. It is 0 until the delayed start runs, and ACTION_MOVE
     * acts only when it equals the event's current pointer count.
     */
    int pointerCount;
    
    RectF startRect;
    
    final PIPService service;

    PipTouchListener(PIPService service) {
        this.service=service;
    }
    
    private static RectF rectFromPointer(MotionEvent event) {
        // A zero-size rectangle at the primary pointer's screen position.
        return new RectF(event.getRawX(), event.getRawY(), event.getRawX(), event.getRawY());
    }

    /**
     * The start bounds are offset by how far the current rectangle moved and resized from the
     * start rectangle. A finger moved 30 right and 10 down gives left +30 and top +10 with an
     * unchanged size. Spreading two fingers 40 pixels wider adds 40 to the width, and setPipBounds
     * then restores the ratio.
     */
    private void moveBy(RectF rect) {
        service.setPipBounds(this.startLeft + rect.left - this.startRect.left, this.startTop + rect.top - this.startRect.top, this.startWidth
                + rect.width() - this.startRect.width(), this.startHeight + rect.height() - this.startRect.height());
    }

    private void scheduleGesture(final RectF rect, final int pointerCount) {
        // Any earlier pending start is cancelled so only the newest pointer layout takes effect.
        if (service.pendingRunnable != null) {
            service.pipView.removeCallbacks(service.pendingRunnable);
        }
        service.pendingRunnable = new GestureStartRunnable(this, rect, pointerCount);

        service.pipView.postDelayed(service.pendingRunnable, 200L);
    }

    private static RectF rectFromTwoPointers(MotionEvent event) {

        float rawX = event.getRawX();
        float rawY = event.getRawY();
        float x1 = event.getX(0);
        float x2 = event.getX(1);
        float y1 = event.getY(0);
        float y2 = event.getY(1);

        // Local pointer coordinates are converted to screen coordinates using pointer 0's
        // raw-minus-local offset. The result is the bounding box of both pointers.
        return new RectF(rawX - x1 + Math.min(x1, x2), rawY - y1 + Math.min(y1, y2), rawX - x1 + Math.max(x1, x2), rawY - y1 + Math.max(y1,
                y2));
    }

    @Override
    @TargetApi(8)
    public boolean onTouch(View v, MotionEvent event) {

        int index = event.getActionIndex();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Resetting the count makes moves before the delayed start do nothing.
                this.pointerCount = 0;
                scheduleGesture(rectFromPointer(event), 1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The gesture restarts as a two-finger resize from the box around pointers 0 and
                // 1.
                this.scheduleGesture(rectFromTwoPointers(event), 2);
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1 && this.pointerCount == 1) {
                    moveBy(rectFromPointer(event));
                } else if (event.getPointerCount() == 2 && this.pointerCount == 2) {
                    moveBy(rectFromTwoPointers(event));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When pointer 0 lifts, the remaining pointer 1's screen position is derived from
                // pointer 0's offset. When pointer 1 lifts, pointer 0 is read directly. Either way
                // a one-finger move is rescheduled.
                if (index == 0) {
                    scheduleGesture(new RectF(event.getRawX() - event.getX(0) + event.getX(1), event.getRawY() - event.getY(0) + event.getY(1),
                            event.getRawX() - event.getX(0) + event.getX(1), event.getRawY() - event.getY(0) + event.getY(1)), 1);
                } else if (index == 1) {
                    scheduleGesture(rectFromPointer(event), 1);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (service.pendingRunnable != null) {
                    service.pipView.removeCallbacks(service.pendingRunnable);
                }
                // The position is clamped before move mode ends, so the window receives the
                // clamped bounds.
                service.refitPip();
                service.setPipMode(false);
                break;
            default:
                break;
        }

        // Every event also reaches the gesture detector for taps, including those that started a
        // move.
        service.gestureDetector.onTouchEvent(event);

        // Returning true consumes the event, so the listener keeps receiving the rest of the
        // gesture.
        return true;
    }
}
