package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.mobiletv.SFRTVApplication;
import com.welvelia.android.tv.root.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import host.TvApp;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.SetTopBox;
import servers.StandInServer;

/**
 * From MobileTV, the companion (/companion/tab_controller) finds the stand-ins' fibre set-top box by its DNS name
 * (the app binds its remote control service as Android does), shows the remote with the box's tabs, and the keys
 * pressed on the phone (keypad, volume, the toolbar's mute, the voice key, the touchpad) reach the box, whose state
 * comes back to the screen.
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
        ((com.welvelia.android.tv.remote.RemoteControl) app.getPlaybackQueue().getRemoteControl()).getService().onDestroy();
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

        channelUp.performClick();
        waitFor(activity, () -> box.channel == 2 && sessionTitle(activity) != null && !before.equals(sessionTitle(activity)));
        activity.findViewById(R.id.vol_up).performClick();
        waitFor(activity, () -> box.volume == 56);
        activity.findViewById(R.id.companion_menu_mute).performClick();
        waitFor(activity, () -> box.muted);

        // The voice key asks the phone's speech recognizer, and what it heard is typed on the box.
        activity.findViewById(R.id.companion_footer_okgoogle).performClick();
        Intent recognition = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognition.getAction());
        shadowOf(activity).receiveResult(recognition, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("news", "new"))));
        waitFor(activity, () -> "news".equals(box.typed.toString()));

        // On the touchpad a swipe to the right moves the box's focus right (its key 39).
        activity.findViewById(R.id.remote_switch).performClick();
        View touchpad = shown(activity, R.id.remote_touchpad);
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 100, 0));
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 105, 0));
        touchpad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 220, 110, 0));
        waitFor(activity, () -> box.received.stream().anyMatch(r -> r.startsWith("ButtonEvent") && r.contains("\"Press\":[39]")));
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

    private static void waitFor(Activity activity, BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TvApp.frames(activity, 100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
