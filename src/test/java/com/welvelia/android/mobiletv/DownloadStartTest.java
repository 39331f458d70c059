package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;

import host.TvApp;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import servers.AttachedDevicesServer;
import servers.MediaOrigin;
import servers.StandInServer;
import servers.VodCommerceServer;

/**
 * Downloads from MobileTV: a rented VOD item's download action fetches its Smooth Streaming manifest and fragments
 * from the stand-in origin into the app's storage; My content lists it with its progress and opens it, where the
 * download pauses and resumes; the finished download plays in /mediaplayer with the origin stopped, and is deleted.
 * A full storage shows the code's insufficient-storage text on the download action, and a quality chosen then starts
 * no download.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStartTest {

    private static final String DESCRIPTION = "Deux frères que tout oppose montent une révolution dans une zone commerciale.";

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
    public void downloadedItemShowsInMyContentPausesResumesPlaysOfflineAndIsDeleted() {
        // network latency: each fetch spans some of the looper time the test lets pass
        MediaOrigin origin = new MediaOrigin("media.origin.test").on(standIns).pace(1000);
        ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
        MobileTV activity = TvApp.launchSignedIn();
        rent(activity);

        // the download action lists the qualities; choosing one starts the download
        TvApp.tap(activity.findViewById(R.id.action_download).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> activity.findViewById(R.id.tv_detailed_content_action_download_qualities).isShown());
        TvApp.idle(500);
        TvApp.tap(((RecyclerView) activity.findViewById(R.id.tv_detailed_content_action_download_qualities)).getChildAt(0));
        TvApp.waitFor(() -> state(activity) == OTGContent.DOWNLOAD_STATE.STATE_RUNNING);

        // My content's downloads tab lists it with its progress, and opens it
        TvApp.open(activity, "/content/tab", null);
        View tab = TvApp.waitForText(activity, "My videos download");
        while (!tab.hasOnClickListeners()) {
            tab = (View) tab.getParent();
        }
        TvApp.tap(tab);
        TvApp.waitFor(() -> progress(activity.getWindow().getDecorView()) != null);
        TextView progress = progress(activity.getWindow().getDecorView());
        assertTrue(progress.getText().toString(), !progress.getText().toString().equals("100%"));
        View row = progress;
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        assertEquals("Le Grand Soir", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        TvApp.tap(row);
        assertNotNull("the item's detail", TvApp.waitForText(activity, DESCRIPTION));

        // its download row pauses the download (nothing more is fetched), then resumes it to the end
        TvApp.tap(activity.findViewById(R.id.action_download).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> activity.findViewById(R.id.tv_detailed_content_action_pause_download).isShown());
        TvApp.tap(activity.findViewById(R.id.tv_detailed_content_action_pause_download));
        TvApp.waitFor(() -> state(activity) == OTGContent.DOWNLOAD_STATE.STATE_PAUSED);
        int fetched = origin.getRequests();
        TvApp.idle(3000);
        assertEquals("paused", fetched, origin.getRequests());
        TvApp.waitFor(() -> activity.findViewById(R.id.tv_detailed_content_action_resume_download).isShown());
        TvApp.tap(activity.findViewById(R.id.tv_detailed_content_action_resume_download));
        TvApp.waitFor(() -> state(activity) == OTGContent.DOWNLOAD_STATE.STATE_COMPLETE);
        // the manifest, then the three fragments of the chosen video quality and of the audio, kept in storage
        assertTrue(origin.getRequests() >= 1 + 3 + 3);
        File stored = new File(Uri.parse(contents(activity).get(0).getLocalUri()).getPath());
        assertTrue(stored.list().length >= 3 + 3);

        // with the origin stopped, its watch action plays the stored copy
        origin.stop();
        TvApp.tap(activity.findViewById(R.id.action_watch));
        TvApp.waitFor(() -> "/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        MediaPlayerControllerView controls = (MediaPlayerControllerView) activity.findViewById(R.id.tv_mediaplayer_mediacontroller);
        TvApp.waitFor(() -> controls.getMediaAdapter().getPlayState() == PlayerState.PLAY);
        assertEquals("the stored 12 s", 12000, controls.getMediaAdapter().getDurationMs());

        // back on its detail, the download row deletes it
        activity.onBackPressed();
        assertNotNull("the item's detail", TvApp.waitForText(activity, DESCRIPTION));
        TvApp.tap(activity.findViewById(R.id.action_download).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> activity.findViewById(R.id.tv_detailed_content_action_delete_download).isShown());
        TvApp.tap(activity.findViewById(R.id.tv_detailed_content_action_delete_download));
        TvApp.waitFor(() -> contents(activity).isEmpty());
        TvApp.waitFor(() -> !stored.exists());
    }

    @Test
    public void fullStorageShowsTheStorageErrorAndStartsNoDownload() {
        MediaOrigin origin = new MediaOrigin("media.origin.test").on(standIns);
        ShadowStatFs.registerStats("/", 1000000, 0, 0);
        MobileTV activity = TvApp.launchSignedIn();
        open(activity);
        TvApp.tap(activity.findViewById(R.id.action_download).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> activity.findViewById(R.id.tv_detailed_content_action_download_qualities).isShown());
        TvApp.idle(500);
        String subtitle = ((TextView) activity.findViewById(R.id.action_download).findViewById(R.id.action_subtitle)).getText().toString();
        assertTrue(subtitle, subtitle.startsWith(activity.getString(R.string.tv_detailed_content_insufficient_storage)));

        TvApp.tap(((RecyclerView) activity.findViewById(R.id.tv_detailed_content_action_download_qualities)).getChildAt(0));
        TvApp.idle(3000);
        assertEquals("the manifest only", 1, origin.getRequests());
        assertTrue(contents(activity).isEmpty());
    }

    private static Bundle item() {
        Bundle item = new Bundle();
        item.putString("item_id", "P110");
        item.putString("item_catalog", "SFR");
        item.putString("title", "VOD");
        return item;
    }

    /** Opens the item's detail. */
    private static void open(MobileTV activity) {
        TvApp.open(activity, "/vod/sfr/item", item());
        assertNotNull("the item's detail", TvApp.waitForText(activity, DESCRIPTION));
    }

    /** Opens the item, is refused for want of payment, then rents it once the stand-in lets the account pay. */
    private static void rent(MobileTV activity) {
        VodCommerceServer commerce = (VodCommerceServer) ((AttachedDevicesServer) standIns.handler("commerce.test")).commerce();
        open(activity);
        TvApp.tap(activity.findViewById(R.id.action_rent).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> !commerce.refused().isEmpty());
        commerce.allowPayment(commerce.refused().get(0));
        open(activity);
        TvApp.tap(activity.findViewById(R.id.action_rent).findViewById(R.id.action_layout));
        TvApp.waitFor(() -> !commerce.orders().isEmpty());
        TvApp.open(activity, "/vod/sfr/item", item());
        assertNotNull("the rented item's watch action", TvApp.waitForText(activity, "Action watch"));
    }

    /** The downloads the app's download service lists. */
    private static List<OTGContent> contents(MobileTV activity) {
        try {
            return ((SFRTVApplication) activity.getApplication()).getServiceProvider().getOtgService().listContents();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The state of the one download the app's download service lists, null without one. */
    private static OTGContent.DOWNLOAD_STATE state(MobileTV activity) {
        List<OTGContent> contents = contents(activity);
        return contents.isEmpty() ? null : contents.get(0).getDownloadState();
    }

    /** The download progress shown on an item of My content ("n%"). */
    private static TextView progress(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == R.id.item_download_progress && ((TextView) view).getText().toString().matches("\\d+%")) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = progress(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
