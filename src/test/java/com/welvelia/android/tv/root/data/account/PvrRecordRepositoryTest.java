/*
 * Exercises PvrRecordRepository over an AccountPvrProvider record service. Its requests reach an
 * HTTP server built from the /servers/pvr resources, and one host is answered by a
 * NetworkRecorderServer loaded from network.json. The guide proxy throws on every call and the
 * channel proxy finds no channel. Each callback result or error is appended to one shared list,
 * and the tests take entries from its front in arrival order while pumping the main looper. The
 * tests check the scheduled list before and after a record is created, pushes to a listening
 * consumer across sources, and a refused record.
 */
package com.welvelia.android.tv.root.data.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.mobiletv.pvr.AccountPvrProvider;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.pvr.impl.evo.EvoStringResolver;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.data.source.PvrSource;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.RecordService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.cache.TaskExecutor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.NetworkRecorderServer;
import servers.StandInServer;

/**
 * The records source of the recordings screens, over the app's record service and the network recorder stand-in:
 * a record scheduled as the schedule screen asks (named after the channel, start and length when the guide has no
 * programme then) joins the scheduled tab's list, each change pushed to the screen that listens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PvrRecordRepositoryTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private StandInServer server;
    private NetworkRecorderServer network;
    private PvrRecordRepository records;
    private RecordsApp recordsApp;
    /**
     * Holds the results and errors from every callback, oldest first; next and nextResult remove
     * entries from the front.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        File data = new File(getClass().getResource("/servers/pvr").toURI());
        server = new StandInServer(data).asHttpProxy();
        network = new NetworkRecorderServer(new File(data, "network.json"));
        // Requests to the host of the resolved address go to the network recorder, whose account
        // state the tests read back.
        server.handle(URI.create(EvoStringResolver.resolve("PRU")).getHost(), network);
        server.asHttpsProxy();
        final Application app = RuntimeEnvironment.getApplication();
        final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        // getCatalog always returns the one client built above; unlisted methods return null.
        AppContext environment = proxy(AppContext.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getApplication": return app;
                case "getCatalog": return client;
                case "getAppId": return "tv-app";
                default: return null;
            }
        });
        // The only subscription the account proxy hands out, a fixed-line one named evo-user; the
        // tests read the recorder's state under that same name in network.accounts.
        final Subscription fixedLine = Subscription.newBuilder().setName("evo-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.SFR_ACCOUNT).build();
        // findOffer yields the subscription whatever its arguments; every other account call
        // returns null.
        AccountService2 accounts = proxy(AccountService2.class, (p, m, a) -> "findOffer".equals(m.getName()) ? fixedLine : null);
        AppEventListenerRegistry tracking = proxy(AppEventListenerRegistry.class, (p, m, a) -> null);
        // The record service under test is an AccountPvrProvider built with a null fourth
        // argument.
        final RecordService recorder = new AccountPvrProvider(environment, accounts, tracking, null);
        // the guide knows no programme and no channel of the records
        final EpgService guide = proxy(EpgService.class, (p, m, a) -> {
            // Every guide call fails with ServiceException, so no programme is ever supplied for a
            // slot.
            throw new ServiceException(ServiceException.unknown, m.getName());
        });
        // searchChannels answers with an empty list; every other channel call throws
        // ServiceException.
        final ChannelService2 channels = proxy(ChannelService2.class, (p, m, a) -> {
            if ("searchChannels".equals(m.getName())) {
                return Collections.emptyList();
            }
            throw new ServiceException(ServiceException.unknown, m.getName());
        });
        // Hands out the services built above by getter name; any other getter returns null.
        final ServiceProvider services = proxy(ServiceProvider.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getRecordService": return recorder;
                case "getAccountService": return accounts;
                case "getEpgService": return guide;
                case "getChannelService": return channels;
                case "getAppContext": return environment;
                default: return null;
            }
        });
        // Kept so later tests can build more repositories over the same services.
        recordsApp = new RecordsApp(services);
        records = new PvrRecordRepository(recordsApp);
    }

    @After
    public void tearDown() {
        // The repository is released and cancelled before the server is closed.
        records.release();
        records.cancel();
        server.close();
    }

    @Test
    public void scheduledRecordJoinsTheScheduledTabList() throws Exception {
        // Collects each PvrSource the repository pushes to its consumer.
        final List<PvrSource> notified = new CopyOnWriteArrayList<>();
        records.setConsumer(notified::add);
        // as the scheduled tab asks: not started records, by start time
        final PvrSource.RecordFilter scheduledOnly = PvrSource.RecordFilter.builder()
                .setRecords(Collections.singletonList(SFRRecord.RecordStatus.NOT_STARTED))
                .setComparator((left, right) -> Long.compare(left.startTime, right.startTime)).build();

        // At first the recorder data holds one not-started record.
        records.getRecordsAsync(false, callback(scheduledOnly));
        List<SFRRecord> scheduled = next();
        assertEquals(1, scheduled.size());
        assertEquals("Film du dimanche", scheduled.get(0).getTitle());

        // 24 hours ahead, cut to a whole second. For example, now = 1,000,000,123 ms gives
        // (1,000,000 + 86,400) × 1000 = 1,086,400,000 ms. The exact value is compared with the new
        // record's startTime below.
        long start = (System.currentTimeMillis() / 1000 + 24 * 3600) * 1000;
        // The channel carries the recorder's technical id extra, which the refusal test leaves
        // out.
        SFRChannel channel = SFRChannel.newBuilder().setId("tf1").setTitle("Une")
                .putExtra(SFRChannel.ExtraKeys.techIdExtra, "tf1-tech").build();
        // The slot is 1.5 hours long (5,400,000 ms), which the title check below expects as 1 h 30
        // minutes.
        records.createRecord(channel, start, start + HOUR * 3 / 2, RepeatType.NONE, callback(scheduledOnly));
        scheduled = next();
        assertEquals(2, scheduled.size());
        SFRRecord added = null;
        // The new record is the one whose title starts with the channel title followed by a space.
        for (SFRRecord record : scheduled) {
            if (record.getTitle().startsWith("Une ")) {
                added = record;
            }
        }
        assertEquals(start, added.startTime);
        assertTrue(added.getTitle(), added.getTitle().endsWith("(1 h 30 minutes)"));
        // The recorder account now holds two scheduled records: the original and the new one.
        assertEquals(2, network.accounts.get("evo-user").scheduled.size());
        // At least three pushes must reach the consumer within waitFor's limit.
        waitFor(() -> notified.size() >= 3);
    }

    @Test
    public void aSourceMadeWhileAScreenListensReadsTheCachedRecords() throws Exception {
        final PvrSource.RecordFilter scheduledOnly = PvrSource.RecordFilter.builder()
                .setRecords(Collections.singletonList(SFRRecord.RecordStatus.NOT_STARTED))
                .setComparator((left, right) -> Long.compare(left.startTime, right.startTime)).build();
        // A consumer is set on the first source, so it is listening when the second source is
        // made.
        records.setConsumer(source -> { });
        records.getRecordsAsync(false, callback(scheduledOnly));
        assertEquals(1, next().size());

        // as the tabs of a screen opened again make their own sources while the old ones still listen
        PvrRecordRepository again = new PvrRecordRepository(recordsApp);
        // Called with true where the first fetch used false; the title check shows it returns the
        // same record.
        again.getRecordsAsync(true, callback(scheduledOnly));
        assertEquals("Film du dimanche", next().get(0).getTitle());
    }

    @Test
    public void aScreenStillListeningHearsRecordsFetchedThroughALaterSource() throws Exception {
        final List<PvrSource> notified = new CopyOnWriteArrayList<>();
        records.setConsumer(notified::add);
        // Setting a consumer must produce at least one push on its own, before this test fetches
        // anything.
        waitFor(() -> notified.size() >= 1);
        // The number of pushes heard so far, so the later wait can detect a new one.
        final int heard = notified.size();

        // as the record dialog makes its own source while the recordings screen still listens
        PvrRecordRepository again = new PvrRecordRepository(recordsApp);
        // Fetches with a null filter while the first source's consumer is still set.
        again.getRecordsAsync(false, callback(null));
        next();
        // The first source's consumer must hear a further push after the second source's fetch.
        waitFor(() -> notified.size() > heard);
    }

    @Test
    public void recorderRefusalReachesTheScreenAsARecordError() throws Exception {
        // This channel has no techIdExtra.
        SFRChannel channel = SFRChannel.newBuilder().setId("tf1").setTitle("Une").build();
        // Not cut to a whole second, because no start time is compared here.
        long start = System.currentTimeMillis() + 24 * HOUR;
        // a channel without the recorder's technical id cannot be recorded
        records.createRecord(channel, start, start + HOUR, RepeatType.NONE, callback(null));
        // The first entry must be the error delivered through onError.
        Object outcome = nextResult();
        assertTrue(String.valueOf(outcome), outcome instanceof RecordService.RecordException);
        // The recorder still holds only its original record.
        assertEquals(1, network.accounts.get("evo-user").scheduled.size());
    }

    /**
     * Builds a callback with the given filter, which may be null, that appends each list or error
     * to results.
     */
    private PvrSource.RecordsCallback<List<SFRRecord>> callback(final PvrSource.RecordFilter filter) {
        return new PvrSource.RecordsCallback<List<SFRRecord>>() {
            @Override
            public PvrSource.RecordFilter getFilter() {
                return filter;
            }

            @Override
            public void onResult(List<SFRRecord> result) {
                results.add(result);
            }

            @Override
            public void onError(RecordService.RecordException error) {
                results.add(error);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private List<SFRRecord> next() throws Exception {
        Object result = nextResult();
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        return (List<SFRRecord>) result;
    }

    /**
     * Waits until an entry exists, then removes and returns the oldest one.
     */
    private Object nextResult() throws Exception {
        waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /**
     * Runs up to 600 rounds of advancing the main looper clock 20 ms and sleeping 20 ms, about 12
     * s at most, and ends early once the condition holds. It then asserts the condition, so a
     * timeout fails the test.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** The application as the records source sees it: the registry of the app's services. */
    static class RecordsApp extends SFRTvApplication {
        /**
         * The registry returned by getServiceProvider. Every other member of this app does nothing
         * or returns null, false or a fixed string.
         */
        private final ServiceProvider services;

        RecordsApp(ServiceProvider services) {
            this.services = services;
        }

        @Override
        public ServiceProvider getServiceProvider() {
            return services;
        }

        @Override
        public void setListener(EventListener2 listener) {
        }

        @Override
        public void bindActivity(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void addReadyListener(ReadyListener listener) {
        }

        @Override
        public void setBackgrounded(boolean background) {
        }

        @Override
        public TaskExecutor getTaskExecutor() {
            return null;
        }

        @Override
        public StateListener triggerMethodOf(Context c) {
            return null;
        }

        @Override
        public String getAppId() {
            // This is the same id the environment proxy returns from getAppId.
            return "tv-app";
        }

        @Override
        public boolean isTvDevice() {
            return false;
        }

        @Override
        public WifiLockManager getWifiLockManager() {
            return null;
        }

        @Override
        public LifecycleDispatcher getLifecycleDispatcher() {
            return null;
        }

        @Override
        public ModeStore getSettingsHelper() {
            return null;
        }

        @Override
        public ModeStore getDeviceHelper() {
            return null;
        }

        @Override
        public String getAppName() {
            return "tv";
        }

        @Override
        public String getStoreAppId() {
            return null;
        }

        @Override
        public String getAppKey() {
            return null;
        }

        @Override
        public String getApiVersion() {
            return null;
        }

        @Override
        public ApplicationManager getAppController() {
            return null;
        }

        @Override
        public HttpClient getTrackingClient() {
            return null;
        }
    }
}
