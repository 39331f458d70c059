/*
 * Tests, under Robolectric, the recordings screen of a signed-in line whose recordings sit on a
 * box recorder server. One test schedules a recording and deletes it, checking both the rows on
 * screen and the box's own record list. The other sets the box's free disk to zero and expects the
 * full-disk error with no record added. Both use the server set and the static view, wait and
 * scheduling helpers of PvrScreenTest, and each signs in, empties the records cache and opens /pvr
 * from the hub menu before acting.
 */
package com.welvelia.android.tv.root.view.controller;

import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.find;
import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.openPvrFromTheHubMenu;
import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.row;
import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.scheduleOnChannelOne;
import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.titles;
import static com.welvelia.android.tv.root.view.controller.PvrScreenTest.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.net.URI;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.tv.pvr.PvrResources;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.BoxRecorderServer;

/**
 * The recordings screen (/pvr) of the signed-in fibre line, whose set-top box is its recorder, from MobileTV: it
 * lists, schedules and deletes on the box recorder stand-in, and a full disk there shows the code's full disk
 * message. Its own class (its own process): the app's guide state of another line doesn't carry over.
 */
@RunWith(RobolectricTestRunner.class)
public class PvrBoxScreenTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Delegating keeps one server set in PvrScreenTest.standIns, which the tests below read to
        // reach the box recorder.
        PvrScreenTest.startStandIns();
    }

    @AfterClass
    public static void stopStandIns() {
        PvrScreenTest.stopStandIns();
    }

    @Test
    public void pvrListsSchedulesAndDeletesOnTheBoxRecorder() {
        MobileTV activity = openPvrOnTheBoxLine();
        View root = activity.getWindow().getDecorView();
        // The handler for the host of the URL configured under "NSRP" is the box recorder; box
        // "PR000002" is read directly so its records can be compared with what the screen shows.
        BoxRecorderServer.Box box = ((BoxRecorderServer) PvrScreenTest.standIns.handler(URI.create(ConfigStrings.lookupString("NSRP")).getHost())).boxes.get("PR000002");
        assertNotNull("a recording of the box", waitForText(root, "Finale de handball"));

        scheduleOnChannelOne(activity);
        // Scheduling moves to the schedule screen and back; this polls the tag for up to 100 idle
        // steps of 100 ms, so a slow return shows up as the assertion below rather than a hang.
        for (int i = 0; i < 100 && !"/pvr".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertEquals("/pvr", activity.getBundleHelper().getCurrentTag());
        // One schedule takes the box from two records to three; the delete below brings it back to
        // two.
        assertEquals("scheduled on the box", 3, box.records.size());
        View row = row(waitForText(root, "Opéra en direct"));
        RecyclerView scheduled = (RecyclerView) row.getParent();
        // titles counts only the children that hold a record title view, so the two here are the
        // box's scheduled one and the new one.
        assertEquals(2, titles(scheduled));

        // The order matters: a tap on the row shows its actions, action_layout asks for
        // confirmation, and action_confirm deletes.
        TvApp.tap(row);
        View delete = row.findViewById(R.id.tv_pvr_record_delete_action);
        TvApp.tap(delete.findViewById(R.id.action_layout));
        TvApp.tap(delete.findViewById(R.id.action_confirm));
        for (int i = 0; i < 100 && find(root, "Opéra en direct") != null; i++) {
            TvApp.idle(100);
        }
        assertNull(find(root, "Opéra en direct"));
        assertEquals(1, titles(scheduled));
        assertEquals("removed from the box", 2, box.records.size());
    }

    @Test
    public void aFullBoxDiskShowsTheFullDiskMessage() {
        MobileTV activity = openPvrOnTheBoxLine();
        View root = activity.getWindow().getDecorView();
        assertNotNull("a recording of the box", waitForText(root, "Finale de handball"));
        BoxRecorderServer.Box box = ((BoxRecorderServer) PvrScreenTest.standIns.handler(URI.create(ConfigStrings.lookupString("NSRP")).getHost())).boxes.get("PR000002");
        // Both values are saved because the box object belongs to the shared server set, so the
        // other test in this class would see a zeroed disk.
        int records = box.records.size();
        long disk = box.diskMinutes;
        box.diskMinutes = 0;
        try {
            scheduleOnChannelOne(activity);
            assertNotNull("the full disk message", waitForText(root, activity.getString(PvrResources.StringIds.laboxfibre_pvr_error_hdd_full)));
            // The refused schedule must leave the box's record count where it was.
            assertEquals(records, box.records.size());
        } finally {
            // Restored in finally so that a failed assertion still leaves the box usable.
            box.diskMinutes = disk;
        }
    }

    /** Signs in with the fibre line, whose set-top box is its recorder, and opens /pvr from the hub menu with an empty records cache. */
    private static MobileTV openPvrOnTheBoxLine() {
        MobileTV activity = TvApp.launchSignedIn("paul.martin@example.net", "tv-fibre-2024");
        // Deleting from the cache starts this screen from the recorder's list rather than from
        // records cached by an earlier test in the same process.
        new PvrRecordRepository((SFRTvApplication) activity.getApplication()).cancel();
        openPvrFromTheHubMenu(activity);
        return activity;
    }
}
