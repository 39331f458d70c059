package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PairedWatch;
import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.TvApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.SetTopBox;
import servers.StandInServer;

/**
 * From MobileTV, the companion (/companion/tab_controller) finds the stand-ins' fibre set-top box by its DNS name
 * (the app binds its remote control service as Android does), shows the remote with the box's tabs, and the keys
 * pressed on the phone (keypad, volume, the toolbar's mute, the voice key, the touchpad) reach the box, whose state
 * comes back to the screen; a paired watch's keys reach the box through the app's watch listener service; an NC
 * film's trailer is sharecast by the box while the player plays it.
 */
@RunWith(RobolectricTestRunner.class)
public class CompanionScreenTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // Services bound by the app are created and bound as Android does (the remote control service at the start).
        System.setProperty("robolectric.bindRealServices", "true");
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
        System.clearProperty("robolectric.bindRealServices");
    }

    @After
    public void stopRemoteControlService() throws Exception {
        // The app's process ends with the test: its remote control service stops, as Android stops it, and lets the box go.
        SFRTVApplication app = (SFRTVApplication) RuntimeEnvironment.getApplication();
        ((com.welvelia.android.tv.remote.RemoteControl) app.getServiceProvider().getRemoteControl()).getService().onDestroy();
        TvApp.idle(500);
    }

    @Test
    public void theCompanionFindsTheBoxAndItsKeysReachIt() {
        SetTopBox box = (SetTopBox) standIns.handler("settopbox.lan");
        TvApp.onWifi();
        MobileTV activity = TvApp.launch(null);
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_view));
        TvApp.open(activity, "/companion/tab_controller", null);
        View channelUp = shown(activity, R.id.channel_up);
        // The current session tab shows the programme the box plays.
        waitFor(activity, () -> sessionTitle(activity) != null);
        String before = sessionTitle(activity);

        int channel = box.channel;
        int volume = box.volume;
        boolean muted = box.muted;
        TvApp.tap(channelUp);
        waitFor(activity, () -> box.channel == channel % 9 + 1 && sessionTitle(activity) != null && !before.equals(sessionTitle(activity)));
        TvApp.tap(activity.findViewById(R.id.vol_up));
        waitFor(activity, () -> box.volume == volume + 6);
        TvApp.tap(activity.findViewById(R.id.companion_menu_mute));
        waitFor(activity, () -> box.muted != muted);

        // The voice key asks the phone's speech recognizer, and what it heard is typed on the box.
        TvApp.tap(activity.findViewById(R.id.companion_footer_okgoogle));
        Intent recognition = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.getAction());
        shadowOf(activity).receiveResult(recognition, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("news", "new"))));
        waitFor(activity, () -> box.typed.toString().endsWith("news"));

        // On the touchpad a swipe to the right moves the box's focus right (its key 39).
        TvApp.tap(activity.findViewById(R.id.remote_switch));
        View touchpad = shown(activity, R.id.remote_touchpad);
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 105, 0));
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 220, 110, 0));
        waitFor(activity, () -> box.received.stream().anyMatch(r -> r.startsWith("ButtonEvent") && r.contains("\"Press\":[39]")));
    }

    @Test
    public void watchOnTvFromAProgrammePagePlaysItsChannelOnTheBox() {
        SetTopBox box = (SetTopBox) standIns.handler("settopbox.lan");
        TvApp.onWifi();
        MobileTV activity = TvApp.launch(null);
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_view));
        waitFor(activity, () -> ((SFRTVApplication) activity.getApplication()).getServiceProvider().getRemoteControl().isConnected());
        TvApp.open(activity, "/guide", null);

        // A tap on the programme on air on channel Deux opens its page.
        AdapterView2D grid = (AdapterView2D) shown(activity, R.id.gridview);
        View[] cell = new View[1];
        waitFor(activity, () -> (cell[0] = onAirCell(grid, 1002)) != null);
        float x = (Math.max(cell[0].getLeft(), 0) + Math.min(cell[0].getRight(), grid.getWidth())) / 2f;
        float y = cell[0].getTop() + cell[0].getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        TvApp.tap(shown(activity, R.id.action_watch_on_tv));
        waitFor(activity, () -> box.channel == 2 && box.received.stream().anyMatch(r -> r.contains("GotoLive")));
    }

    @Test
    public void aTrailerFromAnNcFilmPageIsSharecastByTheBoxUntilThePlayerCloses() {
        SetTopBox box = (SetTopBox) standIns.handler("settopbox.lan");
        TvApp.onWifi();
        MobileTV activity = TvApp.launch(null);
        TvApp.submitLogin(activity, "paul.martin@example.net", "tv-fibre-2024");
        waitFor(activity, () -> !"/account".equals(activity.getBundleHelper().getCurrentTag())
                && ((SFRTVApplication) activity.getApplication()).getServiceProvider().getRemoteControl().isConnected());
        // The film's page, as the NC store opens it.
        Bundle film = new Bundle();
        film.putParcelable("item", VodNCItem.newBuilder().setId("5001").setTitle("Le Phare").setType(VodTypes.VodKind.FILM).setParentId("110").build());
        film.putBoolean("tca_bkb_eau", true);
        film.putString("title", "Le Phare");
        TvApp.open(activity, "/vod/nc/item", film);
        // Its trailer plays on the phone from the box, which streams it (the box's playVod) until the player closes.
        TvApp.tap(shown(activity, R.id.action_watch_trailer));
        waitFor(activity, () -> box.received.stream().anyMatch(r -> r.startsWith("SessionVODCastStart") && r.contains("phare-bande-annonce.ts")));
        waitFor(activity, () -> "/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        // The player's close corner (top right).
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        activity.findViewById(R.id.top_panel).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width - 20, 20, 0));
        waitFor(activity, () -> box.received.stream().anyMatch(r -> r.startsWith("SessionCastStop")));
    }

    @Test
    public void theWatchRemoteReachesTheBox() throws Exception {
        SetTopBox box = (SetTopBox) standIns.handler("settopbox.lan");
        PairedWatch watch = PairedWatch.pair();
        try {
            TvApp.onWifi();
            MobileTV activity = TvApp.launch(null);
            waitFor(activity, () -> ((SFRTVApplication) activity.getApplication()).getServiceProvider().getRemoteControl().isConnected());

            // A key pressed on the watch changes the box's channel.
            int channel = box.channel;
            DataMap key = new DataMap();
            key.putString("command", "CHANNEL_UP");
            fromWatch(watch.put("/command", key));
            waitFor(activity, () -> box.channel == channel % 9 + 1);
            // The watch's remote starts: the phone tells it the box's type; a search typed on the watch is typed on the box.
            DataMap started = new DataMap();
            started.putString("notif", "WEAR_REMOTE_STARTED");
            fromWatch(watch.put("/notif", started));
            waitFor(activity, () -> watch.last("/stb_connected") != null);
            assertEquals(DecoderType.DECODEUR_FIBRE_ONE_BOX.ordinal(), watch.last("/stb_connected").getInt("stb_type"));

            DataMap search = new DataMap();
            search.putString("search_wear_to_stb", "meteo");
            fromWatch(watch.put("/search_wear_to_stb", search));
            waitFor(activity, () -> box.typed.toString().endsWith("meteo"));
        } finally {
            PairedWatch.unpair();
        }
    }

    /** The wearable network hands the watch's data item to the service the app declares for it. */
    private static void fromWatch(Intent dataChanged) throws Exception {
        ResolveInfo service = RuntimeEnvironment.getApplication().getPackageManager().resolveService(dataChanged, 0);
        assertNotNull("a service for the watch's data", service);
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), dataChanged).create().startCommand(0, 1);
    }

    /** The grid's cell of the programme on air on the channel with this guide id, if it shows one. */
    private static View onAirCell(AdapterView2D grid, int channel) {
        long now = System.currentTimeMillis();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof EpgGridAdapter.ProgramViewHolder && child.getRight() > 0 && child.getLeft() < grid.getWidth()) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) child.getTag()).program;
                if (shown != null && shown.getEpgId() == channel && shown.getStartDateMs() <= now && now + 10000 < shown.getEndDateMs()) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The title of the programme the current session tab shows. */
    private static String sessionTitle(Activity activity) {
        View session = activity.findViewById(R.id.detailed_content_recyclerview);
        TextView title = session == null ? null : (TextView) session.findViewById(R.id.title);
        return title == null || !title.isShown() ? null : title.getText().toString();
    }

    /** Draws the window's frames (the companion slides in as a drawer) until the view with this id shows. */
    private static View shown(Activity activity, int id) {
        waitFor(activity, () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
        return activity.findViewById(id);
    }

    /** Draws frames until the condition holds, for a minute of real time at most (the box answers in real time). */
    static void waitFor(Activity activity, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            TvApp.frames(activity, 100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
