/*
 * Turns route strings into ACTION_VIEW intents whose URI is baseUri followed by the route. Each
 * intent goes to the first registered IntentRouter that claims it, or otherwise to startActivity
 * on the application. Navigation is recorded on a BackStack. goBack pops the current entry and the
 * target entry beneath it, then navigates to the target again with a rebuilt bundle. Routers are
 * held through soft references, so cleared entries are skipped, or removed in unregister.
 */
package com.welvelia.android.common.navigation;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.welvelia.android.common.BaseApplication;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;

public class NavigationRouter {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(NavigationRouter.class);

    protected Application application = null;

    protected BaseApplication host = null;

    protected BackStack stack = null;

    protected final ArrayList<SoftReference<IntentRouter>> screenRefs = new ArrayList<>();

    protected final String baseUri;

    /**
     * Set by navigate when no activity handles the intent and reset by goBack before its own
     * navigate call, so goBack can detect that this call failed.
     */
    private boolean navigationFailed = false;

    public NavigationRouter(Application applicationIn, String baseUriIn) {
        application = applicationIn;
        if (application instanceof BaseApplication) {
            host = (BaseApplication) application;
        }

        baseUri = baseUriIn;
    }

    public NavigationRouter(BaseApplication applicationIn) {
        application = applicationIn;
        host = applicationIn;

        baseUri = applicationIn.getAppName();
    }

    public void setStack(BackStack stackIn) {
        stack = stackIn;
    }

    public BackStack getStack() {
        return stack;
    }

    public void register(IntentRouter router) {
        if (router == null) {
            return;
        }
        for (final SoftReference<IntentRouter> s : screenRefs) {
            // Routers are compared by identity, so the same router object is registered at most
            // once.
            if (s.get() == router) {
                return;
            }
        }
        screenRefs.add(new SoftReference<>(router));
    }

    public void unregister(IntentRouter router) {
        if (router == null) {
            return;
        }
        for (Iterator<SoftReference<IntentRouter>> iter = screenRefs.iterator(); iter.hasNext(); ) {
            final SoftReference<IntentRouter> s = iter.next();
            IntentRouter screen = s.get();
            if ((screen == null) || (screen == router)) {
                iter.remove();
            }
        }
    }

    public boolean goBack() {
        return goBack(null);
    }

    public boolean goBack(Bundle extras) {
        return goBack(extras, false);
    }

    public boolean goBack(Bundle extras, boolean clearArgs) {
        if (stack == null) {
            return false;
        }

        BackStack.Entry mStackEntry = stack.pop();
        if (mStackEntry == null) {
            return false;
        }

        // If the popped entry was the only one, there is no previous screen: goBack returns false
        // and that entry stays removed.
        if (stack.isEmpty()) {
            return false;
        }
        Bundle mBundleStart = new Bundle();
        for (final SoftReference<IntentRouter> s : screenRefs) {
            IntentRouter screen = s.get();
            if (screen != null) {
                // The transformRestore outputs of the live routers for the leaving entry's
                // arguments are merged into one bundle; later routers overwrite earlier ones on
                // equal keys.
                mBundleStart.putAll(screen.transformRestore(mStackEntry.bundle));
            }
        }

        final BackStack.Entry mLeavingEntry = mStackEntry;
        // This second pop takes the target entry off the stack. A successful navigate pushes a
        // fresh entry for the route, subject to handleNavigation; the saved state and transition
        // of the target entry are not carried over.
        mStackEntry = stack.pop();
        if (mStackEntry == null) {
            return false;
        }

        // Without clearArgs, the target's arguments are copied into a new bundle, so later puts
        // leave the stored entry unchanged. With clearArgs, or when there are no arguments, the
        // stored bundle itself (possibly null) is used.
        Bundle mBundleRestore = (clearArgs || (mStackEntry.bundle == null)) ? mStackEntry.bundle : new Bundle();
        if (!clearArgs && (mStackEntry.bundle != null)) {
            mBundleRestore.putAll(mStackEntry.bundle);
        }

        mBundleRestore = (mBundleRestore == null) ? new Bundle() : mBundleRestore;
        for (final SoftReference<IntentRouter> s : screenRefs) {
            IntentRouter screen = s.get();
            if (screen != null) {
                mBundleRestore = screen.transformSave(mBundleRestore);
            }
        }
        // Merge order sets precedence, with the last write winning: transformed target arguments,
        // then the leaving entry's restore bundle, the back marker, the target's saved state, and
        // finally extras.
        mBundleRestore.putAll(mBundleStart);
        // Add a key for the back
        mBundleRestore.putBoolean("loading_view_back", true);
        if (mStackEntry.state != null) {
            mBundleRestore.putAll(mStackEntry.state);
        }
        if (extras != null) {// extras override the restored values
            mBundleRestore.putAll(extras);
        }

        navigationFailed = false;
        navigate(mStackEntry.key, clearArgs ? mBundleRestore : mStackEntry.bundle, mBundleRestore);
        if (navigationFailed) {
            // Both pops are undone in their original order, target first and the leaving entry on
            // top, through the raw stack, so push's duplicate check does not apply.
            stack.stack.push(mStackEntry);
            stack.stack.push(mLeavingEntry);
            return false;
        }
        return true;
    }

    public void navigate(final String route) {
        navigate(route, null);
    }

    public void navigate(final String route, final Bundle args) {
        navigate(route, args, args);
    }

    public void navigate(final String route, final Bundle args, final Bundle state) {
        // Navigation is skipped only when state is non-null, asks for loadViewFromBackground, and
        // no host reports active screens; a null state always proceeds.
        if (((host != null) && host.hasActiveScreens()) || (state == null) || !state.getBoolean("loadViewFromBackground", false)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baseUri + route));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ((state != null) && !state.isEmpty()) {
                intent.putExtras(state);
            }

            try {
                boolean mManuallyRouted = false;
                for (final SoftReference<IntentRouter> s : screenRefs) {
                    IntentRouter screen = s.get();
                    if ((screen != null) && screen.canRoute(intent)) {
                        // The claiming router always receives the intent. The route is pushed only
                        // when there is no host or handleNavigation accepts it. It goes onto the
                        // router's own stack if the router asks for one, and otherwise onto the
                        // shared stack. A null stack records nothing.
                        if ((host == null) || host.handleNavigation(route, args)) {
                            BackStack mStackTo = screen.needsCustomStack(intent) ? screen.getBackStackFor(intent) : stack;
                            if (mStackTo != null) {
                                mStackTo.push(route, args);
                            }
                        }
                        screen.route(intent);
                        mManuallyRouted = true;
                        break;
                    }
                }
                if (!mManuallyRouted) {
                    application.startActivity(intent);

                    // The route is recorded after startActivity returns, so an
                    // ActivityNotFoundException leaves the stack unchanged.
                    if ((stack != null) && ((host == null) || host.handleNavigation(route, args))) {
                        stack.push(route, args);
                    }
                }
            } catch (ActivityNotFoundException e) {
                // The failure is flagged and logged but not rethrown, so callers other than goBack
                // get no signal.
                navigationFailed = true;
                logger.warn("No activity handles route " + route, e);
            }
        }
    }

}
