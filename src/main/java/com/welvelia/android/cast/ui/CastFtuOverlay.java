/*
 * Shows a one-time Cast introduction overlay anchored on a menu item. showOverlay waits one
 * second, then builds the static overlay or reuses it, and shows it. Dismissing the overlay writes
 * false to show_cast_ftu in a private preferences file. shouldShow reads that flag with a default
 * of true, and resetShouldShow removes it so that the default applies again.
 */
package com.welvelia.android.cast.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import com.google.android.libraries.cast.companionlibrary.widgets.IntroductoryOverlay;
import com.welvelia.android.cast.R;
import com.welvelia.android.theme.helper.SystemBarPadding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show Ftu on Menu Item
 */
public class CastFtuOverlay {

    /** Logger */
    private static final Logger
            LOG =
            LoggerFactory.getLogger(CastFtuOverlay.class);

    /**
     * One overlay shared by all callers. It is built on first show and then reused while later
     * calls pass the same context; a call with another context builds a new one.
     */
    private static IntroductoryOverlay overlay;

    /**
     * Must run on a thread with a Looper, because the no-argument Handler binds to the caller's
     * Looper; the show step runs on that same thread 1000 ms later.
     */
    @TargetApi(11)
    public static void showOverlay(final Context context, final MenuItem menuItem) {

        // Create a Handler
        Handler handler = new Handler();

        // Show the overlay after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null and visibility checks run when the delay ends rather than at call time,
                // so an item hidden during that second gets no overlay.
                if (menuItem != null && menuItem.isVisible()) {
                    if (overlay == null || overlay.getContext() != context) {
                        overlay = createOverlay(context, menuItem);
                    }
                    overlay.show();
                }
            }
        }, 1000);
    }

    /**
     * Does nothing if no overlay has been built yet, or if it is not currently visible.
     */
    public static void hideOverlay() {
        if (overlay != null && overlay.getVisibility() == View.VISIBLE) {
            overlay.remove();
        }
    }

    /**
     * Builds the overlay with an app-named title and a dismiss listener that turns the show flag
     * off, so later availability changes no longer bring it up.
     */
    private static IntroductoryOverlay createOverlay(final Context context, MenuItem menuItem) {

        // Create new overlay
        IntroductoryOverlay ovl =
                new IntroductoryOverlay.Builder(context)
                        .setMenuItem(menuItem)
                        .setTitleText(context.getString(R.string.common_play_with_cast_ftu,
                                context.getString(R.string.app_name)))
                        .setOnDismissed(new IntroductoryOverlay.OnOverlayDismissedListener() {
                            @Override
                            public void onOverlayDismissed() {
                                setShouldShow(context, false);
                            }
                        })
                        .build();

        // Add padding to avoid system bar icons
        int navHeight = SystemBarPadding.getNavigationBarHeight(context);
        // Adds bottom padding equal to the navigation bar height so the overlay clears that bar; a
        // height of 0 or less leaves it unpadded.
        if (navHeight > 0) {
            ovl.setPadding(0, 0, 0, navHeight);
        }

        // Done
        return ovl;
    }

    /**
     * A missing key reads as true, so the overlay keeps being offered until a dismissal stores
     * false.
     */
    public static boolean shouldShow(Context ctx) {
        return ctx.getSharedPreferences("com.welvelia.android.cast.prefs",
                Context.MODE_MULTI_PROCESS).getBoolean("show_cast_ftu", true);
    }

    /**
     * apply() writes to disk asynchronously, but an immediate shouldShow call in the same process
     * already sees the new value.
     */
    public static void setShouldShow(Context ctx, boolean show) {
        SharedPreferences.Editor editor =
                ctx.getSharedPreferences("com.welvelia.android.cast.prefs",
                        Context.MODE_MULTI_PROCESS).edit();
        editor.putBoolean("show_cast_ftu", show);
        editor.apply();
    }

    /**
     * Removing the key, rather than storing true, lets shouldShow fall back to its default of
     * true.
     */
    public static void resetShouldShow(Context ctx) {
        SharedPreferences.Editor editor =
                ctx.getSharedPreferences("com.welvelia.android.cast.prefs",
                        Context.MODE_MULTI_PROCESS).edit();
        editor.remove("show_cast_ftu");
        editor.apply();
    }
}
