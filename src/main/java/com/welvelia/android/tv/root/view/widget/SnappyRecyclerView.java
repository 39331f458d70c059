/*
 * Makes a list stop on item boundaries whenever its layout manager implements
 * SnapPositionCalculator; any other layout manager keeps the normal RecyclerView behaviour. A
 * fling is replaced by a smooth scroll to the position the layout manager predicts for that
 * velocity. A touch release that leaves the list idle scrolls to the nearest item. The nested grid
 * layout manager estimates fling distance with a friction model, rounds it to whole rows and
 * scrolls there with a fixed speed scaled by screen density.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class SnappyRecyclerView extends RecyclerView {

    private static final String EMPTY_STRING = "";

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Returning true marks the fling as consumed, so the default fling never runs; the
        // snapping smooth scroll replaces it.
        if (getLayoutManager() instanceof SnapPositionCalculator) {
            super.smoothScrollToPosition(((SnapPositionCalculator) getLayoutManager()).getFlingSnapPosition(velocityX, velocityY));
            return true;
        }
        return super.fling(velocityX, velocityY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the scroll state checked below reflects this event. A release that
        // started a fling leaves the list settling, not idle, so only a slow drag is snapped here.
        boolean returnValue = super.onTouchEvent(event);

        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof SnapPositionCalculator && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
            if (getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                smoothScrollToPosition(((SnapPositionCalculator) layoutManager).getSnapPosition());
            }
        }

        return returnValue;
    }

    public static class SnappyLinearLayoutManager extends GridLayoutManager implements SnapPositionCalculator {

        /**
         * Equals ln 0.78 / ln 0.9, about 2.358; computeDeceleration uses it as an exponent factor.
         */
        static private float DECELERATION_RATE = (float) (Math.log(0.78) / Math.log(0.9));
        // scrolling power param
        static private double SCROLL_SCALE = 0.84;

        private final double decelerationScale;

        public SnappyLinearLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            // Scales the friction model by screen density, so the same fling velocity travels a
            // similar physical distance on different screens.
            this.decelerationScale = 386.0885886511961 * context.getResources().getDisplayMetrics().density * 160.0 * SCROLL_SCALE;
        }

        @Override
        public int getFlingSnapPosition(int velocityX, int velocityY) {
            int targetPosition = 0;

            if (getChildCount() != 0) {
                View topView = getChildAt(0);
                int velocity;

                if (getOrientation() == HORIZONTAL) {
                    velocity = velocityX;
                    targetPosition = computeTargetPosition(velocity, topView.getLeft(), topView.getWidth(), getPosition(topView));
                } else {
                    velocity = velocityY;
                    targetPosition = computeTargetPosition(velocity, topView.getTop(), topView.getHeight(), getPosition(topView));
                }
            }

            return targetPosition;
        }

        /**
         * The position moves by whole rows, since the step is multiplied by the span count. For a
         * backward fling with one span, width 200, position 5, offset -50 and distance 430: the
         * start term is -(-50 + 200) = -150, (-430 - 150) / 200 - 0.5 = -3.4, which truncates to
         * -3, and 1 - 3 = -2, so the target is 3.
         */
        private int computeTargetPosition(int velocity, int offset, int width, int position) {
            final double absVelocity = Math.sqrt(velocity * velocity);
            final double deceleration = -(offset + (velocity > 0 ? 0 : width));
            // Rounds to the nearest row and never returns below 0. For example, with one span,
            // width 200, position 3, offset -50 and a forward distance of 430: (430 + 50) / 200 + 0.5 = 2.9,
            // so the target is 5.
            return velocity > 0 ? Math.max(0,
                    position + getSpanCount() * (int) (((computeDeceleration(absVelocity) + deceleration) / width) + 0.5))
                    : Math.max(0,
                    position + getSpanCount() * (1 + (int) (((-computeDeceleration(absVelocity) + deceleration) / width) - 0.5)));
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, State state,
                                           final int position) {
            // SNAP_TO_ANY scrolls only as far as needed to bring the target into view. The speed
            // is 100 / densityDpi ms per pixel, so at 320 dpi 100 pixels take about 31 ms.
            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override protected int getHorizontalSnapPreference() {return SNAP_TO_ANY;}
                @Override protected int getVerticalSnapPreference() {return SNAP_TO_ANY;}
                @Override public PointF computeScrollVectorForPosition(int targetPosition) {
                    return SnappyLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
                @Override protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return 100f/displayMetrics.densityDpi;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }

        // computes the distance travelled by the fling for the given velocity
        private double computeDeceleration(double initialVelocity) {
            final double l = computeDecelerationTime(initialVelocity);
            final double decelMinusOne = (DECELERATION_RATE)/(DECELERATION_RATE - 1.0);
            final double flingFriction = ViewConfiguration.getScrollFriction() * decelerationScale;
            return (flingFriction * Math.exp(l * decelMinusOne));
        }

        // computes the logarithmic deceleration factor for the given velocity
        private double computeDecelerationTime(double velocity) {
            return Math.log((0.3499999940395355 * Math.abs(velocity)) / (ViewConfiguration.getScrollFriction() * decelerationScale));
        }

        @Override
        public int getSnapPosition() {
            int position = 0;

            if (getChildCount() != 0) {
                View topView = getChildAt(0);
                position = getPosition(topView);

                boolean toEnd = getOrientation() == HORIZONTAL
                        && Math.abs(topView.getLeft()) > topView
                        .getMeasuredWidth() / 2
                        || getOrientation() == VERTICAL
                        && Math.abs(topView.getTop()) > topView
                        .getMeasuredHeight() / 2;

                position += toEnd ? 1 : 0;
            }

            return position;
        }
    }

    public interface SnapPositionCalculator {
        int getFlingSnapPosition(int velocityX, int velocityY);
        int getSnapPosition();
    }
}
