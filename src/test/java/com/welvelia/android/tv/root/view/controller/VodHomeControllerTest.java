package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
 * sub-categories and items of the commerce stand-in's catalogue; signed in, a tapped item opens its detail, where a tap
 * on its rent action gets the code's rent error (the account may not pay).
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
    public void theHubOpensTheNeoCategoryWithTheStoresCategoriesAndItems() {
        MobileTV activity = TvApp.launch(null);
        // the start over (the account page, or the news once an account is signed in)
        for (int i = 0; i < 300 && "/theme/start".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        TvApp.open(activity, "/vod/hub", null);
        assertNotNull("the hub's sections", TvApp.waitFor(activity, R.id.tv_shortcut_universe_item));
        List<View> sections = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.tv_shortcut_universe_item, sections);
        // Neo first, then the video clubs, the passes and my videos of the offer
        assertTrue(sections.size() >= 4);

        TvApp.tap(sections.get(0));
        assertNotNull("the Neo category's tabs", TvApp.waitForText(activity, "Films Neo"));
        assertNotNull(TvApp.waitForText(activity, "Séries Neo"));
        assertNotNull("the first tab's items", TvApp.waitForText(activity, "Le Col des Brumes"));
        assertNotNull("the series category's item", TvApp.waitForText(activity, "Les Veilleurs"));
        assertEquals("/vod/tab/category/286005", activity.getBundleHelper().getCurrentTag());
    }

    @Test
    public void signedInATappedItemOpensItsDetail() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/vod/hub", null);
        assertNotNull(TvApp.waitFor(activity, R.id.tv_shortcut_universe_item));
        List<View> sections = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), R.id.tv_shortcut_universe_item, sections);
        TvApp.tap(sections.get(0));
        View item = TvApp.waitForText(activity, "Le Col des Brumes");
        assertNotNull(item);
        TvApp.tap(clickable(item));
        assertNotNull("the item's detail", TvApp.waitForText(activity, "Deux alpinistes bloqués par la brume au-dessus du col."));
        assertEquals("/vod/tab/item", activity.getBundleHelper().getCurrentTag());

        // a tap on the rent action's price: the account may not pay
        View rent = clickable(TvApp.waitForText(activity, "2,99 €"));
        assertEquals(R.id.action_layout, rent.getId());
        TvApp.tap(rent);
        assertNotNull("the code's rent error", TvApp.waitForText(activity, "Video on demand rent error"));
    }

    private static View clickable(View view) {
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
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
