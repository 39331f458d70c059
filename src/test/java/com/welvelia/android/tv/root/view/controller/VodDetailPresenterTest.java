package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.hub.AppEventListenerList;
import com.welvelia.android.tv.model.subscription.AuthToken;
import com.welvelia.android.tv.remote.RemoteControl;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.vod.data.VodCatalogRepository;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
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
 * /vod/sfr/item: the VOD detail screen opened on an item id loads the item from the store's catalogue service and
 * shows its title and description.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = VodDetailPresenterTest.DetailApp.class)
public class VodDetailPresenterTest {

    /** The screens' application for a box offer, with the VOD store service and a device without downloads. */
    public static class DetailApp extends ScreenTestApp {
        VodService vod;
        AccountService2 accounts;
        final OtgService downloads = stand(OtgService.class, (p, m, args) -> null);

        private final ServiceProvider services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getNotificationService": return vod;
                        case "getAccountService": return accounts;
                        case "getOtgService": return downloads;
                        case "getOfferType": return ServiceProvider.OfferType.BOX_ADSL;
                        default: return method.invoke(DetailApp.super.getPlaybackQueue(), args);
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
        server = new StandInServer(new File("stubs/data")).asHttpProxy()
                .handle("commerce.test", new VodCommerceServer());
        final AppContext.StreamInfo streams = new AppContext.StreamInfo();
        final AppContext.ParentalInfo remoteSettings = new AppContext.ParentalInfo();
        remoteSettings.bindAction = "com.welvelia.android.tv.remote.BIND_RC_SERVICE";
        streams.commerceUrl = "http://commerce.test/webapp/wcs/stores/servlet/";
        AppContext context = stand(AppContext.class, (p, m, args) -> {
            switch (m.getName()) {
                case "getApplication": return RuntimeEnvironment.getApplication();
                case "getCatalog": return new OkHttpClient();
                case "getAppId": return "tests";
                case "getStreamInfo": return streams;
                case "getChannelMetadata": return new AppContext.ChannelMetadata();
                case "getParentalInfo": return remoteSettings;
                default: return null;
            }
        });
        final Subscription fixe = Subscription.builder2().setName("fixe").setLabel("fixe")
                .setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        DetailApp app = (DetailApp) RuntimeEnvironment.getApplication();
        app.accounts = stand(AccountService2.class, (p, m, args) -> {
            switch (m.getName()) {
                case "findOffer":
                case "requireOffer": return args[0] == ServiceInfo2.Kind.FIXE ? fixe : null;
                case "fetchAccountInfo": return AuthToken.builder().setType(AuthToken.TokenType.CAS).setToken("cas-token").build();
                default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        app.vod = new VodCatalogRepository(new AppEventListenerList(), context, app.accounts);
        // no set-top box on the network
        app.remoteControl = new RemoteControl(context);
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
    public void theDetailScreenShowsTheItemLoadedFromTheStore() throws Exception {
        ScreenHostActivity host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("item_id", "P111");
        args.putString("item_catalog", "SFR");
        args.putString("title", "VOD");
        // without the app bar, which needs the main activity's bezel theme
        args.putBoolean("tca_bkb_eau", false);
        VodDetailPresenter detail = new VodDetailPresenter(host, args);
        final View view = detail.createView(host.getLayoutInflater(), host.content, "/vod/sfr/item", args);
        host.content.addView(view);

        waitFor(() -> {
            view.requestLayout();
            shadowOf(Looper.getMainLooper()).idle();
            return shows(view, "Un long dimanche") && shows(view, "Une famille, un repas, un dimanche sans fin.");
        });
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
