package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/**
 * The TV options screen (/option) of a signed-in landline user lists the channel packs the WSAE stand-in offers (its
 * active landline options, not the withdrawn or mobile-only ones), and a pack opens its detail with the channels it
 * brings (a tall screen, so the detail's channel row is laid out).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class OptionsScreenTest {

    private static StandInServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = TvApp.standIns();
    }

    @AfterClass
    public static void down() {
        server.close();
    }

    @Test
    public void optionRouteListsTheOffersPacks() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/option", null);
        View root = activity.getWindow().getDecorView();
        View sport = waitFor(root, "Pack Sport");
        assertNotNull(sport);
        assertEquals("/option", activity.getBundleHelper().getCurrentTag());
        assertNotNull(find(root, "Pack Cinéma"));
        assertNotNull(find(root, "Pack Basique"));
        assertNull(find(root, "Pack Jeunesse"));
        assertNull(find(root, "Pack Mobile"));

        // a pack opens its detail, with its monthly price and the channels of its bundle in the line-up (one)
        TvApp.tap(((View) sport.getParent()));
        View channelsTitle = waitFor(root, activity.getString(R.string.tv_detailed_content_tv_option_link));
        assertNotNull(channelsTitle);
        assertEquals("/option/item", activity.getBundleHelper().getCurrentTag());
        assertNotNull(find(root, "Les chaînes de sport en direct"));
        assertNotNull(find(root, activity.getString(R.string.euro_price_by_month, "9,99")));
        RecyclerView channels = (RecyclerView) ((View) channelsTitle.getParent()).findViewById(R.id.tv_option_panel_content);
        assertEquals(1, channels.getAdapter().getItemCount());
    }

    private static View waitFor(View root, String text) {
        View found = null;
        for (int i = 0; i < 300 && (found = find(root, text)) == null; i++) {
            TvApp.idle(100);
        }
        return found;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
