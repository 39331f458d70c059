package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import com.welvelia.android.mobiletv.MobileTV;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /vodnctab from MobileTV: an account whose fibre line has an NC account signs in, and the NC store shows the shops
 * of the NC catalogue stand-in, asked with the line's NC id.
 */
@RunWith(RobolectricTestRunner.class)
public class VodNcTabScreenTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void start() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stop() {
        standIns.close();
    }

    @Test
    public void anNcLineOpensTheNcShops() {
        MobileTV activity = TvApp.launch(null);
        TvApp.submitLogin(activity, "paul.martin@example.net", "tv-fibre-2024");
        for (int i = 0; i < 300 && "/account".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        // as the hub's NC video club section opens it
        Bundle root = new Bundle();
        root.putString("displayRootItems", "0");
        TvApp.open(activity, "/vodnctab", root);
        assertNotNull("the NC shops of the account's line", TvApp.waitForText(activity, "Cinéma"));
        assertNotNull(TvApp.waitForText(activity, "Jeunesse"));
    }
}
