/*
 * Screen made of a SplitScreen that can hold one left and one right view. Overlay screens are
 * registered through addOverlays into an OverlayManager, a NavigationController with its own
 * NavigationRouter. On inflation, the manager builds left and right views from the overlay names
 * stored under "bklvi" and "bkrvi" in the display params. Key events go to the overlays first and
 * reach the base class only when none of them consumes the event. A title change is passed once to
 * each overlay, and the split views are then cleared.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.navigation.NavigationController;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.screen.SplitScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends the raw BaseTvScreen, so screen is untyped here and is cast to SplitScreen wherever it
 * is used.
 */
public class OverlayableScreen extends BaseTvScreen {
    ///////////////////////////////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////////////////////////////
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(OverlayableScreen.class);

    protected final OverlayManager overlays = new OverlayManager();
    /**
     * Taken from the host activity at construction; restoreOverlay uses it to build overlay views.
     */
    protected final LayoutInflater layoutInflater;


    ///////////////////////////////////////////////////////////////////////////
    // Constructor
    ///////////////////////////////////////////////////////////////////////////
    public OverlayableScreen(final ActivityHost host, final Bundle savedState) {
        super(host, savedState);
        layoutInflater = host.getActivity().getLayoutInflater();

    }




    ///////////////////////////////////////////////////////////////////////////
    // Public interface
    ///////////////////////////////////////////////////////////////////////////
    /**
     * Use this method to register the overlaying fragments
     */
    public void addOverlays(final KeyHandlingScreen... screens) {
        // Registration must happen before inflation, because restoreOverlay can only find overlays
        // already registered under the requested name.
        overlays.register(screens);
    }

    @Override
    public SplitScreen inflateScreen(final LayoutInflater inflater, final ViewGroup rootView, final String navItem, final Bundle displayParams) {
        // Make sure toolbar is visible
        final Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }

        // Create separator view if needed
        if(screen == null){
            // The SplitScreen is built on the first inflation only and reused afterwards.
            screen = new SplitScreen(inflater, rootView);
        }

        // Create overlays and stack
        overlays.navigateTo(navItem, displayParams);

        // Left and right views are restored first by the manager's navigateTo call.
        return (SplitScreen) screen;
    }

    @Override
    public void onConfigChanged(Configuration newConfig, boolean observer) {
        super.onConfigChanged(newConfig, observer);
        overlays.onConfigurationChanged(newConfig);
    }

    @Override
    public void onHide() {
        super.onHide();
        // Hiding destroys every overlay after the base handling, showing pauses them, and
        // back-press resumes them.
        overlays.destroyAll();
    }

    @Override
    public void onShow() {
        super.onShow();
        overlays.pauseAll();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overlays.resumeAll();
    }

    // Key management
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The || short-circuits, so the base class sees the key only when no overlay handled it.
        // The other key methods follow the same rule.
        return overlays.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return overlays.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return overlays.onKeyUp(keyCode, event) || super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return overlays.onKeyMultiple(keyCode, repeatCount, event) || super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public void onTitleChanged(final String title) {
        super.onTitleChanged(title);
        // The base class is notified first. detachAll then tells each overlay and empties the
        // split view.
        overlays.detachAll(title);
    }

    @Override
    public String[] requiredPermissions() {
        // The declared permissions are the registered overlay keys; with no overlays the array is
        // empty.
        final List<String> keys = overlays.getScreenKeys();
        return keys.toArray(new String[keys.size()]);
    }

    /**
     * Manager objects to store and create screens.
     */
    public class OverlayManager extends NavigationController {
        /**
         * One router per manager, named after the application.
         */
        private final NavigationRouter router = new NavigationRouter(app, ((SFRTvApplication) app).getAppName());
        {
            // The instance initializer runs after the field initializer above, so router already
            // exists when the manager registers itself.
            router.register(this);
        }

        /**
         * Nothing happens without a screen or params. The left view ("bklvi") is restored before
         * the right view ("bkrvi").
         */
        @Override
        public void navigateTo(final String navItem, final Bundle displayParams) {

            // Display the screens in the separator view
            if (screen != null) {
                // Protect againt null params
                if (displayParams != null) {
                    // Manage restore instance
                    restoreOverlay(displayParams, "bklvi");
                    restoreOverlay(displayParams, "bkrvi");
                }
            }
        }

        @Override
        public boolean navigateBack(boolean relaunch) {
            // Always reports back navigation as not handled.
            return false;
        }


        /**
         * Restore the view from the bundle.
         */
        private void restoreOverlay(final Bundle displayParams, final String key) {
            // Check arguments
            if (displayParams.containsKey(key)) {
                // Restore the view
                final String name = displayParams.getString(key);
                // An unknown name, or a null screen, skips the restore.
                final KeyHandlingScreen overlay = screens.find(name);
                if (overlay != null && screen != null) {
                    // Create view
                    final View view = overlay.createView(layoutInflater, ((SplitScreen) screen).getSplitView(), name, displayParams);
                    // A null view from createView is ignored, so no empty pane is added.
                    if (view != null) {
                        // The bundle key, not the overlay, decides which side of the split
                        // receives the view.
                        if ("bklvi".equals(key)) {
                            // Add view in the spit view
                            ((SplitScreen) screen).addLeftView(view);
                        } else if ("bkrvi".equals(key)) {
                            // Add view in the spit view
                            ((SplitScreen) screen).addRightView(view);
                        }
                    }
                }
            }
        }


        @Override
        public List<String> getScreenKeys() {
            final List<String> names = new ArrayList<>();

            // The keys are copied into a new list, so changes to the returned list leave the
            // registry untouched.
            names.addAll(screens.keySet());

            return names;
        }

        /**
         * Detach both left and right view
         */
        public void detachAll(final String currentScreen) {
            // If loaded
            if (screen != null) {
                // Make a set of overlay handlers
                final List<KeyHandlingScreen> overlays = new ArrayList<>();

                // Try to notify screen title changes
                for (final KeyHandlingScreen managed : screens.values()) {
                    // Check that the screen has not already been notified
                    if (!overlays.contains(managed)) {
                        // Keep in the overlays
                        overlays.add(managed);

                        // Notify
                        managed.onTitleChanged(currentScreen);
                    }
                }

                ((SplitScreen) screen).clearViews();
                // Once screen is null, navigateTo and restoreOverlay skip their work until a
                // screen is available again.
                screen = null;
            }
        }
    }

}
