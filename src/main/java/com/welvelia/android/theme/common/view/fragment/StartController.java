/*
 * Runs the app's start-up sequence: splash, then wizard, tutorial and boot check, and finally the
 * home screen. A nested ChildRouter holds the splash, wizard and tutorial screens and shows one of
 * them at a time in layer 3 of the ComposeScreen. showNextStep() reads five AtomicBoolean flags in
 * a fixed order and acts on the first unfinished step. Child screens (onPageSelected), module
 * events (onReady, dismiss, onModuleError) and state changes set those flags and call
 * showNextStep() again, often posted to the UI thread. Alerts go to the wizard while it is
 * unfinished and to a shared MessageProgressDialog after that, and a BlockingDialog covers the
 * wait while the app is blocked.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.AppDialog;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.BackStack;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.common.screen.ScreenFragment;
import com.welvelia.android.common.screen.ScreenProvider;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleListener;
import com.welvelia.android.theme.alerts.AlertDisplay;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.ViewCallbacks;
import com.welvelia.android.theme.common.view.animation.AnimatorHelper;
import com.welvelia.android.theme.common.view.animation.BaseAnimationCallback;
import com.welvelia.android.theme.common.view.lifecycle.LifecycleListener;
import com.welvelia.android.theme.common.view.screen.ComposeScreen;
import com.welvelia.android.theme.common.view.selection.PageSelectionListener;
import com.welvelia.android.theme.licensing.ThemeLoader;
import com.welvelia.android.theme.helper.NpsDialogHelper;
import com.welvelia.android.theme.helper.PackageUtils;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.toolbar.BasicToolbarManager;
import com.welvelia.android.theme.widget.BlockingDialog;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.theme.widget.SpotlightView;
import com.welvelia.android.util.DisplayUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Start theme controller
 */
public class StartController extends ThemeScreenController implements ModuleListener, AlertDisplay, LifecycleListener, PageSelectionListener {

    /**
     * Journal
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(StartController.class);

    /**
     * Start sequence flags, advanced in the order splash, wizard, tutorial, boot, main by
     * showNextStep(). Each flag only ever goes from false to true in this class. They are atomic
     * because onReady() and dismiss() set them before posting to the UI thread.
     */
    protected AtomicBoolean splashShown = new AtomicBoolean();
    /**
     * Starts true when the constructor gets needsWizard false; onReady() and onStateChanged(false)
     * also set it.
     */
    protected AtomicBoolean wizardDone = new AtomicBoolean();
    protected AtomicBoolean tutorialDone = new AtomicBoolean();
    /**
     * Starts true when needsBoot is false; otherwise it is set by onReady(), dismiss(), or
     * showNextStep() once the app is found not to be blocked.
     */
    protected AtomicBoolean bootDone = new AtomicBoolean();
    /**
     * Set once, in showNextStep(), just before home is shown; onStateChanged() reads it to decide
     * whether to navigate back to "/theme/start".
     */
    protected AtomicBoolean mainShown = new AtomicBoolean();

    /**
     * Wait dialog
     */
    private Dialog waitDialog = null;

    /**
     * Alert dialog
     */
    private MessageProgressDialog progressDialog = null;

    /**
     * Displayed flag
     */
    protected AtomicBoolean dialogShown = new AtomicBoolean();

    /**
     * User callback
     */
    protected LifecycleListener callback = null;

    /**
     * Finish on close
     */
    protected AtomicBoolean finishOnClose = new AtomicBoolean();

    /**
     * Inflater
     */
    protected final LayoutInflater inflater;

    /**
     * Holds the start screens and shows the current one in layer 3 of the compose screen.
     * panels[0] records which route is on display.
     */
    protected final ChildRouter router2 = new ChildRouter();

    /**
     * Fragment factory
     */
    protected ScreenProvider fragmentFactory = new ScreenProvider() {

        // Builds a new screen on each call. The tutorial reports back through onPageSelected() on
        // this controller, and the wizard gets this controller as its navigator. Unknown tags give
        // null.
        @Override
        public KeyHandlingScreen findScreen(String pageTag) {
            KeyHandlingScreen page;
            switch (pageTag) {
                // Start-up tutorial
                case "/theme/start/tutorial":
                    TutorialPagerFragment tutorialFragment = new TutorialPagerFragment(host, null);
                    tutorialFragment.setCallback(StartController.this);
                    page = tutorialFragment;
                    break;
                // Start-up wizard
                case "/theme/start/wizard":
                    WizardScreenController wizardFragment = new WizardScreenController(host, null);
                    wizardFragment.setNavigator(StartController.this);
                    page = wizardFragment;
                    break;
                default:
                    page = null;
                    break;
            }
            return page;
        }

    };

    /**
     * Goes through createStartScreen() so that each inflation also moves the start sequence forward.
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {
        return createStartScreen(inflater, container, pageTag, args);
    }

    /****************************************************************************
     * Builder
     ****************************************************************************/

    public StartController(ActivityHost host, Bundle args, boolean needsWizard, boolean needsBoot) {
        // The flags are preset before any view exists, so the first showNextStep() call already
        // skips the steps that are not needed.
        super(host, args);

        // Setup child fragments
        router2.setProvider(fragmentFactory);

        // Wizard status
        if (!needsWizard) {
            // With no wizard needed, showNextStep() goes from the splash straight to the tutorial
            // check.
            this.wizardDone.set(true);
        }

        // Boot status
        if (!needsBoot) {
            // With no boot check needed, the blocked-app test and the wait dialog are skipped
            // entirely.
            this.bootDone.set(true);
        }

        // Get inflater
        this.inflater = host.getActivity().getLayoutInflater();

        // Show splash screen
        SplashScreen splash = new SplashScreen(host, args);
        // Only the splash is registered up front. The wizard and tutorial are produced on demand
        // by fragmentFactory, which was set on router2 above.
        splash.setListener(this);
        router2.register(splash);

        // Prepare tutorial
        TutorialPagerFragment.savePageIndex(app, getTutorialArgs());
    }

    /**
     * Rebuilds the splash view and records the splash as the shown panel, so configuration changes
     * and closeRoute() reach it again. Does nothing if no splash is registered under
     * "/theme/splash".
     */
    public void restoreSplash(Bundle savedState) {
        KeyHandlingScreen oldSplash = router2.findRoute("/theme/splash");
        if (oldSplash instanceof SplashScreen) {
            ((SplashScreen) oldSplash).buildSplashView(getSplashArgs());
            router2.panels[0] = "/theme/splash";
        }
    }

    /**
     * Create start screen
     *
     * @param inflater  inflater
     * @param container container
     * @return compose view
     */
    public ComposeScreen createStartScreen(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {
        // The compose screen is created once and reused on later inflations. showNextStep() must
        // run after it exists, because ChildRouter.navigateTo() returns early while screen is
        // null.
        super.inflateScreen(inflater, container, pageTag, args);
        if (screen == null) {
            screen = new ComposeScreen(inflater, container);
            ((ComposeScreen) screen).setOverlayGesturesEnabled(true);
        }

        showNextStep();

        return (ComposeScreen) screen;
    }

    @Override
    protected BaseToolbarManager handleError(String pageTag, Bundle args) {
        return new BasicToolbarManager(activity, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigChanged(Configuration cfg, boolean isPortrait) {
        super.onConfigChanged(cfg, isPortrait);
        // router2 passes the change on only to the panel recorded in panels[0].
        router2.onConfigurationChanged(cfg);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHide() {
        super.onHide();
        router2.destroyAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onShow() {
        super.onShow();
        router2.pauseAll();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        router2.resumeAll();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The child router sees each key event first; because of the short-circuit ||, super is
        // called only when router2 returns false. The three key handlers below follow the same
        // rule.
        return router2.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return router2.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return router2.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return router2.onKeyMultiple(keyCode, repeatCount, event) || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * After this, screen is null, so child navigation does nothing until createStartScreen() runs
     * again.
     */
    @Override
    public void onTitleChanged(String pageTag) {
        super.onTitleChanged(pageTag);
        // Close route
        router2.closeRoute(pageTag);

        // Clear screen
        if (screen != null) {
            ((ComposeScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/theme/start"};
    }

    @Override
    public void onPageSelected(String pageTag) {
        // The splash and the tutorial report completion here. Each marks its step done and moves
        // the sequence on; any other tag is ignored.
        switch (pageTag) {

            case "/theme/splash":
                splashShown.set(true);
                showNextStep();
                break;

            case "/theme/start/tutorial":
                tutorialDone.set(true);
                showNextStep();
                break;

            default:
                // Do nothing
                break;
        }
    }

    @Override
    public void onStateChanged(boolean running) {
        // When not running, the wizard and tutorial both count as done. When running with the
        // wizard still pending, tips are marked as shown.
        if (!running) {
            wizardDone.set(true);
            tutorialDone.set(true);
        } else if (!wizardDone.get()) {
            SpotlightView.setTipsShown(app, true);
        }

        // Unless home is already up, the back stack is cleared and the start route is navigated to
        // again with a slide animation bundle, which rebuilds the sequence from the current flags.
        if (!mainShown.get()) {
            // Clear back stack
            BackStack backStack = app.getBackStack();
            if (backStack != null) {
                backStack.clear();
            }
            Bundle slideArgs = new Bundle();
            slideArgs.putBoolean("vlh_bkb_lh", true);
            AnimatorHelper.SlideAnimationHelper.slideBundle(slideArgs);
            getRouter().navigate("/theme/start", slideArgs);
        }
    }

    @Override
    public void onModuleError(int status, Module.ModuleType type, String label) {
        // Module errors are shown only while the wizard is on screen, that is after the splash and
        // before the wizard is done; otherwise they are dropped.
        if (!wizardDone.get() && splashShown.get()) {
            KeyHandlingScreen fragment = router2.findRoute("/theme/start/wizard");
            if (fragment instanceof WizardScreenController) {
                ((WizardScreenController) fragment).showStep(type, status, label);
            }
        }
    }

    @Override
    public void onReady() {
        // Both flags are set before posting, so the posted showNextStep() sees them. The two posts
        // run in order: busy state first, then the next step.
        wizardDone.set(true);
        bootDone.set(true);
        if (activity instanceof ViewCallbacks) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((ViewCallbacks) activity).setBusy(false);
                }
            });
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNextStep();
            }
        });
    }

    @Override
    public void dismiss() {
        // Boot is marked done first, so the posted call dismisses the wait dialog without
        // finishing the activity and then advances to home.
        bootDone.set(true);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaitDialog(false);
                showNextStep();
            }
        });
    }

    @Override
    public CharSequence getMessage() {
        return PackageUtils.getAppLabel(activity);
    }

    @Override
    public void showAlert(int text, int negativeButton, int positiveButton, LifecycleListener callback, boolean finishOnClose) {
        showAlertWithText(null, activity.getString(text), negativeButton, positiveButton, callback, finishOnClose);
    }

    @Override
    public void showAlertWithText(final CharSequence title, final CharSequence text, final int negativeButton, final int positiveButton, final LifecycleListener callback, final boolean finishOnClose) {
        // Runs on the UI thread and does nothing once the activity is finishing. While the wizard
        // is pending, the callback and finishOnClose are stored for onStart()/onStop(), and the
        // wizard shows the text without the title.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    if (!wizardDone.get()) {
                        StartController.this.callback = callback;
                        StartController.this.finishOnClose.set(finishOnClose);
                        KeyHandlingScreen fragment = router2.findRoute("/theme/start/wizard");
                        if (fragment instanceof WizardScreenController) {
                            ((WizardScreenController) fragment).showDialog(
                                    text, negativeButton,
                                    positiveButton
                            );
                        }
                    } else {
                        CharSequence dialogTitle = title;
                        // A null title falls back to the activity title in the shared dialog.
                        if (dialogTitle == null) {
                            dialogTitle = activity.getTitle();
                        }
                        showDialog(dialogTitle, text, negativeButton, positiveButton, callback, finishOnClose);
                    }
                }
            }
        });
    }

    @Override
    public void onAlertDismissed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The NPS dialog is offered only when the activity is a ViewCallbacks that is
                // ready and not finishing; onAlertAccepted() uses the same test for the promo
                // dialog.
                if ((activity instanceof ViewCallbacks) && !activity.isFinishing() && ((ViewCallbacks) activity).isReady()) {
                    NpsDialogHelper.showNpsDialog(activity, getRouter());
                }
            }
        });
    }

    @Override
    public void onAlertAccepted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((activity instanceof ViewCallbacks) && !activity.isFinishing() && ((ViewCallbacks) activity).isReady()) {
                    NpsDialogHelper.showPromoDialog(activity);
                }
            }
        });
    }

    @Override
    public void onAlertShown() {
        dismissWaitDialog(false);
    }

    @Override
    public void onAlertHidden() {
        // Passing true makes the wait dialog's dismissal also finish the activity.
        dismissWaitDialog(true);
    }

    /**
     * Does nothing until the splash has reported. Example: wizard preset done, tutorial pending,
     * boot pending, app not blocked. The first call opens the tutorial. When the tutorial reports,
     * the next call sets bootDone and recurses once, which reaches the home branch.
     */
    protected void showNextStep() {

        // Splash -> Wizard -> Tutorial -> Boot -> Home
        if (splashShown.get()) {
            // findRoute() gives null for an unregistered route, so this relies on the splash
            // registered in the constructor. The splash is told to close on every call.
            KeyHandlingScreen splash = router2.findRoute("/theme/splash");
            splash.onTitleChanged("/theme/splash");

            if (!wizardDone.get()) {
                // Show wizard
                router2.navigateTo("/theme/start/wizard", getWizardArgs());
                // The screen stays on during the wizard; the flag is cleared again when home is
                // shown.
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else if (!tutorialDone.get()) {
                // Show tutorial
                router2.navigateTo("/theme/start/tutorial", getTutorialArgs());
            } else if (!bootDone.get()) {
                // Check blocking
                if (AppManagerSettings.isAppBlocked(activity, false)) {
                    // boot stays false here. onReady() or dismiss() sets it later and calls this
                    // method again.
                    showWaitDialog();
                } else {
                    // The recursion runs only one level, because bootDone is now true and the next
                    // call goes to the home branch.
                    bootDone.set(true);
                    showNextStep();
                }
            } else if (!mainShown.get()) {
                // Cleared even if the activity is finishing, so keep-screen-on does not outlive
                // the start sequence.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (!activity.isFinishing()) {
                    // Show home
                    mainShown.set(true);
                    if (activity instanceof ViewCallbacks) {
                        // Clear back stack
                        BackStack backStack = app.getBackStack();
                        if (backStack != null) {
                            backStack.clear();
                        }
                        // Home is shown by clearing the back stack, removing any wait dialog,
                        // setting the theme background and resetting the activity; splash and
                        // application data are then prefetched.
                        dismissWaitDialog(false);
                        android.support.design.widget.WindowBackgroundManager.of((AppCompatActivity) activity)
                                .setBackground(activity.getResources(), R.drawable.theme_bg);
                        ((ViewCallbacks) activity).reset();
                        ThemeLoader themeLoader = new ThemeLoader(app);
                        themeLoader.prefetchSplash();
                        themeLoader.prefetchApplications();
                    }
                }
            }
        }
    }

    /**
     * Show wait dialog ("please wait")
     */
    private void showWaitDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because onReady() or dismiss() may set bootDone
                // between the post and its run, and the dialog must not appear after boot is done.
                if (!bootDone.get()) {
                    getWaitDialog().show();
                }
            }
        });
    }

    /**
     * Dismiss wait dialog
     */
    private void dismissWaitDialog(final boolean finishOnClose) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // finishOnClose true also finishes the activity; onAlertHidden() is the caller
                // that passes true.
                getWaitDialog().dismiss();
                if (finishOnClose) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * get wait dialog
     */
    private Dialog getWaitDialog() {
        // Created lazily and reused. Cancelling it (for example with back, since nothing here
        // disables cancel) finishes the activity through finishFromChild().
        if (waitDialog == null) {
            waitDialog = new BlockingDialog(activity);
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // User cancelled, go back
                    activity.finishFromChild(activity);
                }
            };
            waitDialog.setOnCancelListener(cancelListener);
        }
        return waitDialog;
    }

    /**
     * Show dialog
     *
     * @param title          dialog title
     * @param message        dialog message
     * @param negativeButton negative button
     * @param positiveButton positive button
     * @param callback       user callback
     * @param finishOnAccept finish on accept
     */
    public void showDialog(CharSequence title, CharSequence message, int negativeButton, int positiveButton, final LifecycleListener callback, final boolean finishOnAccept) {
        // Any wait dialog is dismissed first. A button id of 0 means that button is not set up.
        // Example: (title, msg, 0, ok, cb, true) adds only the positive button, which calls
        // cb.onStop() and then finishes the activity.
        onAlertShown();

        final AppDialog dialog = getProgressDialog();
        dialog.setTitle(title);
        dialog.setMessageText(message);

        if (negativeButton != 0) {
            final int buttonLabel = negativeButton;
            // Negative maps to callback.onStart() and positive to callback.onStop(). Each handler
            // dismisses the dialog, clears dialogShown and detaches its own listener before
            // calling back.
            dialog.setNegativeButton(negativeButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShown.set(false);
                    dialog.setNegativeButton(buttonLabel, null);
                    if (callback != null) {
                        callback.onStart();
                    }
                }
            });
        }

        if (positiveButton != 0) {
            final int buttonLabel = positiveButton;
            dialog.setPositiveButton(positiveButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    dialogShown.set(false);
                    dialog.setPositiveButton(buttonLabel, null);
                    if (callback != null) {
                        callback.onStop();
                    }
                    // Close
                    if (finishOnAccept) {
                        activity.finish();
                    }
                }
            });
        }

        // Not cancelable, so only the buttons close it and their callbacks always run.
        dialog.setCancelable(false);
        dialogShown.set(true);
        dialog.show();
    }

    @Override
    public void onStop() {
        // Uses the callback and finishOnClose stored by showAlertWithText() on the wizard path.
        if (callback != null) {
            callback.onStop();
        }
        if (finishOnClose.get()) {
            activity.finish();
        }
    }

    @Override
    public void onStart() {
        // Forwards only while the compose screen exists.
        if (callback != null && screen != null) {
            callback.onStart();
        }
    }

    /**
     * Get progress dialog
     */
    protected MessageProgressDialog getProgressDialog() {
        // A single instance is shared by every showDialog() call, so earlier titles and buttons
        // stay set unless they are overwritten.
        if (progressDialog == null) {
            progressDialog = new MessageProgressDialog(activity);
        }
        return progressDialog;
    }

    /**
     * Child controller
     */
    public class ChildRouter extends BaseAnimationCallback {

        /**
         * Index 0 is the route currently shown in layer 3; getScreenKeys() exposes both entries,
         * nulls included.
         */
        private final String[] panels = new String[]{
                null,
                null
        };

        private final NavigationRouter router;

        public ChildRouter() {
            // The router starts with no stack and gets the app back stack only when the activity
            // is a ThemeHost.
            router = new NavigationRouter(app, app.getAppName());
            router.setStack((BackStack) null);
            router.register(this);
            if (activity instanceof ThemeHost) {
                router.setStack(app.getBackStack());
            }
        }

        @Override
        public boolean needsCustomStack(Intent intent) {
            return true;
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            boolean isPortrait = DisplayUtils.isPortrait(activity);
            // Only the panel on display receives the configuration change.
            if (panels[0] != null) {
                screens.get(panels[0]).onConfigChanged(newConfig, isPortrait);
            }
        }

        @Override
        public void register(KeyHandlingScreen... fragments) {
            super.register(fragments);

            // Attach router to every fragments
            for (KeyHandlingScreen f : fragments) {
                if (f instanceof ScreenFragment) {
                    ((ScreenFragment) f).setRouter(router);
                }
            }
        }

        private KeyHandlingScreen findRoute(String route) {
            return screens.get(route);
        }

        @Override
        public void navigateTo(String pageTag, Bundle params) {
            // No compose screen means nowhere to attach, so the call is dropped; an unregistered
            // route also does nothing.
            if (StartController.this.screen == null) {
                return;
            }

            KeyHandlingScreen fragment = screens.get(pageTag);

            // Copy args
            Bundle src = new Bundle();
            if (params != null) {
                src.putAll(params);
            }
            if (fragment != null) {

                // Init child fragment
                if (fragment instanceof ThemeScreenController) {
                    ((ThemeScreenController) fragment).setRouter(getPresenter(pageTag, params));
                }

                // Find route container
                ViewGroup container = ((ComposeScreen) StartController.this.screen).getLayer(3);
                if (container != null) {

                    // Create view
                    View fragmentView = fragment.createView(inflater, container, pageTag, src);
                    if (fragmentView != null) {

                        // Attach view
                        if (((ComposeScreen) StartController.this.screen).showLayer(3, fragmentView, params)) {

                            // Remove previous route
                            String previous = panels[0];
                            KeyHandlingScreen fComposed = previous != null ? screens.get(previous) : null;
                            if (fComposed != null) {
                                fComposed.onTitleChanged(previous);
                            }
                        }

                        // Update routes
                        panels[0] = pageTag;
                    }

                }

            }
        }

        @Override
        public List<String> getScreenKeys() {
            // Arrays.asList gives a fixed-size view backed by panels, so later writes to panels
            // show through the returned list.
            return Arrays.asList(panels);
        }

        @Override
        public boolean navigateBack(boolean dispatch) {
            // Back is never consumed here, so it falls through to the caller.
            return false;
        }

        /**
         * pageTag is not used: every recorded panel is closed and the compose screen is released.
         * The entries in panels are left as they are.
         */
        public void closeRoute(String pageTag) {

            // Close all routes
            for (String p : panels) {
                if (p != null) {
                    KeyHandlingScreen fComposed = screens.get(p);
                    if (fComposed != null) {
                        fComposed.onTitleChanged(p);
                    }
                }
            }

            // Clear screen
            if (StartController.this.screen != null) {
                ((ComposeScreen) StartController.this.screen).release();
                StartController.this.screen = null;
            }
        }

    }

    /**
     * Get splash arguments
     */
    protected Bundle getSplashArgs() {
        // Returns null here; subclasses can override the three getters below to pass arguments to
        // the splash, wizard and tutorial.
        return null;
    }

    /**
     * Get wizard arguments
     */
    protected Bundle getWizardArgs() {
        return null;
    }

    /**
     * Get tutorial arguments
     */
    protected Bundle getTutorialArgs() {
        // Returning null makes the constructor's savePageIndex() call do nothing and gives the
        // tutorial an empty argument bundle.
        return null;
    }

}
