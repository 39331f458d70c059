/*
 * Base screen controller that picks and caches the toolbar manager for a screen. getPresenter
 * returns either a manager injected through setRouter or the result of handleError, which builds a
 * new manager only when none exists or the panel position from resolvePanel moves into or out of
 * INNER. The kind of manager built depends on whether the activity is a ThemeHost, on a boolean
 * bundle flag and on the panel position. onTitleChanged releases a manager this class built, so
 * the next getPresenter call builds a fresh one.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.screen.ScreenFragment;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.toolbar.AppBarToolbarManager;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.toolbar.BasicToolbarManager;
import com.welvelia.android.theme.toolbar.ToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThemeScreenController <App extends BaseApplication,Screen extends ViewProvider> extends ScreenFragment<App,Screen> {

    private static final Logger logger = LoggerFactory.getLogger(ThemeScreenController.class);

    private BaseToolbarManager presenter = null;
    /**
     * True once setRouter has injected a manager; from then on getPresenter never rebuilds it and
     * onTitleChanged never releases it.
     */
    private boolean presenterOverridden = false;

    /**
     * Panel position seen by the previous handleError call, null before the first one; compared
     * with the new position to decide on a rebuild.
     */
    protected KeyHandlingScreen.PanelPosition lastMode = null;

    /**
     * Constructeur
     */
    public ThemeScreenController(ActivityHost activity, Bundle bundle) {
        super(activity, bundle);
    }

    public void setRouter(BaseToolbarManager presenter) {
        this.presenter = presenter;
        presenterOverridden = true;
    }

    protected BaseToolbarManager handleError(String path, @Nullable Bundle bundle) {
        KeyHandlingScreen.PanelPosition mode = resolvePanel(path, bundle);

        // For example, OUTER then OUTER keeps the current manager, while OUTER to INNER or INNER
        // to OUTER rebuilds it; a first call with lastMode null and mode OUTER rebuilds only
        // because presenter is still null.
        if (presenter == null || mode != lastMode && (lastMode == KeyHandlingScreen.PanelPosition.INNER || mode == KeyHandlingScreen.PanelPosition.INNER)) {

            // Get router
            if (activity instanceof ThemeHost) {

                // Get Helper
                BezelThemeDelegate helper = ((ThemeHost) activity).getThemeHelper();

                // With the bundle flag set, an AppBarToolbarManager is used, and the support
                // action bar is hidden for INNER screens and shown for others.
                if (bundle != null && bundle.getBoolean("b_t.m_a.b.e", false)) {
                    presenter = new AppBarToolbarManager(activity, helper);

                    // Show or hide the support action bar
                    if (activity instanceof android.support.v7.app.AppCompatActivity) {
                        ActionBar appBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
                        if (appBar != null) {
                            if (mode == KeyHandlingScreen.PanelPosition.INNER) {
                                appBar.hide();
                            } else {
                                appBar.show();
                            }
                        }
                    }

                } else if (mode == KeyHandlingScreen.PanelPosition.INNER) {

                    presenter = new BasicToolbarManager(activity, helper);

                    // Show the support action bar
                    if (activity instanceof android.support.v7.app.AppCompatActivity) {
                        ActionBar appBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
                        if (appBar != null) {
                            appBar.show();
                        }
                    }

                } else {

                    presenter = new ToolbarManager(activity, helper);

                }

            } else {
                // Activities that are not a ThemeHost get a manager without a theme helper,
                // whatever the panel position.
                presenter = new BasicToolbarManager(activity);
            }

        }
        lastMode = mode;
        return presenter;

    }

    public final BaseToolbarManager getPresenter(@Nullable String path, @Nullable Bundle bundle) {
        // An injected manager is returned without calling handleError, so lastMode is not updated
        // in that case; otherwise the new result is stored back into presenter.
        return presenterOverridden ? presenter : (presenter = handleError(path, bundle));
    }

    @Override
    public void onTitleChanged(String previousTitle) {
        // Only a manager this class built is released and cleared, which forces a rebuild on the
        // next getPresenter call.
        if (presenter != null && !presenterOverridden) {
            presenter.release();
            presenter = null;
        }
    }
}
