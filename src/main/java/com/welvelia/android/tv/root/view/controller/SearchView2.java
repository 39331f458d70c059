/*
 * Hosts the search pages in a TabletSearchScreen, routing each page key to one of two containers
 * and tracking the key shown in each. buildScreen creates the screen on first use, copies the
 * caller's args and hands them to SearchPageSwitcher.navigateTo. navigateTo picks the target
 * container from the page's type, inflates the page's view and notifies the page it replaces. Key
 * events go to the switcher before the base class. onTitleChanged closes every registered page,
 * clears the tracked keys and releases the screen, so the next buildScreen starts a fresh one.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.navigation.NavigationController;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.common.screen.ScreenFragment;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.TabletSearchScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchView2 extends BaseTvScreen {

    /** Logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchView2.class);

    /**
     * Navigation Controller
     */
    public class SearchPageSwitcher extends NavigationController {

        /**
         * Key of the page last placed in each slot. Index 0 is the container 3 slot used by
         * SearchController, and index 1 is the container 1 slot used by the replay and VOD detail
         * pages; null means nothing is recorded.
         */
        private final String[] currentPages = new String[2];

        private final NavigationRouter navigator;

        /**
         * Runs from the outer field initializer, after the BaseTvScreen constructor has returned,
         * so app and activity must be set by then. The router shares the application's back stack,
         * and both this switcher and the activity's theme helper are registered with it.
         */
        public SearchPageSwitcher () {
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
         * Each registered ScreenFragment is given this switcher's router, so it navigates through
         * it; screens of other types are only registered with the base class.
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
         * Does nothing until buildScreen has created screen. Example: a SearchController key goes
         * to container 3 and slot 0 and gets the search screen's toolbar, while a
         * ProgramDetailController key goes to container 1 and slot 1. Any other page type,
         * including a null lookup result that fails every instanceof test, returns without
         * creating a view.
         */
        @Override
        public void navigateTo (final String pageKey, final Bundle args) {
            if (screen != null) {
                final Bundle screenArgs = new Bundle();
                int containerId = 1;
                int pageindex = 0;

                // Copying keeps the flags set below out of the caller's bundle.
                if (args != null) {
                    screenArgs.putAll(args);
                }

                // generic VOD item routes are resolved to their concrete page
                final String targetPageKey = "/vod/tab/item".equals(pageKey) ? VodItemListPage.resolveItemRoute(args, screenArgs) : pageKey;
                // A null result for the generic item key ends the call before any page lookup.
                if ("/vod/tab/item".equals(pageKey) && targetPageKey == null) {
                    return;
                }

                final KeyHandlingScreen targetPage = screens.find(targetPageKey);

                if (targetPage instanceof SearchController) {
                    ((SearchController) targetPage).setToolbar(((TabletSearchScreen) screen).getToolbar());
                    screenArgs.putBoolean("tca_bkb_eau", false);
                    containerId = 3;
                    pageindex = 0;
                } else if ((targetPage instanceof ReplayCategoryFragment) ||
                        (targetPage instanceof ProgramDetailController) ||
                        (targetPage instanceof VodNcItemPresenter) ||
                        (targetPage instanceof VodDetailPresenter) ||
                        (targetPage instanceof VodItemListPage) ||
                        (targetPage instanceof ReplayItemFragment)) {

                    screenArgs.putBoolean("tca_bkb_eau", false);
                    screenArgs.putBoolean("tca_bkb_dtu", true);
                    containerId = 1;
                    pageindex = 1;
                } else {
                    return;
                }

                // A null container, or a null view from createView, leaves the slot unchanged, and
                // no page is notified.
                final ViewGroup container = ((TabletSearchScreen) screen).getContainer(containerId);
                if (container != null) {

                    final View pageView = targetPage.createView(inflater, container, targetPageKey, screenArgs);
                    if (pageView != null) {
                        final String oldPageKey;
                        // the page previously shown in this container is notified when replaced
                        if (((TabletSearchScreen) screen).addView(containerId, pageView)) {
                            // Example: slot 1 holds key A and a page with key B is added to
                            // container 1, so A's page receives onTitleChanged(A) before slot 1
                            // becomes B. If B equals A, the page that was just given a new view is
                            // the one notified.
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
         * The list is a fixed-size view over currentPages, so it follows later navigation, always
         * has two entries and may contain nulls.
         */
        @Override
        public List<String> getScreenKeys() {
            return Arrays.asList(currentPages);
        }

        /**
         * Back is always reported as not handled by this switcher.
         */
        @Override
        public boolean navigateBack(final boolean closeApp) {
            return false;
        }

        /**
         * The closed list makes sure a screen instance listed more than once is notified only
         * once. Inside the loop, screen is the loop variable, and the field is used only after it.
         * Afterwards the slots are null and the screen is released and cleared, so navigateTo does
         * nothing until buildScreen creates a new one.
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
                ((TabletSearchScreen) screen).release();
                screen = null;
            }
        }
    }

    /**
     * Initialized after the superclass constructor returns and before the constructor body, so the
     * switcher exists when the pages are registered below.
     */
    protected final SearchPageSwitcher switcher = new SearchPageSwitcher();
    protected final LayoutInflater inflater;

    public SearchView2(final ActivityHost activity, final Bundle savedInstanceState) {
        super(activity, savedInstanceState);

        inflater = activity.getActivity().getLayoutInflater();
        // Registers the pages navigateTo routes to, and each ScreenFragment among them receives
        // the switcher's router.
        switcher.register(
                new SearchController(activity, savedInstanceState),
                new ProgramDetailController(activity, savedInstanceState),
                new ReplayCategoryFragment(activity, savedInstanceState),
                new ReplayItemFragment(activity, savedInstanceState, null),
                new VodItemListPage(activity, savedInstanceState),
                new VodNcItemPresenter(activity, savedInstanceState),
                new VodDetailPresenter(activity, savedInstanceState)
        );
    }

    /**
     * Delegates to buildScreen, and the returned TabletSearchScreen serves as the view provider.
     */
    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {
        return buildScreen(inflater, container, targetPage, args);
    }

    /**
     * Go to StartPage by request
     * @param inflater Layout inflater
     * @param container Main container
     * @param targetPage Start Page key
     * @param args Optional parameters
     * @return Associated {@link com.welvelia.android.tv.root.view.screen.TabletSearchScreen}
     */
    public TabletSearchScreen buildScreen(LayoutInflater inflater, ViewGroup container, String targetPage, Bundle args) {
        // The screen is created once and reused across calls until closeAll releases it.
        if (screen == null) {
            screen = new TabletSearchScreen(activity, inflater, container);
            ((TabletSearchScreen) screen).setRightGestureEnabled(true);
        }

        // tca_bkgl is added only when the caller supplied args; with null args, navigateTo still
        // receives an empty, non-null bundle.
        final Bundle fragmentArgs = new Bundle();
        if (args != null) {
            fragmentArgs.putAll(args);
            fragmentArgs.putBoolean("tca_bkgl", true);
        }

        switcher.navigateTo(targetPage, fragmentArgs);

        return (TabletSearchScreen) screen;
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
     * The switcher gets the first chance at every key event. The base class sees the event only
     * when the switcher returns false.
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
     * Base handling runs first. closeAll then notifies every registered page and releases the
     * screen, so later navigation needs buildScreen to create it again.
     */
    @Override
    public void onTitleChanged(String stackTitle) {
        super.onTitleChanged(stackTitle);

        switcher.closeAll(stackTitle);
    }

    @Override
    public PanelPosition resolvePanel(String pageKey, Bundle args) {
        // search view always opens in the inner panel
        return PanelPosition.INNER;
    }

    /**
     * A new one-element array is returned on each call.
     */
    @Override
    public String[] requiredPermissions() {
        return new String[] { "/search" };
    }
}
