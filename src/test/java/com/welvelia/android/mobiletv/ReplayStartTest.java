package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /replay/hub opened from the running app of a signed-in fixed-line user (WSAE mode): the hub's grid shows the
 * bundles of the replay catalogue the WSAE stand-in serves, and a tap on one opens /replay/tab/category with the
 * bundle's categories as its tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @Before
    public void forgetAccounts() {
        TvApp.forgetAccounts();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    /** Waits for a shown text and returns the clickable view that holds it. */
    private static View tile(MobileTV activity, String text) {
        View view = null;
        for (int i = 0; i < 300 && view == null; i++) {
            view = MediaPlayerStartTest.find(activity.getWindow().getDecorView(), TextView.class, text);
            if (view == null) {
                TvApp.idle(100);
            }
        }
        assertNotNull(text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    @Test
    public void hubShowsTheCatalogueAndABundleOpensWithItsCategories() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/replay/hub", null);
        tile(activity, "Une Replay").performClick();
        TvApp.idle(1000);
        assertEquals("/replay/tab/category", activity.getBundleHelper().getCurrentTag());
        tile(activity, "Le journal");
        tile(activity, "La météo");
    }
}
