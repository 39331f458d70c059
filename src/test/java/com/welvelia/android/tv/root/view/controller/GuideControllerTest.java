package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.SFRTabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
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

import servers.EpgDbServer;
import servers.GaiaLiveServer;
import servers.StandInServer;

/**
 * /guide: the guide shows the channels of the live stand-in against the time line with the programmes the guide
 * database stand-in serves; a tap on a programme opens /guide/program, whose page shows the programme with its
 * watch and record actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideControllerTest.GuideApp.class, qualifiers = "w800dp-h1280dp")
public class GuideControllerTest {

    /** The screens' application with the live and guide services of GAIA mode and a passport keeping the chosen thematic. */
    public static class GuideApp extends ScreenTestApp {
        ChannelService2 channels;
        EpgService guide;
        String thematic = SFRChannelThematic.all.getLabel();

        private final PassportService passport = (PassportService) Proxy.newProxyInstance(PassportService.class.getClassLoader(),
                new Class<?>[] {PassportService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "addThematic": thematic = ((SFRChannelThematic) args[0]).getLabel(); return null;
                        case "findPassportItem": return SFRPassportItem.builder().setType((SFRPassportItem.ItemType) args[0]).setId(thematic).build();
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == List.class ? Collections.emptyList() : null;
                    }
                });

        private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getChannelService": return channels;
                        case "getEpgService": return guide;
                        case "getPassportService": return passport;
                        default: return method.invoke(GuideApp.super.getPlaybackQueue(), args);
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
        final AppContext.ParentalInfo remoteSettings = new AppContext.ParentalInfo();
        remoteSettings.bindAction = "com.welvelia.android.tv.remote.BIND_RC_SERVICE";
        AppContext context = stand(AppContext.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getParentalInfo": return remoteSettings;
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
        GuideApp app = (GuideApp) RuntimeEnvironment.getApplication();
        app.channels = repositories.getChannelRepository(accounts, null);
        app.guide = repositories.getReplayRepository(accounts, app.channels);
        app.guide.scheduleUpdate(0, 0);
        // The app's remote control, with no set-top box on the network.
        app.remoteControl = new com.welvelia.android.tv.remote.RemoteControl(context);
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
    public void theGuideShowsTheServedProgrammesAndATapOpensTheProgrammeWithItsActions() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().windowFocusChanged(true).get();
        GuideController guide = new GuideController(host, null);
        View view = guide.createView(host.getLayoutInflater(), host.content, "/guide", null);
        host.content.addView(view);
        final AdapterView2D grid = (AdapterView2D) view.findViewById(R.id.gridview);

        // Both channels' rows show their programmes (the first channel alternates its news and film).
        waitFor(() -> layOut(view) && texts(grid).contains("Documentaire")
                && (texts(grid).contains("Le journal") || texts(grid).contains("Le film")));

        // The cell of a programme on air for some seconds more (the page must still find it on air).
        final View[] onAir = new View[1];
        waitFor(() -> (onAir[0] = onAirCell(grid, 10000L)) != null);
        View cell = onAir[0];
        String title = ((EpgGridAdapter.ProgramViewHolder) cell.getTag()).program.getTitle();
        float x = (Math.max(cell.getLeft(), 0) + Math.min(cell.getRight(), grid.getWidth())) / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        final Intent[] opened = new Intent[1];
        waitFor(() -> opened[0] != null || (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("sfrtv://tv/guide/program", opened[0].getDataString());
        SFREpgProgram program = opened[0].getParcelableExtra("program");
        assertEquals(title, program.getTitle());

        // The programme page (without the app bar: the test host has no theme delegate for it).
        Bundle args = opened[0].getExtras();
        args.putBoolean("tca_bkb_eau", false);
        ProgramDetailController detail = new ProgramDetailController(host, args);
        final View page = detail.createView(host.getLayoutInflater(), host.content, "/guide/program", args);
        host.content.removeAllViews();
        host.content.addView(page);
        waitFor(() -> layOut(page) && texts(page).contains(program.getTitle()));
        // The programme on air can be watched and recorded.
        assertTrue(shown(page, R.id.action_watch));
        assertTrue(shown(page, R.id.action_record_or_schedule));
    }

    private static boolean shown(View page, int id) {
        View v = page.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Test
    public void choosingALaterDayLoadsItsProgrammes() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().windowFocusChanged(true).get();
        GuideController guide = new GuideController(host, null);
        View view = guide.createView(host.getLayoutInflater(), host.content, "/guide", null);
        host.content.addView(view);
        final AdapterView2D grid = (AdapterView2D) view.findViewById(R.id.gridview);
        waitFor(() -> layOut(view) && texts(grid).contains("Documentaire"));

        // The tab two days on, whatever the hour (before 5 am the guide day began yesterday).
        final long laterDay = DateUtils.fiveAmToday() + 2 * 86400000L;
        assertTrue(firstProgrammeEnd(grid) <= laterDay);

        ((SFRTabLayout) view.findViewById(R.id.tv_guide_day_tablayout)).getTabAt(2).select();

        // The grid then shows the programmes of that guide day, from its 5 am on.
        waitFor(() -> layOut(view) && firstProgrammeEnd(grid) > laterDay);
    }

    /** The grid's cell of the programme on air for at least the margin more, if it shows one. */
    private static View onAirCell(AdapterView2D grid, long margin) {
        long time = System.currentTimeMillis();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof EpgGridAdapter.ProgramViewHolder && child.getRight() > 0 && child.getLeft() < grid.getWidth()) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) child.getTag()).program;
                if (shown != null && shown.getStartDateMs() <= time && time + margin < shown.getEndDateMs()) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The end of the earliest served programme the grid shows, or 0 without one. */
    private static long firstProgrammeEnd(AdapterView2D grid) {
        long first = Long.MAX_VALUE;
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object tag = grid.getChildAt(i).getTag();
            if (tag instanceof EpgGridAdapter.ProgramViewHolder) {
                SFREpgProgram shown = ((EpgGridAdapter.ProgramViewHolder) tag).program;
                if (shown != null && shown != SFREpgProgram.UNAVAILABLE) {
                    first = Math.min(first, shown.getEndDateMs());
                }
            }
        }
        return first == Long.MAX_VALUE ? 0 : first;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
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
