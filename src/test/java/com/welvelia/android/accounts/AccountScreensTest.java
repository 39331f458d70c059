package com.welvelia.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * The account screens, from MobileTV: signing in on the account page the start opens, the form's and the services'
 * refusals, signing out in the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void signingInClosesTheAccountPageAndShowsTheNews() {
        MobileTV activity = TvApp.launchSignedIn();
        RecyclerView editos = (RecyclerView) TvApp.waitFor(activity, R.id.tv_news_edito_recycler);
        assertEquals("/news", activity.getBundleHelper().getCurrentTag());
        View login = activity.findViewById(R.id.generic_login_view);
        assertTrue("the account page is closed", login == null || !login.isShown());
        assertTrue("the news tiles", editos.getChildCount() > 0);
    }

    @Test
    public void refusedCredentialsShowTheirErrorOnThePage() {
        MobileTV activity = TvApp.launch(null);
        TvApp.submitLogin(activity, "  ", TvApp.PASSWORD);
        TextView error = (TextView) TvApp.waitFor(activity, R.id.generic_login_error_message);
        assertEquals(activity.getString(R.string.accountmgr_error_login_invalid), error.getText().toString());
        assertEquals("/account", activity.getBundleHelper().getCurrentTag());

        // a wrong password opens the account manager's page for that login, which refuses it again with its error
        TvApp.submitLogin(activity, TvApp.LOGIN, "wrong");
        TextView account = (TextView) TvApp.waitFor(activity, R.id.accountmgr_header_account);
        assertEquals("/acctmgr/update", activity.getBundleHelper().getCurrentTag());
        assertEquals(TvApp.LOGIN, account.getText().toString());
        ((TextView) activity.findViewById(R.id.password_edit)).setText("wrong again");
        activity.findViewById(R.id.ok_button).performClick();
        error = (TextView) TvApp.waitFor(activity, R.id.error);
        assertEquals(activity.getString(R.string.accountmgr_error_confirm_password), error.getText().toString());
    }

    @Test
    public void signingOutInTheSettingsRemovesTheAccount() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/settings", null);
        View row = TvApp.waitFor(activity, R.id.tv_settings_fixe_V2_account);
        assertEquals(TvApp.LOGIN, ((TextView) row.findViewById(R.id.account_label)).getText().toString());
        row.findViewById(R.id.account_action_delete).performClick();
        row.findViewById(R.id.account_action_delete_continue).performClick();
        for (int i = 0; i < 100 && row.isShown(); i++) {
            TvApp.idle(100);
        }
        assertTrue("the account row is gone", !row.isShown());
    }
}
