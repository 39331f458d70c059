/*
 * Moves a picture-in-picture window with one finger and, when resizing is enabled, scales it with
 * a two-finger pinch. computeDragBounds shifts the size and position recorded at initialize by the
 * finger's travel. computeBounds then fits the result to the aspect ratio, centres the change,
 * keeps the window partly on screen and rejects sizes outside 0.6 to 3 times the default width.
 * There is no animation or progress, and a release only ends the gesture.
 */
package com.welvelia.android.tv.root.background.pip;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

public class DragPipHandler extends PipTouchHandler2 {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DragPipHandler.class);


    private boolean resizable;



    public DragPipHandler(Context context, boolean userEnabled) {
        super(context);
        // Fixed for the handler's life; it decides whether one-finger drags keep the starting size
        // or the current size, and whether pinches apply.
        this.resizable = userEnabled;
    }


    @Override
    public void updateLayout() {
        // nothing
    }


    @Override
    public void onTouchEnd(MotionEvent touchUp) {

        notifyStopped();

    }


    @Override
    public Rect computeDragBounds(MotionEvent touchMove) {

        notifyStarted();

        Rect result = null;

        int rawX = (int)touchMove.getRawX();
        int rawY = (int)touchMove.getRawY();


        if (!resizable) {
            if (touchMove.getPointerCount() == 1) {
                result = new Rect();
                result.left = startX + (rawX - touchDownRawX);
                result.top = startY + (rawY - touchDownRawY);
                result.right = result.left + startWidth;
                result.bottom = result.top + startHeight;
            }
        } else {

            // One finger keeps the current width and height, so a size set by an earlier pinch in
            // the same gesture is kept while dragging.
            if (touchMove.getPointerCount() == 1) {

                result = new Rect();
                result.left = startX + (rawX - touchDownRawX);
                result.top = startY + (rawY - touchDownRawY);
                result.right = result.left + width;
                result.bottom = result.top + height;

            } else if (touchMove.getPointerCount() == 2) {
                // The pinch scale is the current finger spread over the spread saved by
                // onSecondPointer, clamped to 0.6–3 of the starting size. Going from 200 to 300 px
                // gives 1.5, so a 400 px window becomes 600. If no spread was recorded, the
                // divisor is 0 and any non-zero spread clamps to 3.
                double pinchDistance = Math.sqrt(Math.pow(touchMove.getX(1) - touchMove.getX(0), 2) + Math.pow(touchMove.getY(1) - touchMove.getY(0), 2));
                double coeff = Math.min(3, Math.max(0.6f, pinchDistance / initialPinchDistance));

                result = new Rect();
                result.left = startX + (rawX - touchDownRawX);
                result.top = startY + (rawY - touchDownRawY);
                result.right = result.left + (int)(startWidth * coeff);
                result.bottom = result.top + (int)(startHeight * coeff);
            }

        }

        return result;
    }

    @Override
    public Rect computeBounds(int originX, int originY, int width, int height) {

        if (width == 0 || height == 0) {
            width = (int) (pipWidth);
            height = (int) (pipWidth/ (16f/9f));
        }
        // Keep aspect ratio
        int targetWidth;
        int targetHeight;
        if (aspectRatio > 0) {
            // The smaller side grows to fit the ratio. For example, 400x300 at 16:9 has a ratio of
            // 1.33, so height stays 300 and width becomes 533. aspectRatio is 0 only before
            // initialize.
            float touchRatio = (float)width/height;
            if (touchRatio < aspectRatio) {
                targetHeight = height;
                targetWidth = (int)(targetHeight * aspectRatio);
            } else if (touchRatio > aspectRatio) {
                targetWidth = width;
                targetHeight = (int)(targetWidth / aspectRatio);
            } else {
                targetWidth = width;
                targetHeight = height;
            }
        } else {
            targetWidth = width;
            targetHeight = height;
        }
        // Shifts by half the growth so the fit expands around the requested centre: 133 of extra
        // width moves x left by 66.
        int targetX = originX - (int)((targetWidth - width) * 0.5f);
        int targetY = originY - (int)((targetHeight - height) * 0.5f);
        // Adjust window to never fully go off screen
        targetX = Math.min(Math.max(-containerWidth / 2, targetX), containerWidth - width / 2);
        targetY = Math.min(Math.max(-containerHeight / 2, targetY), containerHeight - height / 2);

        // Width relative to the default PiP width. Outside 0.6–3, the window falls back to the
        // current x, the y from initialize and the starting size.
        float progress = targetWidth / pipWidth;
        Rect bounds = new Rect();
        if (progress >= 0.6f && progress <= 3f) {
            bounds.left = targetX;
            bounds.top = targetY;
            bounds.right = bounds.left + targetWidth;
            bounds.bottom = bounds.top + targetHeight;
        } else {
            bounds.left = this.originX;
            bounds.top = startY;
            bounds.right = bounds.left + startWidth;
            bounds.bottom = bounds.top + startHeight;
        }
        return bounds;

    }


    @Override
    public void notifyProgress() {
        // nothing
    }



}
