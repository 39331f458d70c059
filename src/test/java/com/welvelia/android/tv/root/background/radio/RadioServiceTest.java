package com.welvelia.android.tv.root.background.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.mobiletv.MobileTvConfig;
import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.radio.RadioServiceImpl;
import com.welvelia.android.tv.root.view.controller.ScreenTestApp;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.CastService;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.StandIns;

/**
 * /radio's player: the stations come from the radio stand-in's list, playing one prepares its stream and plays it,
 * NEXT and PREVIOUS move along the list, and PAUSE pauses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RadioServiceTest.RadioApp.class)
public class RadioServiceTest {

    /** The screens' application with the app's radio list service, its player settings and its feature configuration. */
    public static class RadioApp extends ScreenTestApp {
        final OkHttpClient http = new OkHttpClient();
        final AppContext.ProviderInfo provider = new AppContext.ProviderInfo();
        final AppContext context = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getProviderInfo": return provider;
                        case "getApplication": return this;
                        case "getCatalog": return http;
                        case "getAppId": return "tv";
                        default: return null;
                    }
                });
        RadioServiceImpl radios;
        private CastService cast;
        final MobileTvConfig features = new MobileTvConfig();
        final AppEventListenerRegistry tracking = (AppEventListenerRegistry) Proxy.newProxyInstance(
                AppEventListenerRegistry.class.getClassLoader(), new Class<?>[] {AppEventListenerRegistry.class}, (proxy, method, args) -> null);
        final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRadioService": return radios;
                        case "getUserService": return context;
                        case "getConfigService": return tracking;
                        case "getPinService": return features;
                        case "getCastService": return cast();
                        default: return null;
                    }
                });

        @Override
        public ServiceProvider getPlaybackQueue() {
            return services;
        }

        /** Starts the radio stand-in on the test servers' data and points the station list service at it. */
        public StandInServer serveRadios(File data) throws Exception {
            StandInServer server = new StandInServer(data).asHttpProxy();
            StandIns.radios(server, data);
            server.asHttpsProxy();
            provider.radiosConfigUrl = ConfigStrings.lookupString("CBU") + "tv/conf/radios/";
            radios = new RadioServiceImpl(context);
            return server;
        }

        /** The app's cast service, as its service manager creates it (it sets up the cast library). */
        synchronized CastService cast() {
            if (cast == null) {
                cast = new ChromecastManager(tracking, context, null, Object.class);
            }
            return cast;
        }

        public RadioServiceImpl getRadios() {
            return radios;
        }
    }

    private StandInServer server;
    private RadioService player;

    @Before
    public void start() throws Exception {
        server = ((RadioApp) RuntimeEnvironment.getApplication()).serveRadios(new File(getClass().getResource("/servers").toURI()));
        player = Robolectric.buildService(RadioService.class).create().get();
    }

    @After
    public void stop() {
        player.stop();
        server.close();
    }

    @Test
    public void stationPlaysAndNextPreviousAndPauseWork() throws Exception {
        List<StreamItem> stations = ((RadioApp) RuntimeEnvironment.getApplication()).getRadios().listRadios();
        assertEquals(3, stations.size());

        assertTrue(player.play(stations.get(0)));
        waitFor(RadioService.PlaybackState.PLAYING);
        assertEquals(stations.get(0).getName(), player.getCurrentStream().getName());

        player.onStartCommand(new Intent("com.welvelia.android.radio.action.NEXT"), 0, 1);
        waitFor(RadioService.PlaybackState.PLAYING);
        assertEquals(stations.get(1).getName(), player.getCurrentStream().getName());

        player.onStartCommand(new Intent("com.welvelia.android.radio.action.PREVIOUS"), 0, 2);
        waitFor(RadioService.PlaybackState.PLAYING);
        assertEquals(stations.get(0).getName(), player.getCurrentStream().getName());

        player.onStartCommand(new Intent("com.welvelia.android.radio.action.PAUSE"), 0, 3);
        assertEquals(RadioService.PlaybackState.PAUSED, player.getState());
    }

    private void waitFor(RadioService.PlaybackState state) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (player.getState() != state && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(state, player.getState());
    }
}
