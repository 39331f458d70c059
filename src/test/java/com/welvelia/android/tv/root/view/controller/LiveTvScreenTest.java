package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.mobiletv.MobileTvConfig;
import com.welvelia.android.mobiletv.otg.PassportManager;
import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.EpgDbServer;
import servers.GaiaLiveServer;
import servers.StandInServer;

/**
 * /live on the GAIA stand-ins: the live screen plays the channel the passport kept, its stream resolved through
 * the live REST service, and zapping to the next channel plays that one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class, qualifiers = "w400dp-h800dp")
public class LiveTvScreenTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        // The channel selector's thematic spinner selects as a device does (Robolectric would fire a selection on
        // the empty spinner).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        File root = new File(getClass().getResource("/servers").toURI());
        server = new StandInServer(root).asHttpProxy()
                .handle("ws-gaia.tv.provider.example", new GaiaLiveServer())
                .handle("wsprogramguide.tvguide.example", new EpgDbServer(new File(root, "guide/guide.json")));
        final ApiEndpoints endpoints = new ApiEndpoints();
        endpoints.gaiaVersion = "v1";
        endpoints.gaiaUrl = "http://ws-gaia.tv.provider.example/gaia/rest/";
        endpoints.versionString = "1.5";
        endpoints.imageBaseUrl = "http://tvimages.tvguide.example/epg/";
        endpoints.programGuideUrl = "http://wsprogramguide.tvguide.example";
        endpoints.epgDbUrl = "http://wsprogramguide.tvguide.example/ProgramGuide.svc/1.5/downloadEpgDb/1";
        AppContext context = stand(AppContext.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getService": return endpoints;
                case "getApplication": return RuntimeEnvironment.getApplication();
                case "getCatalog": return new OkHttpClient();
                case "getAppId": return "tests";
                case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                default: return null;
            }
        });
        final Subscription fixe = Subscription.builder2().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        AccountService2 accounts = stand(AccountService2.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "listAccounts": return Collections.singletonList(fixe);
                case "findOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                default: return null;
            }
        });
        EsgRepositories repositories = new EsgRepositories(new AppEventListenerList(), context);
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        ChannelService2 channels = repositories.getChannelRepository(accounts, null);
        app.registry.put("getChannelService", channels);
        app.registry.put("getEpgService", repositories.getReplayRepository(accounts, channels));
        app.registry.put("getPinService", new MobileTvConfig());
        app.registry.put("getOfferType", ServiceProvider.OfferType.BOX_FTTB_MB);
        // The passport keeps the last channel watched: the first one.
        PassportManager passport = new PassportManager(app);
        passport.saveLastPlayedItem(SFRPassportItem.builder().setType(SFRPassportItem.ItemType.CHANNEL).setId("1").build());
        app.registry.put("getPassportService", passport);
        app.registry.put("getCastService", new ChromecastManager(app.getPlaybackQueue().getConfigService(),
                app.getPlaybackQueue().getUserService(), channels, ThemedScreenHostActivity.class));
    }

    @After
    public void stop() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void liveRoutePlaysTheKeptChannelAndZapsToTheNext() throws Exception {
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        ThemedScreenHostActivity host = Robolectric.buildActivity(ThemedScreenHostActivity.class).setup().get();
        app.getDataBus().navigate("/live", new Bundle());
        View root = host.getWindow().getDecorView();
        waitFor(() -> root.findViewById(R.id.tv_live_landscape_mediacontroller) != null);
        final MediaPlayerControllerView.MediaAdapter player =
                ((MediaPlayerControllerView) root.findViewById(R.id.tv_live_landscape_mediacontroller)).getMediaAdapter();

        // The kept channel plays its stream from the live service.
        waitFor(() -> player.getPlayState() == PlayerState.PLAY && player.getStream() != null);
        assertEquals("http://live.media.test/une/index.m3u8", player.getStream().getToken());
        assertEquals(SFRStream.Protocol.HLS, player.getStream().getProtocol());

        // Zapping up plays the next channel.
        root.findViewById(R.id.tv_live_prog_plus_action).performClick();
        waitFor(() -> player.getPlayState() == PlayerState.PLAY && player.getStream() != null
                && "http://live.media.test/deux/index.m3u8".equals(player.getStream().getToken()));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
