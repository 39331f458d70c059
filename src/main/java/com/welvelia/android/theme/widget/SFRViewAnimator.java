package com.welvelia.android.theme.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.animation.Rotate3dAnimation;
import com.welvelia.android.theme.helper.AnimationHelper;

/**
 * SFRViewAnimator, based on ViewAnimator class
 *
 * Features added :
 *  - add in/out animations to childs on first display (if animateFirstView == true)
 *  - fade in / out
 *  - scale animations
 */
public class SFRViewAnimator extends FrameLayout {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SFRViewAnimator.class);

    // FIXME is all this boolean necessary ?
    int displayedChild = 0;
    /**
     * Stays true until a child has been shown once. While it is true, showChild animates only when
     * animateFirstView is set. Removing every child sets it back to true.
     */
    boolean firstDisplay = true;
    boolean animateFirstView = false;

    /**
     * These instances are shared by every transition. Null means the child is shown or hidden at
     * once, with no animation.
     */
    Animation inAnimation;
    Animation outAnimation;

    private Animation fadeInAnimation = null;
    private Animation fadeOutAnimation = null;

    /**
     * Both are set at the start of each transition. The flip and scale listeners read them later,
     * so a callback always acts on the views of the latest transition.
     */
    View previousView;
    View currentView;
    Rotate3dAnimation flipOutToBack;
    Rotate3dAnimation flipInFromBack;
    Rotate3dAnimation flipOutToFront;
    Rotate3dAnimation flipInFromFront;

    final FlipListener flipListener = new FlipListener();

    /**
     * Set by setScaleRect and read only when setModeAnim(7) or setModeAnim(8) builds its
     * animation. Call setScaleRect before selecting those modes.
     */
    private int scalePivotX = 0;
    private int scalePivotY = 0;
    private float scaleX = 0;
    private float scaleY = 0;

    private final ViewSwitchListener inListener = new ViewSwitchListener(true);
    private final ViewSwitchListener outListener = new ViewSwitchListener(false);

    private Animation slideInLeft;
    private Animation slideOutLeft;
    private Animation slideInRight;
    private Animation slideOutRight;


    public SFRViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        slideInLeft = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_in_left);
        slideOutLeft = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_out_left);
        slideInRight = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_in_right);
        slideOutRight = AnimationUtils.loadAnimation(context, R.anim.theme_animator_slide_out_right);

        // Mode 0 falls to the default branch, so no in or out animation is used.
        setModeAnim(0);
    }

    public SFRViewAnimator(Context context) {
        this(context, null);
    }

    /**
     * 1 slides left, 2 slides right, 3 flips to the back, 4 flips to the front, 5 fades in only, 6
     * fades out only, 7 scales in with a fade out, 8 scales out. Any other value turns animation
     * off.
     */
    public void setModeAnim(final int mode_anim) {
        switch (mode_anim) {
            case 1:
                setInAnimation(slideInLeft);
                setOutAnimation(slideOutLeft);
                break;

            case 2:
                setInAnimation(slideInRight);
                setOutAnimation(slideOutRight);
                break;

            case 3:
                // Built once and reused. Each half lasts half the theme duration, so a 400 ms
                // resource gives two 200 ms halves.
                if (flipOutToBack == null) {
                    Resources res = getContext().getResources();
                    final int duration = res.getInteger(R.integer.theme_animator_duration) / 2;

                    this.flipOutToBack = new Rotate3dAnimation(
                            0, 0, 0, -90, 0, 0,
                            Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    this.flipOutToBack.setDuration(duration);
                    // fillAfter holds the outgoing view at its end frame until FlipListener hides
                    // it.
                    this.flipOutToBack.setFillAfter(true);
                    this.flipOutToBack.setInterpolator(new AccelerateDecelerateInterpolator());
                    // Only the outgoing half has the listener. When it ends, the listener starts
                    // the incoming half.
                    this.flipOutToBack.setAnimationListener(flipListener);

                    this.flipInFromBack = new Rotate3dAnimation(
                            0, 0, 90, 0, 0, 0,
                            Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    this.flipInFromBack.setDuration(duration);
                    this.flipInFromBack.setFillAfter(true);
                    this.flipInFromBack.setInterpolator(new AccelerateDecelerateInterpolator());
                }

                // There is no in animation of its own. FlipListener plays flipInFromBack on the
                // incoming view after the first half.
                setInAnimation(null);
                setOutAnimation(flipOutToBack);
                break;

            case 4:
                if (flipOutToFront == null) {
                    Resources res = getContext().getResources();
                    final int duration = res.getInteger(R.integer.theme_animator_duration) / 2;

                    this.flipOutToFront = new Rotate3dAnimation(
                            0, 0, 0, 90, 0, 0,
                            Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    this.flipOutToFront.setDuration(duration);
                    this.flipOutToFront.setFillAfter(true);
                    this.flipOutToFront.setInterpolator(new AccelerateDecelerateInterpolator());
                    this.flipOutToFront.setAnimationListener(flipListener);

                    this.flipInFromFront = new Rotate3dAnimation(
                            0, 0, -90, 0f, 0f, 0f,
                            Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
                    this.flipInFromFront.setDuration(duration);
                    this.flipInFromFront.setFillAfter(true);
                    this.flipInFromFront.setInterpolator(new AccelerateDecelerateInterpolator());
                }

                setInAnimation(null);
                setOutAnimation(flipOutToFront);
                break;

            case 5:
                setInAnimation(getFadeInAnimation());
                setOutAnimation(null);
                break;

            case 6:
                setInAnimation(null);
                setOutAnimation(getFadeOutAnimation());
                break;

            case 7:
                // The scale values are copied now, so a later setScaleRect does not change an
                // animation that is already selected. Each call creates a new animation.
                setInAnimation(createScaleInAnimation(scalePivotX, scalePivotY, scaleX, scaleY));
                setOutAnimation(AnimationHelper.createFadeOut(getContext()));
                break;

            case 8:
                setInAnimation(null);
                setOutAnimation(createScaleOutAnimation(scalePivotX, scalePivotY, scaleX, scaleY));
                break;

            default:
                setInAnimation(null);
                setOutAnimation(null);
                break;
        }
    }

    /**
     * set scaleRect for scale animation
     * @param rect scale rect to center to return to
     */
    public void setScaleRect(Rect rect) {
        // Each scale factor is the rect size divided by this view's size. For example, a 200 px
        // wide rect in a 1000 px wide view gives scaleX 0.2. The view must already be laid out
        // with a nonzero size.
        scaleX = (rect.right - rect.left) * 1f / getWidth();
        scaleY = (rect.bottom - rect.top) * 1f / getHeight();

        // The pivot is the point that stays fixed while scaling, so the view's top-left lands on
        // the rect's top-left: p = left / (1 - s). With left 100 and s 0.2, the pivot is 125,
        // because 125 - 0.2 * 125 = 100. A rect as wide or as tall as the view gives s = 1.
        scalePivotX = (int) (rect.left / (1f - scaleX));
        scalePivotY = (int) (rect.top / (1f - scaleY));
    }

    /**
     * @param whichChild the index of the child to be displayed.
     */
    public void setDisplayedChild(int whichChild) {
        // The index wraps around. With 3 children, 3 becomes 0 and -1 becomes 2.
        displayedChild = whichChild;
        if (whichChild >= getChildCount()) {
            displayedChild = 0;
        } else if (whichChild < 0) {
            displayedChild = getChildCount() - 1;
        }
        // Focus is read before showChild, because hiding the old child drops its focus.
        boolean hasFocus = getFocusedChild() != null;
        // This will clear old focus if we had it
        showChild(displayedChild);
        if (hasFocus) {
            // Try to retake focus if we had it
            requestFocus(FOCUS_FORWARD);
        }
    }

    /**
     * @return The index of the child that is currently displayed by the ViewAnimator.
     */
    public int getDisplayedChild() {
        return displayedChild;
    }

    /**
     * Shows the child at the given index and hides the others, animating them if requested.
     */
    void transitionToChild(int childIndex, boolean animate) {
        // currentView comes from displayedChild, not childIndex, so displayedChild must be updated
        // before this is called.
        previousView = currentView;
        currentView = getCurrentView();

        int count = getChildCount();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (i == childIndex) {
                if (animate && inAnimation != null) {
                    child.startAnimation(inAnimation);
                } else {
                    child.clearAnimation();
                }
                // For a flip, the incoming child stays GONE until the first half ends. On the
                // first transition previousView is null, so the child is shown at once.
                if (previousView != null && previousView != child && previousView.getParent() == this &&
                        animate && outAnimation != null &&
                        (outAnimation == flipOutToFront || outAnimation == flipOutToBack)) {
                    // the flip listener shows the destination view once the first half ends
                    child.setVisibility(GONE);
                } else {
                    child.setVisibility(VISIBLE);
                }
                firstDisplay = false;
            } else {
                if (previousView == child && outAnimation != null &&
                        (outAnimation == flipOutToFront || outAnimation == flipOutToBack)) {
                    // set visible now or we don't see animation
                    child.setVisibility(VISIBLE);
                }
                // Only a visible child can animate out. A GONE child still draws while it
                // animates, so only a flipping child is left VISIBLE here for the flip listener.
                if (animate && outAnimation != null && child.getVisibility() == VISIBLE) {
                    child.startAnimation(outAnimation);
                    if (outAnimation != flipOutToFront && outAnimation != flipOutToBack) {
                        child.setVisibility(GONE);
                    }
                } else {
                    child.clearAnimation();
                    child.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Shows only the specified child.
     */
    void showChild(int childIndex) {
        // Animates every transition except the first one, unless animateFirstView is set.
        transitionToChild(childIndex, !firstDisplay || animateFirstView);
    }

    /**
     * Adds a view during layout with the given child index
     * and makes it visible only if it is the only child.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // The first child added is shown, and every later child starts hidden.
        if (getChildCount() == 1) {
            child.setVisibility(View.VISIBLE);
        } else {
            child.setVisibility(View.GONE);
        }
        // Shift displays index if needed
        if (index >= 0 && displayedChild >= index) {
            // An insert at or before the displayed index shifts the index by one, so the same
            // child stays displayed. Appending with index -1 never shifts it. This call also runs
            // a transition.
            setDisplayedChild(displayedChild + 1);
        }
    }

    /**
     * Removes all views in the layout.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        displayedChild = 0;
        // Resets to the first-display state, so the next child shown is not animated unless
        // animateFirstView is set.
        firstDisplay = true;
    }

    /**
     * Removes the specified view from the layout.
     */
    @Override
    public void removeView(View view) {
        // A view that is not a child of this layout is ignored.
        final int index = indexOfChild(view);
        if (index >= 0) {
            removeViewAt(index);
        }
    }

    /**
     * Removes a view at the specified position in the layout. If the displayed index is now
     * out of range, the last view is displayed; if the view being removed was the current
     * view, the view now at that index is displayed.
     */
    @Override
    public void removeViewAt(int index) {
        super.removeViewAt(index);
        int childCount = getChildCount();
        if (childCount == 0) {
            displayedChild = 0;
            firstDisplay = true;
        } else if (displayedChild >= childCount) {
            setDisplayedChild(childCount - 1);
        } else if (displayedChild == index) {
            // The displayed child was removed, so the child that moved into its index is shown.
            setDisplayedChild(displayedChild);
        }
    }

    /**
     * Removes the specified view from the layout.
     */
    @Override
    public void removeViewInLayout(View view) {
        // Goes through removeView so the displayed index is kept in step for in-layout removals as
        // well.
        removeView(view);
    }

    /**
     * Removes a range of views from the layout. If the currently displayed child is
     * within the range of removed views, this method will pick another child to be
     * displayed.
     */
    @Override
    public void removeViews(int start, int count) {
        super.removeViews(start, count);
        if (getChildCount() == 0) {
            displayedChild = 0;
            firstDisplay = true;
        } else if (displayedChild >= start && displayedChild < start + count) {
            // The same index now refers to the next surviving child. If it is past the end,
            // setDisplayedChild wraps it to 0. For example, with 5 children showing index 4,
            // removing 3..4 leaves 3 children and shows child 0.
            setDisplayedChild(displayedChild);
        }
    }

    /**
     * Removes a range of views from the layout. If the currently displayed child is
     * within the range of removed views, this method will pick another child to be
     * displayed.
     */
    @Override
    public void removeViewsInLayout(int start, int count) {
        removeViews(start, count);
    }

    /**
     * Returns the View corresponding to the currently displayed child.
     */
    public View getCurrentView() {
        // Returns null when there are no children.
        return getChildAt(displayedChild);
    }

    /**
     * Returns the current animation used to animate a View that enters the screen.
     */
    public Animation getInAnimation() {
        return inAnimation;
    }

    /**
     * Specifies the animation used to animate a View that enters the screen.
     */
    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    /**
     * Returns the current animation used to animate a View that exits the screen.
     */
    public Animation getOutAnimation() {
        return outAnimation;
    }

    /**
     * Specifies the animation used to animate a View that exit the screen.
     */
    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public void setAnimateFirstView(boolean animate) {
        animateFirstView = animate;
    }

    /** {@inheritDoc} */
    @Override
    public int getBaseline() {
        // Baseline alignment follows the displayed child.
        return getCurrentView() != null ? getCurrentView().getBaseline() : super.getBaseline();
    }


    public final Animation getFadeInAnimation() {
        if (fadeInAnimation == null) {
            fadeInAnimation = AnimationHelper.fadeIn(this);
            fadeInAnimation.setAnimationListener(new RemoveViewsListener(this, true));
        }
        return fadeInAnimation;
    }

    /**
     * Created once. When it ends, RemoveViewsListener removes every child of this animator, which
     * also resets displayedChild and firstDisplay.
     */
    public final Animation getFadeOutAnimation() {
        if (fadeOutAnimation == null) {
            fadeOutAnimation = AnimationHelper.fadeOut(this);
            fadeOutAnimation.setAnimationListener(new RemoveViewsListener(this, false));
        }
        return fadeOutAnimation;
    }

    /**
     * A new animation is built on each call. inListener makes currentView visible and clickable
     * when it starts.
     */
    public final Animation createScaleInAnimation(final int pivotX, final int pivotY,
                                                  final float cropScaleX, final float cropScaleY) {
        final Animation scale = AnimationHelper.createScale(getContext(),
            pivotX, pivotY, cropScaleX, cropScaleY);

        scale.setAnimationListener(inListener);

        return scale;
    }


    public final Animation createScaleOutAnimation(final int pivotX, final int pivotY,
                                                   final float cropScaleX, final float cropScaleY) {

        final Animation scale = AnimationHelper.createScaleFadeOut(getContext(),
            pivotX, pivotY, cropScaleX, cropScaleY);
        scale.setAnimationListener(outListener);

        return scale;
    }

    /**
     * The in variant shows currentView and makes it clickable at start. The out variant makes
     * previousView unclickable at start and GONE at the end. One instance of each is shared by all
     * scale animations.
     */
    final class ViewSwitchListener implements Animation.AnimationListener {
        protected final boolean isInAnimation;

        public ViewSwitchListener(boolean isInAnimation) {
            this.isInAnimation = isInAnimation;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if (isInAnimation) {
                if (currentView != null) {
                    currentView.setVisibility(View.VISIBLE);
                    currentView.setClickable(true);
                }
            } else {
                // View is going to be hidden
                if (previousView != null) {
                    previousView.setClickable(false);
                }
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (!isInAnimation) {
                // View is now switched out
                if (previousView != null) {
                    previousView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }


    final class RemoveViewsListener extends AnimationHelper.VisibilityListener {
        public RemoveViewsListener(final View view, final boolean showing) {
            super(view, showing);
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            super.onAnimationEnd(animation);

            // view is always this animator, since it is only constructed with this, so the cast
            // holds.
            if (!showing) {
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    // <editor-fold desc="Flip animator feature">
    final class FlipListener implements Animation.AnimationListener {

        /**
         * currentView is set in transitionToChild before the out half starts, so it is non-null
         * here. The destination is revealed, the old view hidden, and then the matching second
         * half is played on the destination.
         */
        public void onAnimationEnd(Animation animation) {
            if ((animation == flipOutToBack) || (animation == flipOutToFront)) {
                // first half done: show the destination view and play the second half on it
                currentView.setVisibility(View.VISIBLE);
                if (previousView != null) {
                    previousView.setVisibility(View.GONE);
                }
                if (animation == flipOutToBack) {
                    currentView.startAnimation(flipInFromBack);
                } else {
                    currentView.startAnimation(flipInFromFront);
                }
            }
        }

        public void onAnimationRepeat(Animation animation) {
        }

        /**
         * At the start of the first half only the outgoing view is shown. The destination stays
         * hidden until the rotation ends.
         */
        public void onAnimationStart(Animation animation) {
            if ((animation == flipOutToBack) || (animation == flipOutToFront)) {
                if (previousView != null) {
                    previousView.setVisibility(View.VISIBLE);
                }
                currentView.setVisibility(View.GONE);
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Accessibility">
    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        // Reported as the platform ViewAnimator so accessibility services treat it as that class.
        event.setClassName(ViewAnimator.class.getName());
    }

    /**
     * {@inheritDoc}
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(ViewAnimator.class.getName());
    }
    // </editor-fold>
}
