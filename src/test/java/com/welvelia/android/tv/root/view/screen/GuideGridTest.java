package com.welvelia.android.tv.root.view.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.list2d.view.AbsListView2D;
import com.welvelia.android.list2d.view.AdapterView2D;
import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import servers.EpgDbServer;
import servers.GaiaLiveServer;
import servers.StandInServer;

/** The guide grid: channels against a time line, with the programmes the guide database serves; a tap gives the programme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w800dp-h1280dp")
public class GuideGridTest {

    private StandInServer server;
    private ChannelService2 channels;
    private com.welvelia.android.tv.service.EpgService guide;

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
        AppContext context = stand(AppContext.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getService": return endpoints;
                    case "getApplication": return RuntimeEnvironment.getApplication();
                    case "getCatalog": return new OkHttpClient();
                    case "getAppId": return "tests";
                    case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                    default: return null;
                }
            }
        });
        final Subscription fixe = Subscription.builder2().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        AccountService2 accounts = stand(AccountService2.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "listAccounts": return Collections.singletonList(fixe);
                    case "findOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                    case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                    default: return null;
                }
            }
        });
        EsgRepositories repositories = new EsgRepositories(new AppEventListenerList(), context);
        channels = repositories.getChannelRepository(accounts, null);
        channels.refreshChannels();
        guide = repositories.getReplayRepository(accounts, channels);
        guide.scheduleUpdate(0, 0);
    }

    @After
    public void stop() {
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    /** The services the guide's data loader reaches through the application. */
    private ConfigProvider app() {
        final ServiceProvider services = stand(ServiceProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getChannelService": return channels;
                    case "getEpgService": return guide;
                    default: return null;
                }
            }
        });
        return stand(ConfigProvider.class, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                return "getPlaybackQueue".equals(method.getName()) ? services : null;
            }
        });
    }

    @Test
    public void theGridShowsTheServedProgrammesAndATapGivesTheProgramme() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().windowFocusChanged(true).get();
        ViewGroup parent = new android.widget.FrameLayout(activity);
        activity.setContentView(parent);

        final List<SFRChannel> shown = channels.listChannelsByThematic(SFRChannelThematic.all, false).subList(0, 2);
        final long start = System.currentTimeMillis() - 30 * 60000L;
        final long end = start + 4 * 3600000L;

        TvGuideScreen screen = new TvGuideScreen(activity, activity.getLayoutInflater(), parent, start, 3, true);
        final EpgGridAdapter grid = new EpgGridAdapter(activity, new GenreColors(activity), new ArrayList<String>());
        grid.setChannels(shown);
        grid.setChannelOrder(Arrays.asList(0, 1));
        grid.setWindow(start, end);
        screen.setChannelAdapter(grid);
        final SFREpgProgram[] tapped = new SFREpgProgram[1];
        screen.setChannelClickListener(new AbsListView2D.OnItemClickListener() {
            @Override
            public void onItemClick(AbsListView2D view, View cell, int row, int column, long id) {
                tapped[0] = grid.getProgram(row, column);
            }
        });
        parent.addView(screen.getView());

        final boolean[] loaded = new boolean[1];
        new ChannelDataLoader(app()).loadChannelPrograms(shown, start, end, new EpgService.ProgramLoadListener() {
            @Override
            public void onLoaded(Long requestTime, com.welvelia.android.tv.service.EpgService.ProgramTimeSlot timeSlot, SFRChannelThematic currentThematic) {
            }

            @Override
            public void onLoadedWithPrograms(Long requestTime, com.welvelia.android.tv.service.EpgService.ProgramTimeSlot timeSlot, SFRChannelThematic currentThematic, List<EpgChannelPrograms> programs) {
            }

            @Override
            public void onChannelsLoaded(List<SFRChannel> loadedChannels, long ts0, long ts1) {
            }

            @Override
            public void onChannelsLoadedWithPrograms(List<SFRChannel> loadedChannels, long minStartTs, long maxEndTs, List<EpgChannelPrograms> programs) {
                grid.setNowPrograms(programs);
                grid.notifyDataSetChanged();
                loaded[0] = true;
            }
        });
        for (int i = 0; i < 300 && !loaded[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("the guide programmes arrive", loaded[0]);

        View root = screen.getView();
        shadowOf(Looper.getMainLooper()).idle();

        AdapterView2D gridView = (AdapterView2D) root.findViewById(R.id.gridview);
        List<String> titles = new ArrayList<>();
        collectTexts(gridView, titles);
        assertTrue(titles.toString(), titles.contains("Le journal"));
        assertTrue(titles.toString(), titles.contains("Documentaire"));

        // A cell that lies whole in the grid, and the title it shows.
        View cell = null;
        String title = null;
        for (int i = 0; i < gridView.getChildCount() && cell == null; i++) {
            View child = gridView.getChildAt(i);
            TextView titleView = (TextView) child.findViewById(R.id.program_title_text);
            if (child.getLeft() >= 0 && child.getRight() <= gridView.getWidth() && titleView != null) {
                cell = child;
                title = titleView.getText().toString();
            }
        }
        assertNotNull(cell);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        gridView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        gridView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotNull("the tap reaches the grid's item listener", tapped[0]);
        assertEquals(title, tapped[0].getTitle());
    }

    private static void collectTexts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
