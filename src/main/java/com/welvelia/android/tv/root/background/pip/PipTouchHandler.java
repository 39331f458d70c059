/*
 * Turns raw touches on the PIP window into taps, a long-press progress, and drag or zoom moves.
 * onTouch stores the down event and runs holdChecker every 70 ms. Under one second it reports hold
 * progress to the PipListener; after that it passes the stored events to the pipLayout helper
 * chosen by zoomMode, which resizes the PIP and reports bounds through the same listener. A
 * GestureDetector reports single and double taps alongside this. originX and originY hold the real
 * display size, and scale holds the aspect ratio; both are given to pipLayout on setBounds and on
 * the first move after the hold.
 */
package com.welvelia.android.tv.root.background.pip;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.root.background.pip.AnimatedPipHandler.AnimationState;
import com.welvelia.android.tv.root.helpers.DisplayHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipTouchHandler implements View.OnTouchListener {

    /*== LOG =================================================================*/
    private static final Logger                     LOG             = LoggerFactory.getLogger(PipTouchHandler.class);

    /**
     * Fixed at FREE_WITH_ZOOM, so the constructor builds a DragPipHandler with true as its second
     * argument.
     */
    public static final ZoomMode                    zoomMode        = ZoomMode.FREE_WITH_ZOOM;

    /*== CONTRAINTES =========================================================*/
    public Context                                  context;

    public PipTouchHandler2                         pipLayout;

    private GestureDetector                         gestureDetector;

    /*== MEMBRE ==============================================================*/
    private PipListener                             listener;
    public Handler                                  handler;
    /**
     * Copy of the ACTION_DOWN event made with obtain, so it stays valid after the framework reuses
     * the original. It becomes null once the first move after the hold consumes it, or on
     * resetTouch.
     */
    private MotionEvent                             activeEvent;
    /**
     * Latest ACTION_MOVE copy. The hold check tests it against the PIP bounds; after the hold it
     * is forwarded as a move.
     */
    private MotionEvent                             secondEvent;

    public boolean                                  portrait        = true;
    /**
     * -1 means no press is in progress, and holdChecker then does nothing.
     */
    private long                                    downTime        = -1;

    /**
     * Real display width and height in pixels, set by updateFromDisplay.
     */
    private int                                     originX;
    private int                                     originY;

    /**
     * Width / height ratio from the last setBounds; it is 0 until setBounds is called.
     */
    private float                                   scale;

    /*== ACCESSEURS ==========================================================*/
    public void setListener(final PipListener listener) {
        this.listener = listener;
        // The same listener goes to pipLayout, so bounds and state callbacks from the layout
        // helper reach PIPService directly.
        this.pipLayout.setCallback(listener);
    }

    public void refreshOrientation() {
        this.portrait = this.context.getResources()
                .getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    /*== METHODE =============================================================*/
    public void applyRect(final Rect bounds) {
        applyBounds(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * Application de la position et de la taille du PIP
     */
    private void applyBounds(final int x, final int y, final int width, final int height) {
        this.pipLayout.resizeTo(x, y, width, height);
    }

    public void restoreLayout() {
        // The default rectangle depends only on the context and the stored scale, so the current
        // position is dropped.
        final Rect screenRect = PipTouchHandler2.computePipRect(
                this.context, this.scale);

        // The animated helper is put back into IDLE_PIP so it starts from the resting state.
        if (this.pipLayout instanceof AnimatedPipHandler) {
            ((AnimatedPipHandler) this.pipLayout).setState(AnimationState.IDLE_PIP);
        }

        applyRect(screenRect);
    }

    public PipTouchHandler(final Context context) {
        this.context = context;
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        this.handler = new Handler();

        // zoomMode is constant, so only one of these branches ever runs.
        switch (zoomMode) {
            case FREE_NO_ZOOM:
                this.pipLayout = new DragPipHandler(this.context, false);
                break;
            case FREE_WITH_ZOOM:
                this.pipLayout = new DragPipHandler(this.context, true);
                break;
            case YOUTUBE_LIKE:
                this.pipLayout = new AnimatedPipHandler(this.context);
                break;
        }

        refreshOrientation();
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent e) {
            // resetTouch after a tap stops hold polling and sends onRelease, so a tap never turns
            // into a drag.
            if (PipTouchHandler.this.listener != null) {
                PipTouchHandler.this.listener.onSingleTap();
                resetTouch();
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            if (PipTouchHandler.this.listener != null) {
                PipTouchHandler.this.listener.onDoubleTap();
                resetTouch();
            }
            return false;
        }
    };

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downTime = DateUtils.now();
                this.activeEvent = MotionEvent.obtain(event);

                // Hold polling starts 70 ms after the press.
                this.handler.postDelayed(this.holdChecker, 70);
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move replaces secondEvent and runs the check at once, so moves drive the
                // checker as well as the timer.
                this.secondEvent = MotionEvent.obtain(event);
                this.holdChecker.run();
                break;
            case MotionEvent.ACTION_UP:
                // The layout helper ends its drag before the press state is cleared.
                this.pipLayout.onTouchUp(event);
                resetTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the step to exactly two pointers is passed on; a third pointer is ignored.
                if (event.getPointerCount() == 2) {
                    this.pipLayout.onSecondPointer(event);
                }
                break;
        }

        // Every event also reaches the gesture detector, including those handled above, so taps
        // are detected in parallel with holds.
        this.gestureDetector.onTouchEvent(event);

        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * Réinitialisation du suivi de l'appui
     */
    private void resetTouch() {
        // quoiqu'il arrive à ce niveau, on supprime les checks de hold
        if (this.activeEvent != null) {
            // onRelease is sent only when a down event was still stored, so a second reset does
            // not notify twice.
            this.handler.removeCallbacks(this.holdChecker);
            if (this.listener != null) {
                this.listener.onRelease();
            }
            this.activeEvent = null;
        }
        this.downTime = -1;
    }

    Runnable        holdChecker = new Runnable() {
        @Override
        public void run() {
            // The pending post is removed first, so runs from ACTION_MOVE and from the timer never
            // leave two polls queued.
            PipTouchHandler.this.handler.removeCallbacks(PipTouchHandler.this.holdChecker);

            // timer actif
            if (PipTouchHandler.this.listener != null && PipTouchHandler.this.downTime >= 0) {
                final long delta = DateUtils.now()
                        - PipTouchHandler.this.downTime;

                // Under 1000 ms the press is still a hold: progress is delta * 100 / 1000, so 350
                // ms gives 35.
                if (delta < 1000) {
                    // evaluation positionnement du deuxième touch
                    boolean processZoom = true;
                    if (PipTouchHandler.this.secondEvent != null) {
                        final float x = PipTouchHandler.this.secondEvent.getRawX();
                        final float y = PipTouchHandler.this.secondEvent.getRawY();

                        // With no move yet the hold continues. A move outside the pipLayout
                        // rectangle ends it with onRelease, and downTime -1 stops later polls.
                        processZoom = x >= PipTouchHandler.this.pipLayout.originX
                                && y >= PipTouchHandler.this.pipLayout.originY
                                && x <= (PipTouchHandler.this.pipLayout.originX + PipTouchHandler.this.pipLayout.width)
                                && y <= (PipTouchHandler.this.pipLayout.originY + PipTouchHandler.this.pipLayout.height);
                    }

                    if (processZoom) {
                        PipTouchHandler.this.listener.onHoldProgress((int) ((delta * 100) / 1000));
                        PipTouchHandler.this.handler.postDelayed(PipTouchHandler.this.holdChecker, 70);
                    } else {
                        PipTouchHandler.this.listener.onRelease();

                        PipTouchHandler.this.downTime = -1;
                        PipTouchHandler.this.activeEvent = null;
                    }

                } else {
                    // Past 1000 ms, the first run initializes pipLayout with the down event and
                    // forwards it as a move. Nothing is re-posted here, so later moves are driven
                    // only by ACTION_MOVE.
                    if (PipTouchHandler.this.activeEvent != null) {
                        PipTouchHandler.this.pipLayout.initializeWithTouch(PipTouchHandler.this.originX,
                                PipTouchHandler.this.originY,
                                PipTouchHandler.this.scale,
                                PipTouchHandler.this.activeEvent);
                        PipTouchHandler.this.pipLayout.onTouchMove(PipTouchHandler.this.activeEvent);
                        PipTouchHandler.this.activeEvent = null;
                    }

                    if (PipTouchHandler.this.secondEvent != null) {
                        PipTouchHandler.this.pipLayout.onTouchMove(PipTouchHandler.this.secondEvent);
                        PipTouchHandler.this.secondEvent = null;
                    }
                }
            }
        }
    };

    /**
     * Update from Display Metric
     *
     * @param wm
     */
    public void updateFromDisplay(final WindowManager wm) {
        final DisplayMetrics displayMetrics = DisplayHelper
                .getRealDisplayMetrics(wm);

        // Only the size is kept; nothing is laid out until setBounds or restoreLayout runs.
        setOrigin(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    /**
     * Change the origin, will impact all elements, please prefer a call for
     * {@link #restoreLayout()} after to update quickly the view.
     *
     * @param originX
     * @param originY
     */
    public void setOrigin(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    public void setBounds(final int x, final int y, final int width, final int height) {
        // Example: 640 by 360 gives a scale of about 1.78, which restoreLayout reuses later.
        this.scale = (float) width / height;
        // The helper is re-initialized with the display origin before each explicit resize.
        this.pipLayout.initialize(this.originX, this.originY, this.scale);

        if (this.pipLayout instanceof AnimatedPipHandler) {
            ((AnimatedPipHandler) this.pipLayout).setState(AnimationState.IDLE_PIP);
        }

        applyBounds(x, y, width, height);
    }

    /*== CLASSE INTERNE ======================================================*/
    /**
     * Ecouteur des gestes sur le PIP
     */
    public interface PipListener extends PipTouchHandler2.PipCallback {
        /**
         * Simple tap
         */
        void onSingleTap();

        /**
         * Double tap
         */
        void onDoubleTap();

        /**
         * Long tap progress
         *
         * @param progress
         */
        void onHoldProgress(int progress);

        /**
         * Release tap
         */
        void onRelease();
    }

    /*== CLASSE INTERNE ======================================================*/
    public static enum ZoomMode {
        FREE_NO_ZOOM,
        FREE_WITH_ZOOM,
        YOUTUBE_LIKE
    }
}
