/*
 * Builds one-shot view animations: alpha fades tied to visibility changes, a scale up to full
 * size, and a combined scale-and-fade exit. Durations come from two theme integer resources, one
 * for entry animations and one for fade-outs. fadeIn and fadeOut attach a VisibilityListener that
 * changes the view's visibility and clickability around the fade. The create methods attach no
 * listener, so visibility is left to the caller. Each method only builds the animation; starting
 * it is up to the caller.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.welvelia.android.theme.R;

public class AnimationHelper {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AnimationHelper.class);


    /**
     * Returns null for a null view, so callers must check before starting it. Fill-after keeps the
     * view at full alpha once the animation ends.
     */
    public static Animation fadeIn(View v) {
        Animation anim = null;
        if (v != null) {
            anim = new AlphaAnimation(0.0f, 1.0f);

            anim.setDuration(v.getContext().getResources().getInteger(R.integer.theme_animator_duration));
            anim.setFillAfter(true);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new VisibilityListener(v, true));
        }

        return anim;
    }

    /**
     * Uses the separate fade-out duration. The listener hides the view only at the end, so the
     * view stays on screen while it fades.
     */
    public static Animation fadeOut(View v) {
        Animation anim = null;
        if ( v != null ) {

            anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(v.getContext().getResources().getInteger(R.integer.theme_animator_fadeout_duration));
            anim.setFillAfter(true);
            anim.setRepeatCount(0);
            anim.setAnimationListener(new VisibilityListener(v, false));
        }

        return anim;
    }



    /**
     * Scales from the given factors up to 1.0 around the absolute pivot (x, y), measured in the
     * view's own pixels. For example, fromX 0.5 grows the view from half width to full width.
     */
    public static Animation createScale(Context context, int x, int y, float fromX, float fromY) {
        Animation anim;
        anim = new ScaleAnimation(fromX, 1.0f, fromY, 1.0f, Animation.ABSOLUTE, x, Animation.ABSOLUTE, y);
        anim.setInterpolator(context, android.R.anim.linear_interpolator);
        anim.setDuration(context.getResources().getInteger(R.integer.theme_animator_duration));
        anim.setFillAfter(true);
        anim.setRepeatCount(0);

        return anim;
    }

    public static Animation createFadeOut(Context context) {
        Animation anim;
        anim = new AlphaAnimation(1, 0);
        anim.setDuration(context.getResources().getInteger(R.integer.theme_animator_duration));
        anim.setRepeatCount(0);
        return anim;
    }

    /**
     * The AnimationSet applies one linear interpolator and the fade-out duration to both children.
     * Here pivotX and pivotY serve as the end scale factors, while x and y are the absolute pivot
     * point.
     */
    public static Animation createScaleFadeOut(Context context, int x, int y, float pivotX, float pivotY) {
        Animation anim;
        AnimationSet set = new AnimationSet(true);

        Animation alpha = new AlphaAnimation(1.0f, 0.0f);
        set.addAnimation(alpha);

        Animation scale = new ScaleAnimation(1.0f, pivotX, 1.0f, pivotY, Animation.ABSOLUTE, x, Animation.ABSOLUTE, y);
        set.addAnimation(scale);

        set.setFillEnabled(true);
        set.setInterpolator(context, android.R.anim.linear_interpolator);
        set.setDuration(context.getResources().getInteger(R.integer.theme_animator_fadeout_duration));
        set.setFillAfter(true);
        set.setRepeatCount(0);
        anim = set;

        return anim;
    }



    /**
     * showing selects the behaviour. With true, the view becomes visible and clickable at start.
     * With false, clicks are blocked at start and the view is set GONE at the end, so a fading
     * view cannot be tapped.
     */
    public static class VisibilityListener implements Animation.AnimationListener {

        protected final View view;
        protected final boolean showing;

        public VisibilityListener(View v, boolean view){
            this.view = v;
            this.showing = view;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            if ( view != null ) {
                if ( showing ) {
                    view.setVisibility(View.VISIBLE);
                    view.setClickable(true);
                }
                else {
                    view.setClickable(false);
                }
            }

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if ( !showing && view != null) {
                view.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
