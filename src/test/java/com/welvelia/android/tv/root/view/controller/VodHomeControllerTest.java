package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import java.util.ArrayList;
import java.util.List;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /vod/hub from MobileTV: the VOD hub shows its sections; a tap on the Neo store's opens its category with the
 * sub-categories and items of the commerce stand-in's catalogue, and a tap on an item opens its detail with its
 * description, price and rent action.
 */
@RunWith(RobolectricTestRunner.class)
public class VodHomeControllerTest {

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
    public void theHubOpensACategoryAndAnItemsDetail() {
        MobileTV activity = TvApp.launch(null);
        assertNotNull("the start's pages", TvApp.waitFor(activity, com.welvelia.android.mobiletv.R.id.generic_login_view));
        TvApp.open(activity, "/vod/hub", null);
        assertNotNull("the hub's sections", TvApp.waitFor(activity, R.id.tv_shortcut_universe_item));
        List<View> sections = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.tv_shortcut_universe_item, sections);
        // without a box offer: Neo, the NC video club, the NC store, my NC videos
        assertEquals(4, sections.size());

        sections.get(0).performClick();
        assertNotNull("the Neo category's tabs", TvApp.waitForText(activity, "Films Neo"));
        assertNotNull(TvApp.waitForText(activity, "Séries Neo"));
        View item = TvApp.waitForText(activity, "Les Veilleurs");
        assertNotNull("the series category's item", item);

        ((View) item.getParent()).performClick();
        assertNotNull("the item's detail", TvApp.waitForText(activity, "Une série sur les gardiens d'un phare."));
        assertEquals("/vod/tab/item", activity.getBundleHelper().getCurrentTag());
        assertNotNull("its rent price", TvApp.waitForText(activity, "1,99 €"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_rent).getVisibility());
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
