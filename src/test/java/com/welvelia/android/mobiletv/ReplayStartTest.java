package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;

import host.TvApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /replay/hub opened from the running app of a signed-in fixed-line user (WSAE mode): the hub's grid shows the
 * bundles of the replay catalogue the WSAE stand-in serves, a tap on one opens /replay/tab/category with the
 * bundle's categories as its tabs, each tab's page lists its leaf categories, a leaf category its programmes
 * (/replay/leaf_category), a programme its details and tags (/replay/item), whose watch action plays it in /mediaplayer; the
 * same walk in GAIA mode; and a leaf category without programmes.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    /** Waits for a shown text and returns the view that shows it. */
    private static TextView shown(MobileTV activity, String text) {
        View view = null;
        for (int i = 0; i < 300 && view == null; i++) {
            view = MediaPlayerStartTest.find(activity.getWindow().getDecorView(), TextView.class, text);
            if (view == null) {
                TvApp.idle(100);
            }
        }
        assertNotNull(text + " is not among the texts shown: " + texts(activity.getWindow().getDecorView(), new ArrayList<String>()), view);
        return (TextView) view;
    }

    /** Scrolls the detail list to this position until a text shows there (rows added by a later load would leave it out of sight). */
    private static TextView shownAt(MobileTV activity, int position, String text) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.detailed_content_recyclerview);
        for (int i = 0; i < 300 && MediaPlayerStartTest.find(activity.getWindow().getDecorView(), TextView.class, text) == null; i++) {
            list.scrollToPosition(position);
            TvApp.idle(100);
        }
        return shown(activity, text);
    }

    /** The texts of the shown text views, in tree order (what a failed wait saw). */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }

    /** Waits for a shown text and returns the clickable view that holds it. */
    private static View tile(MobileTV activity, String text) {
        View view = shown(activity, text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void waitForRoute(MobileTV activity, String route) {
        for (int i = 0; i < 300 && !route.equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertEquals(route, activity.getBundleHelper().getCurrentTag());
    }

    @Test
    public void aProgrammeOfTheCatalogueOpensFromTheHubAndPlays() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/replay/hub", null);
        TvApp.tap(tile(activity, "Une Replay"));
        waitForRoute(activity, "/replay/tab/category");
        tile(activity, "La météo");
        tile(activity, "Le journal");
        // the first tab's page: its leaf categories
        TvApp.tap(tile(activity, "Le 20 heures"));
        waitForRoute(activity, "/replay/leaf_category");
        // the programmes follow the category's panels
        View episode = (View) shownAt(activity, 8, "Le journal du 15 décembre").getParent();
        TvApp.tap(episode.findViewById(R.id.episode_click));
        waitForRoute(activity, "/replay/item");
        // the programme's details, from the catalogue's detail service
        shown(activity, "Le journal de 20 heures, les titres et les reportages du jour.");
        // and its tags, in the tags panel (position 10 of the detail list, a programme having no episodes)
        shownAt(activity, 10, "Actualité");
        shown(activity, "Société");
        ((RecyclerView) activity.findViewById(R.id.detailed_content_recyclerview)).scrollToPosition(0);
        TvApp.tap(TvApp.waitFor(activity, R.id.action_watch));
        waitForRoute(activity, "/mediaplayer");
        shown(activity, "Le journal du 15 décembre");
        MediaPlayerControllerView controls = (MediaPlayerControllerView) activity.findViewById(R.id.tv_mediaplayer_mediacontroller);
        for (int i = 0; i < 100 && controls.getMediaAdapter().getPlayState() != PlayerState.PLAY; i++) {
            TvApp.idle(100);
        }
        assertEquals(PlayerState.PLAY, controls.getMediaAdapter().getPlayState());
    }

    /**
     * A user with a mobile line that has the mobile option: the app picks GAIA mode and its replay service, whose
     * catalogue opens down to a series' episode, its details and its playing.
     */
    @Test
    public void aMobileLineWithTheMobileOptionGetsTheGaiaCatalogue() {
        MobileTV activity = TvApp.launch(null);
        TvApp.submitLogin(activity, "paul.mobile@example.net", "tv-mobile-2024");
        for (int i = 0; i < 300 && !(activity.getTvApplication().getServiceProvider().getReplayService() instanceof com.welvelia.android.tv.replay.ReplayRepository); i++) {
            TvApp.idle(100);
        }
        assertTrue(activity.getTvApplication().getServiceProvider().getReplayService() instanceof com.welvelia.android.tv.replay.ReplayRepository);
        TvApp.open(activity, "/replay/hub", null);
        TvApp.tap(tile(activity, "Une Replay"));
        waitForRoute(activity, "/replay/tab/category");
        // the categories of the GAIA replay service's catalogue
        tile(activity, "Séries");
        tile(activity, "Info");
        // a series of the second tab's page: its episodes, one's details, and it plays
        TvApp.tap(tile(activity, "La maison du lac"));
        waitForRoute(activity, "/replay/leaf_category");
        View episode = (View) shown(activity, "La maison du lac - épisode 1").getParent();
        TvApp.tap(episode.findViewById(R.id.episode_click));
        waitForRoute(activity, "/replay/item");
        shown(activity, "L'arrivée.");
        TvApp.tap(TvApp.waitFor(activity, R.id.action_watch));
        waitForRoute(activity, "/mediaplayer");
        MediaPlayerControllerView controls = (MediaPlayerControllerView) activity.findViewById(R.id.tv_mediaplayer_mediacontroller);
        TvApp.waitFor(() -> controls.getMediaAdapter().getPlayState() == PlayerState.PLAY);
    }

    /** A leaf category without programmes: once loaded, no programme count and no programme rows. */
    @Test
    public void anEmptyCategoryShowsNoProgrammes() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/replay/hub", null);
        TvApp.tap(tile(activity, "Une Replay"));
        TvApp.tap(tile(activity, "La météo du soir"));
        waitForRoute(activity, "/replay/leaf_category");
        RecyclerView list = (RecyclerView) TvApp.waitFor(activity, R.id.detailed_content_recyclerview);
        // the screen's progress bar, beside the list, hides once the programmes are loaded
        TvApp.waitFor(() -> !((ViewGroup) list.getParent()).getChildAt(1).isShown());
        shown(activity, "La météo du soir");
        list.scrollToPosition(7);
        TvApp.idle(500);
        // the programmes panel's header (its count) stays hidden, and no programme rows follow
        assertFalse(list.findViewById(R.id.episodes_panel_header).isShown());
        assertNull(list.findViewById(R.id.episode_click));
    }
}
