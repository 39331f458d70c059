package com.welvelia.android.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/** The account screens, from MobileTV: signing in on the account page the start opens. */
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
        Account[] accounts = AccountManager.get(activity).getAccountsByType("com.welvelia.android");
        assertEquals(1, accounts.length);
        assertEquals(TvApp.LOGIN, accounts[0].name);
    }
}
