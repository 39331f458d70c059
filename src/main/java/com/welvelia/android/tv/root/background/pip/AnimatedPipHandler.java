/*
 * Drives a picture-in-picture window between full-size, corner and off-screen positions, either
 * following a finger or running on its own. A gesture picks a transition in computeDragBounds,
 * computeProgress turns the finger position into a 0–1 progress, and interpolateRect blends the
 * begin and end rectangles that updateLayout sets. On release, onTouchEnd either plays the rest of
 * the transition or reverses it. The ValueAnimator counts 0 to 500, and each tick pushes
 * interpolated bounds through the base class's updateBounds until the value reaches 500, where the
 * transition settles into an idle state. progressTime is shared by touch and animator, so the
 * animation resumes from where the finger left off.
 */
package com.welvelia.android.tv.root.background.pip;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.root.R;

public class AnimatedPipHandler extends PipTouchHandler2 {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AnimatedPipHandler.class);

    /**
     * Counts 0 to 500 over 500 ms with linear timing, so the animated value also equals the
     * elapsed play time in milliseconds.
     */
    private ValueAnimator animator;
    /**
     * Fraction of the current transition, from 0 to 1, reported to listeners through
     * notifyProgress.
     */
    private float progress;
    /**
     * The same progress on the 0–500 scale; it is the play time to resume from and the mark that
     * animation ticks must pass.
     */
    private int progressTime;
    /**
     * Last tick value and state handled, so a repeated tick is skipped unless the state changed in
     * between.
     */
    private int lastAnimatedValue;
    private AnimationState previousState;

    /**
     * Public, but writing it directly skips the updateLayout and callback steps that setState
     * performs.
     */
    public AnimationState state = AnimationState.UNDEF;

    /**
     * Start and end geometry of the current transition; updateLayout fills these and
     * interpolateRect reads them at any progress.
     */
    int beginWidth;
    int endWidth;
    int beginHeight;
    int endHeight;

    int beginX;
    int endX;
    int beginY;
    int endY;


    /**
     * Idle states are IDLE_MAIN, IDLE_PIP, IDLE_OUT and LANDSCAPE; the transition states are
     * settled into one of them by onAnimatedValue at value 500.
     */
    public static enum AnimationState {

        UNDEF,
        IDLE_MAIN,
        MAIN_TO_PIP,
        IDLE_PIP,
        PIP_TO_MAIN,
        OUT_TO_MAIN,

        PIP_SWIPE_OUT_LEFT,
        PIP_SWIPE_IN_LEFT,
        PIP_SWIPE_OUT_RIGHT,
        PIP_SWIPE_IN_RIGHT,

        IDLE_OUT,

        LANDSCAPE,
        TABLET_MAIN_TO_LANDSCAPE

    }

    public AnimatedPipHandler(Context context) {
        super(context);

        if (animator == null) {
            // animatorListener has a field initializer, which runs before this constructor body,
            // so it is already set when it is registered here.
            animator = ValueAnimator.ofInt(0, 500);
            animator.setDuration(500);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(animatorListener);
        }

    }

    /**
     * A callback implementing this also receives the progress fraction after every bounds change.
     */
    public interface AnimatedPipListener extends PipTouchHandler2.PipCallback {
        void onProgress(float progress);
    }

    public void setState(AnimationState state) {
        // Same-state calls are ignored. updateLayout runs before the callback so the begin and end
        // geometry for the new state is ready before any tick or interpolation uses it.
        if (state != this.state) {
            this.state = state;
            updateLayout();
            if (callback != null) {
                callback.onStateChanged(state);
            }
        }
    }


    private void setProgress(int init) {

        // Example: 125 gives a progress of 0.25.
        progress = init / 500f;
        progressTime = init;

    }

    private ValueAnimator.AnimatorUpdateListener animatorListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int animatedValue = (Integer) animation.getAnimatedValue();
            // Skips duplicate ticks, but a state change lets the same value through again.
            if (lastAnimatedValue != animatedValue || previousState != state) {
                // Idle main and idle PiP never move. Other non-transition states still reach
                // onAnimatedValue, so the tick at 500 resets their progress.
                if (state != AnimationState.IDLE_MAIN && state != AnimationState.IDLE_PIP) {
                    onAnimatedValue(animatedValue);
                }
            }
        }
    };

    private void onAnimatedValue(int animatedValue) {
        lastAnimatedValue = animatedValue;
        previousState = state;


        // Ticks at or below progressTime are ignored, so bounds never move back past what the
        // finger already reached.
        if (animatedValue > progressTime) {
            Rect targetBounds = interpolateRect(animatedValue / 500f);
            setProgress(animatedValue);
            updateBounds(targetBounds);
        }

        // At the final value each transition settles into its idle state, and states without a
        // case keep their state. Every path then reports the stop and rewinds progress to 0 for
        // the next transition.
        if (animatedValue == 500) {
            switch (state) {
                case MAIN_TO_PIP:
                    setState(AnimationState.IDLE_PIP);
                    break;
                case PIP_TO_MAIN:
                    setState(AnimationState.IDLE_MAIN);
                    break;
                case PIP_SWIPE_OUT_LEFT:
                case PIP_SWIPE_OUT_RIGHT:
                    setState(AnimationState.IDLE_OUT);
                    break;
                case PIP_SWIPE_IN_LEFT:
                case PIP_SWIPE_IN_RIGHT:
                    setState(AnimationState.IDLE_PIP);
                    break;
                case OUT_TO_MAIN:
                    setState(AnimationState.IDLE_MAIN);
                    break;
                case TABLET_MAIN_TO_LANDSCAPE:
                    setState(AnimationState.LANDSCAPE);
                    break;
            }
            notifyStopped();
            setProgress(0);
        }

    }


    /**
     * Turns a requested idle destination into the transition that leads there from the current
     * state; for example, IDLE_MAIN asking for IDLE_PIP becomes MAIN_TO_PIP. Pairs without a
     * mapping, such as IDLE_PIP asking for LANDSCAPE, are set directly. LANDSCAPE is reached
     * through an animated transition from main only on tablets.
     */
    public void requestState(AnimationState to) {

        if (state != to) {
            switch (state) {
                case IDLE_MAIN:
                    switch (to) {
                        case IDLE_PIP:
                            to = AnimatedPipHandler.AnimationState.MAIN_TO_PIP;
                            break;
                        case LANDSCAPE:
                            if (SystemBarPadding.isTablet(context)) {
                                to = AnimationState.TABLET_MAIN_TO_LANDSCAPE;
                            }
                            break;
                    }
                    break;
                case IDLE_PIP:
                    switch (to) {
                        case IDLE_MAIN:
                            to = AnimatedPipHandler.AnimationState.PIP_TO_MAIN;
                            break;
                    }
                    break;
                case IDLE_OUT:
                    // falls through to the landscape handling
                case LANDSCAPE:
                    switch (to) {
                        case IDLE_PIP:
                            to = AnimatedPipHandler.AnimationState.MAIN_TO_PIP;
                            break;
                    }
                    break;
            }


            // When to is still an idle state, ticks for IDLE_MAIN and IDLE_PIP are skipped and
            // other states get the unchanged start rectangle from the default layout.
            setState(to);

            startAnimation();

        }

    }


    /**
     * start() begins from value 0 and setCurrentPlayTime then seeks to progressTime. A progress of
     * 0.4 (200) therefore resumes with 300 ms left.
     */
    public void startAnimation() {
        if (animator != null) {
            animator.start();
            animator.setCurrentPlayTime(progressTime);
        }
    }


    /**
     * Mirrors the progress and swaps to the opposite transition so the window keeps its place and
     * runs back. Releasing MAIN_TO_PIP at 75 gives PIP_TO_MAIN at 425, which is 15% from the main
     * layout, and plays the last 75 ms. States other than the four listed only get the mirrored
     * progress and no animation.
     */
    private void reverseAnimation() {
        setProgress(500 - progressTime);

        if (state == AnimationState.MAIN_TO_PIP) {
            setState(AnimationState.PIP_TO_MAIN);
            startAnimation();
        } else if (state == AnimationState.PIP_TO_MAIN) {
            setState(AnimationState.MAIN_TO_PIP);
            startAnimation();
        } else if (state == AnimationState.PIP_SWIPE_OUT_LEFT) {
            setState(AnimationState.PIP_SWIPE_IN_LEFT);
            startAnimation();
        } else if (state == AnimationState.PIP_SWIPE_OUT_RIGHT) {
            setState(AnimationState.PIP_SWIPE_IN_RIGHT);
            startAnimation();
        }
    }


    @Override
    public void updateLayout() {

        // Only the size of this corner rectangle is used; positions are recomputed from the
        // container size and the padding resources.
        Rect fullBounds = computePipRect(context, aspectRatio);

        boolean isTablet = SystemBarPadding.isTablet(context);

        switch (state) {
            case MAIN_TO_PIP:
                // The main layout spans the container width, or adjustedWidth on tablets, with
                // height taken from the aspect ratio: 1080 wide at 16:9 gives 607.
                beginWidth = isTablet ? adjustedWidth : containerWidth;
                endWidth = fullBounds.width();
                beginHeight = (int)(beginWidth / aspectRatio);
                endHeight = fullBounds.height();
                beginX = 0;
                // The end position pins the corner window to the bottom-right, inset by the
                // padding resources.
                endX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                beginY = 0;
                endY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                break;
            case PIP_TO_MAIN:
                beginWidth = fullBounds.width();
                endWidth = isTablet ? adjustedWidth : containerWidth;
                beginHeight = fullBounds.height();
                endHeight = (int)(endWidth / aspectRatio);
                beginX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                endX = 0;
                beginY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                endY = 0;
                break;
            // Swipes keep the corner size and y and move x from the corner slot to just past the
            // left edge (-width) or to the right edge (containerWidth). The swipe-in cases run the
            // same paths backwards.
            case PIP_SWIPE_OUT_LEFT:
                beginWidth = fullBounds.width();
                endWidth = fullBounds.width();
                beginHeight = fullBounds.height();
                endHeight = fullBounds.height();
                beginX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                endX = 0 - (fullBounds.width());
                beginY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                endY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                break;
            case PIP_SWIPE_OUT_RIGHT:
                beginWidth = fullBounds.width();
                endWidth = fullBounds.width();
                beginHeight = fullBounds.height();
                endHeight = fullBounds.height();
                beginX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                endX = containerWidth;
                beginY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                endY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                break;
            case PIP_SWIPE_IN_LEFT:
                beginWidth = fullBounds.width();
                endWidth = fullBounds.width();
                beginHeight = fullBounds.height();
                endHeight = fullBounds.height();
                beginX = 0 - (fullBounds.width());
                endX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                beginY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                endY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                break;
            case PIP_SWIPE_IN_RIGHT:
                beginWidth = fullBounds.width();
                endWidth = fullBounds.width();
                beginHeight = fullBounds.height();
                endHeight = fullBounds.height();
                beginX = containerWidth;
                endX = containerWidth - fullBounds.width() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_right);
                beginY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                endY = containerHeight - fullBounds.height() - context.getResources().getDimensionPixelSize(R.dimen.pip_padding_bottom);
                break;


            // Grows from the tablet main width to the full container width, anchored at the
            // top-left.
            case TABLET_MAIN_TO_LANDSCAPE:
                beginWidth = adjustedWidth;
                beginHeight = (int)(beginWidth / aspectRatio);
                beginX = 0;
                beginY = 0;

                endWidth = containerWidth;
                endHeight = (int)(endWidth / aspectRatio);
                endX = beginX;
                endY = beginY;
                break;

            // Begin equals end here, so interpolation returns the size and position recorded at
            // initialize for any progress.
            default:
                beginWidth = startWidth;
                endWidth = startWidth;
                beginHeight = startHeight;
                endHeight = startHeight;
                beginX = startX;
                endX = startX;
                beginY = startY;
                endY = startY;
                break;
        }

    }


    @Override
    public void notifyProgress() {
        if (callback != null && callback instanceof AnimatedPipListener) {
            ((AnimatedPipListener)callback).onProgress(progress);
        }
    }




    @Override
    public Rect computeDragBounds(MotionEvent touchMove) {
        // Runs on every move, but onStarted is reported only once per gesture because
        // notifyStarted advances touchState.
        notifyStarted();

        Rect result = null;

        int rawX = (int)touchMove.getRawX();
        int rawY = (int)touchMove.getRawY();

        // Offsets from the touch-down point, in screen coordinates.
        int diffX = rawX - touchDownRawX;
        int diffY = rawY - touchDownRawY;


        switch (state) {

            case IDLE_MAIN:
                // A downward drag from the main layout starts MAIN_TO_PIP. This move returns null,
                // so the window stays put until the next move computes a progress.
                if (diffY>0) {
                    setState(AnimationState.MAIN_TO_PIP);
                }
                break;

            case IDLE_PIP:
                // Within 10 px of touch-down nothing happens. Past that, a mostly horizontal move
                // starts a swipe-out to that side, and anything else, ties included, goes back to
                // main. For example, diffX 30 and diffY -12 swipe right, while diffX 5 and diffY
                // -20 start PIP_TO_MAIN.
                if (Math.abs(diffX) > 10 || Math.abs(diffY) > 10) {
                    if (diffX > 0 && Math.abs(diffY) < diffX) {
                        setState(AnimationState.PIP_SWIPE_OUT_RIGHT);
                    } else if (diffX < 0 && Math.abs(diffY) < Math.abs(diffX)) {
                        setState(AnimationState.PIP_SWIPE_OUT_LEFT);
                    } else {
                        setState(AnimationState.PIP_TO_MAIN);
                    }
                }
                break;

            default:
                // Only single-finger moves drive a transition. The progress is stored so that a
                // release or the animator continues from here.
                if (touchMove.getPointerCount() == 1) {
                    try {
                        float pc = computeProgress(rawX, rawY);
                        setProgress((int) (pc * 500f));
                        result = interpolateRect(pc);
                    } catch (PipException e) {
                        // not in an animating state: no bounds to apply
                    }
                }
                break;



        }

        return result;
    }


    /**
     * Linear blend of position and size, with each term truncated to int separately; at 0.5, with
     * x going from 0 to 700, the left edge is 350.
     */
    protected Rect interpolateRect(float percentage) {
        Rect result = new Rect();
        result.left = beginX + (int)((endX - beginX) * percentage);
        result.top = beginY + (int)((endY - beginY) * percentage);
        result.right = result.left + beginWidth + (int)((endWidth - beginWidth) * percentage);
        result.bottom = result.top + beginHeight + (int)((endHeight - beginHeight) * percentage);

        return result;
    }


    @Override
    public Rect computeBounds(int originX, int originY, int width, int height) {
        // A zero size falls back to pipWidth at 16:9; otherwise the rectangle passes through
        // unchanged.
        if (width == 0 || height == 0) {
            width = (int) (pipWidth);
            height = (int) (pipWidth/ (16f/9f));
        }

        return new Rect(originX, originY, (originX + width), (originY + height));


    }


    @Override
    public void onTouchEnd(MotionEvent touchUp) {

        try {
            // Released past 20%, the transition plays forward to its end; at 20% or less it is
            // reversed back to where it began.
            float pc = computeProgress((int)touchUp.getRawX(), (int)touchUp.getRawY());
            setProgress((int)(pc * 500f));
            if (pc > 0.2f) {
                startAnimation();
            } else {
                reverseAnimation();
            }
        } catch (PipException e) {
            // States without a progress formula, such as after a tap that never crossed the swipe
            // threshold, just end the gesture.
            notifyStopped();
        }

    }

    /**
     * Maps a finger position to the fraction of the distance to travel from the touch-down point;
     * movement in the wrong direction leaves 0.
     */
    public float computeProgress(int rawX, int rawY) throws PipException {

        float result = 0f;

        switch (state) {

            case MAIN_TO_PIP:
                if (rawY > touchDownRawY) {
                    // Measured down toward the bottom edge: with touch-down at 400 in a 1920
                    // container and the finger at 700, the result is 300/1520, about 0.20.
                    result = (rawY - touchDownRawY) / ((float)containerHeight - touchDownRawY);
                }
                break;
            case PIP_TO_MAIN:
                if (touchDownRawY > rawY) {
                    // Measured up toward the top: touch-down at 1600 and the finger at 800 give
                    // 0.5.
                    result = (touchDownRawY - rawY) / (float)touchDownRawY;
                }
                break;

            case PIP_SWIPE_OUT_LEFT:

                if (rawX < touchDownRawX) {
                    // Measured toward the left edge, relative to the touch-down x.
                    result = (touchDownRawX - rawX) / ((float)touchDownRawX - 0);
                }

                break;


            case PIP_SWIPE_OUT_RIGHT:

                if (rawX > touchDownRawX) {
                    // Measured toward the right edge, relative to the distance left from
                    // touch-down to the container width.
                    result = (rawX - touchDownRawX) / ((float)containerWidth - touchDownRawX);
                }

                break;

            default:
                // Idle and swipe-in states have no formula, and callers treat the exception as no
                // progress.
                throw new PipException("Not in an known animation state " + state.name());

        }

        return result;

    }


}
