/*
 * Shows one of two login help pages, chosen by page id: a first-login guide with three title and
 * description pairs, and a lost-login guide with four. inflateScreen hands off to createHelpView,
 * which keeps the inherited screen only when currentScreenId equals the page id, otherwise builds
 * a new HelpDetailedScreen, and then sets the activity title and text blocks for the requested
 * page.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.services.lib.view.account.AbstractAccountScreen;
import com.welvelia.android.theme.common.view.screen.HelpDetailedScreen;
import com.welvelia.android.theme.toolbar.BasicToolbarManager;
import com.welvelia.android.tv.root.R;

public class LoginHelpPage extends AbstractAccountScreen {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(LoginHelpPage.class);

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageId, Bundle viewArgs) {
        HelpDetailedScreen screen = createHelpView(inflater, container, pageId, viewArgs);

        return screen;
    }

    protected String currentScreenId = null;

    public LoginHelpPage(ActivityHost host, Bundle viewArgs) {
        super(host, viewArgs);
    }

    public HelpDetailedScreen createHelpView(LayoutInflater inflater, ViewGroup container, String pageId, Bundle viewArgs) {
        if (appCompatDelegate != null) {
            appCompatDelegate.getSupportActionBar().show();
        }
        // A null currentScreenId or a different page id drops the screen, forcing a new one below.
        if ((currentScreenId == null) || (!currentScreenId.equals(pageId))) {
            screen = null;
        }

        // A toolbar manager is created on each call, but it is used only when a new screen is
        // built.
        BasicToolbarManager toolbarManager = new BasicToolbarManager(activity);
        if (screen == null) {
            screen = new HelpDetailedScreen(activity, inflater, container, toolbarManager);
        }

        // The first-login page's third block uses the lost-login title 3 and description 3
        // strings.
        if ("/tv/root/login/first".equals(pageId)) {
            activity.setTitle(R.string.accountmgr_login_help_first_title);

            ((HelpDetailedScreen) screen).setHeaderText(0);

            ((HelpDetailedScreen) screen).setBlockTexts(R.string.accountmgr_login_help_first_title_1,
                    R.string.accountmgr_login_help_first_description_1,
                    R.string.accountmgr_login_help_first_title_2,
                    R.string.accountmgr_login_help_first_description_2,
                    R.string.accountmgr_login_help_lost_title_3,
                    R.string.accountmgr_login_help_lost_description_3);

        } else if ("/tv/root/login/lost".equals(pageId)) {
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
        // For any other page id, the screen is returned with no title or texts set by this method.
        return (HelpDetailedScreen) screen;
    }

    @Override
    public PanelPosition resolvePanel(String pageId, Bundle args) {
        return PanelPosition.OUTER;
    }

    @Override
    public void onTitleChanged(String newTitle) {

    }
    @Override
    public String[] requiredPermissions() {
        // Both ids match the two branches in createHelpView.
        return new String[] { "/tv/root/login/first", "/tv/root/login/lost" };
    }

}
