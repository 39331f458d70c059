/*
 * Shows a progress screen with a looping animation and swaps to an error panel with up to two
 * buttons. setContentVisible toggles between the two states: showProgress and both button clicks
 * switch to progress, and showErrorMessage switches to the error panel. startAnimation builds the
 * vector drawable once, then runs a shared AnimatorSet whose end callback restarts it, restarting
 * the vector at each cycle. release detaches the click and animator listeners, so clicks stop
 * reaching the WizardListener and the loop stops posting restarts.
 */
package com.welvelia.android.theme.common.view.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.R;

public class WizardView extends BaseScreen {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(WizardView.class);

    // ==============================================================
    // INNER CLASS - LISTENER
    // ==============================================================

    public interface WizardListener {
        /**
         * Called from the positive button, after the screen has already switched back to the
         * progress state.
         */
        void onPositiveClick();
        /**
         * Called from the negative button, after the same switch back to the progress state.
         */
        void onNegativeClick();
    }

    // ==============================================================
    // LOCAL FIELDS
    // ==============================================================

    private WizardListener listener = null;

    /**
     * Created on the first startAnimation call; until then, or while creation returns null, it
     * stays null and each call tries to create it again.
     */
    protected android.support.graphics.drawable.AnimatedVectorDrawableCompat animatedVector;

    /**
     * One set reused across every cycle; its own end listener restarts it, so it keeps looping
     * until its listeners are removed.
     */
    protected AnimatorSet animatorSet = new AnimatorSet();

    private final ImageView welcomeIcon;
    private final ImageView animatedBackground;
    private final ImageView animatedPath;
    private final ImageView topLeftImage;

    private final View progressWrapper;
    private final ProgressBar progressBar;
    private final TextView mainText;
    private final TextView stepText;

    private final ViewGroup errorLayout;
    private final TextView errorText;
    private final TextView positiveButton;
    private final TextView negativeButton;

    // ==============================================================
    // CONSTRUCTOR
    // ==============================================================

    public WizardView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbarManager) {
        super(activity, inflater, container, R.layout.theme_wizard, toolbarManager);

        // Container
        welcomeIcon = (ImageView) view.findViewById(R.id.theme_wizard_welcome_icon);
        animatedBackground = (ImageView) view.findViewById(R.id.theme_wizard_animated_background);
        animatedPath = (ImageView) view.findViewById(R.id.theme_wizard_animated_path);
        topLeftImage = (ImageView) view.findViewById(R.id.theme_wizard_image_top_left);

        progressWrapper = view.findViewById(R.id.theme_wizard_progress_wrapper);
        progressBar = (ProgressBar) view.findViewById(R.id.theme_wizard_progress_bar);
        // With a maximum of 100, showProgress takes a percentage, e.g. progress 40 fills 40% of
        // the bar.
        progressBar.setMax(100);
        mainText = (TextView) view.findViewById(R.id.theme_wizard_main);
        stepText = (TextView) view.findViewById(R.id.theme_wizard_step);

        errorLayout = (ViewGroup) view.findViewById(R.id.theme_wizard_error_layout);
        errorText = (TextView) view.findViewById(R.id.theme_wizard_error_text);
        positiveButton = (TextView) view.findViewById(R.id.theme_button_bar_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switched before the listener runs, so anything the listener shows through
                // showErrorMessage stays visible.
                setContentVisible(true);
                if (listener != null) {
                    listener.onPositiveClick();
                }
            }
        });
        negativeButton = (TextView) view.findViewById(R.id.theme_button_bar_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the positive click.
                setContentVisible(true);
                if (listener != null) {
                    listener.onNegativeClick();
                }
            }
        });

        SystemBarPadding.applyBottomInset((ViewGroup) view);
    }

    // ==============================================================
    // PUBLIC
    // ==============================================================

    public void setListener(WizardListener listener) {
        this.listener = listener;
    }

    /**
     * A zero id leaves that image as it is, e.g. (icon, 0, 0) changes only the welcome icon.
     */
    public void setIconResources(int welcomeIconResId, int topLefImageResId, int animatedPathResId) {
        if (welcomeIconResId != 0) {
            welcomeIcon.setImageResource(welcomeIconResId);
        }
        if (topLefImageResId != 0) {
            topLeftImage.setImageResource(topLefImageResId);
        }
        if (animatedPathResId != 0) {
            // An OutOfMemoryError while decoding the path image is caught, so the view stays
            // without a source instead of crashing the screen.
            try {
                animatedPath.setImageResource(animatedPathResId);
                // A frame animation is started right away so the path plays as soon as it is set.
                if (animatedPath.getDrawable() instanceof AnimationDrawable) {
                    ((AnimationDrawable) animatedPath.getDrawable()).start();
                }
            } catch (OutOfMemoryError e) {
                // ImageView without source
            }
        }
    }

    /**
     * Does nothing while the vector or the set is already running, so repeated calls do not stack
     * extra loops.
     */
    public void startAnimation() {
        if (animatedVector == null) {
            // The drawables are set only when the vector is first created, so later calls keep the
            // same instances.
            animatedVector = android.support.graphics.drawable.AnimatedVectorDrawableCompat.create(activity, R.drawable.theme_wizard_animated_vector_path);
            animatedPath.setImageDrawable(animatedVector);
            animatedBackground.setImageResource(R.drawable.theme_wizard_animation_bg);
        }

        // Path
        if (animatedVector != null) {
            if (!animatedVector.isRunning() && !animatorSet.isRunning()) {

                // One cycle lasts 400 ms of fade-out, then a 2300 ms delay, then 300 ms of
                // fade-in, which gives 3000 ms in total.
                final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(animatedBackground, "alpha", 0.0F, 1.0F);
                fadeIn.setStartDelay(2300);
                fadeIn.setDuration(300);
                fadeIn.setInterpolator(new DecelerateInterpolator());
                final ObjectAnimator imageFadeOut = ObjectAnimator.ofFloat(animatedBackground, "alpha", 1.0F, 0.0F);
                imageFadeOut.setDuration(400);
                imageFadeOut.setInterpolator(new AccelerateInterpolator());
                // The fade-out plays first and fadeIn's start delay counts from its end, so the
                // background stays hidden for the delay.
                animatorSet.playSequentially(imageFadeOut, fadeIn);

                // The set is reused, so old listeners are cleared first to keep a single restart
                // listener attached.
                animatorSet.removeAllListeners();
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // The restart is posted to the view's queue rather than called inside the
                        // end callback of the same set.
                        animatedBackground.post(new Runnable() {
                            @Override
                            public void run() {
                                animatorSet.start();
                            }
                        });
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        // Stopping before starting restarts the vector path from its beginning at
                        // every cycle, in step with the background fade-out.
                        animatedVector.stop();
                        animatedVector.start();
                    }
                });

                animatorSet.start();
            }
        }
    }

    /**
     * Switches back to the progress state before updating the bar and the step label, so calling
     * it after an error hides the error panel.
     */
    public void showProgress(int progress, String step) {
        setContentVisible(true);
        progressBar.setProgress(progress);
        stepText.setText(step);
    }

    /**
     * A null message shows the default error header. A button id of 0 or less hides that button,
     * e.g. (null, someString, 0) shows the header and only the positive button.
     */
    public void showErrorMessage(CharSequence errorMessage, int positive, int negative) {
        setContentVisible(false);
        if (errorMessage != null) {
            errorText.setText(errorMessage);
        } else {
            errorText.setText(R.string.theme_wizard_error_header);
        }
        setButtonText(positiveButton, positive);
        setButtonText(negativeButton, negative);
    }

    // ==============================================================
    // PRIVATE
    // ==============================================================

    private void setButtonText(TextView button, int textRes) {
        // Only a positive resource id shows the button; 0 or a negative value hides it.
        if (textRes > 0) {
            button.setVisibility(View.VISIBLE);
            button.setText(textRes);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The progress group (wrapper, animated background, path and welcome icon) and the error
     * layout are always set opposite to each other; the top-left image is never touched here.
     */
    private void setContentVisible(boolean visible) {
        if (visible) {
            progressWrapper.setVisibility(View.VISIBLE);

            animatedBackground.setVisibility(View.VISIBLE);
            animatedPath.setVisibility(View.VISIBLE);
            welcomeIcon.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
        } else {

            progressWrapper.setVisibility(View.GONE);

            animatedBackground.setVisibility(View.GONE);
            animatedPath.setVisibility(View.GONE);
            welcomeIcon.setVisibility(View.GONE);

            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    // ==============================================================
    // LIFECYCLE
    // ==============================================================

    @Override
    public void release() {
        // The running set is not cancelled here. Once its listeners are removed, the end of the
        // current cycle no longer posts a restart.
        super.release();

        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);

        animatorSet.removeAllListeners();
    }
}
