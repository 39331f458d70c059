/*
 * Tests the radio page and the RadioService player under Robolectric, against a server set started
 * once for the class. openRadio can register the player's binder as the system's answer to the
 * page's bind, launches the app without sign-in, opens /radio and waits for three rows. The
 * playing tests tap a station, then drive the service by calling onStartCommand with next,
 * previous and pause actions, sending media-button intents and making mute changes, polling its
 * playback state each time. The other tests point the radio config at a local server that returns
 * 503 and expect the list from a cached Radios.plist, or open the page with no service bound.
 */
package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.radio.RadioConfig;
import com.welvelia.android.tv.radio.RadioServiceImpl;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.background.radio.RadioIntentReceiver;
import com.welvelia.android.tv.root.background.radio.RadioService;
import com.welvelia.android.tv.service.AppContext;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servers.StandInServer;

/**
 * /radio lists the stations of the radio stand-in; a tap plays one on the radio service, the notification's
 * next/previous move along the list and a headset's pause key pauses it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioControllerTest {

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
    public void radioListsTheStationsAndPlaysOne() {
        Application app = RuntimeEnvironment.getApplication();
        // create() only: the service is never bound or started by the system here, and it is
        // stopped in finally.
        RadioService player = Robolectric.buildService(RadioService.class).create().get();
        try {
            RecyclerView list = openRadio(app, player);
            // The station list served here has three entries.
            assertEquals(3, list.getChildCount());

            // The second row is expected to be "Radio Garance".
            TvApp.tap(list.getChildAt(1));
            waitFor(player, "Radio Garance");
            // started drains the recorded service starts; a count above zero means the tap asked
            // for RadioService to start.
            assertTrue("the radio service started", started(app, null) > 0);

            // Robolectric records started-service intents without running them, so each action is
            // delivered by calling onStartCommand directly, with a new start id each time.
            player.onStartCommand(new Intent("com.welvelia.android.radio.action.NEXT"), 0, 1);
            // A null station accepts whatever plays; the name is kept to check that next really
            // moved away from "Radio Garance".
            String next = waitFor(player, null);
            player.onStartCommand(new Intent("com.welvelia.android.radio.action.PREVIOUS"), 0, 2);
            waitFor(player, "Radio Garance");
            assertTrue(!"Radio Garance".equals(next));

            // A key press arrives as DOWN then UP; exactly one PAUSE start must come of the pair.
            new RadioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
            new RadioIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
            // The queue was emptied at the earlier started call, so only starts asked since then
            // are counted.
            assertEquals("one command a press", 1, started(app, "com.welvelia.android.radio.action.PAUSE"));
            player.onStartCommand(new Intent("com.welvelia.android.radio.action.PAUSE"), 0, 3);
            assertEquals(RadioService.PlaybackState.PAUSED, player.getState());
        } finally {
            player.stop();
        }
    }

    @Test
    public void aServerErrorKeepsTheLastStationList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // REPLACE_EXISTING overwrites a file left by an earlier run, so the fallback list is
        // always the resource's three stations.
        File cached = new File(app.getFilesDir(), "Radios.plist");
        Files.copy(new File(getClass().getResource("/servers/radios/Radios.plist").toURI()).toPath(), cached.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Port 0 takes a free port; every path answers 503 with an HTML body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "<html>Service unavailable</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(503, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        AppContext.ProviderInfo provider = new AppContext.ProviderInfo();
        provider.radiosConfigUrl = "http://127.0.0.1:" + failing.getAddress().getPort() + "/conf/radios/";
        // NO_PROXY sends the request straight to the local server, bypassing any proxy set for the
        // process.
        okhttp3.OkHttpClient client = new okhttp3.OkHttpClient.Builder().proxy(java.net.Proxy.NO_PROXY).build();
        // RadioConfig.settings is static and shared by other tests, so it is restored in finally
        // whatever listRadios leaves in it.
        AppContext.ProviderInfo before = RadioConfig.settings;
        try {
            AppContext services = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                    (proxy, method, args) -> "getApplication".equals(method.getName()) ? app
                            : "getProviderInfo".equals(method.getName()) ? provider
                            : "getCatalog".equals(method.getName()) ? client : null);
            // Despite the 503, the three stations come back from the cached file.
            assertEquals(3, new RadioServiceImpl(services).listRadios().size());
        } finally {
            RadioConfig.settings = before;
            failing.stop(0);
        }
    }

    @Test
    public void aPlayingStationPausesWhenAnotherAppTakesTheSound() {
        Application app = RuntimeEnvironment.getApplication();
        RadioService player = Robolectric.buildService(RadioService.class).create().get();
        try {
            RecyclerView list = openRadio(app, player);
            TvApp.tap(list.getChildAt(1));
            waitFor(player, "Radio Garance");
            // the focus loss pauses the player only while it really plays
            for (int i = 0; i < 50 && player.getState() != RadioService.PlaybackState.PAUSED; i++) {
                TvApp.idle(100);
                // Repeated along with idling, because the loss takes effect only once the player
                // really plays.
                player.onMuteChanged(false);
            }
            assertEquals(RadioService.PlaybackState.PAUSED, player.getState());
        } finally {
            player.stop();
        }
    }

    @Test
    public void theListShowsWhenItLoadsBeforeTheRadioServiceIsBound() {
        // the system has not answered the page's binding with the radio service: the list loads while none is bound
        assertEquals(3, openRadio(RuntimeEnvironment.getApplication(), null).getChildCount());
    }

    /** Binds the player (when given) as the system does, starts the app and opens the radio page; returns its list once filled. */
    private static RecyclerView openRadio(Application app, RadioService player) {
        // the system's side of the binding RadioConnection asks for
        if (player != null) {
            // Maps the component to the player's binder, so the page's bindService connects to
            // this service instance.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), player.onBind(null));
        }
        MobileTV activity = TvApp.launch(null);
        // the start ends on the account page (no one is signed in)
        assertNotNull(TvApp.waitFor(activity, com.welvelia.android.mobiletv.R.id.generic_login_add_login));
        TvApp.open(activity, "/radio", null);
        RecyclerView list = (RecyclerView) TvApp.waitFor(activity, R.id.tvroot_shortcuts_recycler);
        assertNotNull(list);
        // Polls up to 100 × 100 ms for three rows; the list is returned even if it has fewer,
        // leaving the count to the caller's assertions.
        for (int i = 0; i < 100 && list.getChildCount() < 3; i++) {
            TvApp.idle(100);
        }
        return list;
    }

    /** The starts of the radio service asked since the last call (with this action when given). */
    private static int started(Application app, String action) {
        int count = 0;
        // getNextStartedService removes each intent it returns, so every call consumes the queue
        // and counts only starts made since the last call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (RadioService.class.getName().equals(i.getComponent().getClassName())
                    && (action == null || action.equals(i.getAction()))) {
                count++;
            }
        }
        return count;
    }

    /** Waits until the player plays (this station when given); returns the station it plays. */
    private static String waitFor(RadioService player, String station) {
        // Up to 200 idle steps of 100 ms; on timeout the asserts below report the actual state and
        // station.
        for (int i = 0; i < 200; i++) {
            if (player.getState() == RadioService.PlaybackState.PLAYING
                    && (station == null || station.equals(player.getCurrentStream().getName()))) {
                return player.getCurrentStream().getName();
            }
            TvApp.idle(100);
        }
        assertEquals(RadioService.PlaybackState.PLAYING, player.getState());
        assertEquals(station, player.getCurrentStream().getName());
        return null;
    }
}
