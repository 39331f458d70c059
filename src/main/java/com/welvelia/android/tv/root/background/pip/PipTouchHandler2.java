/*
 * Base for handlers that turn touch gestures on a picture-in-picture window into new window
 * bounds. A gesture starts with initialize or initializeWithTouch, which snapshot the current
 * bounds and the touch-down point. Each move then goes from onTouchMove through the subclass's
 * computeDragBounds and updateBounds into resizeTo, where computeBounds may adjust the rectangle
 * before it is stored and sent to the callback; onTouchUp hands over to onTouchEnd. touchState
 * gates onStarted and onStopped so each fires once per gesture, and static helpers compute the
 * corner and full-size rectangles from display metrics.
 */
package com.welvelia.android.tv.root.background.pip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.DisplayHelper;

public abstract class PipTouchHandler2 {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PipTouchHandler2.class);



    protected Context context;
    protected PipCallback callback;

    /**
     * Default PiP width in pixels, read from resources; it is the reference for default sizes and
     * for the drag handler's size limits.
     */
    protected final float pipWidth;
    protected int containerWidth = 0;
    protected int containerHeight = 0;
    /**
     * originX, originY, width and height hold the bounds last applied by resizeTo; the start
     * fields are a copy taken at initialize.
     */
    protected int originX;
    protected int startX = 0;
    protected int originY;
    protected int startY = 0;
    protected int width;
    protected float aspectRatio = 0;
    protected int height;
    protected int startWidth = 0;
    protected int startHeight = 0;
    protected double diagonal = 0;

    /**
     * The raw values are screen coordinates; the others are relative to the touched view.
     */
    protected int touchDownRawX = 0;
    protected int touchDownX = 0;
    protected int touchDownRawY = 0;
    protected int touchDownY = 0;
    protected int secondPointerX = 0;
    protected int secondPointerY = 0;
    protected double initialPinchDistance = 0;
    /**
     * Main-layout width on tablets, set by initialize; it remains 0 on other devices.
     */
    protected int adjustedWidth = 0;

    /**
     * Goes from IDLE to INITIALIZED in initialize, to STARTED on the first drag with a callback,
     * and back to IDLE in notifyStopped.
     */
    protected PipState touchState = PipState.IDLE;


    public static enum PipState {
        IDLE,
        INITIALIZED,
        STARTED
    }

    public interface PipCallback {
        void onBoundsChanged(int x, int y, int width, int height, float scale);
        void onStarted();
        void onStopped();
        void onStateChanged(Object s);
    }


    public PipTouchHandler2(Context vContext) {
        context = vContext;
        pipWidth = vContext.getResources().getDimensionPixelSize(R.dimen.pip_width);
    }




    public void setCallback(PipCallback callback) {
        this.callback = callback;
    }



    /**
     * Bottom-right corner rectangle for the display, with height from the ratio (0 means 16:9) and
     * y also raised by the navigation bar height.
     */
    public static Rect computePipRect(Context context, float aspectRatio) {
        if (aspectRatio == 0) {
            aspectRatio = 16 / 9f;
        }
        // Record current display metrics
        DisplayMetrics dm = DisplayHelper.getDisplayMetrics(context);
        final int containerWidth = dm.widthPixels;
        final int containerHeight = dm.heightPixels;
        // Compute target window dimensions
        int targetWidth = context.getResources().getDimensionPixelSize(R.dimen.pip_width);
        int targetHeight = (int)(targetWidth /aspectRatio);
        // Compute target window position
        int targetX = containerWidth - targetWidth - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
        int targetY = containerHeight - targetHeight - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom) - SystemBarPadding.getNavigationBarHeight(context);
        // Return computed rect
        return new Rect(targetX, targetY, (targetX + targetWidth), (targetY + targetHeight));
    }

    public static Rect computeFullRect(Context context, float aspectRatio) {
        // Record current display metrics
        DisplayMetrics dm = DisplayHelper.getDisplayMetrics(context);
        final int containerWidth = dm.widthPixels;
        final int containerHeight = dm.heightPixels;
        // Compute target window dimensions
        int targetWidth = containerWidth;
        if (SystemBarPadding.isTablet(context)) {
            targetWidth = adjustWidth(context, containerWidth, containerHeight);
        }
        // The full layout sits at the top-left, with the width narrowed on tablets and the height
        // taken from the ratio.
        int targetHeight = (int)(targetWidth /validRatio(aspectRatio));
        // Compute target window position
        int targetX = 0;
        int targetY = 0;
        // Return computed rect
        return new Rect(targetX, targetY, (targetX + targetWidth), (targetY + targetHeight));
    }


    /**
     * Records the container size and snapshots the current bounds as the gesture's start; a null
     * or zero ratio becomes 16:9. updateLayout runs last so subclasses see the new values.
     */
    public void initialize(int containerWidth, int containerHeight, Float aspectRatio) {

        touchState = PipState.INITIALIZED;

        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;

        startX = originX;
        startY = originY;

        if (aspectRatio==null || aspectRatio == 0) {
            this.aspectRatio = 16 / 9f;
        } else {
            this.aspectRatio = aspectRatio;
        }

        startWidth = width;
        startHeight = height;
        diagonal = Math.sqrt(Math.pow(startWidth, 2) + Math.pow(startHeight, 2));

        if (SystemBarPadding.isTablet(context)) {
            adjustedWidth = adjustWidth(context, this.containerWidth, this.containerHeight);
        }

        updateLayout();

    }

    protected static int adjustWidth(Context context, int containerWidth, int containerHeight) {
        Resources res = context.getResources();
        int tW = res.getInteger(R.integer.tv_tablet_compose_right_ratioW);
        int tH = res.getInteger(R.integer.tv_tablet_compose_right_ratioH);
        // Compute target window dimensions
        int expectedMargin = containerHeight * tW / tH;
        return (containerWidth - expectedMargin);
    }

    public void initializeWithTouch(int containerWidth, int containerHeight, Float aspectRatio, MotionEvent touchDown) {

        // initialize resets touchState to INITIALIZED before the touch-down point is stored.
        initialize(containerWidth, containerHeight, aspectRatio);

        touchDownRawX = (int)touchDown.getRawX();
        touchDownX = (int)touchDown.getX();
        touchDownRawY = (int)touchDown.getRawY();
        touchDownY = (int)touchDown.getY();
    }



    public void onTouchMove(MotionEvent touchMove) {
        if (touchMove != null) {
            Rect targetBounds = computeDragBounds(touchMove);
            updateBounds(targetBounds);
        }
    }



    public void onTouchUp(MotionEvent touchUp) {

        onTouchEnd(touchUp);

    }


    public void onSecondPointer(MotionEvent event) {

        // Saves the finger spread that the pinch scale is measured against; a single pointer
        // leaves it unchanged.
        if (event.getPointerCount() > 1) {
            secondPointerX = (int)event.getX(1);
            secondPointerY = (int)event.getY(1);
            initialPinchDistance = Math.sqrt(Math.pow(event.getX(1) - event.getX(0), 2) + Math.pow(event.getY(1) - event.getY(0), 2));

        }

    }


    protected void notifyStarted() {
        // Fires only from INITIALIZED, so repeated moves report onStarted once; without a callback
        // the state stays INITIALIZED.
        if (callback != null && touchState == PipState.INITIALIZED ) {
            callback.onStarted();
            touchState = PipState.STARTED;
        }
    }
    public abstract Rect computeDragBounds(MotionEvent touchMove);

    public abstract void updateLayout();

    public abstract void notifyProgress();


    public Rect getBounds() {
        return new Rect(originX, originY, originX + width, originY + height);
    }

    private void applyBounds(Rect bounds) {
        this.originX = bounds.left;
        this.originY = bounds.top;
        this.width = bounds.width();
        this.height = bounds.height();
    }

    protected void updateBounds(Rect bounds) {
        // A null rectangle from computeDragBounds means no change, and without a callback nothing
        // is applied either.
        if (bounds != null && callback != null) {
            resizeTo(bounds.left, bounds.top, bounds.width(), bounds.height());
        }
    }

    public void resizeTo(int originX, int originY, int width, int height) {
        Rect bounds = computeBounds(originX, originY, width, height);
        applyBounds(bounds);
        if (callback != null) {
            // The scale uses the requested width, not the adjusted bounds: 540 in a 1080 container
            // gives 0.5.
            float sc = (float)width / containerWidth;
            callback.onBoundsChanged(bounds.left, bounds.top, bounds.width(), bounds.height(), sc);
            notifyProgress();
        }
    }



    public static float validRatio(float aspectRatio) {
        if (aspectRatio == 0) {
            aspectRatio = 16 / 9f;
        }
        return aspectRatio;
    }

    public abstract Rect computeBounds(int originX, int originY, int width, int height);

    public abstract void onTouchEnd(MotionEvent touchUp);


    protected void notifyStopped() {
        // Fires only after onStarted, and the state returns to IDLE, so the next gesture needs
        // initialize again before onStarted is reported.
        if (callback != null && touchState == PipState.STARTED) {
            callback.onStopped();
            touchState = PipState.IDLE;
        }
    }



    /**
     * Checked exception that computeProgress throws for states with no progress formula.
     */
    public static class PipException extends Exception {

        public PipException(String msg) {
            super(msg);
        }

    }



}
