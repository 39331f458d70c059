/*
 * Hosts the VOD tab pages in a TabletComposeScreen, with list and category pages in container 3
 * and detail pages in container 1, tracking the key shown in each of two slots. buildScreen shows
 * and titles the toolbar, creates the screen with the right gesture on first use, and passes a
 * copy of the args to VodTabPageSwitcher.navigateTo. For list pages, navigateTo also pushes the
 * page onto the application's back stack and updates the home button, unless tca_bkgl is set. Key
 * events reach the switcher before the base class. onTitleChanged closes all pages and releases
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
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.BackStack;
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

public class VodTabView extends BaseTvScreen {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(VodTabView.class);

    /**
     * Navigation Controller
     */
    public class VodTabPageSwitcher extends NavigationController {

        /**
         * Slot 0 holds the key of the list page in container 3 and slot 1 that of the detail page
         * in container 1; null means none is recorded.
         */
        private final String[] currentPages = new String[2];

        private final NavigationRouter navigator;

        /**
         * Runs from the outer field initializer, after the BaseTvScreen constructor has set app
         * and activity. The router uses the same application back stack that navigateTo pushes
         * onto.
         */
        public VodTabPageSwitcher () {
            currentPages[0] = null;
            currentPages[1] = null;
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
         * Does nothing while screen is null. Page types outside the two branches below, or a null
         * lookup, return without touching the screen or the back stack.
         */
        @Override
        public void navigateTo (final String pageKey, final Bundle args) {
            if (screen != null) {
                final Bundle screenArgs = new Bundle();
                int containerId = 1;
                int pageindex = 0;

                // Copying keeps the flags added below out of the caller's bundle, which is the one
                // pushed on the back stack.
                if (args != null) {
                    screenArgs.putAll(args);
                }

                // generic VOD item routes are resolved to their concrete page
                final String targetPageKey = "/vod/tab/item".equals(pageKey) ? VodItemListPage.resolveItemRoute(args, screenArgs) : pageKey;
                if ("/vod/tab/item".equals(pageKey) && targetPageKey == null) {
                    return;
                }

                final KeyHandlingScreen targetPage = screens.find(targetPageKey);

                // Example: a VodCategoryPage key lands in container 3 and slot 0 with tca_bkb_dtu
                // set to true.
                if ((targetPage instanceof VodCategoryPage) || (targetPage instanceof VodNcTabScreen) || (targetPage instanceof VodGenericItemsController) || (targetPage instanceof MyContentScreen)) {
                    // Leaving this block early skips the back stack push. For example, buildScreen
                    // called with non-null args sets tca_bkgl, so the page is not pushed. A
                    // request with no args, or whose args lack the flag, pushes the page and
                    // refreshes the navigation bar.
                    container: {
                        // The block label shares its name with the container variable below.
                        // Labels have their own namespace, so the two do not clash.
                        screenArgs.putBoolean("tca_bkb_dtu", true);
                        containerId = 3;
                        pageindex = 0;

                        // add in backstack
                        final BackStack backstack = ((SFRTvApplication) app).getBackStack();
                        // args is null when a page routes here with no args, so tca_bkgl is
                        // not set.
                        final boolean isInnerPanelHandlingBackstack = args != null && args.getBoolean("tca_bkgl", false);
                        // break container leaves only the labeled block, so the view is still
                        // created and attached below.
                        if (isInnerPanelHandlingBackstack) {
                            break container;
                        }
                        // The stack receives the caller's original args, not screenArgs, so
                        // tca_bkb_dtu is not stored with the entry. The inner panel transition is
                        // then recorded for the same key and args, after the push.
                        backstack.push(targetPageKey, args);
                        backstack.setTransition(targetPageKey, args, PanelPosition.INNER);
                        ((MainView) activity).getThemeHelper().updateHomeButton();

                    }
                } else if ((targetPage instanceof VodDetailPresenter) || (targetPage instanceof VodNcItemPresenter)) {
                    // Detail pages never touch the back stack here, and they go to container 1 and
                    // slot 1.
                    screenArgs.putBoolean("tca_bkb_eau", false);
                    screenArgs.putBoolean("tca_bkb_dtu", true);
                    containerId = 1;
                    pageindex = 1;
                } else {
                    return;
                }

                // A null container or view leaves the slot unchanged. For list pages, the back
                // stack push above has already happened by then.
                final ViewGroup container = ((TabletComposeScreen) screen).getContainer(containerId);
                if (container != null) {

                    final View pageView = targetPage.createView(inflater, container, targetPageKey, screenArgs);
                    if (pageView != null) {
                        final String oldPageKey;
                        // the page previously shown in this container is notified when replaced
                        if (((TabletComposeScreen) screen).addView(containerId, pageView)) {
                            // Example: slot 1 holds key A and a detail page for key B is added, so
                            // A's page gets onTitleChanged(A) and then slot 1 becomes B. When B
                            // equals A, the same page, just given a new view, is notified.
                            oldPageKey = currentPages[pageindex];
                            final KeyHandlingScreen oldFragment = oldPageKey != null ? screens.find(oldPageKey) : null;
                            if (oldFragment != null && (oldPageKey != null)) {
                                oldFragment.onTitleChanged(oldPageKey);
                            }
                        }
                        // The slot is updated even when addView returns false; only the old
                        // page's notification is skipped.
                        currentPages[pageindex] = targetPageKey;
                    }
                }
            }
        }

        /**
         * Fixed-size view over currentPages that always has two entries, nulls included, and
         * follows later navigation.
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
         * Each distinct registered screen is told the title once, the slots are cleared, and the
         * screen is released and set to null. Back stack entries pushed by navigateTo are left as
         * they are.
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
    protected final VodTabPageSwitcher switcher = new VodTabPageSwitcher();
    protected final LayoutInflater inflater;

    public VodTabView(final ActivityHost activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState);
        inflater = activity.getActivity().getLayoutInflater();

        // Registers the seven pages navigateTo can route to, and each ScreenFragment among them
        // gets the switcher's router.
        switcher.register(
                new MyContentScreen(activity, savedInstanceState),
                new VodGenericItemsController(activity, savedInstanceState),
                new VodDetailPresenter(activity, savedInstanceState),
                new VodNcItemPresenter(activity, savedInstanceState),
                new VodCategoryPage(activity, savedInstanceState),
                new VodItemListPage(activity, savedInstanceState),
                new VodNcTabScreen(activity, savedInstanceState)
        );
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {
        return buildScreen(inflater, container, targetPage, args);
    }

    /**
     * The toolbar is shown and titled on every call. The screen is created once, with the right
     * gesture enabled, and reused until closeAll releases it.
     */
    public TabletComposeScreen buildScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {

        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(R.string.tv_menu_vod);
        }

        if (screen == null) {
            screen = new TabletComposeScreen(inflater, container);
            ((TabletComposeScreen) screen).setRightGestureEnabled(true);
        }

        // The bundle handed to navigateTo is never null, even when args is.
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
     * A new array of four keys is returned on each call.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[] {
                "/vod/tab/category",
                "/vodnctab",
                "/vod/generic/items",
                "/content/tab"
        };
    }
}
