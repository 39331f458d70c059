/*
 * Configures the start flow: StartController receives a splash bundle, a wizard bundle with
 * network, compatibility and alert steps, and an empty tutorial bundle. Busy-state changes are
 * passed to the parent controller and mirrored on the host.
 */
package com.welvelia.android.mobiletv.settings.notifications;

import android.os.Bundle;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.common.view.data.WizardStep;
import com.welvelia.android.theme.common.view.fragment.StartController;
import com.welvelia.android.theme.common.view.ViewCallbacks;

import java.util.ArrayList;

/**
 * Start controller providing the splash, wizard and tutorial arguments
 */
public class NotificationsWizardConfig extends StartController {


    /**
     * Constructor
     *
     * @param activity           Parent activity
     * @param args               Bundle arguments
     */
    public NotificationsWizardConfig(ActivityHost activity, Bundle args, boolean withTutorial, boolean withSplashCallback) {
        // The tutorial and splash-callback flags are passed unchanged to StartController.
        super(activity, args, withTutorial, withSplashCallback);
    }


    @Override
    public void onStateChanged(boolean isBusy) {
        // Mirrors the busy state into the host's busy indicator. The host must be a ViewCallbacks
        // or the cast fails.
        super.onStateChanged(isBusy);
        ((ViewCallbacks) host).setBusy(isBusy);
    }

    @Override
    protected Bundle getSplashArgs() {
        // Each key carries a drawable resource id for the splash background, logo and name image.
        Bundle splashArgs = new Bundle();
        splashArgs.putInt("tsc_bki_br", R.drawable.theme_bg);
        splashArgs.putInt("tsc_bki_lr", R.drawable.theme_splash_logo);
        splashArgs.putInt("tsc_bki_sr", R.drawable.sfr_tv_splash_name_carre);
        return splashArgs;
    }

    @Override
    protected Bundle getWizardArgs() {
        Bundle wizardArgs = new Bundle();
        // The wizard runs its steps in the order they are added here: network, then compatibility,
        // then alerts.
        ArrayList<WizardStep> steps = new ArrayList<>();
        steps.add(WizardStep.NETWORK_STEP);
        steps.add(WizardStep.COMPATIBILITY_STEP);
        steps.add(WizardStep.ALERT_STEP);
        wizardArgs.putParcelableArrayList("twc_bkl_ws", steps);
        wizardArgs.putInt("twc_bki_br", R.drawable.theme_bg);
        wizardArgs.putInt("twc_bki_lr", R.drawable.theme_splash_logo);
        wizardArgs.putInt("tsc_bki_sfr", R.drawable.sfr_tv_splash_name);
        return wizardArgs;
    }

    @Override
    protected Bundle getTutorialArgs() {
        // No tutorial arguments are given, so the bundle is empty.
        return new Bundle();
    }
}
