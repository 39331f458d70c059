package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.MediaServer;
import servers.StandInServer;

/**
 * The media center lists the media server of the home network; opening it lists its folder and images as the
 * server returns them, an image opens in the viewer and the viewer pages to the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ScreenTestApp.class, qualifiers = "w400dp-h2400dp")
public class MediaCenterScreenTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer proxy;
    private MediaServer mediaServer;
    private ScreenHostActivity host;

    @Before
    public void setUp() throws Exception {
        File shared = folder.newFolder("shared");
        image(new File(shared, "beach.png"), 0xff2080ff);
        image(new File(shared, "sea.png"), 0xff00a050);
        new File(shared, "Holidays").mkdir();
        proxy = new StandInServer(folder.getRoot()).asHttpProxy();
        mediaServer = new MediaServer(shared, "mediaserver.test", "Living room", 60).register(proxy);
        host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mediaServer.close();
        proxy.close();
    }

    @Test
    public void theServerIsListedItsFolderBrowsedAndItsImagesViewedOneAfterTheOther() throws Exception {
        MediaCenterScreen center = new MediaCenterScreen(host, null);
        View centerView = center.createView(host.getLayoutInflater(), host.content, "/mediacenter", null);
        ListView devices = (ListView) centerView.findViewById(R.id.upnp_device_list);
        waitFor(() -> devices.getAdapter().getCount() == 1);
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Living room", ((TextView) row.findViewById(R.id.tv_epg_subtitle)).getText().toString());

        devices.performItemClick(row, 0, 0);
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sfrtv://tv/mediaserver/0", route.getDataString());
        center.onTitleChanged("/mediaserver/0");

        MediaServerScreen server = new MediaServerScreen(host, route.getExtras());
        View serverView = server.createView(host.getLayoutInflater(), host.content, "/mediaserver/0", route.getExtras());
        host.content.addView(serverView);
        RecyclerView items = (RecyclerView) serverView.findViewById(R.id.recycler_view);
        waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() == 3);
        // The rows take their height as their thumbnails arrive.
        waitFor(() -> layOut(serverView) && items.getChildCount() == 3);
        assertEquals("Holidays", subtitle(items, 0));
        assertEquals("beach", subtitle(items, 1));
        assertEquals("sea", subtitle(items, 2));

        items.getChildAt(1).performClick();
        route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("sfrtv://tv/imageviewertab", route.getDataString());
        Bundle args = route.getExtras();

        ImageViewerTabScreen viewer = new ImageViewerTabScreen(host, args);
        View viewerView = viewer.createView(host.getLayoutInflater(), host.content, "/imageviewertab", args);
        host.content.removeAllViews();
        host.content.addView(viewerView);
        layOut(viewerView);
        ViewPager pager = (ViewPager) viewerView.findViewById(R.id.upnp_image_tab_viewer_viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        waitFor(() -> shown(pager, 0));

        pager.setCurrentItem(1);
        layOut(viewerView);
        waitFor(() -> shown(pager, 1));
    }

    @Test
    public void aServerWhoseAnnouncementExpiresLeavesTheList() throws Exception {
        MediaServer shortLived = new MediaServer(folder.newFolder("other"), "othermedia.test", "Bedroom", 3).register(proxy);
        MediaCenterScreen center = new MediaCenterScreen(host, null);
        View centerView = center.createView(host.getLayoutInflater(), host.content, "/mediacenter", null);
        ListView devices = (ListView) centerView.findViewById(R.id.upnp_device_list);
        waitFor(() -> devices.getAdapter().getCount() == 2);

        // Bedroom is switched off without a goodbye: it leaves once its 3 s announcement runs out.
        shortLived.vanish();
        waitFor(() -> devices.getAdapter().getCount() == 1);
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Living room", ((TextView) row.findViewById(R.id.tv_epg_subtitle)).getText().toString());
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
        return ((TextView) items.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_epg_subtitle)).getText().toString();
    }

    /** Lays the view out again in the host's window (a screen tall enough for all the rows). */
    private static boolean layOut(View view) {
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void image(File file, int colour) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, colour);
            }
        }
        ImageIO.write(image, "png", file);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
