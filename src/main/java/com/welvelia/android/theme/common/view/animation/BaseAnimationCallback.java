/*
 * Connects NavigationController's save and restore hooks to AnimatorHelper. animate passes this
 * object as the callback, so a stored animation type of 1 ends in onAnimate, which picks mode 2 or
 * 1 just as setAnimationMode does. Restored state is cut down to the animation keys, and saved
 * state has those keys removed before the superclass handles it.
 */
package com.welvelia.android.theme.common.view.animation;

import android.os.Bundle;

import com.welvelia.android.common.navigation.NavigationController;
import com.welvelia.android.theme.widget.SFRViewAnimator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAnimationCallback extends NavigationController implements AnimatorHelper.AnimationCallback {

    private static final Logger LOG = LoggerFactory.getLogger(BaseAnimationCallback.class);

    public void animate(SFRViewAnimator finalAnimator, Bundle savedState, boolean makeVisible) {
        AnimatorHelper.applyAnimationState(finalAnimator, savedState, makeVisible, this);
    }

    @Override
    public void onAnimate(SFRViewAnimator finalAnimator, boolean reverse) {
        if (reverse) {
            finalAnimator.setModeAnim(2);
        } else {
            finalAnimator.setModeAnim(1);
        }
    }

    @Override
    public Bundle transformRestore(Bundle savedState) {
        return AnimatorHelper.copyAnimationState(savedState);

    }

    @Override
    public Bundle transformSave(Bundle savedState) {
        return super.transformSave(AnimatorHelper.removeAnimationState(savedState));
    }
}
