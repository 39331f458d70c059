/*
 * Hosts an activity's screens in panels (a hub, an inner panel, an inner-right panel and a
 * full-screen outer panel) and moves between them with sliding-menu reveals and fade animations.
 * initBezel must run before onCreate: it picks the root layout, and onCreate then takes the
 * activity's own content view, wraps it in that layout and finds the two animators. navigateTo
 * resolves a screen's panel, saves and restores state through the navigation router's back stack,
 * builds the screen's view in the container for its panel, records the per-panel tags and posts
 * any bezel move through the inherited handler. Back keys, menu items and configuration changes
 * are routed to the visible screens and to the registered drawer toggles.
 */
package com.welvelia.android.theme.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.widget.SFRDrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.navigation.BackStack;
import com.welvelia.android.common.navigation.NavigationRouter;
import com.welvelia.android.common.screen.ScreenStateListener;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.theme.common.view.animation.AnimatorHelper;
import com.welvelia.android.theme.common.view.animation.BaseAnimationCallback;
import com.welvelia.android.theme.slidingmenu.SlidingMenu;
import com.welvelia.android.theme.widget.SFRViewAnimator;
import com.welvelia.android.theme.widget.SpotlightView;
import com.welvelia.android.util.DisplayUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Theme delegate hosting screens in a bezel (sliding) layout, with an inner and an outer
 * {@link SFRViewAnimator} used to animate the transitions between screens.
 */
public class BezelThemeDelegate extends BaseAnimationCallback {

    private static final org.slf4j.Logger LOG5 = org.slf4j.LoggerFactory.getLogger(BezelThemeDelegate.class);

    /**
     * Sliding container; it is only set when initBezel ran with the bezel enabled, so every bezel
     * call below checks for null or for bezelEnabled first.
     */
    protected SlidingMenu bezelLayout;

    /**
     * Router whose back stack holds each navigation entry; navigateBack hands back presses to it
     * through goBack.
     */
    protected NavigationRouter navigator;
    protected final Activity activity;
    protected final LayoutInflater inflater;
    protected final AppCompatDelegate appCompatDelegate;
    /**
     * Looked up in onCreate and may be null if the layout has no toolbar; setToolbarShown and
     * getToolbar rely on this field.
     */
    protected Toolbar toolbar;
    /**
     * Last view given to setLeftView or setRightView; onCreate throws when the bezel is enabled
     * and this is still null.
     */
    protected View sideView;
    /**
     * Root layout inflated by initBezel; it receives the activity's original content in onCreate
     * and is the only tree getView searches.
     */
    protected View rootView;
    /**
     * First child of android.R.id.content, taken in onCreate and moved into the bezel main view or
     * into theme_root_view.
     */
    protected View originalContent;
    /**
     * Both animators are found in onCreate and share animationListener; fadeToOuter and
     * fadeToInner need both, so transitions must not run before onCreate.
     */
    protected SFRViewAnimator outerAnimator = null;
    protected SFRViewAnimator innerAnimator = null;
    /**
     * Panel of the last screen shown by navigateTo; it stays null until the first transition, and
     * resolveTargetTag and showTransition treat null as having no previous panel.
     */
    protected KeyHandlingScreen.PanelPosition currentMode = null;
    /**
     * One tag per panel, set by setCurrentTag; placing a screen in any panel except OUTER clears
     * outerTag.
     */
    protected String hubTag = null;
    protected String innerTag = null;
    protected String innerRightTag = null;
    protected String outerTag = null;
    /**
     * Toggles that receive sync, configuration and menu events; null entries are removed by
     * whichever helper meets them first.
     */
    protected final ArrayList<ActionBarDrawerToggle> drawerToggles = new ArrayList<ActionBarDrawerToggle>();
    /**
     * Maps a screen tag to the left-lock value that applyLockState restores when navigating away
     * from that screen.
     */
    protected final HashMap<String, Boolean> leftLockStates = new HashMap<String, Boolean>();
    protected boolean bezelEnabled = false;
    /**
     * Id of the view that onCreate requires to be an SFRViewAnimator and uses as the inner
     * animator.
     */
    protected int containerId = 0;
    /**
     * Set by initBezel; without it onCreate does nothing.
     */
    protected boolean initialized = false;
    protected final PanelStateManager bezelHelper = new PanelStateManager();
    /**
     * The show request posted last and not yet run; postShowView uses it to skip a repeat of the
     * same mode or to cancel a different one.
     */
    protected DelayedShowRunnable pendingShow = null;
    /**
     * When non-null and shown, onKeyUp consumes MENU and BACK.
     */
    protected SpotlightView overlay = null;
    /**
     * Shared by both animators so that the end of a layout animation reaches the screen last
     * passed to setPending.
     */
    protected PendingAnimationListener animationListener = new PendingAnimationListener();

    /**
     * Default constructor
     *
     * @param activity the activity hosting this delegate
     * @param compatDelegate the {@link AppCompatDelegate} instance
     */
    protected BezelThemeDelegate(final Activity activity, final AppCompatDelegate compatDelegate) {
        // Requires a BaseApplication, whose data bus becomes the navigator and gets this delegate
        // registered on it; any other application type throws IllegalArgumentException.
        super();

        this.activity = activity;
        this.inflater = activity.getLayoutInflater();
        this.appCompatDelegate = compatDelegate;

        final Application application = activity.getApplication();
        if (application instanceof BaseApplication) {
            navigator = ((BaseApplication) application).getDataBus();
            navigator.register(this);
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Secondary constructor
     *
     * @param activity the activity hosting this delegate
     * @param compatDelegate the {@link AppCompatDelegate} instance
     * @param tagPrefix the prefix given to the navigation router
     */
    protected BezelThemeDelegate(final Activity activity, final AppCompatDelegate compatDelegate, final String tagPrefix) {
        super();

        this.activity = activity;
        this.appCompatDelegate = compatDelegate;

        // Builds a separate router with the given tag prefix rather than using the application's
        // data bus, and needs no BaseApplication.
        this.navigator = new NavigationRouter(activity.getApplication(), tagPrefix);
        this.navigator.register(this);

        this.inflater = activity.getLayoutInflater();
    }

    /**
     * Default constructor
     *
     * @param activity the activity hosting this delegate
     */
    protected BezelThemeDelegate(final AppCompatActivity activity) {
        this(activity, activity.getDelegate());
    }

    /**
     * Sets up bezel layout in the activity
     *
     * @param savedInstanceState the bundle initially received on Activity creation
     * @param containerViewId    the id of the view where we must put the animator
     * @param enableBezel        whether bezel is enabled in the view.
     */
    public BezelThemeDelegate initBezel(final Bundle savedInstanceState, final int containerViewId, final boolean enableBezel) {
        // Marking initialization first lets onCreate run its setup; initBezel must therefore be
        // called before onCreate.
        this.initialized = true;

        this.bezelEnabled = enableBezel;
        if (bezelEnabled) {
            // The layout is inflated against android.R.id.content for its layout parameters but
            // not attached; onCreate adds it later.
            rootView = LayoutInflater.from(activity).inflate(R.layout.theme_bezel,
                (ViewGroup) activity.findViewById(android.R.id.content), false);
            // find the bezel
            bezelLayout = (SlidingMenu) rootView.findViewById(R.id.theme_bezelswipe_slider);
        } else {
            rootView = LayoutInflater.from(activity).inflate(R.layout.theme_root,
                (ViewGroup) activity.findViewById(android.R.id.content), false);
        }

        // set default bezel content
        setContentLayout(R.layout.theme_bezel_default);


        // The setContentLayout call above goes through setLeftView, which only acts when
        // bezelLayout was found, so with the bezel enabled it also fills sideView; the default
        // layout is then set as the activity content, which onCreate takes back out as
        // originalContent.
        this.containerId = containerViewId;

        // set the content to be our view group
        activity.setContentView(R.layout.theme_bezel_default);

        // Hide the hint views
        SpotlightView.setTipsShown(activity, false);

        return this;
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs only after initBezel; call order is initBezel, then onCreate, so the activity
        // content that onCreate moves into the root layout already exists.
        if (initialized) {

            // With the bezel enabled a side view must already have been set through setLeftView or
            // setRightView, normally by initBezel.
            if (bezelEnabled && sideView == null) {
                throw new IllegalStateException(BezelThemeDelegate.class.getSimpleName());
            }

            toolbar = (Toolbar) activity.findViewById(R.id.theme_toolbar);

            // Put the bezel view first
            final ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
            // Only the first child is kept; removeAllViews then empties the content frame so the
            // root layout can become its single child.
            originalContent = parent.getChildAt(0);
            parent.removeAllViews();

            if (bezelEnabled) {

                // init the bezel layout
                bezelHelper.setOpenStates(bezelLayout.isLeftViewShowing(), bezelLayout.isRightViewShowing(), false);

                // A drawer-based bezel gets an ActionBarDrawerToggle driven by the bezel, with the
                // up button turned on when a toolbar exists; any other bezel gets a listener that
                // toggles the action bar's up display instead.
                DrawerBezelListener hubActions = null;
                if (bezelLayout instanceof SFRDrawerLayout) {
                    final ActionBar actionBar = toolbar != null ? appCompatDelegate.getSupportActionBar() : null;
                    if (actionBar != null) {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setHomeButtonEnabled(true);
                    }

                    final ActionBarDrawerToggle toggle = new
                        ActionBarDrawerToggle(activity, (SFRDrawerLayout) bezelLayout, 0, 0);
                    hubActions = new DrawerBezelListener(toggle);
                    drawerToggles.add(toggle);
                } else {
                    // This branch casts the activity to AppCompatActivity, so a plain Activity
                    // fails here when the bezel is not a drawer layout.
                    hubActions = new DrawerBezelListener(((AppCompatActivity) activity).getSupportActionBar());
                }
                addLeftBezelListener(hubActions);

                // The original content becomes the bezel's main view, and the panel state manager
                // listens to the left and right sides to follow their open state.
                bezelLayout.setMainView(originalContent, true);
                bezelLayout.addLeftBezelListener(bezelHelper.getHubPanel());
                bezelLayout.addRightBezelListener(bezelHelper.getInnerPanel());

            } else {
                // We only use inner views, just clear the box
                bezelHelper.setOpenStates(false, false, false);

                // Without a bezel the content goes straight into theme_root_view at full size.
                final ViewGroup bezel = (ViewGroup) rootView.findViewById(R.id.theme_root_view);
                bezel.addView(originalContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            }

            // Content init
            parent.addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // external animation view holder (needs inflate)
            outerAnimator = (SFRViewAnimator) activity.findViewById(R.id.theme_external_animator);
            // The outer animator is read from the activity once rootView is attached, so it must
            // come from the inflated root layout or the original content.
            outerAnimator.setLayoutAnimationListener(animationListener);

            // internal animation view holder (needs inflate)
            View innerView = activity.findViewById(containerId);
            // The container id must point at an SFRViewAnimator, otherwise
            // IllegalArgumentException; with it both animators report to the same pending
            // listener.
            if (innerView instanceof SFRViewAnimator) {
                innerAnimator = (SFRViewAnimator) innerView;
                innerAnimator.setLayoutAnimationListener(animationListener);
            } else {
                throw new IllegalArgumentException();
            }

            // Syncs every toggle created so far, including the one added above for a drawer bezel.
            syncToggles(drawerToggles);
        }
    }

    /**
     * Find a view by ID in the local view hierarchy (not potentially embedded child view hierarchy of fragments)
     *
     * @param id view id
     * @return the view found, or null
     */
    @Override
    public View getView(int id) {
        View v = null;
        // Returns null before initBezel has inflated the root layout.
        if (rootView != null) {
            v = rootView.findViewById(id);
        }
        return v;
    }

    /**
     * Released held listeners
     */
    public void unregister() {
        // unregister and register only act on the navigator, and can be paired around periods when
        // routing events must not reach this delegate.
        if (navigator != null) {
            navigator.unregister(this);
        }
    }

    /**
     * Register listener on the event bus.
     */
    public void register() {
        if (navigator != null) {
            navigator.register(this);
        }
    }

    /**
     * Clean up data given to this helper
     */
    @Override
    public void destroyAll() {
        // Unregisters from the application's data bus when the application is a BaseApplication,
        // whichever navigator the constructor set up.
        super.destroyAll();

        final Application application = activity.getApplication();
        if (application instanceof BaseApplication) {
            ((BaseApplication) application).getDataBus().unregister(this);
        }
    }

    // Events

    /**
     * {@inheritDoc}
     * Consumes {@link KeyEvent#KEYCODE_BACK} and {@link KeyEvent#KEYCODE_MENU} events while the overlay is shown.
     *
     * @param keyCode
     * @param event
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = false;
        // While the overlay is shown, MENU and BACK are consumed here and nothing further sees
        // them.
        if (overlay != null && overlay.isShown()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU:
                    // Ignore MENU key event
                    res = true;
                    break;
                case KeyEvent.KEYCODE_BACK:
                    // Ignore back
                    res = true;
                    break;
            }
        }

        if (!res) {
            // Unconsumed keys go to the superclass first; only if it declines does a BACK without
            // key repeat (repeat count 0) trigger onBackPressed, so a held BACK key does not
            // navigate repeatedly.
            res = super.onKeyUp(keyCode, event);

            if (!res) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getRepeatCount() == 0) {
                            res = onBackPressed();
                        }
                        break;
                }
            }
        }

        return res;
    }

    /**
     * {@inheritDoc} Call this in your Activity.onConfigurationChanged() method
     *
     * @param newConfig the new {@link Configuration} fired with the callback
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Orientation is computed once and passed to each panel's screen, in the order hub,
        // inner-right, inner, outer; panels without a tag or screen are skipped.
        final boolean isPortrait = DisplayUtils.isPortrait(activity);

        if (null != hubTag) {
            final KeyHandlingScreen f = screens.find(hubTag);
            if (f != null) {
                f.onConfigChanged(newConfig, isPortrait);
            }
        }

        if (null != innerRightTag) {
            final KeyHandlingScreen f = screens.find(innerRightTag);
            if (f != null) {
                f.onConfigChanged(newConfig, isPortrait);
            }
        }

        if (null != innerTag) {
            final KeyHandlingScreen f = screens.find(innerTag);
            if (f != null) {
                f.onConfigChanged(newConfig, isPortrait);
            }
        }

        if (null != outerTag) {
            final KeyHandlingScreen f = screens.find(outerTag);
            if (f != null) {
                f.onConfigChanged(newConfig, isPortrait);
            }
        }

        // Drawer toggles are told about the change after the screens.
        dispatchConfiguration(drawerToggles, newConfig);
    }

    /**
     * Call this in your Activity.onOptionsItemSelected(android.view.MenuItem) method
     *
     * @param item
     */
    @Override
    @SuppressLint("InlinedApi")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean mHandled = false;

        // propagate event to fragments
        for (String tag : getScreenKeys()) {
            KeyHandlingScreen f = screens.find(tag);

            if (f instanceof MenuItemListener && ((MenuItemListener) f).onMenuItemSelected(item)) {
                mHandled = true;
            }
        }

        // Drawer toggles see only unhandled items, and their result is ignored. An unhandled home
        // item therefore still triggers navigateBack(true).
        if (!mHandled) {
            // propagate event to drawer
            dispatchMenuItem(drawerToggles, item);
        }

        // Example: an unhandled android.R.id.home returns navigateBack(true), which may close an
        // open side panel; any other unhandled item returns false.
        return mHandled ? true : item.getItemId() == android.R.id.home && navigateBack(true);
    }


    // Delegate interface

    /**
     * Loads the asked fragment in the bezel
     *
     * @param tag    the asked fragment reference
     * @param param1 the loading fragment params
     */
    @Override
    public void navigateTo(final String tag, final Bundle param1) {
        // The panel in use before this call, kept to choose the replaced screen and the animation.
        final KeyHandlingScreen.PanelPosition oldTransition = currentMode;

        KeyHandlingScreen fragment = screens.find(tag);
        // An unknown tag or a null tag does not navigate forward: the router goes back instead.
        if (fragment != null && tag != null) {
            final BackStack backStack = navigator.getStack();

            final KeyHandlingScreen.PanelPosition newTransition = fragment.resolvePanel(tag, param1);

            // The screen being replaced; for example going from INNER to HUB replaces the current
            // hub screen, while going from INNER to OUTER replaces nothing.
            final String oldTag = resolveTargetTag(oldTransition, newTransition);
            KeyHandlingScreen oldFragment = null;
            if (oldTag != null) {
                oldFragment = screens.find(oldTag);
            }

            // All transition options are read once from the arguments; a null bundle leaves each
            // flag false.
            final TransitionFlags flags = new TransitionFlags(param1);

            // save state
            if (!flags.loadingBack) {
                // Returning through the back stack does not overwrite the state saved for the
                // screen being left.
                saveFragmentState(oldFragment, oldTag);
            }

            // Hooks run before the view is created, so a lock state change applies even when the
            // new view is not built.
            runTransitionHooks(oldFragment, oldTag, fragment, tag, param1);

            final ViewGroup parent = getContainerFor(newTransition);

            View view = fragment.createView(inflater, parent, tag, param1);
            // A null view means the screen declined to show, so its entry is dropped from the back
            // stack if it is on top there.
            if (view == null) {
                // Fragment has not been created, so we should not save the transaction

                if (backStack != null) {
                    backStack.popIfMatch(tag);
                }
            } else {
                if (backStack != null) {
                    backStack.setTransition(tag, param1, newTransition);
                }

                boolean hasOldView = false;

                // Check if that fragment has already handled the view
                if (!isShowing(newTransition, tag)) {
                    // Set before showTransition starts any animation, so the end callback reaches
                    // this screen.
                    animationListener.setPending(fragment, tag, param1);

                    hasOldView = showTransition(view, oldTransition, newTransition, param1, flags);

                    currentMode = newTransition;
                    setCurrentTag(tag, currentMode);
                    bezelHelper.setPosition(newTransition);

                    updateHomeButton();

                    // Only called when showTransition reports that an old view was animated or
                    // moved.
                    if (oldFragment != null && hasOldView) {
                        oldFragment.onTitleChanged(oldTag);
                    }
                }

                // The action bar flags are applied on every successful view creation.
                updateActionBar(flags.actionBarShown, flags.actionBarHomeUp, flags.loadingBack);

                // Schedules a bezel show
                scheduleBezelShow(flags, oldTransition, newTransition);
            }
        } else {
            navigator.goBack();
        }
    }

    protected void setCurrentTag(final String tag, final KeyHandlingScreen.PanelPosition panel) {
        BackStack backStack = navigator.getStack();
        // A null panel makes this switch throw NullPointerException; navigateTo always passes the
        // panel it just resolved.
        switch (panel) {
            case HUB:
                if (null != backStack) {
                    // A hub screen is removed from the back stack once shown, so back never
                    // returns to it as a separate entry.
                    backStack.removeEntry(tag);
                }
                hubTag = tag;
                outerTag = null;
                break;
            case INNER_RIGHT:
                innerRightTag = tag;
                outerTag = null;
                break;
            case INNER:
                innerTag = tag;
                outerTag = null;
                break;
            case OUTER:
                outerTag = tag;
                break;
        }
    }

    protected void scheduleBezelShow(final TransitionFlags flags, final KeyHandlingScreen.PanelPosition oldTransition, final KeyHandlingScreen.PanelPosition newTransition) {
        if (bezelEnabled) {
            // Example: moving from INNER to INNER_RIGHT posts mode 2 (right view); moving from
            // INNER_RIGHT to INNER posts mode 0 (main view). Otherwise, when not loading back, the
            // saved flags are checked in the order BZS.SA (mode 0), BZS.SB (mode 1), BZS.OR (mode
            // 2), and the first set one wins.
            if (oldTransition != newTransition && newTransition == KeyHandlingScreen.PanelPosition.INNER_RIGHT) {
                postShowView(2);
            } else if (oldTransition != newTransition && oldTransition == KeyHandlingScreen.PanelPosition.INNER_RIGHT) {
                postShowView(0);
            } else if (!flags.loadingBack) {
                if (flags.leftBezelSaved) {
                    postShowView(0);
                } else if (flags.rightBezelSaved) {
                    postShowView(1);
                } else if (flags.bezelOriginal) {
                    postShowView(2);
                }
            }
        }
    }

    /**
     * Gives the view group hosting the screens of the given panel
     *
     * @param panel the panel position
     * @return the container of the panel
     */
    protected ViewGroup getContainerFor(final KeyHandlingScreen.PanelPosition panel) {
        ViewGroup container;
        // HUB and INNER_RIGHT use the bezel itself only when it is a drawer layout; otherwise they
        // share the default case and use the window's decor view. A null panel throws
        // NullPointerException.
        switch (panel) {
            case HUB:
            case INNER_RIGHT:
                if (bezelLayout instanceof SFRDrawerLayout) {
                    container = (ViewGroup) bezelLayout;
                    break;
                }
                // Otherwise falls through to the window decor view
            default:
                container = (ViewGroup) activity.getWindow().getDecorView();
                break;
            case INNER:
                container = innerAnimator;
                break;
            case OUTER:
                container = outerAnimator;
                break;
        }
        return container;
    }

    private void saveFragmentState(final KeyHandlingScreen fragment, final String tag) {
        // A null or non-listening screen saves nothing; otherwise a fresh bundle is filled by the
        // screen and stored on the back-stack entry for its tag.
        if (fragment instanceof ScreenStateListener) {
            // Save state into back entry
            final BackStack backStack = navigator.getStack();
            if (backStack != null) {
                Bundle savedState = new Bundle();
                ((ScreenStateListener) fragment).onSaveState(savedState);
                backStack.setState(tag, savedState);
            }
        }
    }

    /**
     * Order is fixed: before-hook, lock update, after-hook, end-hook; subclasses override the
     * empty hooks to act at each step.
     */
    protected void runTransitionHooks(final KeyHandlingScreen oldFragment, final String oldTag, final KeyHandlingScreen newFragment, final String newTag, final Bundle args) {
        onBeforeTransition(oldFragment, oldTag, newFragment, newTag, args);
        applyLockState(oldFragment, oldTag, newFragment, newTag, args);
        onAfterTransition(oldFragment, oldTag, newFragment, newTag, args);
        onTransitionEnd(oldFragment, oldTag, newFragment, newTag, args);
    }

    protected void onBeforeTransition(final KeyHandlingScreen oldFragment, final String oldTag, final KeyHandlingScreen newFragment, final String newTag, final Bundle args) {
        // Does nothing by default
    }

    protected void applyLockState(final KeyHandlingScreen oldFragment, final String oldTag, final KeyHandlingScreen newFragment, final String newTag, final Bundle args) {
        // Example: a new INNER_RIGHT screen without the argument key locks the left view and
        // records false for its tag; when a later navigation from that screen has no lock rule,
        // that false is applied, unlocking the left view, and the record is removed. The key
        // vlh_bkb_lh overrides the panel rule, and a false value unlocks without recording
        // anything.
        if (bezelEnabled) {
            // The panel is resolved again from the new screen, so newFragment must be non-null
            // when the bezel is enabled; navigateTo guarantees this.
            final KeyHandlingScreen.PanelPosition location = newFragment.resolvePanel(newTag, args);
            // Lock door ?
            boolean backLock = location == KeyHandlingScreen.PanelPosition.INNER_RIGHT;
            boolean hasDoor = backLock;

            // Lock door ?
            if (args != null && args.containsKey("vlh_bkb_lh")) {
                hasDoor = true;
                backLock = args.getBoolean("vlh_bkb_lh");
            }

            // No door: restore the lock state saved for the previous screen
            if (!hasDoor) {
                if (leftLockStates.containsKey(oldTag)) {
                    bezelLayout.lockLeftView(leftLockStates.get(oldTag));
                    leftLockStates.remove(oldTag);
                }
            } else {
                bezelLayout.lockLeftView(backLock);
                if (backLock) {
                    leftLockStates.put(newTag, false);
                }
            }
        }
    }

    protected void onAfterTransition(final KeyHandlingScreen oldFragment, final String oldTag, final KeyHandlingScreen newFragment, final String newTag, final Bundle args) {
        // Does nothing by default
    }

    protected void onTransitionEnd(final KeyHandlingScreen oldFragment, final String oldTag, final KeyHandlingScreen newFragment, final String newTag, final Bundle args) {
        // Does nothing by default
    }

    /**
     * Internal method to determine which tag to use while switching from a transition to another.
     *
     * @param oldTransition the old transition mode
     * @param newTransition the new transition mode
     * @return the tag of the screen being replaced, or null
     */
    protected String resolveTargetTag(final KeyHandlingScreen.PanelPosition oldTransition, final KeyHandlingScreen.PanelPosition newTransition) {
        String targetTag = null;
        // A null newTransition throws here. With no previous panel, HUB and INNER fall through to
        // the tag of the new panel and the other panels give null. Example: INNER to HUB gives
        // hubTag, OUTER to INNER gives outerTag, INNER to INNER_RIGHT gives null.
        switch (newTransition) {
            case HUB:
                if (oldTransition == newTransition || oldTransition == KeyHandlingScreen.PanelPosition.OUTER || oldTransition == KeyHandlingScreen.PanelPosition.INNER_RIGHT) {
                    targetTag = getTagFor(oldTransition);
                } else {
                    targetTag = getTagFor(newTransition);
                }
                break;
            case INNER:
                if (oldTransition == newTransition || oldTransition == KeyHandlingScreen.PanelPosition.OUTER || oldTransition == KeyHandlingScreen.PanelPosition.INNER_RIGHT) {
                    targetTag = getTagFor(oldTransition);
                } else {
                    targetTag = getTagFor(newTransition);
                }
                break;
            case INNER_RIGHT:
                if (oldTransition == newTransition || oldTransition == KeyHandlingScreen.PanelPosition.OUTER) {
                    targetTag = getTagFor(oldTransition);
                }
                break;
            case OUTER:
                if (oldTransition == newTransition) {
                    targetTag = getTagFor(oldTransition);
                }
                break;
            default:
                break;
        }

        return targetTag;
    }


    /**
     * Redefine this method to set the way a transition goes.
     *
     * @param view
     * @param oldTransition
     * @param newTransition
     * @param args
     * @return boolean true if we animated from old view to new view
     */
    protected boolean showTransition(final View view, final KeyHandlingScreen.PanelPosition oldTransition, final KeyHandlingScreen.PanelPosition newTransition, final Bundle args, final TransitionFlags flags) {
        // The return value only reflects hasOldView; animated is just used to derive it for the
        // side panels.
        boolean animated = true;
        boolean hasOldView = false;

        if (bezelEnabled) {
            bezelLayout.setVisibility(View.VISIBLE);
        }

        switch (newTransition) {
            // For the side panels only a move from OUTER animates, fading the inner holder back
            // in; from any other panel the view is swapped without animation and no old view is
            // reported.
            case HUB:
                // Define the new content layout of the leftView
                setLeftView(view);

                if (oldTransition != null) {
                    switch (oldTransition) {
                        case OUTER:
                            fadeToInner();
                            break;
                        default:
                            // no animation
                            animated = false;
                            break;
                    }
                    hasOldView = animated;
                }
                break;
            case INNER_RIGHT:
                // Define the new content layout of the rightView
                setRightView(view);

                if (oldTransition != null) {
                    switch (oldTransition) {
                        case OUTER:
                            fadeToInner();
                            break;
                        default:
                            // no animation
                            animated = false;
                            break;
                    }
                    hasOldView = animated;
                }
                break;
            case INNER:
                final BackStack backStack;
                int pos = 0;
                // pos stays 0 from HUB and INNER and becomes 1 from INNER_RIGHT or OUTER, which
                // forces hasOldView to true below.
                if (oldTransition != null) {
                    switch (oldTransition) {
                        case HUB:
                            innerAnimator.setModeAnim(0);
                            pos = 0;
                            break;
                        case INNER:
                            backStack = navigator.getStack();
                            final int backStackSize = backStack != null ? backStack.size() : 0;
                            // The third argument is true only for a first-level inner screen (back
                            // stack of exactly one entry) with BZS.SA set that is not loading
                            // back.
                            animate(innerAnimator, args, flags.leftBezelSaved && backStackSize == 1 && !flags.loadingBack);
                            break;
                        case INNER_RIGHT:
                            innerAnimator.setModeAnim(0);
                            pos = 1;
                            break;
                        case OUTER:
                            fadeToInner();
                            pos = 1;
                            break;
                        default:
                            break;
                    }
                }
                // Add the view to the animator if needed
                if (AnimatorHelper.addViewIfNeeded(innerAnimator, view) || pos != 0) {
                    hasOldView = true;
                }
                break;
            case OUTER:
                // Entering OUTER from any inner panel, or from no panel at all, fades the outer
                // holder in; OUTER to OUTER animates within the outer animator instead.
                if (oldTransition != null) {
                    switch (oldTransition) {
                        case HUB:
                        case INNER:
                        case INNER_RIGHT:
                            fadeToOuter();
                            break;
                        case OUTER:
                            animate(outerAnimator, args, false);
                            outerAnimator.setVisibility(View.VISIBLE);
                            break;
                        default:
                    }
                } else {
                    fadeToOuter();
                }
                // Add the view to the animator if needed
                hasOldView = AnimatorHelper.addViewIfNeeded(outerAnimator, view);
                break;
        }
        return hasOldView;
    }

    /**
     * Animate from inner holder to outer holder
     */
    protected void fadeToOuter() {
        // Inner Holder to OuterHolder
        outerAnimator.setModeAnim(0);
        // The outer holder is made visible before its fade-in starts so the animation is drawn;
        // the inner holder fades out at the same time.
        outerAnimator.setVisibility(View.VISIBLE);
        outerAnimator.startAnimation(outerAnimator.getFadeInAnimation());
        innerAnimator.startAnimation(innerAnimator.getFadeOutAnimation());

        // fade out the side view
        if (bezelEnabled) {
            // The side view is read from the bezel, not from the sideView field.
            final View sideView = bezelLayout.getView();
            sideView.startAnimation(AnimationHelper.fadeOut(sideView));
        }
    }

    /**
     * Animate from outer holder to inner holder
     */
    protected void fadeToInner() {
        // Outer Holder to InnerHolder
        outerAnimator.startAnimation(outerAnimator.getFadeOutAnimation());
        // The mirror of fadeToOuter: the inner holder and the side view are made visible before
        // fading in.
        innerAnimator.setModeAnim(0);
        innerAnimator.setVisibility(View.VISIBLE);
        innerAnimator.startAnimation(innerAnimator.getFadeInAnimation());

        // fade in the side view
        if (bezelEnabled) {
            final View sideView = bezelLayout.getView();
            sideView.setVisibility(View.VISIBLE);
            sideView.startAnimation(AnimationHelper.fadeIn(sideView));
        }
    }

    /**
     * Gives the tag of the screen currently shown
     *
     * @return the current tag
     */
    public String getCurrentTag() {
        String tag = null;
        // OUTER takes precedence; otherwise the later checks overwrite earlier ones, so with both
        // the left and main views showing the result is innerTag.
        if (currentMode == KeyHandlingScreen.PanelPosition.OUTER) {
            tag = outerTag;
        } else if (bezelEnabled) {
            if (bezelLayout.isLeftViewShowing()) {
                tag = hubTag;
            }
            if (bezelLayout.isRightViewShowing()) {
                tag = innerRightTag;
            }
            if (bezelLayout.isMainViewShowing()) {
                tag = innerTag;
            }
        } else {
            tag = innerTag;
        }

        return tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getScreenKeys() {
        // This local list shadows the screens lookup used elsewhere; entries may be null when no
        // screen was loaded for a panel, and the order is hub, inner-right, inner.
        final ArrayList<String> screens = new ArrayList<String>();

        if (currentMode == KeyHandlingScreen.PanelPosition.OUTER) {
            screens.add(outerTag);
        } else if (bezelEnabled) {
            if (bezelLayout.isLeftViewShowing()) {
                screens.add(hubTag);
            }
            if (bezelLayout.isRightViewShowing()) {
                screens.add(innerRightTag);
            }
            if (bezelLayout.isMainViewShowing()) {
                screens.add(innerTag);
            }
        } else {
            screens.add(innerTag);
        }

        return screens;
    }

    /**
     * Gives whether the screen with the given tag is shown at the given position
     *
     * @param pos the panel position
     * @param tag the screen tag
     * @return true if shown
     */
    public boolean isShowing(final KeyHandlingScreen.PanelPosition pos, final String tag) {
        boolean showing = false;
        // A null tag is never showing. In bezel mode the left and right checks assign while the
        // main check ORs, so a right-panel result overwrites a left one but is kept when the main
        // view also shows.
        if (tag != null) {
            if (currentMode == KeyHandlingScreen.PanelPosition.OUTER) {
                showing = pos == KeyHandlingScreen.PanelPosition.OUTER && tag.equals(outerTag);
            } else if (bezelEnabled) {

                if (bezelLayout.isLeftViewShowing()) {
                    showing = pos == KeyHandlingScreen.PanelPosition.HUB && tag.equals(hubTag);
                }
                if (bezelLayout.isRightViewShowing()) {
                    showing = pos == KeyHandlingScreen.PanelPosition.INNER_RIGHT && tag.equals(innerRightTag);
                }
                if (bezelLayout.isMainViewShowing()) {
                    showing |= pos == KeyHandlingScreen.PanelPosition.INNER && tag.equals(innerTag);
                }
            } else {
                showing = pos == KeyHandlingScreen.PanelPosition.INNER && tag.equals(innerTag);
            }
        }

        return showing;
    }

    /**
     * Gives fragment tag loaded in the selected container
     *
     * @param pos
     */
    public String getTagFor(KeyHandlingScreen.PanelPosition pos) {
        String tag = null;
        // A null position throws NullPointerException; any unlisted value falls back to innerTag.
        switch (pos) {
            case HUB:
                tag = hubTag;
                break;
            case INNER:
                tag = innerTag;
                break;
            case INNER_RIGHT:
                tag = innerRightTag;
                break;
            case OUTER:
                tag = outerTag;
                break;
            default:
                tag = innerTag;
                break;
        }

        return tag;
    }

    /**
     * Gives the fragment loaded in the selected container
     *
     * @param pos
     */
    public KeyHandlingScreen getFragmentFor(KeyHandlingScreen.PanelPosition pos) {
        return screens.find(getTagFor(pos));
    }

    // Bezel interface

    /**
     * Changes the left view hosted in the module
     *
     * @param v
     */
    public void setLeftView(final View v) {
        // Without a bezel the view is ignored and sideView keeps its value.
        if (bezelLayout != null) {
            sideView = v;
            bezelLayout.setLeftView(sideView);
        }
    }

    /**
     * Changes left view hosted in the module
     *
     * @param layoutId
     */
    public void setContentLayout(int layoutId) {
        // The layout is inflated with no parent, so its root layout parameters are not resolved
        // against a container.
        setLeftView(activity.getLayoutInflater().inflate(layoutId, null));
    }

    public void setRightView(final View v) {
        if (bezelLayout != null) {
            sideView = v;
            bezelLayout.setRightView(sideView);
        }
    }

    public void showMain() {
        // Posted rather than immediate, so it merges with other pending show requests;
        // showMainImmediately bypasses the handler.
        postShowView(0);
    }

    public void showMainImmediately() {
        if (bezelLayout != null) {
            bezelLayout.showMainViewImmediate();
        }
    }

    public void lockLeftView(boolean lock) {
        if (bezelEnabled) {
            bezelLayout.lockLeftView(lock);
        }
    }

    public void lockRightView(boolean lock) {
        if (bezelEnabled) {
            bezelLayout.lockRightView(lock);
        }
    }

    /**
     * Shows the main view of the bezel
     */
    @Deprecated
    public void showMainLegacy() {
        showMain();
    }

    /**
     * Sets whether the bezel pans should move
     *
     * @param isStatic true if bezel "doors" must be locked, false otherwise
     */
    public void setStatic(boolean isStatic) {
        if (bezelEnabled) {
            bezelLayout.setStatic(isStatic);
        }
    }

    /**
     * Adds a bezel elastic listener
     *
     * @param listener the added listener
     */
    public void addLeftBezelListener(SlidingMenu.BezelListener listener) {
        if (bezelLayout != null) {
            bezelLayout.addLeftBezelListener(listener);
        }
    }

    /**
     * Removes a bezel elastic listener
     *
     * @param listener the removed listener
     */
    public void removeLeftBezelListener(SlidingMenu.BezelListener listener) {
        // Removing a drawer listener also drops its toggle, so that toggle no longer gets sync,
        // configuration or menu events.
        if (listener instanceof DrawerBezelListener) {
            drawerToggles.remove(((DrawerBezelListener) listener).toggle);
        }
        if (bezelLayout != null) {
            bezelLayout.removeLeftBezelListener(listener);
        }
    }

    /**
     * Gives whether the bezel is used in current layout
     *
     * @return true if bezel layout is in use, false otherwise
     */
    public boolean isBezelEnabled() {
        return bezelEnabled;
    }

    /**
     * Removes the back stack entries of the provided transition position
     *
     * @param transition the target mode
     */
    public void navigateTo(KeyHandlingScreen.PanelPosition transition) {
        // Only trims the back stack of entries for that panel; nothing on screen changes.
        final BackStack backStack = navigator.getStack();
        if (backStack != null) {
            // Remove by transition
            backStack.removeByTransition(transition);
        }
    }

    /**
     * Automatically handle back behavior
     */
    @Override
    public boolean onBackPressed() {
        return navigateBack(false);
    }

    /**
     * {@inheritDoc}
     *
     * @param allowClose true if back is allowed to close SideView
     * @return true if the back event was handled
     */
    @Override
    public boolean navigateBack(boolean allowClose) {

        boolean status = false;

        // Example with a back stack of one entry and only the main view showing: back opens the
        // left view (mode 1) if sliding is enabled and reports handled. With the left view open,
        // back closes it when the stack holds more than one entry, or when the main view is hidden
        // and closing is allowed; otherwise it reports unhandled. The outer panel and a right view
        // shown alone always go back through the router.
        if (bezelEnabled) {
            final BackStack backStack = navigator.getStack();
            final int backStackSize = backStack != null ? backStack.size() : 0;
            if (currentMode == KeyHandlingScreen.PanelPosition.OUTER) {
                status = navigator.goBack();
            } else if (bezelLayout.isRightViewShowing() && !bezelLayout.isMainViewShowing()) {
                status = navigator.goBack();
            } else if (bezelLayout.isLeftViewShowing()) {
                if ((!bezelLayout.isMainViewShowing() && allowClose) || backStackSize > 1) {
                    postShowView(0);
                    status = true;
                }
            } else if (backStackSize <= 1 && bezelLayout.isSlidingEnabled()) {
                postShowView(1);
                status = true;
            } else {
                status = navigator.goBack();
            }
        } else {
            status = navigator.goBack();
        }
        return status;
    }

    public PanelStateManager getBezelHelper() {
        return bezelHelper;
    }

    /** Shows or hides the toolbar found in onCreate. */
    public void setToolbarShown(boolean shown) {
        if (toolbar != null) {
            toolbar.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    /** The bezel leaves a system UI visibility change to its subclasses: not handled here. */
    public boolean handleSystemUiVisibility(int visibility) {
        return false;
    }

    @Override
    public Bundle transformRestore(Bundle state) {
        // Only the five action-bar and bezel keys are copied across, and only when present with a
        // non-null value; everything else comes from the superclass. A null state gives an empty
        // bundle.
        Bundle backup = new Bundle();

        if (state != null) {
            // Keep managed keys
            if (state.get("AB.ST") != null) {
                backup.putBoolean("AB.ST", state.getBoolean("AB.ST"));
            }
            if (state.get("AB.HT") != null) {
                backup.putBoolean("AB.HT", state.getBoolean("AB.HT"));
            }
            if (state.get("BZS.SA") != null) {
                backup.putBoolean("BZS.SA", state.getBoolean("BZS.SA"));
            }
            if (state.get("BZS.SB") != null) {
                backup.putBoolean("BZS.SB", state.getBoolean("BZS.SB"));
            }
            if (state.get("BZS.OR") != null) {
                backup.putBoolean("BZS.OR", state.getBoolean("BZS.OR"));
            }

            backup.putAll(super.transformRestore(state));
        }

        return backup;
    }

    @Override
    public Bundle transformSave(Bundle state) {
        // The same five keys are stripped before the superclass sees the bundle, the reverse of
        // transformRestore; a null state passes an empty bundle on.
        Bundle backup = new Bundle();

        if (state != null) {
            backup.putAll(state);

            // Remove managed keys
            backup.remove("AB.ST");
            backup.remove("AB.HT");
            backup.remove("BZS.SA");
            backup.remove("BZS.SB");
            backup.remove("BZS.OR");
        }

        return super.transformSave(backup);
    }

    public DrawerBezelListener attachToolbar(final Toolbar toolbar) {
        // The bezel is cast to a drawer layout, so this needs initBezel with a drawer-based bezel
        // and throws ClassCastException otherwise.
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, (SFRDrawerLayout) bezelLayout, toolbar, 0,
            0);
        toggle.setToolbarNavigationClickListener(new View.OnClickListener() {

            // One synthetic home item is reused for every click and sent to the activity's own
            // onOptionsItemSelected.
            @SuppressLint("InlinedApi")
            final ActionMenuItem homeItem = new ActionMenuItem(activity, 0,
                android.R.id.home, 0, 0, "");

            @Override
            public void onClick(View v) {
                activity.onOptionsItemSelected(homeItem);
            }
        });
        // The toggle is registered, the indicator state updated and the toggle synced; the
        // returned listener is not added to the bezel here.
        drawerToggles.add(toggle);
        updateHomeButton();
        toggle.syncState();

        return new DrawerBezelListener(toggle);
    }

    /**
     * Relays bezel movement either to a drawer toggle or, without one, to the action bar; exactly
     * one of the two fields is non-null when built with a non-null argument.
     */
    public static class DrawerBezelListener implements SlidingMenu.BezelListener {
        public final ActionBarDrawerToggle toggle;
        public final ActionBar actionBar;

        public DrawerBezelListener(final ActionBarDrawerToggle toggle) {
            this.toggle = toggle;
            actionBar = null;
        }

        public DrawerBezelListener(final ActionBar actionBar) {
            toggle = null;
            this.actionBar = actionBar;
        }

        @Override
        public void onBezelStart() {
            // Starting a bezel move counts as the drawer opening, or hides the up arrow when only
            // an action bar is held.
            if (toggle != null) {
                toggle.onDrawerOpened(null);
            } else if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        @Override
        public void onBezelEnd() {
            // Ending a bezel move counts as the drawer closing, or shows the up arrow again.
            if (toggle != null) {
                toggle.onDrawerClosed(null);
            } else if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        @Override
        public void onBezelSlide(View v, float p) {
            if (toggle != null) {
                toggle.onDrawerSlide(v, p);
            }
        }
    }

    private void syncToggles(final List<ActionBarDrawerToggle> toggles) {
        // The iterator is used so that null toggles can be removed during the walk.
        Iterator<ActionBarDrawerToggle> toggleIterator = toggles.iterator();
        while (toggleIterator.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIterator.next();

            if (toggle == null) {
                toggleIterator.remove();
                continue;
            }

            toggle.syncState();
        }
    }

    private static void dispatchConfiguration(final List<ActionBarDrawerToggle> toggles, final Configuration newConfig) {
        // Same pruning as syncToggles; each remaining toggle gets the new configuration.
        Iterator<ActionBarDrawerToggle> toggleIterator = toggles.iterator();
        while (toggleIterator.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIterator.next();

            if (toggle == null) {
                toggleIterator.remove();
                continue;
            }

            toggle.onConfigurationChanged(newConfig);
        }
    }

    private static void dispatchMenuItem(final List<ActionBarDrawerToggle> toggles, final MenuItem item) {
        // Each remaining toggle sees the item; their results are not combined or returned.
        Iterator<ActionBarDrawerToggle> toggleIterator = toggles.iterator();
        while (toggleIterator.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIterator.next();

            if (toggle == null) {
                toggleIterator.remove();
                continue;
            }

            toggle.onOptionsItemSelected(item);
        }
    }

    protected static void setIndicatorEnabled(final List<ActionBarDrawerToggle> toggles, final boolean enabled) {
        // Switches the drawer indicator on or off for every remaining toggle after pruning nulls.
        Iterator<ActionBarDrawerToggle> toggleIterator = toggles.iterator();
        while (toggleIterator.hasNext()) {
            final ActionBarDrawerToggle toggle = toggleIterator.next();

            if (toggle == null) {
                toggleIterator.remove();
                continue;
            }

            toggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    public KeyHandlingScreen getFragment(String tag) {
        return screens.find(tag);
    }

    public void updateHomeButton() {
        // Example: with two back-stack entries the drawer indicator is turned off; with the bezel
        // the up arrow stays on, without it the up arrow shows because the count is above one.
        // With zero or one entry the indicator is on and, without a bezel, up is hidden.
        if (activity instanceof AppCompatActivity) {
            final BackStack backStack = navigator.getStack();
            final int count = backStack != null ? backStack.size() : 0;
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (bezelEnabled) {
                setIndicatorEnabled(drawerToggles, count <= 1);

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                setIndicatorEnabled(drawerToggles, count <= 1);

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(count > 1);
                }
            }
        }
    }

    protected void updateActionBar(final boolean showActionBar, final boolean homeUp, final boolean loadingBack) {
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // The action bar is shown for AB.ST on a forward load or AB.HT on a back load; it
                // is hidden when either flag is set but the load direction does not match; with
                // both flags false it is left alone.
                if (showActionBar && !loadingBack || homeUp && loadingBack) {
                    actionBar.show();
                } else if (showActionBar || homeUp) {
                    actionBar.hide();
                }
            }
        }
    }

    /**
     * Posts the display of a bezel view: 0 for the main view, 1 for the left view, 2 for the right view
     *
     * @param mode the view to show
     */
    protected void postShowView(final int mode) {
        // A request for the same mode as the pending one is dropped; a different mode cancels the
        // pending request and replaces it.
        if (pendingShow != null) {
            if (mode == pendingShow.mode) {
                return;
            } else {
                handler.removeCallbacks(pendingShow);
            }
        }

        // Posted rather than run now, so the bezel moves after the current transition code
        // finishes.
        pendingShow = new DelayedShowRunnable(mode);
        handler.post(pendingShow);
    }

    /**
     * Inner class so it can read bezelLayout and clear pendingShow once run.
     */
    protected class DelayedShowRunnable implements Runnable {

        private final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DelayedShowRunnable.class);

        private final int mode;

        DelayedShowRunnable(final int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            showView();

            // Cleared after showing so the next postShowView is never skipped as a duplicate.
            pendingShow = null;
        }

        private void showView() {
            // Mode 0 shows the main view, 1 the left view, 2 the right view; other values and a
            // missing bezel do nothing, and an IllegalArgumentException from the bezel ends the
            // show silently.
            final SlidingMenu bezel = bezelLayout;
            try {
                if (bezel != null) {
                    switch (mode) {
                        case 0:
                            bezelLayout.showMainView();
                            break;
                        case 1:
                            bezelLayout.showLeftView();
                            break;
                        case 2:
                            bezelLayout.showRightView();
                            break;
                    }
                }
            } catch (final IllegalArgumentException e) {

            }
        }

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Animation listener notifying the pending screen once the animation ends
     */
    public static class PendingAnimationListener implements Animation.AnimationListener {

        protected KeyHandlingScreen fragment = null;
        protected String tag = null;
        protected Bundle args = null;

        /**
         * Called by navigateTo just before the transition starts, so only the latest screen is
         * tracked.
         */
        public void setPending(final KeyHandlingScreen fragment, final String tag, final Bundle args) {
            this.fragment = fragment;
            this.tag = tag;
            this.args = args;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // At the end of an animation on either animator the pending screen's onDestroyView is
            // called, provided a screen and a tag were set.
            if (fragment != null && this.tag != null) {
                fragment.onDestroyView();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Snapshot of the navigation options carried in the arguments; keys absent from the bundle
     * read as false.
     */
    protected static class TransitionFlags {

        public final boolean loadingBack;
        public final boolean leftBezelSaved;
        public final boolean rightBezelSaved;
        public final boolean bezelOriginal;
        public final boolean actionBarShown;
        public final boolean actionBarHomeUp;

        public TransitionFlags(final Bundle args) {
            if (args != null) {
                // BZS.SA, BZS.SB and BZS.OR drive scheduleBezelShow, AB.ST and AB.HT drive
                // updateActionBar, and these are also the keys kept by transformRestore.
                loadingBack = args.getBoolean("loading_view_back", false);
                leftBezelSaved = args.getBoolean("BZS.SA", false);
                rightBezelSaved = args.getBoolean("BZS.SB", false);
                bezelOriginal = args.getBoolean("BZS.OR", false);
                actionBarShown = args.getBoolean("AB.ST", false);
                actionBarHomeUp = args.getBoolean("AB.HT", false);
            } else {
                loadingBack = false;
                leftBezelSaved = false;
                rightBezelSaved = false;
                bezelOriginal = false;
                actionBarShown = false;
                actionBarHomeUp = false;
            }
        }

        @Override
        public String toString() {
            return "";
        }
    }


    public Toolbar getToolbar() {
        return toolbar;
    }

    public Activity getActivity() {
        return activity;
    }
}
