package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.cast.ChromecastManager;
import com.welvelia.android.mobiletv.AppConfig2;
import com.welvelia.android.tv.core.ManagerHub;
import com.welvelia.android.tv.core.ProviderDescriptor;
import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;
import servers.StandIns;

/**
 * The TV options screen (/option) of a signed-in landline user in WSAE mode lists the channel packs the WSAE
 * stand-in offers (its active landline options, not the withdrawn or mobile-only ones), and a pack opens its detail
 * with the channels it brings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PvrRecordsScreenTest.RecordsApp.class, qualifiers = "w400dp-h2400dp")
public class OptionsScreenTest {

    private StandInServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void optionRouteListsTheOffersPacks() throws Exception {
        File data = new File("stubs/data");
        server = new StandInServer(data).asHttpProxy();
        StandIns.live(server, data);
        server.asHttpsProxy();
        final PvrRecordsScreenTest.RecordsApp app = (PvrRecordsScreenTest.RecordsApp) RuntimeEnvironment.getApplication();
        final ProviderDescriptor descriptor = new ProviderDescriptor();
        descriptor.ap3Key = AppConfig2.ap3Key;
        descriptor.wbuKey = AppConfig2.wbuKey;
        descriptor.weuKey = AppConfig2.weuKey;
        descriptor.wedKey = AppConfig2.wedKey;
        descriptor.wiuKey = AppConfig2.wiuKey;
        descriptor.wesuKey = AppConfig2.wesuKey;
        descriptor.wsuKey = AppConfig2.wsuKey;
        final OkHttpClient client = new OkHttpClient();
        AppContext context = proxy(AppContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getService": return a[0] == ProviderDescriptor.class ? descriptor : null;
                case "getApplication": return app;
                case "getCatalog": return client;
                case "getAppId": return "tv";
                case "getCountry": return "fr";
                case "getDeviceId": return "device-1";
                case "getPlatformType": return SFRCommonType.NetworkType.WIFI;
                default: return null;
            }
        });
        final Subscription fixe = Subscription.builder2().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        AccountService2 accounts = proxy(AccountService2.class, (p, m, a) -> {
            switch (m.getName()) {
                case "listAccounts": return Collections.singletonList(fixe);
                case "findOffer": return a[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                default: return null;
            }
        });
        AppEventListenerList events = new AppEventListenerList();
        // as the start does in WSAE mode: the hub, then the user's settings and the line-up
        ManagerHub hub = new ManagerHub(events, context, accounts, null);
        hub.getCacheManager().getChannelPage(fixe, null, null);
        hub.getCacheManager().refreshChannels();
        app.services.put("getChannelService", hub.getCacheManager());
        app.services.put("getAccountService", accounts);
        // the offer type the manager reads off the user's profile (profil_fusion_fixe)
        app.services.put("getOfferType", ServiceProvider.OfferType.BOX_ADSL);
        app.services.put("getUserService", context);
        app.services.put("getService", context);
        app.services.put("getEpgService", proxy(EpgService.class, (p, m, a) -> {
            throw new ServiceException(ServiceException.unknown, m.getName());
        }));
        app.services.put("getCastService", new ChromecastManager(events, context, null, ThemedScreenHostActivity.class));
        ThemedScreenHostActivity host = Robolectric.buildActivity(ThemedScreenHostActivity.class).setup().get();

        // as the hub menu opens it
        Bundle config = new Bundle();
        config.putBoolean("BZS.SA", true);
        app.getDataBus().navigate("/option", config);
        final View root = host.getWindow().getDecorView();
        waitFor(() -> layOut(root) && find(root, "Pack Sport") != null);

        assertEquals("/option", host.getThemeHelper().getCurrentTag());
        assertTrue(find(root, "Pack Cinéma") != null);
        assertTrue(find(root, "Pack Basique") != null);
        assertNull(find(root, "Pack Jeunesse"));
        assertNull(find(root, "Pack Mobile"));

        // a pack opens its detail, with its monthly price and the channels of its bundle in the line-up (one)
        ((View) find(root, "Pack Sport").getParent()).performClick();
        final String channelsTitle = host.getString(R.string.tv_detailed_content_tv_option_link);
        waitFor(() -> layOut(root) && find(root, channelsTitle) != null);
        assertEquals("/option/item", host.getThemeHelper().getCurrentTag());
        assertTrue(find(root, "Les chaînes de sport en direct") != null);
        assertTrue(find(root, host.getString(R.string.euro_price_by_month, "9,99")) != null);
        RecyclerView channels = (RecyclerView) ((View) find(root, channelsTitle).getParent()).findViewById(R.id.tv_option_panel_content);
        assertEquals(1, channels.getAdapter().getItemCount());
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
        view.requestLayout();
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
