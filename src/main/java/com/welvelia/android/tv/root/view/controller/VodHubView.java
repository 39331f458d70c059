/*
 * Hosts the VOD hub pages in a TabletComposeScreen, placing the home page in container 3 and
 * detail pages in container 2 while remembering which key each slot holds. buildScreen shows and
 * titles the toolbar, creates the screen with the overlay gesture on first use, and hands a copy
 * of the caller's args to VodHubPageSwitcher.navigateTo. Key events go to the switcher before the
 * base class. onTitleChanged closes every registered page, clears the tracked keys and releases
 * the screen.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.NavigationController;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.common.screen.ScreenFragment;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.TabletComposeScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VodHubView extends BaseTvScreen {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(VodHubView.class);

    /**
     * Navigation Controller
     */
    public class VodHubPageSwitcher extends NavigationController {

        /**
         * Slot 1 holds the key shown by VodHomeController in container 3, and slot 2 holds the key
         * of the detail page in container 2; navigateTo writes no other slot.
         */
        private final String[] currentPages = new String[3];

        private final NavigationRouter navigator;

        /**
         * Built by the outer field initializer after the BaseTvScreen constructor. Its router
         * works on the application's back stack and has both this switcher and the theme helper
         * registered.
         */
        public VodHubPageSwitcher () {
            currentPages[0] = null;
            currentPages[1] = null;
            currentPages[2] = null;
            navigator = new NavigationRouter(app, ((SFRTvApplication) app).getAppName());
            navigator.setStack(((SFRTvApplication) app).getBackStack());
            navigator.register(this);
            navigator.register(((MainView) activity).getThemeHelper());
        }

        @Override
        public boolean needsCustomStack(Intent intent) {
            return true;
        }

        /**
         * Registered ScreenFragments get this switcher's router, and other screen types are only
         * passed to the base class.
         */
        @Override
        public void register(KeyHandlingScreen ... screenList) {
            super.register(screenList);

            if (screenList != null) {
                for (KeyHandlingScreen screen : screenList) {
                    if (screen instanceof ScreenFragment) {
                        ((ScreenFragment) screen).setRouter(navigator);
                    }
                }
            }
        }

        /**
         * Does nothing while screen is null. The key is looked up exactly as given, with no item
         * route resolution. Any type other than VodHomeController, VodNcItemPresenter or
         * VodDetailPresenter, or a null lookup, returns without changes.
         */
        @Override
        public void navigateTo (final String pageKey, final Bundle args) {
            if (screen != null) {

                int containerId = 2;
                int pageindex = 0;

                final KeyHandlingScreen targetPage = screens.find(pageKey);

                final Bundle screenArgs = new Bundle();
                // Copying means the flags below never reach the caller's bundle.
                if (args != null) {
                    screenArgs.putAll(args);
                }

                // Home gets only tca_bkb_dtu, while detail pages also get tca_bkb_eau set to
                // false.
                if (targetPage instanceof VodHomeController) {
                    screenArgs.putBoolean("tca_bkb_dtu", true);
                    containerId = 3;
                    pageindex = 1;
                } else if ((targetPage instanceof VodNcItemPresenter) ||
                        (targetPage instanceof VodDetailPresenter)) {
                    screenArgs.putBoolean("tca_bkb_eau", false);
                    screenArgs.putBoolean("tca_bkb_dtu", true);
                    containerId = 2;
                    pageindex = 2;
                } else {
                    return;
                }

                // If the container or the created view is null, the slot keeps its previous key.
                final ViewGroup container = ((TabletComposeScreen) screen).getContainer(containerId);
                if (container != null) {

                    final View pageView = targetPage.createView(inflater, container, pageKey, screenArgs);
                    if (pageView != null) {
                        final String oldPageKey;
                        // the page previously shown in this container is notified when replaced
                        if (((TabletComposeScreen) screen).addView(containerId, pageView)) {
                            // Example: slot 2 holds key A and a detail page for key B is added, so
                            // A's page gets onTitleChanged(A) and then slot 2 becomes B. When B
                            // equals A, the same page, just given a new view, is notified.
                            oldPageKey = currentPages[pageindex];
                            final KeyHandlingScreen oldFragment = oldPageKey != null ? screens.find(oldPageKey) : null;
                            if (oldFragment != null && (oldPageKey != null)) {
                                oldFragment.onTitleChanged(oldPageKey);
                            }
                        }
                        // The slot is updated even when addView returns false; only the old
                        // page's notification is skipped.
                        currentPages[pageindex] = pageKey;
                    }
                }
            }
        }

        /**
         * Fixed-size view over currentPages that always has three entries, nulls included, and
         * reflects later changes.
         */
        @Override
        public List<String> getScreenKeys() {
            return Arrays.asList(currentPages);
        }

        /**
         * Back is never handled by this switcher.
         */
        @Override
        public boolean navigateBack(final boolean closeApp) {
            return false;
        }

        /**
         * Each distinct registered screen is notified once with the title. Then the slots are
         * cleared and the screen is released and set to null, which stops navigateTo until
         * buildScreen makes a new screen.
         */
        public void closeAll(final String title) {
            final ArrayList<KeyHandlingScreen> closed = new ArrayList<>();
            for (final KeyHandlingScreen screen : screens.values()) {
                if (!closed.contains(screen)) {
                    closed.add(screen);
                    screen.onTitleChanged(title);
                }
            }

            for (int i=0; i < currentPages.length; i++) {
                currentPages[i] = null;
            }

            if (screen != null) {
                ((TabletComposeScreen) screen).release();
                screen = null;
            }
        }
    }

    /**
     * Created after the superclass constructor and before the body below, so register can be
     * called there.
     */
    protected final VodHubPageSwitcher switcher = new VodHubPageSwitcher();
    protected final LayoutInflater inflater;

    public VodHubView(final ActivityHost activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        inflater = activity.getActivity().getLayoutInflater();

        // Only these three pages can be routed to, and each ScreenFragment among them receives the
        // switcher's router.
        switcher.register(
                new VodHomeController(activity, savedInstanceState),
                new VodNcItemPresenter(activity, savedInstanceState),
                new VodDetailPresenter(activity, savedInstanceState)
        );
    }


    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {
        return buildScreen(inflater, container, targetPage, args);
    }

    /**
     * The toolbar is made visible and given the VOD title on every call, before navigation. The
     * screen is built once and reused until closeAll releases it.
     */
    public TabletComposeScreen buildScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.tv_menu_vod);
        }

        if (screen == null) {
            screen = new TabletComposeScreen(inflater, container);
            ((TabletComposeScreen) screen).setOverlayGestureEnabled(true);
        }

        // tca_bkgl is added only when args is non-null, and navigateTo always receives a non-null
        // bundle.
        final Bundle fragmentArgs = new Bundle();
        if (args != null) {
            fragmentArgs.putAll(args);
            fragmentArgs.putBoolean("tca_bkgl", true);
        }

        switcher.navigateTo(targetPage, fragmentArgs);

        return (TabletComposeScreen) screen;
    }

    @Override
    public void onConfigChanged(Configuration config, boolean uiModeChanged) {
        super.onConfigChanged(config, uiModeChanged);
        switcher.onConfigurationChanged(config);
    }

    /**
     * Each lifecycle hook runs the base class first and then one switcher call.
     */
    @Override
    public void onHide() {
        super.onHide();
        switcher.destroyAll();
    }

    @Override
    public void onShow() {
        super.onShow();
        switcher.pauseAll();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        switcher.resumeAll();
    }

    /**
     * The switcher sees each key event first. The base class gets it only when the switcher
     * returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean eventHandled = switcher.onKeyDown(keyCode, event);
        if (!eventHandled) {
            eventHandled = super.onKeyDown(keyCode, event);
        }

        return eventHandled;
    }

    /**
     * Same switcher-first order as onKeyDown.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean eventHandled = switcher.onKeyLongPress(keyCode, event);
        if (!eventHandled) {
            eventHandled = super.onKeyLongPress(keyCode, event);
        }

        return eventHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean eventHandled = switcher.onKeyUp(keyCode, event);
        if (!eventHandled) {
            eventHandled = super.onKeyUp(keyCode, event);
        }

        return eventHandled;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        boolean eventHandled = switcher.onKeyMultiple(keyCode, repeatCount, event);
        if (!eventHandled) {
            eventHandled = super.onKeyMultiple(keyCode, repeatCount, event);
        }

        return eventHandled;
    }

    /**
     * closeAll runs after base handling and leaves no screen, so navigation needs buildScreen to
     * create a new one.
     */
    @Override
    public void onTitleChanged(String stackTitle) {
        super.onTitleChanged(stackTitle);

        switcher.closeAll(stackTitle);
    }

    /**
     * A new single-key array is returned on each call.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[] { "/vod/hub" };
    }

}
