package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.welvelia.android.tv.root.view.StreamPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.PassportService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.LicenceServer;
import servers.StandInServer;

/**
 * The /mediaplayer screen opened on a VOD item's stream: it picks the ExoPlayer engine of the default video mode,
 * which gets the licence of the protected item from the stand-in licence server with the account's query and
 * plays with its duration and seek, and the screen's play/pause control pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class MediaPlayerScreenTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        UserProfile profile = UserProfile.newBuilder().setMsisdn("0600000001").build();
        final Subscription mobile = Subscription.builder2().setType(ServiceInfo2.Kind.MOBILE)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ModelCacheEntry(
                        app.getPlaybackQueue().getUserService(), NetworkType.MOBILE, profile)).build())
                .build();
        app.registry.put("getAccountService", Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[] {AccountService2.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "requireOffer": return mobile;
                        case "fetchAccountInfo": return AuthToken.builder().setToken("sso-of-the-line").build();
                        default: return null;
                    }
                }));
        app.registry.put("getPassportService", Proxy.newProxyInstance(PassportService.class.getClassLoader(),
                new Class<?>[] {PassportService.class}, (proxy, m, args) -> m.getReturnType() == int.class ? -1 : null));
        app.registry.put("getPinService", new MobileTvConfig());
        app.registry.put("getCastService", new ChromecastManager(app.getPlaybackQueue().getConfigService(),
                app.getPlaybackQueue().getUserService(), (ChannelService2) Proxy.newProxyInstance(
                        ChannelService2.class.getClassLoader(), new Class<?>[] {ChannelService2.class}, (proxy, m, args) -> null),
                ScreenHostActivity.class));
    }

    @After
    public void stop() {
        DrmManagerFactory.release();
        server.close();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void vodPlaysAndPausesFromTheScreen() throws Exception {
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("title", "Le film");
        args.putParcelable("sfr-stream", SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/ss/film.ism")
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.SS)
                .setDrmType(SFRStream.DrmType.PR_DRM).setOfferType(ServiceInfo2.Kind.MOBILE)
                .putExtra(SFRStream.StreamParams.entitlementIdKey, "ent-7").build());

        MediaPlayerFragment mediaPlayer = new MediaPlayerFragment(host, null);
        View screen = mediaPlayer.createView(host.getLayoutInflater(), host.content, "/mediaplayer", args);
        host.content.addView(screen);
        final VideoPlayer engine = ((VideoView) app.getPlaybackQueue().getPlaybackService().getPayload()).getPlayer();
        assertTrue(engine instanceof StreamPlayer);
        waitUntil(() -> engine.onHide() == PlayerState.PLAY);
        assertEquals(120000, engine.getDuration());
        engine.seek(60000);
        waitUntil(() -> Math.abs(engine.onShow().getPositionMs(TimeUnit.MILLISECONDS) - 60000) < 1000);

        screen.findViewById(R.id.overlay_media_control_action).performClick();
        waitUntil(() -> engine.onHide() == PlayerState.PAUSE);
    }
}
