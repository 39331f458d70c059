package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.welvelia.android.cast.ChromecastManager;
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
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.PassportService;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The media player's cast player: a VOD stream opened while the stand-in receiver is selected is handed to it
 * with the DRM query the app builds for the mobile account; the cast view shows the receiver's state, and pause
 * from the app reaches the receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class CastPlayerTest {

    @SuppressWarnings("unchecked")
    private static <T> T answering(Class<T> type, final String method, final Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, m, args) -> m.getName().equals(method) ? answer : null);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    @Test
    public void vodIsCastWithTheAccountsQueryAndPauses() throws Exception {
        final PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        AppContext environment = app.getPlaybackQueue().getUserService();
        UserProfile profile = UserProfile.newBuilder().setMsisdn("0600000001").build();
        final Subscription mobile = Subscription.builder2().setType(ServiceInfo2.Kind.MOBILE)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ModelCacheEntry(environment, NetworkType.MOBILE, profile)).build())
                .build();
        app.registry.put("getAccountService", Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[] {AccountService2.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "requireOffer": return args[0] == ServiceInfo2.Kind.MOBILE ? mobile : null;
                        case "fetchAccountInfo": return AuthToken.builder().setToken("sso-of-the-line").build();
                        default: return null;
                    }
                }));
        app.registry.put("getPassportService", answering(PassportService.class, "getStreamKey", "fra"));
        final CastService cast = new ChromecastManager(app.getPlaybackQueue().getConfigService(), environment,
                answering(ChannelService2.class, "", null), Object.class);
        app.registry.put("getCastService", cast);

        StreamPlayerController player = new StreamPlayerController(app);
        FrameLayout screen = new FrameLayout(app);
        player.attach(screen, new VideoPlayer.PlayerListener() {
            @Override public void onStart() { }
            @Override public void onStep(ListenerStep step) { }
            @Override public void onError(SFRStream stream, Exception e) { }
            @Override public void onVideoSizeChanged(int width, int height) { }
            @Override public void onSubtitle(VideoPlayer.TimedTextCue cue) { }
            @Override public void onStreamChanged(SFRStream newStream) { }
            @Override public void onFinished() { }
        });
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(app).getRoutes()) {
            if (!route.isDefault()) {
                route.select();
            }
        }
        SFRStream vod = SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/ss/film.ism/Manifest")
                .setContentType(SFRStream.ContentType.SVOD).setDrmType(SFRStream.DrmType.PR_DRM)
                .setOfferType(ServiceInfo2.Kind.MOBILE).putExtra(SFRStream.StreamParams.entitlementIdKey, "ent-7")
                .putExtra("TITLE", "Le film").build();
        player.open(vod, 0);

        waitUntil(() -> player.onHide() == PlayerState.PLAY);
        MediaInfo playing = cast.getMediaStatus().getMediaInfo();
        assertEquals("http://cdn.media.test/ss/film.ism/Manifest", playing.getContentId());
        String custom = playing.getCustomData().toString();
        assertTrue(custom, custom.contains("tokenType=castokenmobile"));
        assertTrue(custom, custom.contains("tokenSSO=sso-of-the-line"));
        assertTrue(custom, custom.contains("entitlementId=ent-7"));
        assertTrue(custom, custom.contains("accountId=0600000001"));
        TextView onDevice = (TextView) screen.findViewById(R.id.googlecast_casting_on_device);
        waitUntil(() -> onDevice.getVisibility() == View.VISIBLE
                && onDevice.getText().toString().equals(app.getString(R.string.cast_play_on_device, "TV")));

        player.requiredPermissions();
        waitUntil(() -> cast.getMediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED
                && player.onHide() == PlayerState.PAUSE);
        player.release();
        assertEquals(0, screen.getChildCount());
    }
}
