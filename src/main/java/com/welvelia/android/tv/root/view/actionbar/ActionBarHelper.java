/*
 * Hands out an action bar controller tied to one activity, so callers can show or hide the bar,
 * set the title or fetch the toolbar without holding the activity strongly. create builds a
 * controller that keeps the activity behind a soft reference; each call reads that reference first
 * and does nothing once it is cleared. The abstract base owns the hidden flag. show and hide reach
 * applyVisibility only while the flag is false. reset clears it and shows the bar, and getToolbar
 * answers null while it is set.
 */
package com.welvelia.android.tv.root.view.actionbar;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.welvelia.android.tv.root.MainView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.SoftReference;

/**
 * Wraps the support action bar of an {@link AppCompatActivity}.
 */
public class ActionBarHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ActionBarHelper.class);

    /**
     * Each call builds a new controller, and controllers share no state, so a hidden flag on one
     * has no effect on another.
     */
    public static ActionBarController create(final AppCompatActivity activity) {
        return new SupportActionBarController(activity);
    }

    private static class SupportActionBarController extends ActionBarController {
        private final Logger LOG = LoggerFactory.getLogger(SupportActionBarController.class);

        /**
         * The soft reference lets the activity be collected under memory pressure, which is why
         * every method below checks get() for null before using it.
         */
        private SoftReference<AppCompatActivity> activityRef;

        public SupportActionBarController(AppCompatActivity activity) {
            this.activityRef = new SoftReference<AppCompatActivity>(activity);
        }

        @Override
        protected void applyVisibility(boolean isVisible) {
            AppCompatActivity activity = activityRef.get();
            if (activity != null) {
                // getSupportActionBar returns null when the activity has no support action bar
                // installed, and both show and hide then do nothing.
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    if (isVisible) {
                        actionBar.show();
                    } else {
                        actionBar.hide();
                    }
                }
            }
        }

        @Override
        protected Toolbar findToolbar() {
            final AppCompatActivity activity = activityRef.get();
            Toolbar toolbar = null;
            // instanceof is false for null, so a cleared reference also yields a null toolbar.
            // Only activities implementing MainView supply one.
            if (activity instanceof MainView) {
                toolbar = ((MainView) activity).getToolbar();
            }
            return toolbar;
        }

        @Override
        public void setTitle(int titleResId) {
            AppCompatActivity activity = activityRef.get();
            if (activity != null) {
                activity.setTitle(titleResId);
            }
        }
    }

    public static abstract class ActionBarController {
        private final Logger LOG = LoggerFactory.getLogger(ActionBarController.class);

        /**
         * While true, show and hide do nothing and getToolbar answers null. Within this class only
         * reset clears it.
         */
        protected boolean hidden;

        public final void show() {
            if (!hidden) {
                applyVisibility(true);
            }
        }

        public final void hide() {
            if (!hidden) {
                applyVisibility(false);
            }
        }

        /**
         * Brings the action bar back for a screen that uses it: no longer hidden, and shown.
         */
        public final void reset() {
            // The flag is cleared before showing because applyVisibility itself is unguarded.
            // Leaving hidden true would still block every later show or hide.
            hidden = false;
            applyVisibility(true);
        }

        public final Toolbar getToolbar() {
            return hidden ? null : findToolbar();
        }

        /**
         * Action bar implementation to show hide the action bar
         *
         * @param visible true to show action bar, false to hide it
         */
        protected abstract void applyVisibility(boolean visible);

        protected abstract Toolbar findToolbar();

        public abstract void setTitle(int titleResId);
    }

}
