package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.root.view.controller.GuideController2;
import com.welvelia.android.tv.root.view.controller.ReplayCategoryScreen2;
import com.welvelia.android.tv.root.view.controller.SearchView2;
import com.welvelia.android.tv.root.view.controller.VodTabView;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/**
 * MobileTV on a tablet (smallest width 800dp, landscape) opens the tablet factory's pages: /guide the tablet guide
 * with the guide stand-in's programmes in its grid; /replay/hub, then a bundle, ReplayCategoryScreen2, whose leaf
 * category shows its programmes in the right panel; a search from the search bar SearchView2 with its matches;
 * /vod/hub, then the Neo section, VodTabView with the category's items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletStartTest {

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
    public void theTabletPagesShowTheirContent() {
        MobileTV activity = TvApp.launchSignedIn();

        TvApp.open(activity, "/guide", null);
        assertTrue(page(activity) instanceof GuideController2);
        View grid = TvApp.waitFor(activity, R.id.gridview);
        assertNotNull("the tablet guide's grid", grid);
        TvApp.waitFor(() -> grid.getHeight() > 0 && (MediaPlayerStartTest.find(grid, TextView.class, "Le journal") != null
                || MediaPlayerStartTest.find(grid, TextView.class, "Le film") != null));

        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("du", true);
        TvApp.waitFor(() -> "/search".equals(activity.getBundleHelper().getCurrentTag()));
        assertTrue(page(activity) instanceof SearchView2);
        shownIn(activity, R.id.tv_tablet_compose_main, "Série du jour");

        TvApp.open(activity, "/replay/hub", null);
        TvApp.tap(activity, "Une Replay");
        TvApp.waitFor(() -> "/replay/tab/category".equals(activity.getBundleHelper().getCurrentTag()));
        assertTrue(page(activity) instanceof ReplayCategoryScreen2);
        TvApp.tap(activity, "Le 20 heures");
        shownIn(activity, R.id.tv_tablet_compose_right, "Le journal du 15 décembre");

        TvApp.open(activity, "/vod/hub", null);
        View neo = TvApp.waitFor(activity, R.id.tv_shortcut_universe_item);
        assertNotNull("the VOD hub's sections", neo);
        TvApp.tap(neo);
        TvApp.waitFor(() -> page(activity) instanceof VodTabView);
        assertEquals("/vod/tab/category/286005", activity.getBundleHelper().getCurrentTag());
        shownIn(activity, R.id.tv_tablet_compose_main, "Le Col des Brumes");
    }

    private static Object page(MobileTV activity) {
        return activity.getBundleHelper().getFragment(activity.getBundleHelper().getCurrentTag());
    }

    /** Waits for the text to show, with a size, in the composed page's container with this id, itself with a size. */
    private static void shownIn(MobileTV activity, int container, String text) {
        TvApp.waitFor(() -> {
            View panel = activity.findViewById(container);
            View shown = panel == null ? null : MediaPlayerStartTest.find(panel, TextView.class, text);
            return shown != null && panel.getHeight() > 0 && shown.getWidth() > 0 && shown.getHeight() > 0;
        });
    }
}
