package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.mobiletv.otg.SuggestionProvider;
import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.TvService;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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

import servers.GaiaLiveServer;
import servers.GaiaReplayServer;
import servers.StandInServer;

/**
 * /replay/hub: the replay hub shows the catalogs the GAIA replay stand-in serves (and programmes picked from them),
 * and a tap on a catalog opens /replay/leaf_category with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReplayHubControllerTest.ReplayApp.class)
public class ReplayHubControllerTest {

    /** The screens' application with the replay service of GAIA mode and the home content service over it. */
    public static class ReplayApp extends ScreenTestApp {
        ReplayService replay;
        TvService home;

        private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getReplayService": return replay;
                        case "getTvService": return home;
                        default: return method.invoke(ReplayApp.super.getPlaybackQueue(), args);
                    }
                });

        @Override
        public ServiceProvider getPlaybackQueue() {
            return services;
        }
    }

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy()
                .handle("ws-gaia.tv.provider.example", new GaiaReplayServer(new GaiaLiveServer()));
        final ApiEndpoints endpoints = new ApiEndpoints();
        endpoints.gaiaVersion = "v1";
        endpoints.gaiaUrl = "http://ws-gaia.tv.provider.example/gaia/rest/";
        endpoints.programGuideUrl = "http://wsprogramguide.tvguide.example";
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
        ReplayApp app = (ReplayApp) RuntimeEnvironment.getApplication();
        app.replay = new EsgRepositories(new AppEventListenerList(), context).getCatalogRepository(accounts);
        app.home = new SuggestionProvider(app, null, null, null, app.replay, null, null, null);
    }

    @After
    public void stop() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void theHubShowsTheServedCatalogsAndATapOpensOne() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        ReplayHubController hub = new ReplayHubController(host, null);
        final View view = hub.createView(host.getLayoutInflater(), host.content, "/replay/hub", null);
        host.content.addView(view);

        waitFor(() -> layOut(view) && find(view, "Une Replay") != null);

        find(view, "Une Replay").performClick();
        final Intent[] opened = new Intent[1];
        waitFor(() -> opened[0] != null || (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("sfrtv://tv/replay/leaf_category", opened[0].getDataString());
        SFRReplayCategory catalog = opened[0].getParcelableExtra("category");
        assertNotNull(catalog);
        assertEquals("Une Replay", catalog.getTitle());
    }

    /** The tile (the clickable ancestor) showing that text. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View tile = view;
            while (tile != null && !tile.isClickable() && tile.getParent() instanceof View) {
                tile = (View) tile.getParent();
            }
            return tile;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
