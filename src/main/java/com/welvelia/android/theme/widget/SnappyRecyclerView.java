/*
 * Snaps a RecyclerView onto whole item positions when its layout manager implements the nested
 * SnapPositionProvider. fling replaces the platform fling with a smooth scroll to the position the
 * provider predicts for that velocity. onTouchEvent snaps to the nearest position after a release
 * that leaves the list idle. SnappyLinearLayoutManager derives both positions from its first
 * attached child and a friction-based distance estimate, and runs its own scroller. Any other
 * layout manager gets unchanged RecyclerView behaviour.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * SnappyRecyclerView: RecyclerView that snaps to an item position after a fling
 * or a touch release, when its layout manager provides snap positions.
 */
public final class SnappyRecyclerView extends RecyclerView {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SnappyRecyclerView.class);

    @Override
    public boolean fling(final int velocityX, final int velocityY) {
        boolean result;
        if (getLayoutManager() instanceof SnapPositionProvider) {

            final int targetPos = ((SnapPositionProvider) getLayoutManager()).getFlingSnapPosition(velocityX, velocityY);

            // RecyclerView forwards this to the layout manager's smoothScrollToPosition, which for
            // SnappyLinearLayoutManager runs the custom scroller.
            super.smoothScrollToPosition(targetPos);
            result = true;
        } else {

            result = super.fling(velocityX, velocityY);
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The base class handles the event first, so the scroll state checked below already
        // reflects this release.
        final boolean result = super.onTouchEvent(ev);

        final LayoutManager lm = this.getLayoutManager();
        if (lm instanceof SnapPositionProvider) {

            if ((ev.getAction() == MotionEvent.ACTION_UP) || (ev.getAction() == MotionEvent.ACTION_CANCEL)) {
                // A release fast enough to fling has already gone through fling, which left the
                // list settling toward its own target, so only an idle list is snapped here.
                if (this.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

                    final SnapPositionProvider snapProvider = (SnapPositionProvider) lm;

                    int targetPos = snapProvider.getSnapPosition();

                    this.smoothScrollToPosition(targetPos);
                }
            }
        }
        return result;
    }



    protected SnappyRecyclerView() {
        super(null);
    }

    // <editor-fold desc="Linear snap tools">
    public interface SnapPositionProvider {
        /**
         * Returns the adapter position that a fling with these pixel-per-second velocities should
         * come to rest on.
         */
        public int getFlingSnapPosition(final int velocityX, final int velocityY);

        /**
         * @return the position to snap to (if no fling)
         */
        public int getSnapPosition();
    }


    // </editor-fold>


    /**
     * Snappy LinearLayout Manager, extends Grid manager.
     *
     * Computes the snap position reached by a fling and smooth scrolls to it.
     */
    public static class SnappyLinearLayoutManager extends GridLayoutManager implements SnapPositionProvider {

        /**
         * Both logarithms are negative and 0.78 lies further from 1, so this exponent is above 1
         * and the ratio used in computeFlingDistance stays positive.
         */
        private static float decelerationExponent = (float) (Math.log(0.78) / Math.log(0.9));

        private final double physicalCoefficient;
        private static double inertiaFactor = 0.84;

        public SnappyLinearLayoutManager(final Context context, final int spanCount,
                                         final int orientation, final boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            // deceleration coefficient scaled to the screen density
            physicalCoefficient = 386.0885886511961
                * context.getResources().getDisplayMetrics().density
                * 160.0
                * inertiaFactor;
        }



        // SnapPositionProvider
        @Override
        public int getFlingSnapPosition(final int velocityX, final int velocityY) {
            int position = 0;

            final int childCount = this.getChildCount();
            if (childCount != 0) {
                // find the main child view in view port
                final View view0 = this.getChildAt(0);

                if (getOrientation() == RecyclerView.HORIZONTAL) {

                position = calculateSnapPosition(velocityX, view0.getLeft(), view0.getWidth(),
                        this.getPosition(view0));
                } else {
                    position = calculateSnapPosition(velocityY, view0.getTop(), view0.getHeight(),
                            this.getPosition(view0));
                }
            }

            return position;
        }

        private int calculateSnapPosition(final int velocity, final int viewPos, final int clipSize,
                                          final int currentPosition) {
            final double v = Math.sqrt(velocity * velocity);

            int position;
            if (velocity > 0) {
                // Forward fling, e.g. first child at position 5 with left -30, size 100 and fling
                // distance 420: (420 + 30) / 100 + 0.5 = 5.0, truncated to 5, so the target is 10.
                final int previousPos = -viewPos; // dist < 0

                // -dist / clipSize
                position = Math.max(0,
                        (int) ((computeFlingDistance(v) + previousPos) / clipSize + 0.5) +
                                currentPosition);


            } else {

                // Backward or zero fling, same child with distance 220: nextPos is -70, and (-220
                // - 70) / 100 - 0.5 = -3.4 truncates to -3, giving 5 + 1 - 3 = 3. A zero velocity
                // gives distance 0 and lands on 5.
                final int nextPos = -(viewPos + clipSize); // dist > 0

                position = Math.max(0,
                        (int) ((-computeFlingDistance(v) + nextPos) / clipSize - 0.5) +
                                currentPosition + 1);
            }

            return position;
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView,
                                           final RecyclerView.State state, final int position) {
            final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected int getHorizontalSnapPreference() {
                    // SNAP_TO_ANY aligns the target with the start or the end edge, depending on
                    // where it currently sits, on both axes.
                    return LinearSmoothScroller.SNAP_TO_ANY;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_ANY;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public PointF computeScrollVectorForPosition(final int targetPosition) {
                    // The direction comes from GridLayoutManager, so it follows orientation and
                    // reverseLayout.
                    return SnappyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                protected float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
                    // This is milliseconds per pixel: at 320 dpi it is 0.3125, so 1000 pixels take
                    // about 312 ms.
                    return 100f / (float) displayMetrics.densityDpi;
                }
            };

            linearSmoothScroller.setTargetPosition(position);
            this.startSmoothScroll(linearSmoothScroller);
        }


        private double computeFlingDistance(final double velocity) {
            // Together with the return below, this equals friction times coefficient times (0.35
            // times |v| over friction times coefficient) raised to exponent / (exponent - 1).
            final double l = computeDecelerationDuration(velocity);
            final double decelMinusOne = decelerationExponent - 1.0;

            return ViewConfiguration.getScrollFriction() * this.physicalCoefficient // friction
                    * Math.exp((decelerationExponent / decelMinusOne) * l);
        }

        private double computeDecelerationDuration(final double velocity) {

            // A velocity of 0 gives log(0), negative infinity, which the exponential in
            // computeFlingDistance turns into a distance of 0.
            return Math.log((0.35f * Math.abs(velocity)) / (ViewConfiguration.getScrollFriction() * this.physicalCoefficient));
        }

        @Override
        public int getSnapPosition() {
            int position = 0;

            final int childCount = this.getChildCount();
            if (childCount != 0) {
                // find the main child view in view port
                final View mainView = this.getChildAt(0);

                position = this.getPosition(mainView);

                if (getOrientation() == RecyclerView.HORIZONTAL) {
                    // The first child is skipped when more than half of it is scrolled off: with a
                    // measured width of 101, halved to 50 by integer division, a left of -60
                    // selects the next position.
                    if (Math.abs(mainView.getLeft()) > (mainView.getMeasuredWidth()/2)) {
                        position += 1;
                    }
                } else {
                    if (Math.abs(mainView.getTop()) > (mainView.getMeasuredHeight()/2)) {
                        position += 1;
                    }
                }
            }

            return position;
        }
    }
}
