/*
 * Adapts one screen to the KeyHandlingScreen and ScreenStateListener contracts. It holds the
 * hosting activity, its application and an optional ScreenCallbacks controller, and forwards each
 * event to that controller when one exists. In createView, an error carried in the state bundle
 * for this view id is logged through the host in place of inflating a screen. Otherwise
 * inflateScreen builds the Screen. Then state is restored, onScreenReady runs and the screen's
 * view is returned. Navigation uses an injected NavigationRouter or the application's data bus.
 */
package com.welvelia.android.common.screen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.ControllerFactory;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.sea.session.SessionTracker;

public abstract class ScreenFragment<App extends BaseApplication, Screen extends ViewProvider> implements ScreenStateListener, KeyHandlingScreen {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ScreenFragment.class);

    protected final ActivityHost host;
    protected final Activity activity;
    protected final App app;
    protected final ScreenCallbacks callbacks;
    protected Screen screen;

    private NavigationRouter router;

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public ScreenFragment(ActivityHost host, Bundle state) {
        this.host = host;
        this.activity = host.getActivity();
        this.app = (App) activity.getApplication();
        if (activity instanceof ControllerFactory) {
            // Without a ControllerFactory activity, callbacks stays null and every step that
            // forwards to the controller is skipped.
            this.callbacks = ((ControllerFactory) activity).createController(this);
        } else {
            this.callbacks = null;
        }
        // onCreate runs from the constructor, so a subclass override executes before the
        // subclass's own field initializers and constructor body.
        onCreate(state);
    }

    public void setRouter(NavigationRouter router) {
        this.router = router;
    }

    protected NavigationRouter getRouter() {
        // Falls back to the application's data bus on every call until a router is set.
        return (router != null) ? router : this.app.getDataBus();
    }

    protected SessionTracker getSeaContext() {
        return this.app.getSessionManager();
    }

    public void onCreate(Bundle state) {
        if (this.callbacks != null) {
            this.callbacks.onCreate(state);
        }
    }

    @Override
    public void onConfigChanged(Configuration newConfig, boolean refreshView) {
        if (this.callbacks != null) {
            this.callbacks.onConfigurationChanged(newConfig, refreshView);
        }
    }

    @Override
    public void onHide() {
        if (this.callbacks != null) {
            this.callbacks.releaseScreen();
        }
        // After the controller's screen is released, each key that this screen reports through
        // requiredPermissions is passed to onTitleChanged; ScreenRegistry registers the screen
        // under the same keys.
        for (String viewId : requiredPermissions()) {
            onTitleChanged(viewId);
        }
    }

    @Override
    public void onShow() {
        // The KeyHandlingScreen hooks map onto controller callbacks as follows: onShow to onStart,
        // onBackPressed to onResume, onDestroyView to onPause.
        if (this.callbacks != null) {
            this.callbacks.onStart();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.callbacks != null) {
            this.callbacks.onResume();
        }
    }

    @Override
    public void onDestroyView() {
        if (this.callbacks != null) {
            this.callbacks.onPause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no controller, the key is reported as unhandled.
        return ((this.callbacks != null) && this.callbacks.onKeyDown(keyCode, event));
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return ((this.callbacks != null) && this.callbacks.onKeyLongPress(keyCode, event));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return ((this.callbacks != null) && this.callbacks.onKeyUp(keyCode, event));
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return ((this.callbacks != null) && this.callbacks.onKeyMultiple(keyCode, count, event));
    }

    @Override
    public void onResultReceived(int requestCode, int resultCode, Intent data) {
        if (this.callbacks != null) {
            this.callbacks.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean handleError(final String viewId, final Bundle state) {
        boolean mHandled = false;
        if (state != null) {
            // A missing error id reads as 0, which means no error; only a non-zero id whose bundle
            // names this same view id is handled.
            final int mIConst = state.getInt("application.errorid.key");
            if ((mIConst != 0) && matchesViewId(viewId, state)) {
                host.logEvent(mIConst, state.getString("application.errorcode.key"), state.getString("application.errormsg.key"));
                mHandled = true;
            }
        }
        return mHandled;
    }

    @Deprecated
    public Screen createScreen(String viewId, Bundle state) {
        return null;
    }

    public Screen inflateScreen(LayoutInflater inflater, ViewGroup container, String viewId, Bundle state) {
        if (this.callbacks != null) {
            this.callbacks.onCreateView(inflater, container, viewId, state);
        }
        // The controller sees the view creation first. The Screen itself comes from createScreen,
        // which returns null unless a subclass overrides it, in which case createView returns
        // null.
        return createScreen(viewId, state);
    }

    public void onScreenReady() {
        if (this.callbacks != null) {
            this.callbacks.onScreenReady();
        }
    }

    public boolean matchesViewId(final String viewId, final Bundle state) {
        // A null state or a missing view id yields null, which never equals viewId; viewId itself
        // must not be null.
        return viewId.equals((state != null) ? state.getString("application.viewId.key") : null);
    }

    @Override
    public final View createView(LayoutInflater inflater, ViewGroup container, String viewId, Bundle state) {
        // When an error is handled, nothing is inflated and this.screen keeps whatever it held
        // before, possibly null, and the rest of the method acts on that.
        if (!handleError(viewId, state)) {
            this.screen = inflateScreen(inflater, container, viewId, state);
        }
        View mView = null;
        if (this.screen != null) {
            // The callbacks and the screen restore their values from the incoming state bundle
            // before onScreenReady.
            if (state != null) {
                onRestoreState(state);
            }
            onScreenReady();
            mView = screen.getView();
        }
        return mView;
    }

    @Override
    public PanelPosition resolvePanel(String viewId, Bundle state) {
        // Every view id resolves to the inner panel unless a subclass overrides this.
        return PanelPosition.INNER;
    }

    @Override
    public void onRestoreState(Bundle state) {
        if (this.callbacks != null) {
            this.callbacks.onRestoreState(state);
        }
        // The controller restores first, then the screen if it implements ScreenStateListener;
        // onSaveState uses the same order.
        if (this.screen instanceof ScreenStateListener) {
            ((ScreenStateListener) this.screen).onRestoreState(state);
        }
    }

    @Override
    public void onSaveState(Bundle state) {
        if (this.callbacks != null) {
            this.callbacks.onSaveState(state);
        }
        if (this.screen instanceof ScreenStateListener) {
            ((ScreenStateListener) this.screen).onSaveState(state);
        }
    }
}
