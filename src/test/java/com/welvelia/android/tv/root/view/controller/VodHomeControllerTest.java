package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.mobiletv.otg.SuggestionProvider;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.vod.data.VodCatalogRepository;
import com.welvelia.android.util.cache.TaskExecutor;
import com.welvelia.android.util.cache.TaskScheduler;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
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

import servers.StandInServer;
import servers.VodCommerceServer;

/**
 * /vod/hub: the VOD hub of a box offer shows its sections (Neo, video club, Canal Play, the passes, the 3-VOD pack,
 * my videos) once the store's catalogue service has answered, and a tap on the video club opens its category tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VodHomeControllerTest.VodApp.class)
public class VodHomeControllerTest {

    /** The screens' application for a box offer, with the VOD store service, the home content service and a task executor. */
    public static class VodApp extends ScreenTestApp {
        VodService vod;
        TvService home;
        AccountService2 accounts;
        final TaskScheduler tasks = new TaskScheduler(2);

        private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getNotificationService": return vod;
                        case "getTvService": return home;
                        case "getAccountService": return accounts;
                        case "getOfferType": return ServiceProvider.OfferType.BOX_ADSL;
                        default: return method.invoke(VodApp.super.getPlaybackQueue(), args);
                    }
                });

        @Override
        public ServiceProvider getPlaybackQueue() {
            return services;
        }

        @Override
        public TaskExecutor getStatsReporter() {
            return tasks;
        }
    }

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File("stubs/data")).asHttpProxy()
                .handle("commerce.test", new VodCommerceServer());
        final AppContext.StreamInfo streams = new AppContext.StreamInfo();
        streams.commerceUrl = "http://commerce.test/webapp/wcs/stores/servlet/";
        AppContext context = stand(AppContext.class, (p, m, args) -> {
            switch (m.getName()) {
                case "getApplication": return RuntimeEnvironment.getApplication();
                case "getCatalog": return new OkHttpClient();
                case "getAppId": return "tests";
                case "getStreamInfo": return streams;
                case "getChannelMetadata": return new AppContext.ChannelMetadata();
                default: return null;
            }
        });
        final Subscription fixe = Subscription.builder2().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        VodApp app = (VodApp) RuntimeEnvironment.getApplication();
        app.accounts = stand(AccountService2.class, (p, m, args) -> {
            switch (m.getName()) {
                case "findOffer":
                case "requireOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        app.vod = new VodCatalogRepository(new AppEventListenerList(), context, app.accounts);
        app.home = new SuggestionProvider(app, null, null, null, null, null, null, app.vod);
        app.tasks.start5();
    }

    @After
    public void stop() {
        ((VodApp) RuntimeEnvironment.getApplication()).tasks.stop();
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static <T> T stand(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, handler);
    }

    @Test
    public void theHubShowsItsSectionsAndTheVideoClubOpensItsCategory() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        VodHomeController hub = new VodHomeController(host, null);
        final View view = hub.createView(host.getLayoutInflater(), host.content, "/vod/hub", null);
        host.content.addView(view);

        final List<View> sections = new ArrayList<>();
        waitFor(() -> {
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            sections.clear();
            collect(view, R.id.tv_shortcut_universe_item, sections);
            return sections.size() == 7;
        });

        // box offers: Neo, video club, Canal Play, pass kids, pass cinema, 3-VOD pack, my videos
        sections.get(1).performClick();
        final Intent[] opened = new Intent[1];
        waitFor(() -> opened[0] != null || (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("sfrtv://tv/vod/tab/category/00000", opened[0].getDataString());
        VodCategory category = (VodCategory) opened[0].getSerializableExtra("category");
        assertEquals("00000", category.getId());
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
