/*
 * Sets an SFRViewAnimator's animation mode from keys stored in a Bundle, and copies or strips
 * those keys. addViewIfNeeded swaps a view into the animator and reports whether the view was not
 * already a child. That result is passed as makeVisible to applyAnimationState, which then forces
 * mode 0. Otherwise the mode comes from flags and an animation type read from the saved state, and
 * slideBundle is what writes that type. copyAnimationState and removeAnimationState work on the
 * same seven keys, so restored state keeps only those keys and saved state drops them.
 */
package com.welvelia.android.theme.common.view.animation;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.welvelia.android.theme.widget.SFRViewAnimator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnimatorHelper {

    private static final Logger LOG = LoggerFactory.getLogger(AnimatorHelper.class);

    /**
     * Called by applyAnimationState only when the stored animation type is 1 and a callback is
     * given, so the implementer picks the mode from the reverse flag in place of setAnimationMode.
     */
    public static interface AnimationCallback {
        void onAnimate(SFRViewAnimator animator, boolean reverse);
    }

    public static class SlideAnimationHelper {

        public static Bundle slideBundle(Bundle data) {
            // Stores type 2, which applyAnimationState maps to mode 5 when no slide or fade flag
            // is set and makeVisible is false.
            return putAnimationType(data, 2);
        }
    }

    /**
     * Writes into the given Bundle and returns that same instance, so data must be non-null and
     * the caller's bundle is changed.
     */
    private static Bundle putAnimationType(Bundle data, int animationType) {
        data.putInt("vlh_bki_anim", animationType);
        return data;
    }

    public static boolean addViewIfNeeded(SFRViewAnimator viewAnimator, View view) {
        boolean makeVisible = false;
        // Adding view to animator
        final int screens = viewAnimator.getChildCount();
        // A view that is already a child leaves the animator untouched and returns false.
        if (view.getParent() != viewAnimator) {
            if (view.getParent() == null) {
                viewAnimator.clearDisappearingChildren();
                viewAnimator.addView(view);
                viewAnimator.setDisplayedChild(screens);
                viewAnimator.removeViews(0, screens);
                makeVisible = true;
            } else {
                // View already attached to another parent
                makeVisible = true;
            }
        }
        return makeVisible;
    }

    public static void applyAnimationState(SFRViewAnimator finalAnimator, Bundle savedState, boolean makeVisible, AnimationCallback callback) {
        final Rect r = new Rect();
        final boolean reverse;
        final boolean cancelAnimation;
        final boolean slideDirection;
        final boolean fadeAnimation;
        final int animType;
        // A null state behaves like an empty one: every flag is false and the type is 1, which
        // leads to the callback or to setAnimationMode.
        if (savedState != null) {
            reverse = savedState.getBoolean("loading_view_back", false);
            cancelAnimation = savedState.getBoolean("BZS.WA", false);
            slideDirection = savedState.getBoolean("PVC.SIA", false);
            r.left = savedState.getInt("PVC.SRL", 0);
            r.right = savedState.getInt("PVC.SRR", 0);
            r.top = savedState.getInt("PVC.SRT", 0);
            r.bottom = savedState.getInt("PVC.SRB", 0);
            fadeAnimation = savedState.getBoolean("PVC.FIA", false);
            animType = savedState.getInt("vlh_bki_anim", 1);
        } else {
            reverse = cancelAnimation = slideDirection = fadeAnimation = false;
            animType = 1;
        }
        // Precedence is makeVisible or the cancel flag first, then the slide flag, then the fade
        // flag, and only then the stored type.
        if (makeVisible || cancelAnimation) {
            // View newly added or animation disabled: no need to animate
            finalAnimator.setModeAnim(0);
        } else {
            // The rect built from the four stored edges, each 0 when missing, is applied before
            // the slide, fade or type choice is made.
            finalAnimator.setScaleRect(r);
            if (slideDirection) {
                // The slide flag picks 8 or 7 by the reverse flag, the same pair that type 4
                // selects.
                finalAnimator.setModeAnim(reverse ? 8 : 7);
            } else if (fadeAnimation) {
                finalAnimator.setModeAnim(5);
            } else {
                // A type outside 0 to 4 matches no case, so setModeAnim is not called and the
                // animator keeps its current mode.
                switch (animType) {
                    case 0:
                        finalAnimator.setModeAnim(0);
                        break;
                    case 1:
                        if (callback != null) {
                            callback.onAnimate(finalAnimator, reverse);
                        } else {
                            setAnimationMode(finalAnimator, reverse);
                        }
                        break;
                    case 2:
                        finalAnimator.setModeAnim(5);
                        break;
                    case 3:
                        if (reverse) {
                            finalAnimator.setModeAnim(4);
                        } else {
                            finalAnimator.setModeAnim(3);
                        }
                        break;
                    case 4:
                        finalAnimator.setScaleRect(r);
                        if (reverse) {
                            finalAnimator.setModeAnim(8);
                        } else {
                            finalAnimator.setModeAnim(7);
                        }
                        break;
                }
            }

        }
    }

    /**
     * Makes the same choice as BaseAnimationCallback.onAnimate: 2 when reverse, else 1.
     */
    public static void setAnimationMode(SFRViewAnimator finalAnimator, boolean reverse) {
        if (reverse) {
            finalAnimator.setModeAnim(2);
        } else {
            finalAnimator.setModeAnim(1);
        }
    }

    /**
     * Returns a new Bundle holding only the seven animation keys present in the input, and an
     * empty Bundle for null input. The reverse and cancel keys that applyAnimationState reads are
     * not copied, so a copied bundle reads both as false.
     */
    public static Bundle copyAnimationState(Bundle bundle) {
        // View animation state
        final Bundle copy = new Bundle();
        if (bundle != null) {
            // The presence check keeps absent keys absent, so readers fall back to their own
            // defaults, such as type 1, instead of a copied false or 0.
            if (bundle.get("PVC.SIA") != null) {
                copy.putBoolean("PVC.SIA", bundle.getBoolean("PVC.SIA"));
            }
            if (bundle.get("PVC.SRB") != null) {
                copy.putInt("PVC.SRB", bundle.getInt("PVC.SRB"));
            }
            if (bundle.get("PVC.SRT") != null) {
                copy.putInt("PVC.SRT", bundle.getInt("PVC.SRT"));
            }
            if (bundle.get("PVC.SRL") != null) {
                copy.putInt("PVC.SRL", bundle.getInt("PVC.SRL"));
            }
            if (bundle.get("PVC.SRR") != null) {
                copy.putInt("PVC.SRR", bundle.getInt("PVC.SRR"));
            }
            if (bundle.get("PVC.FIA") != null) {
                copy.putBoolean("PVC.FIA", bundle.getBoolean("PVC.FIA"));
            }
            if (bundle.get("vlh_bki_anim") != null) {
                copy.putInt("vlh_bki_anim", bundle.getInt("vlh_bki_anim"));
            }
        }
        return copy;
    }

    /**
     * Returns a new Bundle with every entry except the seven keys that copyAnimationState keeps;
     * the input itself is not modified, and null input gives an empty Bundle.
     */
    public static Bundle removeAnimationState(Bundle bundle) {
        final Bundle copy = new Bundle();
        if (bundle != null) {
            copy.putAll(bundle);
            copy.remove("PVC.SIA");
            copy.remove("PVC.SRB");
            copy.remove("PVC.SRT");
            copy.remove("PVC.SRL");
            copy.remove("PVC.SRR");
            copy.remove("PVC.FIA");
            copy.remove("vlh_bki_anim");
        }
        return copy;
    }
}
