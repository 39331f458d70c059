/*
 * Screen controller for a wizard that shows either progress through a list of steps or a dialog
 * with a message and two buttons. createWizardView builds the WizardView once, hides the toolbar,
 * reads the step list, progress, dialog texts, bar colour and icons from the bundle, then redraws
 * whichever mode the bundle left active. showStep and showDialog update the same public fields and
 * switch mode at run time, so a later inflate redraws the latest state. Button clicks on the view
 * go to the LifecycleListener set through setNavigator, negative to onStop and positive to
 * onStart.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.modules.Module;
import com.welvelia.android.theme.common.view.data.WizardStep;
import com.welvelia.android.theme.common.view.lifecycle.LifecycleListener;
import com.welvelia.android.theme.common.view.screen.WizardView;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

public class WizardScreenController extends com.welvelia.android.theme.common.view.fragment.ThemeScreenController implements WizardView.WizardListener {

    private static final Logger logger = LoggerFactory.getLogger(com.welvelia.android.theme.common.view.fragment.WizardScreenController.class);

    /**
     * Step list from the bundle; while it is null, updateStep finds no stage and shows nothing.
     */
    protected List<WizardStep> wizardSteps = null;

    /**
     * Index into wizardSteps of the step last shown, or wizardSteps.size() once the final check
     * module is reached.
     */
    public int currentStep = 0;
    public Module.ModuleType stepModule = Module.ModuleType.APP_MANAGER_INITIAL_CHECK_MODULE;
    public String moduleName = null;
    public int progressValue = 0;

    public CharSequence dialogMessage = null;
    public int dialogPositiveRes = 0;
    public int dialogNegativeRes = 0;

    /**
     * Selects what createWizardView redraws: true for the dialog, false for step progress.
     */
    protected boolean dialogMode = false;

    protected LifecycleListener navigator = null;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String path, @Nullable Bundle bundle) {
        return createWizardView(inflater, container, path, bundle);
    }

    /**
     * Constructeur
     */
    public WizardScreenController(ActivityHost activity, Bundle bundle) {
        super(activity, bundle);
    }

    public WizardView createWizardView(LayoutInflater inflater, ViewGroup container, String path, @Nullable Bundle bundle) {

        super.inflateScreen(inflater, container, path, bundle);

        BaseToolbarManager presenter = getPresenter(path, bundle);

        if (screen == null) {

            // Init screen
            screen = new WizardView(activity, inflater, container, presenter);
            ((WizardView) screen).setListener(this);
        }

        if (presenter != null) {
            // The toolbar is hidden on every inflate, even when the view already existed.
            presenter.setVisibility(View.GONE);
        }

        // Keys are read in a fixed order and each one sets dialogMode, so any dialog key wins over
        // the progress keys: a bundle holding a progress value of 40 and a dialog message ends in
        // dialog mode.
        if (bundle != null) {

            // Initialize steps list
            if (bundle.containsKey("twc_bkl_ws")) {
                wizardSteps = bundle.getParcelableArrayList("twc_bkl_ws");
            }

            // Initialize module progress
            if (bundle.containsKey("twc_bks_pc")) {
                // valueOf throws IllegalArgumentException when the stored string names no
                // ModuleType constant.
                stepModule = Module.ModuleType.valueOf(bundle.getString("twc_bks_pc"));
                dialogMode = false;
            }
            // Initialize module progress
            if (bundle.containsKey("twc_bks_pm")) {
                moduleName = bundle.getString("twc_bks_pm");
                dialogMode = false;
            }

            // Initialize module progress
            if (bundle.containsKey("twc_bki_pv")) {
                progressValue = bundle.getInt("twc_bki_pv");
                dialogMode = false;
            }

            // Initialize error message
            if (bundle.containsKey("twc_bks_dm")) {
                dialogMessage = bundle.getString("twc_bks_dm");
                dialogMode = true;
            }

            // Initialize positive message
            if (bundle.containsKey("twc_bki_dpr")) {
                dialogPositiveRes = bundle.getInt("twc_bki_dpr");
                dialogMode = true;
            }

            // Initialize negative message
            if (bundle.containsKey("twc_bki_dnr")) {
                dialogNegativeRes = bundle.getInt("twc_bki_dnr");
                dialogMode = true;
            }

            // A colour of 0 leaves the background unchanged; any other value needs the activity to
            // be an AppCompatActivity for the cast to succeed.
            int barColor = bundle.getInt("twc_bki_br", 0);
            if (barColor != 0) {
                android.support.design.widget.WindowBackgroundManager.of((android.support.v7.app.AppCompatActivity) activity).setBackground(
                        activity.getResources(), barColor);
            }

            ((WizardView) screen).setIconResources(bundle.getInt("tsc_bki_sfr", 0),
                    bundle.getInt("twc_bki_lr", 0),
                    bundle.getInt("tsc_bki_sar", 0));

            // The animation starts only when the bundle has no value under this icon key, even
            // though a missing key already defaults to 0 above.
            if (!bundle.containsKey("tsc_bki_sar")) {
                ((WizardView) screen).startAnimation();
            }
        }

        // Redraws from the fields, so values from an earlier showStep or showDialog survive when
        // the bundle carries none.
        if (dialogMode) {
            updateDialog(dialogMessage, dialogPositiveRes, dialogNegativeRes);
        } else {
            updateStep(stepModule, progressValue, moduleName);
        }

        return (WizardView) screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/theme/start/wizard" };
    }

    @Override
    public void onTitleChanged(String previousTitle) {
        super.onTitleChanged(previousTitle);

        // The view is released and dropped so the next inflate creates a new one; the progress and
        // dialog fields are kept.
        if (screen != null) {
            ((WizardView) screen).release();
            screen = null;
        }

    }

    public void showDialog(CharSequence message, int positive, int negative) {
        this.dialogMessage = message;
        this.dialogPositiveRes = positive;
        this.dialogNegativeRes = negative;
        dialogMode = true;
        updateDialog(message, positive, negative);
    }

    public void showStep(Module.ModuleType module, int value, String customMessage) {
        this.stepModule = module;
        this.progressValue = value;
        this.moduleName = customMessage;
        dialogMode = false;
        updateStep(module, value, customMessage);
    }

    private void updateStep(Module.ModuleType module, final int value, @Nullable String customMessage) {

        // Initial and final check modules always show an empty message, whatever the caller
        // passed.
        if (module == Module.ModuleType.APP_MANAGER_INITIAL_CHECK_MODULE || module == Module.ModuleType.APP_MANAGER_FINAL_CHECK_MODULE) {
            customMessage = "";
        }

        int currentStage = -1;

        if (wizardSteps != null) {
            // With steps [A, B, C], module B gives stage 1, the final check module gives 3 (one
            // past the last step), and a module not in the list leaves -1 so nothing is shown.
            if (module == Module.ModuleType.APP_MANAGER_FINAL_CHECK_MODULE) {
                currentStage = wizardSteps.size();
            } else {
                for (int i = 0; i < wizardSteps.size(); i++) {
                    if (wizardSteps.get(i).module == module) {
                        currentStage = i;
                        break;
                    }
                }
            }
        }

        if (currentStage >= 0) {

            // Store current step
            if (currentStep != currentStage) {
                currentStep = currentStage;
            }

            // Updated message
            final String moduleText = customMessage;

            // Drawing is posted to the UI thread, and screen is checked again inside because
            // onTitleChanged may clear it before the runnable runs.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (screen != null) {
                        ((WizardView) screen).showProgress(value, moduleText);
                    }
                }
            });

        }
    }

    public void updateDialog(CharSequence message, int positive, int negative) {

        // Does nothing before the view exists; showDialog has already stored the values, so the
        // next inflate draws them.
        if (screen != null) {
            ((WizardView) screen).showErrorMessage(message, positive, negative);
        }
    }

    public void setNavigator(LifecycleListener navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onNegativeClick() {
        // Clicks are ignored until setNavigator has been called with a listener.
        if (navigator != null) {
            navigator.onStop();
        }
    }

    @Override
    public void onPositiveClick() {
        if (navigator != null) {
            navigator.onStart();
        }
    }
}
