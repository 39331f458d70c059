/*
 * Shows fixed help pages for the two login-help paths that the login screen opens. buildHelpView
 * calls the parent's inflateScreen and shows the action bar. It creates a HelpDetailedScreen
 * unless currentPath matches the requested path. It then sets the title and passes the block texts
 * as alternating title and description resources: two pairs for the first-login page and four
 * pairs for the lost-login page.
 */
package com.welvelia.android.services.lib.view.account;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.services.lib.R;
import com.welvelia.android.theme.common.view.screen.HelpDetailedScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

public class HelpView extends AbstractAccountScreen {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HelpView.class);
    /**
     * Compared with the requested path; while it stays null, every build discards the old screen
     * and creates a new one.
     */
    protected String currentPath = null;

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/acctmgr/login/first", "/acctmgr/login/lost"};
    }

    @Override
    @NonNull
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container,
                                      String path, Bundle args) {
        // Delegates to buildHelpView, which also returns the concrete HelpDetailedScreen type to
        // direct callers.
        return buildHelpView(inflater, container, path, args);
    }


    public HelpView(@NonNull ActivityHost inActivity, Bundle state) {
        super(inActivity, state);
    }


    @NonNull
    public HelpDetailedScreen buildHelpView(LayoutInflater inflater, ViewGroup container,
                                    String path, Bundle args) {
        // Run for its effects on the parent; its returned provider is ignored and replaced below.
        super.inflateScreen(inflater, container, path, args);
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }
        if (currentPath == null || !currentPath.equals(path)) {
            screen = null;
        }


        // The presenter is fetched on every call but used only when a new screen has to be built.
        BaseToolbarManager manager = getPresenter(path, args);
        if (screen == null ) {
            screen = new HelpDetailedScreen(activity, inflater, container, manager);
        }
        // A path other than these two returns the screen with no title or text set.
        if ("/acctmgr/login/first".equals(path)) {
            activity.setTitle(R.string.accountmgr_login_help_first_title);
            ((HelpDetailedScreen) screen).setHeaderText(0);
            ((HelpDetailedScreen) screen).setBlockTexts(R.string.accountmgr_login_help_first_title_1,
                    R.string.accountmgr_login_help_first_description_1,
                    R.string.accountmgr_login_help_first_title_2,
                    R.string.accountmgr_login_help_first_description_2);
        } else if ("/acctmgr/login/lost".equals(path)) {
            activity.setTitle(R.string.accountmgr_login_help_lost_title);
            ((HelpDetailedScreen) screen).setHeaderText(0);
            ((HelpDetailedScreen) screen).setBlockTexts(R.string.accountmgr_login_help_lost_title_1,
                    R.string.accountmgr_login_help_lost_description_1,
                    R.string.accountmgr_login_help_lost_title_2,
                    R.string.accountmgr_login_help_lost_description_2,
                    R.string.accountmgr_login_help_lost_title_3,
                    R.string.accountmgr_login_help_lost_description_3,
                    R.string.accountmgr_login_help_lost_title_4,
                    R.string.accountmgr_login_help_lost_description_4);
        }
        return (HelpDetailedScreen) screen;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

    }
}
