package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.exo.drm.DrmManagerFactory;
import com.welvelia.android.mobiletv.MobileTvConfig;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.PassportService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import host.TvApp;

import servers.LicenceServer;
import servers.StandInServer;

/**
 * The /mediaplayer screen opened on a VOD item's stream (its playback and casting from the start:
 * mobiletv.MediaPlayerStartTest): its picture-in-picture button moves the playing video into the PiP service's
 * overlay window until it stops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class MediaPlayerScreenTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        // Requests to the licence host are answered by LicenceServer.
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        UserProfile profile = UserProfile.newBuilder().setMsisdn("0600000001").build();
        // The offer is of the MOBILE kind, and its bundle holds one profile entry cached for
        // NetworkType.MOBILE.
        final Subscription mobile = Subscription.newBuilder().setType(ServiceInfo2.Kind.MOBILE)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ModelCacheEntry(
                        app.getServiceProvider().getAppContext(), NetworkType.MOBILE, profile)).build())
                .build();
        // The dynamic proxy answers only requireOffer and fetchAccountInfo, and returns null for
        // every other method.
        app.registry.put("getAccountService", Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[] {AccountService2.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "requireOffer": return mobile;
                        case "fetchAccountInfo": return AuthToken.builder().setToken("sso-of-the-line").build();
                        default: return null;
                    }
                }));
        // the passport keeps the playback positions by stream
        final Map<String, Long> positions = new HashMap<>();
        // Positions are keyed by the stream's url, not its token. After setStreamTimestamp(stream
        // "vod-1", 42000L), countStreamItems on that stream returns 42000; a stream with no stored
        // position gives -1.
        app.registry.put("getPassportService", Proxy.newProxyInstance(PassportService.class.getClassLoader(),
                new Class<?>[] {PassportService.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "setStreamTimestamp": positions.put(((SFRStream) args[0]).getUrl(), (Long) args[1]); return null;
                        case "countStreamItems": return positions.getOrDefault(((SFRStream) args[0]).getUrl(), -1L).intValue();
                        default: return null;
                    }
                }));
        app.registry.put("getFeatureConfig", new MobileTvConfig());
        // The cast manager is real, but its channel service is a proxy that returns null for every
        // call.
        app.registry.put("getCastService", new ChromecastManager(app.getServiceProvider().getEventDispatcher(),
                app.getServiceProvider().getAppContext(), (ChannelService2) Proxy.newProxyInstance(
                        ChannelService2.class.getClassLoader(), new Class<?>[] {ChannelService2.class}, (proxy, m, args) -> null),
                ScreenHostActivity.class));
    }

    @After
    public void stop() {
        // The DRM manager is released before the server that served its licences closes.
        DrmManagerFactory.release();
        server.close();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper by 20 ms of simulated time and sleeps 10 ms of real
        // time, so the wait covers at most 1500 × 20 ms = 30 s of simulated time.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The condition is checked once more here, so a condition that never became true fails the
        // test.
        assertTrue(condition.call());
    }

    /** The route a VOD item's detail opens the player with. */
    private static Bundle vodRoute() {
        Bundle args = new Bundle();
        args.putString("title", "Le film");
        args.putParcelable("sfr-stream", SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/ss/film.ism")
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.SS)
                .setDrmType(SFRStream.DrmType.PR_DRM).setOfferType(ServiceInfo2.Kind.MOBILE)
                .putExtra(SFRStream.StreamParams.entitlementIdKey, "ent-7").build());
        return args;
    }

    private static View open(ScreenHostActivity host, Bundle args) {
        // The fragment is built directly rather than through navigation. Its view replaces
        // whatever the host's content holds, and the "/mediaplayer" tag is what the PiP intent
        // later carries as viewKey.
        MediaPlayerFragment mediaPlayer = new MediaPlayerFragment(host, null);
        View screen = mediaPlayer.createView(host.getLayoutInflater(), host.content, "/mediaplayer", args);
        host.content.removeAllViews();
        host.content.addView(screen);
        return screen;
    }

    private static VideoPlayer playingEngine(PlayerTestApp app) throws Exception {
        // The playback service's payload must be a VideoView, and the engine is taken from it.
        final VideoPlayer engine = ((VideoView) app.getServiceProvider().getPlaybackService().getPayload()).getPlayer();
        // The state onHide returns is compared with PLAY to tell when playback has started.
        waitUntil(() -> engine.onHide() == PlayerState.PLAY);
        return engine;
    }

    @Test
    public void pipButtonMovesThePlayingVideoIntoTheOverlayWindow() throws Exception {
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        View screen = open(host, vodRoute());
        final VideoPlayer engine = playingEngine(app);
        // Overlay permission is granted only after playback starts and before the tap.
        ShadowSettings.setCanDrawOverlays(true);

        TvApp.tap(screen.findViewById(R.id.top_right_request_pip_action));
        // The tap must have started a service, and this reads the intent it was started with.
        Intent started = shadowOf(host).getNextStartedService();
        assertEquals(PIPService.class.getName(), started.getComponent().getClassName());
        assertEquals("/mediaplayer", started.getStringExtra("viewKey"));
        assertTrue(started.getIntExtra("pip_width", 0) > 0);

        // Robolectric does not run a started service by itself, so the service is built from the
        // captured intent and given start id 1.
        ServiceController<PIPService> pip = Robolectric.buildService(PIPService.class, started).create().startCommand(0, 1);
        // Idling runs the work the service posted to the main thread before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PIPService.isRunning());
        View video = ((VideoView) app.getServiceProvider().getPlaybackService().getPayload()).getTextureView();
        // The video's texture view must now sit in the overlay's surface container.
        assertEquals(R.id.pip_surface_container, ((View) video.getParent()).getId());
        // Moving the video into the overlay must not stop playback.
        assertEquals(PlayerState.PLAY, engine.onHide());

        // The same service receives the stop request as start id 2, and it must no longer report
        // running afterwards.
        pip.withIntent(new Intent(app, PIPService.class).putExtra("stop_request", "stop_request")).startCommand(0, 2);
        assertFalse(PIPService.isRunning());
        pip.destroy();
    }
}
