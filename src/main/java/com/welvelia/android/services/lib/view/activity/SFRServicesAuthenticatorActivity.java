/*
 * Hosts the account-manager screens. onCreate installs a crash handler, sets up the AppCompat
 * delegate, builds the AuthenticatorPresenter and registers the four screens. The first onStart
 * opens the page named by the launching intent's data path. Lifecycle, key, menu, result and
 * view-lookup calls are forwarded to the delegate and the presenter, and every content-view call
 * goes through the delegate. Failures during creation and uncaught exceptions are reported to the
 * session tracker and end in a blocking dialog whose button kills the process. A screen-dim wake
 * lock can be requested and is then taken again on every resume.
 */
package com.welvelia.android.services.lib.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.accounts.auth.AuthComponents;
import com.welvelia.android.accounts.login.callbacks.LoginComponentProvider;
import com.welvelia.android.accounts.service.WsErrorFactory;
import com.welvelia.android.accounts.view.activity.AuthenticatorActivity;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.services.lib.AccountsConfig;
import com.welvelia.android.services.lib.view.account.AccountLoginView;
import com.welvelia.android.services.lib.view.account.ChangePasswordPresenter;
import com.welvelia.android.services.lib.view.account.ForgottenPasswordPresenter;
import com.welvelia.android.services.lib.view.account.HelpView;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.SplashHelper;
import com.welvelia.android.theme.widget.MessageProgressDialog;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.util.DisplayUtils;

public class SFRServicesAuthenticatorActivity extends AuthenticatorActivity
        implements ActivityHost, AppCompatCallback {

    private static final String TAG = "";
    /**
     * Created on first use by createDelegate; all access goes through that method, so the
     * presenter constructor can obtain it during onCreate.
     */
    protected AppCompatDelegate delegate;
    private BezelThemeDelegate presenter;
    private BaseApplication app;
    private SessionTracker tracker;
    private NavigationRouter controller;
    private PowerManager.WakeLock wakeLock;
    /**
     * Filled by the CrashHandler constructor with the handler that was in place before; put back
     * in onDestroy and before the process is killed.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Handler handler = new Handler();
    /**
     * True while setKeepAwake(true) is in effect; onResume and onPause take and release the lock
     * without changing it.
     */
    private boolean lockOnResume = false;
    /**
     * Makes openInitialPage run only on the first onStart, so a later restart does not navigate
     * again.
     */
    private boolean initialPageOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The CrashHandler constructor records the current default handler before this call
            // replaces it.
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
            // AppCompatDelegate requires installViewFactory before super.onCreate, and its own
            // onCreate after it.
            createDelegate().installViewFactory();
            super.onCreate(savedInstanceState);
            createDelegate().onCreate(savedInstanceState);

            // app must be set before getTracker, which reads the session manager from it.
            app = (BaseApplication) getApplicationContext();
            tracker = getTracker();

            presenter = AuthenticatorPresenter.create(this,
                    savedInstanceState,
                    R.id.main,
                    false,
                    ((BaseApplication) getApplication()).getAppName());

            // getNavigator returns this router, so navigation is not possible before this line. The
            // cast assumes create returns an AuthenticatorPresenter.
            controller = ((AuthenticatorPresenter) presenter).getNavigator();

            // Routed through the delegate by the setContentView override below.
            setContentView(R.layout.accountmgr_main);

            // Positionnement de la barre d'outils
            Toolbar toolbar = (Toolbar) findViewById(R.id.accountmgr_main_toolbar);
            createDelegate().setSupportActionBar(toolbar);

            // Initialisation des presenter de la vue
            initPresenters();
            // Starts hidden; AccountLoginView and HelpView show it when they build their screens.
            createDelegate().getSupportActionBar().hide();
        } catch (Exception e) {
            // OutOfMemoryError is not an Exception, so it has its own catch; both paths end in
            // reportError.
            reportError(e);
        } catch (OutOfMemoryError error) {
            reportError(error);
        }
    }

    @Override
    public NavigationRouter getNavigator() {
        // Null until onCreate reaches the assignment of controller.
        return controller;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        createDelegate().onPostCreate(savedInstanceState);
        // The presenter's onCreate runs after the delegate's onPostCreate, once the content view
        // and toolbar exist.
        presenter.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        createDelegate().onConfigurationChanged(newConfig);
        presenter.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        // The presenter is registered and, on the first start only, the first page is opened
        // before super.onStart.
        presenter.register();
        if (!initialPageOpened) {
            initialPageOpened = true;
            openInitialPage();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only takes the lock again if it was last requested through setKeepAwake; the false
        // argument leaves lockOnResume unchanged.
        if (lockOnResume) {
            updateWakeLock(true, false);
        }
        presenter.resumeAll();
    }

    @Override
    protected void onPause() {
        // The presenter is paused before the lock is released and before super.onPause.
        presenter.pauseAll();
        if (lockOnResume) {
            updateWakeLock(false, false);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        createDelegate().onStop();
        presenter.unregister();
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data
    ) {
        // Results go only to the presenter; super.onActivityResult is not called.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        createDelegate().onDestroy();
        // Releases any held lock and clears lockOnResume; the previous crash handler is restored
        // afterwards.
        setKeepAwake(false);
        presenter.destroyAll();
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    protected void openInitialPage() {

        presenter.navigateTo(KeyHandlingScreen.PanelPosition.INNER);
        SplashHelper.removeSplashView(this);

        // A placeholder title; each screen sets its own title when it is built.
        setTitle("Informations");

        // Defaults to the login path; an intent with data uses its path instead, and the extras
        // become the screen's args. For example, data with path /acctmgr/confirm opens
        // AccountLoginView in its choices state.
        String target = "/acctmgr/login";
        Intent callerIntent = getIntent();
        Bundle args = null;
        if (callerIntent != null) {
            Uri data = callerIntent.getData();
            if (data != null) {
                target = data.getPath();
            }
            args = callerIntent.getExtras();
        }
        getNavigator().navigate(target, args);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = presenter.onKeyUp(keyCode, event);
        // super.onKeyUp runs only when the presenter does not handle the key.
        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu selections are left to the presenter alone; super is never consulted.
        return presenter.onOptionsItemSelected(item);
    }

    public void setKeepAwake(boolean awake) {
        updateWakeLock(awake, true);
    }

    /**
     * The lock is created on demand and released only if held; after a release wakeLock is set to
     * null, so the next acquire creates a fresh lock. saveState is true only for setKeepAwake
     * calls, which keeps lifecycle calls from changing lockOnResume.
     */
    private void updateWakeLock(boolean awake, boolean saveState) {
        try {
            if (wakeLock == null) {
                PowerManager mPPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = mPPowerManager.newWakeLock(
                        PowerManager.SCREEN_DIM_WAKE_LOCK
                                | PowerManager.ON_AFTER_RELEASE, TAG != null ? TAG : ""
                );
            }
            if (awake) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if (saveState) {
                    lockOnResume = true;
                }
            } else {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                if (saveState) {
                    lockOnResume = false;
                }
                wakeLock = null;
            }
        } catch (SecurityException e) {
            // Do nothing
        }
    }

    private void initPresenters() {

        // One AuthComponents instance supplies the starter, dispatcher and launcher, and each goes
        // to a different screen; every screen starts with null state.
        LoginComponentProvider components = new AuthComponents(this, new AccountsConfig());
        presenter.register(
                new AccountLoginView(
                        this,
                        null,
                        components.getStarter()
                ),
                new HelpView(
                        this,
                        null
                ),
                new ForgottenPasswordPresenter(
                        this,
                null, components.getDispatcher()),
                new ChangePasswordPresenter(this,
                null, components.getLauncher()));
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void navigate(String actionUri, Bundle extras) {
        // Goes through the presenter, whereas openInitialPage navigates with the router directly.
        presenter.navigateTo(actionUri, extras);
    }

    @Override
    public void onResult(int resultCode) {
        // The result code goes to logEvent, whose body here is empty.
        logEvent(resultCode, null, null);
    }

    @Override
    public void logEvent(int errorCode, String category, String action) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Uri data = intent.getData();
        // Only an intent with data replaces the current intent and navigates; an intent without
        // data is ignored, extras included.
        if (data != null) {
            setIntent(intent);
            navigate(data.getPath(), extras);
        }
    }

    public void reportError(Throwable t) {
        // OutOfMemoryError is coded out_of_memory and every other throwable internal_error; both
        // carry the throwable itself before the dialog is shown.
        if (t instanceof OutOfMemoryError) {
            tracker.onResult(WsErrorFactory.create().setCategory("error").setCode("out_of_memory").setError(t).build());
        } else {
            tracker.onResult(WsErrorFactory.create().setCategory("error").setCode("internal_error").setError(t).build());
        }
        showFatalError(t);

    }

    private void showFatalError(final Throwable t) {

        final Context activity = this;
        // The dialog runs on a new thread with its own Looper, so it does not depend on the failed
        // thread continuing to run its loop.
        Thread errorThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                MessageProgressDialog dialog = new MessageProgressDialog(activity);
                // Not cancelable, so the close button is the only way out.
                dialog.setCancelable(false);
                dialog.setTitle(R.string.error_title);
                dialog.setMessageText(getString(R.string.unrecoverable_error_nostat));

                dialog.setNegativeButton(R.string.theme_btn_close, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Restores the previous handler, then kills the process.
                        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(10);
                    }

                });

                dialog.show();

                // Keeps this thread processing the dialog's events until the process ends.
                Looper.loop();
            }
        };
        errorThread.start();
    }

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        if (v == null) {
            // Falls back to the presenter's views when the activity hierarchy has no view with
            // this id.
            v = presenter.getView(id);
        }
        return v;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = presenter.onKeyDown(keyCode, event);
        return handled ? true : super.onKeyDown(keyCode, event);
    }

    public SessionTracker getTracker() {
        return app.getSessionManager();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        int orientation = DisplayUtils.getScreenOrientation(this);
        // A current rotation of ROTATION_270 forces landscape whatever was requested; any other
        // rotation passes the request through.
        if (orientation == Surface.ROTATION_270) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    @Override
    public BezelThemeDelegate getThemeHelper() {
        return presenter;
    }

    @Override
    public AppCompatDelegate createDelegate() {
        if (delegate == null) {
            // One delegate per activity, with this activity as both host and AppCompatCallback.
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        // Not used
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        // Not used
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        // Not used
        return null;
    }

    /**
     * Add a View to the Activity
     *
     * @param view   The View to add
     * @param params The LayoutParams for the View
     * @see AppCompatDelegate#addContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        createDelegate().addContentView(view, params);
    }

    /**
     * Set the Activity content from a layout resource.
     *
     * @param layoutResID Resource ID to be inflated.
     * @see AppCompatDelegate#setContentView(int)
     */
    @Override
    public void setContentView(int layoutResID) {
        createDelegate().setContentView(layoutResID);
    }

    /**
     * Set the Activity content to an explicit view. This view is placed
     * directly into the Activity's view hierarchy. It can itself be a complex
     * view hierarchy.
     *
     * @param view The desired content to display.
     * @see AppCompatDelegate#setContentView(android.view.View)
     */
    @Override
    public void setContentView(View view) {
        createDelegate().setContentView(view);
    }

    /**
     * Set the Activity content to an explicit view. This view is placed
     * directly into the Activity's view hierarchy. It can itself be a complex
     * view hierarchy.
     *
     * @param view   The desired content to display.
     * @param params Layout parameters for the view.
     * @see AppCompatDelegate#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        createDelegate().setContentView(view, params);
    }

    /**
     * Invalidate the options menu.
     *
     * @see AppCompatDelegate#invalidateOptionsMenu()
     */
    @Override
    public void invalidateOptionsMenu() {
        createDelegate().invalidateOptionsMenu();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return createDelegate().getMenuInflater();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The title is set on both the activity and the delegate so the toolbar shows it too.
        super.setTitle(title);
        createDelegate().setTitle(title);
    }

    /**
     * Inner class, so it reaches the activity's tracker and showFatalError; the context argument
     * is not stored.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {

        public CrashHandler(Context context) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public void uncaughtException(Thread thread, Throwable t) {
            String trace;
            trace = summarize(t);
            // Sends the shortened trace as the detail instead of the throwable itself, then shows
            // the same fatal dialog as reportError.
            tracker.onResult(WsErrorFactory.create()
                    .setCategory("error")
                    .setCode("uncaught_exception")
                    .setDetail(trace)
                    .build());

            showFatalError(t);

        }

        /**
         * Perform a summary of the given Exception
         *
         * @param t . The exception to summarize
         * @return String : The summary string
         */
        private String summarize(Throwable t) {

            String result = null;
            // Construction du detail de l'erreur
            result = AppLogger.stackTraceToString(t);
            try {
                // replaceAll takes regular expressions, so each dot matches any character. Order
                // matters: java.lang.NullPointerException becomes NPE only because the bare
                // Exception rule runs later; run first, it would leave java.lang.NullPointerE.
                result = result.replaceAll("com.welvelia.android", "S");
                result = result.replaceAll("services.lib", "A");
                result = result.replaceAll("android.view", "V");
                result = result.replaceAll("android.widget", "W");
                result = result.replaceAll("android.database.sqlite", "D");
                result = result.replaceAll("android.app.ActivityThread", "T");
                result = result.replaceAll("java.lang.reflect.Method", "R");
                result = result.replaceAll("com.android.internal.os.ZygoteInit", "Z");
                result = result.replaceAll("android.os", "O");
                result = result.replaceAll("java.lang.NullPointerException", "NPE");
                result = result.replaceAll("java.lang.IndexOutOfBoundsException", "IOOBE");
                result = result.replaceAll("java.lang.OutOfMemoryError", "OOME");
                result = result.replaceAll("Exception", "E");
                result = result.replaceAll("caused by", "C");
                // The summary is capped at 1000 characters.
                if (result.length() > 1000) {
                    result = result.substring(0, 1000);
                }
            } catch (Exception e) {
                // Can't do it, give up
                result = t.toString();
            }
            return result;
        }

    }

}
