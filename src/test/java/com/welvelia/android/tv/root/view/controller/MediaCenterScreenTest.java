package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;

import java.io.File;

import host.TvApp;
import natives.PlatformMediaEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.MediaServer;
import servers.StandInServer;

/**
 * From MobileTV, the media center (/mediacenter) lists the media server of the home network (the stand-ins' "Home
 * media", sharing stubs/data/media); opening it browses its folders and images as the server returns them, an image
 * opens in the viewer and the viewer pages to the next one; a server that says goodbye or whose announcement runs
 * out leaves the list; a video of the server plays in the player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCenterScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
    public void theServerIsListedItsFolderBrowsedAndItsImagesViewedOneAfterTheOther() {
        ListView devices = openMediaCenter();
        TvApp.waitFor(() -> devices.getAdapter().getCount() == 1);
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Home media", ((TextView) row.findViewById(R.id.tv_epg_subtitle)).getText().toString());

        devices.performItemClick(row, 0, 0);
        RecyclerView items = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        assertEquals("/mediaserver/0", activity.getBundleHelper().getCurrentTag());
        TvApp.waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 3 && items.getChildCount() >= 2);
        assertEquals("Photos", subtitle(items, 0));
        assertEquals("Videos", subtitle(items, 1));

        TvApp.tap(items.getChildAt(0));
        TvApp.waitFor(() -> "/mediaserver/Photos".equals(activity.getBundleHelper().getCurrentTag()));
        RecyclerView photos = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        TvApp.waitFor(() -> photos.getAdapter().getItemCount() == 3 && photos.getChildCount() > 0 && "Beach".equals(subtitle(photos, 0)));

        TvApp.tap(photos.getChildAt(0));
        ViewPager pager = (ViewPager) TvApp.waitFor(activity, R.id.upnp_image_tab_viewer_viewpager);
        assertNotNull("the image viewer", pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        TvApp.waitFor(() -> shown(pager, 0));
        pager.setCurrentItem(1);
        TvApp.waitFor(() -> shown(pager, 1));
    }

    @Test
    public void aVideoOfTheServerPlaysInThePlayer() {
        // The media center plays on the platform player.
        PlatformMediaEngine.install();
        ListView devices = openMediaCenter();
        TvApp.waitFor(() -> devices.getAdapter().getCount() == 1);
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        RecyclerView items = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        TvApp.waitFor(() -> items.getAdapter() != null && items.getChildCount() >= 2 && "Videos".equals(subtitle(items, 1)));
        TvApp.tap(items.getChildAt(1));
        TvApp.waitFor(() -> "/mediaserver/Videos".equals(activity.getBundleHelper().getCurrentTag()));
        RecyclerView videos = (RecyclerView) TvApp.waitFor(activity, R.id.recycler_view);
        TvApp.waitFor(() -> videos.getAdapter().getItemCount() == 1 && videos.getChildCount() == 1 && "Holidays".equals(subtitle(videos, 0)));

        TvApp.tap(videos.getChildAt(0));
        TvApp.waitFor(() -> "/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        MediaPlayerControllerView controls = (MediaPlayerControllerView) TvApp.waitFor(activity, R.id.tv_mediaplayer_mediacontroller);
        TvApp.waitFor(() -> controls.getMediaAdapter() != null && controls.getMediaAdapter().getPlayState() == PlayerState.PLAY);
        // the two 10 s segments of the server's playlist
        assertEquals(20000, controls.getMediaAdapter().getDurationMs());
    }

    @Test
    public void aServerThatSaysGoodbyeOrWhoseAnnouncementRunsOutLeavesTheList() throws Exception {
        MediaServer bedroom = new MediaServer(folder.newFolder("bedroom"), "bedroom.test", "Bedroom", 3).register(standIns);
        MediaServer kitchen = new MediaServer(folder.newFolder("kitchen"), "kitchen.test", "Kitchen", 60).register(standIns);
        ListView devices = openMediaCenter();
        TvApp.waitFor(() -> devices.getAdapter().getCount() == 3);

        // The kitchen's server says goodbye; the bedroom's is switched off and leaves once its 3 s announcement runs out.
        kitchen.close();
        TvApp.waitFor(() -> devices.getAdapter().getCount() == 2);
        bedroom.vanish();
        TvApp.waitFor(() -> devices.getAdapter().getCount() == 1);
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Home media", ((TextView) row.findViewById(R.id.tv_epg_subtitle)).getText().toString());
    }

    private MobileTV activity;

    /** Launches the app and opens the media center as a link to it does; returns its device list. */
    private ListView openMediaCenter() {
        activity = TvApp.launch(null);
        // The start ends on the account page (no account is active); the media center needs none.
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_view));
        TvApp.open(activity, "/mediacenter", null);
        assertEquals("/mediacenter", activity.getBundleHelper().getCurrentTag());
        ListView devices = (ListView) TvApp.waitFor(activity, R.id.upnp_device_list);
        assertNotNull("the media center's device list", devices);
        return devices;
    }

    /** Whether the pager's page at position shows its image (loaded from the server). */
    private static boolean shown(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ImageViewerTabScreen.TabAdapter adapter = (ImageViewerTabScreen.TabAdapter) pager.getAdapter();
            if (adapter.isViewFromObject(page, adapter.getTab(position))) {
                return page.findViewById(R.id.upnp_image_viewer).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    private static String subtitle(RecyclerView items, int position) {
        return ((TextView) items.getChildAt(position).findViewById(R.id.tv_epg_subtitle)).getText().toString();
    }
}
