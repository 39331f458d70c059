package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SFRDrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * The hub from MobileTV signed in: the toolbar's menu button on /news opens it in the drawer, on a panel of its own
 * that hides the page under it.
 */
@RunWith(RobolectricTestRunner.class)
public class BezelHubScreenTest {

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
    public void menuButtonOpensTheHubOnAnOpaquePanel() {
        MobileTV activity = TvApp.launchSignedIn();
        assertEquals("/news", activity.getBundleHelper().getCurrentTag());
        Toolbar toolbar = (Toolbar) TvApp.waitFor(activity, R.id.main_toolbar);
        // Every ImageButton child of the toolbar is tapped, so the menu button is reached without
        // knowing its position among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                TvApp.tap(toolbar.getChildAt(i));
            }
        }
        // A second of frames lets the drawer finish opening before its state is read.
        TvApp.frames(activity, 1000);
        SFRDrawerLayout drawer = (SFRDrawerLayout) activity.findViewById(R.id.theme_bezelswipe_slider);
        assertTrue("the drawer is open", drawer.isLeftViewShowing());
        View panel = TvApp.waitForText(activity, activity.getString(R.string.tv_menu_pvr));
        assertNotNull("the hub's recordings row", panel);
        // Walks up from the recordings row to the drawer's direct child, the panel whose
        // background must cover the page.
        while (panel.getParent() != drawer) {
            panel = (View) panel.getParent();
        }
        Drawable background = panel.getBackground();
        // A null background fails here as well as one whose drawable reports a translucent or
        // transparent opacity.
        assertTrue("the panel hides the page", background != null && background.getOpacity() == PixelFormat.OPAQUE);
    }
}
