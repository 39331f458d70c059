/*
 * Base class for a controller that owns a registry of key-handling screens and sends lifecycle,
 * key, menu and activity-result events to them. Key and result events go to the screen found for
 * each key returned by getScreenKeys. Subclasses supply getScreenKeys together with navigateTo and
 * navigateBack. A key event counts as handled if any screen handles it. As an IntentRouter, the
 * controller claims intents whose data path resolves in the registry and routes them by posting
 * navigateTo to its handler.
 */
package com.welvelia.android.common.navigation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ValueMatcher;
import com.welvelia.android.common.screen.ScreenProvider;
import com.welvelia.android.common.screen.ScreenRegistry;

import java.util.ArrayList;
import java.util.List;

public abstract class NavigationController implements KeyEvent.Callback, IntentRouter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NavigationController.class);

    /**
     * Lookups through find fall back to the provider and then to parent paths, so a key does not
     * need to be registered exactly.
     */
    protected ScreenRegistry screens = new ScreenRegistry();

    protected Handler handler = null;

    public NavigationController() {
        // new Handler() binds to the looper of the constructing thread, so the controller must be
        // created on a thread that has a looper; routed navigation then runs on that thread.
        handler = new Handler();
    }

    public void setProvider(ScreenProvider provider) {
        screens.setProvider(provider);
    }

    public void onCreate(Bundle state) {
    }

    public abstract void navigateTo(String viewId, Bundle state);

    public View getView(int state) {
        return null;
    }

    public void pauseAll() {
        // The registry can map several keys to one screen object; the list makes sure each
        // distinct screen receives onShow only once per call.
        List<KeyHandlingScreen> mList = new ArrayList<>();
        for (final KeyHandlingScreen s : this.screens.values()) {
            if (!mList.contains(s)) {
                mList.add(s);
                s.onShow();
            }
        }
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void resumeAll() {
        // Same de-duplication as pauseAll, here calling onBackPressed once on each distinct
        // screen.
        List<KeyHandlingScreen> mList = new ArrayList<>();
        for (final KeyHandlingScreen s : this.screens.values()) {
            if (!mList.contains(s)) {
                mList.add(s);
                s.onBackPressed();
            }
        }
    }

    public abstract List<String> getScreenKeys();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen != null) {
                // The |= operator does not short-circuit, so every screen sees the event even
                // after another screen has handled it.
                mHandled |= screen.onKeyDown(keyCode, event);
            }
        }
        return mHandled;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen != null) {
                mHandled |= screen.onKeyLongPress(keyCode, event);
            }
        }
        return mHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen != null) {
                mHandled |= screen.onKeyUp(keyCode, event);
            }
        }

        if (mHandled) {
            return true;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first back key-up triggers onBackPressed; auto-repeats, which have a
                // repeat count above zero, fall through to false.
                if (event.getRepeatCount() == 0) {
                    return this.onBackPressed();
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen != null) {
                mHandled |= screen.onKeyMultiple(keyCode, count, event);
            }
        }
        return mHandled;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen != null) {
                screen.onResultReceived(requestCode, resultCode, data);
            }
        }
    }

    public void destroyAll() {
        // resetAll calls onHide once per registry value, so a screen mapped under several keys is
        // hidden once for each key.
        screens.resetAll();
    }

    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The action-bar home item calls navigateBack with fromHome true, while the device
            // back key passes false through onBackPressed.
            return navigateBack(true);
        }
        return false;
    }

    /**
     * Called on device back button pressed.
     */
    public boolean onBackPressed() {
        return navigateBack(false);
    }

    public boolean handleBack(final int keyCode) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen instanceof ValueMatcher) {
                // Only ValueMatcher screens are asked, and the result is true if any of them
                // matched. A screen reached through several keys is asked once for each key.
                mHandled |= ((ValueMatcher) screen).matchesCode(keyCode);
            }
        }
        return mHandled;
    }

    public boolean handleBack(final boolean optional) {
        boolean mHandled = false;
        for (String viewId : getScreenKeys()) {
            final KeyHandlingScreen screen = this.screens.find(viewId);
            if (screen instanceof ValueMatcher) {
                mHandled |= ((ValueMatcher) screen).matchesState(optional);
            }
        }
        return mHandled;
    }

    public abstract boolean navigateBack(boolean fromHome);

    public void register(KeyHandlingScreen... pScreens) {
        screens.register(pScreens);
    }

    @Override
    public void route(final Intent intent) {
        final Bundle extras = intent.getExtras();
        final Uri uri = intent.getData();
        if (uri != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NavigationController.this.navigateTo(uri.getPath(), extras);
                }
            });
        }
    }

    @Override
    public boolean canRoute(Intent intent) {
        Uri data = intent.getData();
        // The intent can be routed if its data path resolves through find, including the provider
        // lookup and the parent-path fallback; for "/a/b", a screen under "/a" is enough.
        return ((data != null) && this.screens.find(data.getPath()) != null);
    }

    @Override
    public boolean needsCustomStack(Intent intent) {
        // By default a controller uses the router's shared back stack and returns bundles
        // unchanged from both transforms.
        return false;
    }

    @Override
    public BackStack getBackStackFor(Intent intent) {
        return null;
    }

    @Override
    public Bundle transformRestore(Bundle state) {
        return state;
    }

    @Override
    public Bundle transformSave(Bundle state) {
        return state;
    }

}
