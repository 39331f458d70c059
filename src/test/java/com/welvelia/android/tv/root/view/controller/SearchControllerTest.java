package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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

import servers.StandInServer;

/**
 * The app bar's search field: a query opens /search with its result tabs under the query, showing the matching programmes,
 * VOD items and replays of the stand-ins, and a tapped programme opens its page; a blank one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchControllerTest {

    /**
     * Started before the first test and closed after the last; both tests use it.
     */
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
    public void searchFieldShowsTheMatchesInTheResultTabsAndATapOpensTheProgramme() {
        MobileTV activity = TvApp.launchSignedIn();
        // The screen shown before searching, used to prove that a blank query navigates nowhere.
        String before = activity.getBundleHelper().getCurrentTag();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        // Expanded as a user tap would, before the SearchView is fetched and given a query.
        item.expandActionView();
        SearchView field = (SearchView) MenuItemCompat.getActionView(item);

        // A whitespace-only query, submitted because the second argument is true, must be refused:
        // after half a second of idle time the current tag is unchanged.
        field.setQuery("   ", true);
        TvApp.idle(500);
        assertEquals(before, activity.getBundleHelper().getCurrentTag());

        field.setQuery("du", true);
        TvApp.waitFor(() -> "/search".equals(activity.getBundleHelper().getCurrentTag()));
        // This text view is kept so that its row can be tapped at the end of the test.
        TextView programme = TvApp.waitForText(activity, "Série du jour");
        assertNotNull(programme);
        View root = activity.getWindow().getDecorView();
        // The query itself appears above the tabs, and all three tab titles are visible.
        assertTrue(shows(root, "du"));
        assertTrue(shows(root, activity.getString(R.string.tv_search_tv_tab_title)));
        assertTrue(shows(root, activity.getString(R.string.tv_search_vod_tab_title)));
        assertTrue(shows(root, activity.getString(R.string.tv_search_replay_tab_title)));
        // "Le journal" does not contain "du", so it must not be listed.
        assertFalse(shows(root, "Le journal"));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main);
        // Moves to the page at index 2 and expects its match to show while the other title stays
        // absent.
        pager.setCurrentItem(2);
        assertNotNull(TvApp.waitForText(activity, "La maison du lac"));
        assertFalse(shows(root, "Le Grand Soir"));

        // Returns to the first page so that the programme row kept earlier is on screen again
        // before it is tapped.
        pager.setCurrentItem(0);
        TvApp.idle(500);
        // Tapping the row that holds the title opens the programme page, tagged /guide/program.
        TvApp.tap(((View) programme.getParent()));
        TvApp.idle(1000);
        assertEquals("/guide/program", activity.getBundleHelper().getCurrentTag());
    }

    /**
     * The replay tab lists the search service's catch-up matches that the replay service holds, i.e. the programmes
     * of the categories loaded so far: a leaf category is opened first, then its programme is found and opens.
     */
    @Test
    public void aReplayProgrammeOfALoadedCategoryShowsInTheReplayTabAndOpens() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/replay/hub", null);
        TvApp.tap(activity, "Une Replay");
        TvApp.tap(activity, "Le 20 heures");
        ((RecyclerView) TvApp.waitFor(activity, R.id.detailed_content_recyclerview)).scrollToPosition(8);
        assertNotNull(TvApp.waitForText(activity, "Le journal du 15 décembre"));

        MenuItem item = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery("journal", true);
        TvApp.waitFor(() -> "/search".equals(activity.getBundleHelper().getCurrentTag()));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.main);
        // Takes the last page as the replay tab; the title assertion two lines down checks that.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        // Searches only inside the pager, so a match elsewhere on screen does not count.
        TvApp.waitFor(() -> shows(pager, "Le journal du 15 décembre"));
        assertEquals(activity.getString(R.string.tv_search_replay_tab_title), pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        View programme = TvApp.waitForText(activity, "Le journal du 15 décembre");
        TvApp.tap(((View) programme.getParent()));
        TvApp.waitFor(() -> "/replay/item".equals(activity.getBundleHelper().getCurrentTag()));
    }

    /**
     * Depth-first search in which a view that is not VISIBLE hides its whole subtree. Text must
     * match exactly, so "du" finds the query's own label but not "Série du jour".
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
