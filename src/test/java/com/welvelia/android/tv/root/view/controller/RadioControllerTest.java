package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.background.radio.RadioService;
import com.welvelia.android.tv.root.background.radio.RadioServiceTest;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/** /radio lists the stations of the radio stand-in, and a tap on one plays it on the radio service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RadioServiceTest.RadioApp.class, qualifiers = "w800dp-h1280dp")
public class RadioControllerTest {

    private StandInServer server;
    private RadioService player;

    @Before
    public void start() throws Exception {
        RadioServiceTest.RadioApp app = (RadioServiceTest.RadioApp) RuntimeEnvironment.getApplication();
        server = app.serveRadios(new File(getClass().getResource("/servers").toURI()));
        player = Robolectric.buildService(RadioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), player.onBind(null));
    }

    @After
    public void stop() {
        player.stop();
        server.close();
    }

    @Test
    public void radioListsTheStationsAndATapPlaysOne() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        RadioController radio = new RadioController(host, null);
        View view = radio.createView(host.getLayoutInflater(), host.content, "/radio", null);
        host.content.addView(view);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.tvroot_shortcuts_recycler);

        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && layOut(view) && list.getChildCount() == 3);

        list.getChildAt(1).performClick();
        waitFor(() -> player.getState() == RadioService.PlaybackState.PLAYING);
        assertEquals("Radio Garance", player.getCurrentStream().getName());
    }

    private static boolean layOut(View view) {
        view.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
