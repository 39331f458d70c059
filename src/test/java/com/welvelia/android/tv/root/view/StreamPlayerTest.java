package com.welvelia.android.tv.root.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.welvelia.android.exo.drm.DrmManagerFactory;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.user.UserProfile;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.PassportService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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
 * The ExoPlayer engine of the media player (its default video mode): a protected Smooth Streaming VOD of the
 * stand-in origin gets its licence from the stand-in licence server with the query built for the account, then
 * plays with its duration, seeks while playing and pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class StreamPlayerTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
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
    public void protectedVodGetsItsLicenceAndPlays() throws Exception {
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
                new Class<?>[] {PassportService.class}, (proxy, m, args) -> null));
        final AtomicReference<Exception> failure = new AtomicReference<>();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        final StreamPlayer player = new StreamPlayer(app);
        player.attach(screen, new VideoPlayer.PlayerListener() {
            @Override public void onStart() { }
            @Override public void onStep(ListenerStep step) { }
            @Override public void onError(SFRStream stream, Exception e) { failure.set(e); }
            @Override public void onVideoSizeChanged(int width, int height) { }
            @Override public void onSubtitle(VideoPlayer.TimedTextCue cue) { }
            @Override public void onStreamChanged(SFRStream newStream) { }
            @Override public void onFinished() { }
        });
        player.open(SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/ss/film.ism")
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.SS)
                .setDrmType(SFRStream.DrmType.PR_DRM).setOfferType(ServiceInfo2.Kind.MOBILE)
                .putExtra(SFRStream.StreamParams.entitlementIdKey, "ent-7").build(), 0);

        waitUntil(() -> failure.get() != null || player.onHide() == PlayerState.PLAY);
        assertNull(failure.get());
        assertEquals(120000, player.getDuration());
        waitUntil(() -> player.onShow().getPositionMs(TimeUnit.MILLISECONDS) >= 2000);

        player.seek(60000);
        waitUntil(() -> Math.abs(player.onShow().getPositionMs(TimeUnit.MILLISECONDS) - 60000) < 1000);
        player.requiredPermissions();
        waitUntil(() -> player.onHide() == PlayerState.PAUSE);
        player.release();
    }
}
