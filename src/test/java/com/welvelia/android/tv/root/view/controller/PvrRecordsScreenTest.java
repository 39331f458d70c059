/*
 * Tests the scheduled-records tab hosted directly in a ScreenHostActivity, without any sign-in.
 * setUp serves the /servers/pvr data through a proxy server, routes the recorder host to a
 * NetworkRecorderServer, and fills the RecordsApp registry with dynamic-proxy services, so the
 * screen's record service sees a fixed-line account on that recorder. The test builds the tab,
 * taps the record's row, opens its delete action, checks the confirmation text and confirms. It
 * then waits for the empty message and checks that the recorder's scheduled list is empty. Each
 * wait step measures and lays out the view by hand before checking.
 */
package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.NetworkRecorderServer;
import servers.StandInServer;

import host.TvApp;

/**
 * The recordings tab (/pvr/records) of a fixed line on the network recorder: it lists the recorder's scheduled
 * record, and deleting it, once confirmed on its row, removes it from the recorder and leaves the tab's empty
 * message.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PvrRecordsScreenTest.RecordsApp.class, qualifiers = "w400dp-h2400dp")
public class PvrRecordsScreenTest {

    /**
     * Created for each test and closed in tearDown; the recorder it routes to keeps the account
     * state that the test asserts on.
     */
    private StandInServer proxy;
    private NetworkRecorderServer recorder;
    private ScreenHostActivity host;

    @Before
    public void setUp() throws Exception {
        File data = new File(getClass().getResource("/servers/pvr").toURI());
        proxy = new StandInServer(data).asHttpProxy();
        recorder = new NetworkRecorderServer(new File(data, "network.json"));
        // The recorder answers for the host of the URL resolved from "PRU", and is registered
        // before the proxy also starts serving HTTPS.
        proxy.handle(URI.create(EvoStringResolver.resolve("PRU")).getHost(), recorder);
        proxy.asHttpsProxy();
        RecordsApp app = (RecordsApp) RuntimeEnvironment.getApplication();
        final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        final AppContext.SessionInfo session = AppContext.SessionInfo.builder().sessionId("session-1").build();
        // Only four AppContext methods are answered, by name; every other call on this context
        // returns null.
        AppContext environment = proxy(AppContext.class, (p, m, a) -> "getApplication".equals(m.getName()) ? app
                : "getCatalog".equals(m.getName()) ? client : "getAppId".equals(m.getName()) ? "tv"
                : "getSessionInfo".equals(m.getName()) ? session : null);
        // The name "evo-user" is the recorder account key that the final assertion reads.
        final Subscription fixedLine = Subscription.newBuilder().setName("evo-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        // findOffer returns the fixed line whatever its arguments are.
        AccountService2 accounts = proxy(AccountService2.class, (p, m, a) -> "findOffer".equals(m.getName()) ? fixedLine : null);
        AppEventListenerRegistry tracking = proxy(AppEventListenerRegistry.class, (p, m, a) -> null);
        // Keys are ServiceProvider method names; getAppContext and getService both return the same
        // context.
        app.services.put("getRecordService", new AccountPvrProvider(environment, accounts, tracking, null));
        app.services.put("getAccountService", accounts);
        app.services.put("getAppContext", environment);
        app.services.put("getService", environment);
        app.services.put("getOfferType", ServiceProvider.OfferType.DEFAULT);
        // the guide knows no programme and no channel of the records
        app.services.put("getEpgService", proxy(EpgService.class, (p, m, a) -> {
            throw new ServiceException(ServiceException.unknown, m.getName());
        }));
        app.services.put("getChannelService", proxy(ChannelService2.class, (p, m, a) -> {
            if ("searchChannels".equals(m.getName())) {
                return Collections.emptyList();
            }
            throw new ServiceException(ServiceException.unknown, m.getName());
        }));
        // the records cache is the app's, shared by every records source: start from an empty one
        new PvrRecordRepository(app).cancel();
        // setup() drives the activity through create, start and resume, so its content container
        // exists before the tab is added to it.
        host = Robolectric.buildActivity(ScreenHostActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        proxy.close();
    }

    @Test
    public void scheduledTabListsTheRecorderRecordAndDeletesItOnceConfirmed() throws Exception {
        Bundle args = new Bundle();
        // SCHEDULED_RECORD makes this tab show scheduled records; the same arguments go to both
        // the constructor and createView.
        args.putSerializable(PvrRecordsScreen.ArgumentKey.DISPLAY_RECORDS_TYPE.getKey(), PvrRecordsScreen.RecordsType.SCHEDULED_RECORD);
        PvrRecordsScreen tab = new PvrRecordsScreen(host, args);
        final View view = tab.createView(host.getLayoutInflater(), host.content, "/pvr/records", args);
        // The view is added to the host by hand, since the tab is built outside any navigation.
        host.content.addView(view);
        final RecyclerView list = (RecyclerView) view.findViewById(R.id.pvr_records_recycler);
        // layOut always returns true, so each attempt lays the view out before the RecyclerView's
        // children are searched.
        waitFor(() -> layOut(view) && row(list, "Film du dimanche") != null);

        // a tap on the row shows its actions
        TvApp.tap(row(list, "Film du dimanche"));
        // The row is looked up again after the tap rather than kept from before it.
        View delete = row(list, "Film du dimanche").findViewById(R.id.tv_pvr_record_delete_action);
        TvApp.tap(delete.findViewById(R.id.action_layout));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tv_pvr_record_scheduled_record_delete_confirmation),
                ((TextView) delete.findViewById(R.id.confirmation_text)).getText().toString());
        TvApp.tap(delete.findViewById(R.id.action_confirm));

        final TextView status = (TextView) view.findViewById(R.id.pvr_records_status);
        // The wait ends when the status view shows the no-scheduled message, which the tab
        // displays once the list is empty.
        waitFor(() -> layOut(view) && RuntimeEnvironment.getApplication().getString(R.string.tv_pvr_no_scheduled_record)
                .equals(status.getText().toString()));
        assertTrue(recorder.accounts.get("evo-user").scheduled.isEmpty());
        // row scans only attached children, so null here means no laid-out row still shows the
        // title.
        assertEquals(null, row(list, "Film du dimanche"));
    }

    /**
     * Returns the first child whose title view matches, or null when no child matches or a child
     * has no title view.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.tv_pvr_record_title);
            if (text != null && title.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean layOut(View view) {
        // Exact specs force a full 1080 × 1920 measure and layout, which makes the RecyclerView
        // lay out its rows; the true result lets the call be chained with && in wait conditions.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return true;
    }

    /**
     * Each of up to 600 rounds advances the main looper by 20 ms and sleeps 20 ms of real time, so
     * both posted UI work and network threads move on; the condition is checked once more for the
     * failure message.
     */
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

    /** The screens' application with the services the recordings screens use added to the registry. */
    public static class RecordsApp extends ScreenTestApp {

        /**
         * Values returned by the registry, keyed by ServiceProvider method name and filled in
         * setUp.
         */
        final Map<String, Object> services = new HashMap<>();

        /**
         * A call whose method name is a key gets the stored value whatever its arguments; any
         * other call is forwarded to ScreenTestApp's provider, and the original exception is
         * unwrapped from InvocationTargetException so callers see what the real provider threw.
         */
        private final ServiceProvider registry = proxy(ServiceProvider.class, (p, m, a) -> {
            if (services.containsKey(m.getName())) {
                return services.get(m.getName());
            }
            try {
                return m.invoke(super.getServiceProvider(), a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });

        @Override
        public ServiceProvider getServiceProvider() {
            return registry;
        }
    }
}
