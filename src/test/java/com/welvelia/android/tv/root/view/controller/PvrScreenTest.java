package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.SFRTabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.mobiletv.pvr.AccountPvrProvider;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.pvr.impl.evo.EvoStringResolver;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.account.PvrRecordRepository;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.NetworkRecorderServer;
import servers.StandInServer;

/**
 * The recordings screen (/pvr) of a fibre box line opened from its route: its app bar shows the screen's title
 * over the records and programming tabs, and the records tab lists the network recorder's records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PvrRecordsScreenTest.RecordsApp.class, qualifiers = "w400dp-h2400dp")
public class PvrScreenTest {

    private StandInServer proxy;

    @After
    public void tearDown() {
        proxy.close();
    }

    @Test
    public void pvrRouteShowsAppBarWithRecordsAndProgrammingTabs() throws Exception {
        File data = new File(getClass().getResource("/servers/pvr").toURI());
        proxy = new StandInServer(data).asHttpProxy();
        proxy.handle(URI.create(EvoStringResolver.resolve("PRU")).getHost(), new NetworkRecorderServer(new File(data, "network.json")));
        proxy.asHttpsProxy();
        PvrRecordsScreenTest.RecordsApp app = (PvrRecordsScreenTest.RecordsApp) RuntimeEnvironment.getApplication();
        final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        final AppContext.SessionInfo session = AppContext.SessionInfo.builder().sessionId("session-1").build();
        AppContext environment = proxy(AppContext.class, (p, m, a) -> "getApplication".equals(m.getName()) ? app
                : "getCatalog".equals(m.getName()) ? client : "getAppId".equals(m.getName()) ? "tv"
                : "getSessionInfo".equals(m.getName()) ? session : null);
        final Subscription fixedLine = Subscription.builder2().setName("evo-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        AccountService2 accounts = proxy(AccountService2.class, (p, m, a) -> "findOffer".equals(m.getName()) ? fixedLine : null);
        AppEventListenerRegistry tracking = proxy(AppEventListenerRegistry.class, (p, m, a) -> null);
        app.services.put("getRecordService", new AccountPvrProvider(environment, accounts, tracking, null));
        app.services.put("getAccountService", accounts);
        app.services.put("getUserService", environment);
        app.services.put("getService", environment);
        app.services.put("getOfferType", ServiceProvider.OfferType.BOX_FTTB_MB);
        app.services.put("getEpgService", proxy(EpgService.class, (p, m, a) -> {
            throw new ServiceException(ServiceException.unknown, m.getName());
        }));
        app.services.put("getChannelService", proxy(ChannelService2.class, (p, m, a) -> {
            if ("searchChannels".equals(m.getName())) {
                return Collections.emptyList();
            }
            throw new ServiceException(ServiceException.unknown, m.getName());
        }));
        app.services.put("getCastService", new ChromecastManager(tracking, environment, null, ThemedScreenHostActivity.class));
        new PvrRecordRepository(app).cancel();
        ThemedScreenHostActivity host = Robolectric.buildActivity(ThemedScreenHostActivity.class).setup().get();

        // as the hub menu opens it
        Bundle config = new Bundle();
        config.putBoolean("BZS.SA", true);
        app.getDataBus().navigate("/pvr", config);
        final View root = host.getWindow().getDecorView();
        waitFor(() -> layOut(root) && find(root, "Journal de 20h") != null);

        assertEquals("/pvr", host.getThemeHelper().getCurrentTag());
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.generic_appbar_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(host.getString(R.string.tv_menu_pvr), toolbar.getTitle().toString());
        SFRTabLayout tabs = (SFRTabLayout) root.findViewById(R.id.generic_appbar_pageindicator_tab);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals(host.getString(R.string.tv_pvr_hub_records_title), tabs.getTabAt(0).getText().toString());
        assertEquals(host.getString(R.string.tv_pvr_hub_programming_title), tabs.getTabAt(1).getText().toString());
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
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
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return true;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
