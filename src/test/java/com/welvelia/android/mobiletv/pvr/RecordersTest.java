/*
 * Builds the app's record service for a given fixed-line subscription and drives it against two
 * HTTP handlers, one for the network recorder and one for the box recorder, both fed from JSON
 * files and reached through a StandInServer proxy. setUp makes a fresh proxy and fresh handlers
 * for each test and tearDown closes the proxy, so recordings scheduled or deleted in one test
 * never carry over. The subscription's source decides which recorder is used. An account source
 * reaches the network recorder, and an NC source with a profile bundle reaches the box recorder
 * under the active profile's id. Tests check results both through the service and in the handlers'
 * own state.
 */
package com.welvelia.android.mobiletv.pvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Parcel;

import com.welvelia.android.mobiletv.config.ConfigStrings;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.subscription.Bundle2;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.userdata.CachedUserDataEntry;
import com.welvelia.android.tv.model.userdata.NetworkType;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.pvr.PvrResources;
import com.welvelia.android.tv.pvr.impl.evo.EvoStringResolver;
import com.welvelia.android.tv.pvr.impl.evo.PvrEvoException;
import com.welvelia.android.tv.pvr.impl.labox.LaBoxException;
import com.welvelia.android.tv.pvr.impl.labox.model.LaBoxFibreRecord;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.RecordService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.BoxRecorderServer;
import servers.NetworkRecorderServer;
import servers.StandInServer;

/**
 * Recordings listed, scheduled and deleted through the app's record service (the provider the manager makes, which
 * picks the recorder from the fixed-line subscription) against the network recorder and the box recorder stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordersTest {

    /**
     * One hour in milliseconds, used for recording lengths and for start offsets.
     */
    private static final long HOUR = 3600000L;

    private StandInServer server;
    private NetworkRecorderServer network;
    private BoxRecorderServer box;
    private AppContext environment;

    @Before
    public void setUp() throws Exception {
        // Turns the test resource directory into a File, which works only while resources sit on
        // disk and not inside a jar; it holds the two recorders' JSON data.
        File data = new File(getClass().getResource("/servers/pvr").toURI());
        server = new StandInServer(data).asHttpProxy();
        network = new NetworkRecorderServer(new File(data, "network.json"));
        box = new BoxRecorderServer(new File(data, "box.json"));
        // Requests to the host of each configured recorder address go to its handler; the
        // addresses come from the app's own string lookups, so the tests follow whatever they
        // hold.
        server.handle(URI.create(EvoStringResolver.resolve("PRU")).getHost(), network);
        server.handle(URI.create(ConfigStrings.lookupString("NSRP")).getHost(), box);
        server.asHttpsProxy();
        final Application app = RuntimeEnvironment.getApplication();
        final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
        // A dynamic proxy answers seven AppContext getters with fixed values and returns null for
        // every other method. Any other method with a primitive return type would therefore throw
        // NullPointerException when unboxed.
        environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getApplication": return app;
                        case "getDeviceId": return "device-1";
                        case "getUserToken": return "user-token";
                        case "getLocale": return "fr";
                        case "getVersionCode": return 1;
                        // The same client instance is returned on every call.
                        case "getCatalog": return client;
                        case "getAppId": return "tv-app";
                        default: return null;
                    }
                });
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds the provider the way the app does. Its account service returns the given subscription
     * from findOffer and null from every other method, and its event registry ignores every call.
     */
    private RecordService recorderFor(final Subscription fixedLine) {
        AccountService2 accounts = (AccountService2) Proxy.newProxyInstance(AccountService2.class.getClassLoader(),
                new Class<?>[] {AccountService2.class}, (proxy, method, args) -> "findOffer".equals(method.getName()) ? fixedLine : null);
        AppEventListenerRegistry tracking = (AppEventListenerRegistry) Proxy.newProxyInstance(AppEventListenerRegistry.class.getClassLoader(),
                new Class<?>[] {AppEventListenerRegistry.class}, (proxy, method, args) -> null);
        return new AccountPvrProvider(environment, accounts, tracking, null);
    }

    /**
     * An NC-sourced fixed-line subscription whose bundle carries one active profile with the given
     * id; the box handler keeps recordings per profile id, as box.boxes.get(id) shows in the
     * tests.
     */
    private Subscription boxLine(String profileId) {
        ProfileUserData profiles = ProfileUserData.builder()
                .addProfile(ProfileUserData.ProfileEntry.builder().setId(profileId).setActive(true).build()).build();
        return Subscription.newBuilder().setName("nc-user").setType(ServiceInfo2.Kind.FIXE).setSource(ServiceInfo2.Source.NC)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(environment, NetworkType.FIXE_NC_LEGACY, profiles)).build())
                .build();
    }

    /**
     * Linear search for the first record with exactly this title, or null when none matches; the
     * tests use the null to assert a deletion.
     */
    private static SFRRecord find(List<SFRRecord> records, String title) {
        for (SFRRecord record : records) {
            if (title.equals(record.getTitle())) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void networkRecorderListsSchedulesAndDeletes() throws Exception {
        // An account-sourced subscription with no bundle. Its name is the key of the account in
        // the network handler's data.
        RecordService recorder = recorderFor(Subscription.newBuilder().setName("evo-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.SFR_ACCOUNT).build());
        // The account's data starts with a finished recording and a not-yet-started one.
        List<SFRRecord> records = recorder.listRecords();
        assertEquals(SFRRecord.RecordStatus.COMPLETED, find(records, "Journal de 20h").getStatus());
        assertEquals(SFRRecord.RecordStatus.NOT_STARTED, find(records, "Film du dimanche").getStatus());

        // A day ahead, truncated to whole seconds. For example, now at 1,700,000,000,123 ms gives
        // (1,700,000,000 + 86,400) × 1000 = 1,700,086,400,000 ms, so the exact start-time check
        // below does not depend on milliseconds.
        long start = (System.currentTimeMillis() / 1000 + 24 * 3600) * 1000;
        // This recorder gets a channel carrying the tech id extra, while the box tests pass the NC
        // number extra instead.
        SFRChannel channel = SFRChannel.newBuilder().setId("tf1").setTitle("Une").putExtra(SFRChannel.ExtraKeys.techIdExtra, "tf1-tech").build();
        SFRRecord scheduled = recorder.createRecord(channel, "Série du soir", start, start + HOUR, RepeatType.NONE);
        assertNotNull(scheduled);
        // Counted in the handler's own state: there are two scheduled entries after a single
        // create, so the count includes what the account's data already held.
        assertEquals(2, network.accounts.get("evo-user").scheduled.size());
        assertEquals(start, find(recorder.listRecords(), "Série du soir").startTime);

        // updateRecord on the new scheduled recording removes it, as the next listing shows; on
        // the finished recording it empties the handler's stored recordings.
        recorder.updateRecord(scheduled);
        assertEquals(null, find(recorder.listRecords(), "Série du soir"));
        recorder.updateRecord(find(records, "Journal de 20h"));
        assertTrue(network.accounts.get("evo-user").records.isEmpty());
    }

    @Test
    public void networkRecorderWithItsQuotaUsedUpRefusesWithTheQuotaMessage() throws Exception {
        RecordService recorder = recorderFor(Subscription.newBuilder().setName("evo-full").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.SFR_ACCOUNT).build());
        // No rounding here, since nothing compares this start time.
        long start = System.currentTimeMillis() + 24 * HOUR;
        SFRChannel channel = SFRChannel.newBuilder().setId("tf1").setTitle("Une").putExtra(SFRChannel.ExtraKeys.techIdExtra, "tf1-tech").build();
        // createRecord must throw. The exception carries both the recorder's quota error type and
        // the string id the app shows for it.
        try {
            recorder.createRecord(channel, "Série du soir", start, start + HOUR, RepeatType.NONE);
            fail();
        } catch (RecordService.RecordException e) {
            assertEquals(PvrEvoException.PVR_EVO_ERROR_4011_INSUFFICIENT_STORAGE, e.getErrorType());
            assertEquals(PvrResources.StringIds.pvr_evo_error_4011, e.getRecordErrorCode());
        }
        // The refused request leaves nothing scheduled in the handler.
        assertTrue(network.accounts.get("evo-full").scheduled.isEmpty());
    }

    @Test
    public void boxRecorderListsSchedulesAndDeletes() throws Exception {
        RecordService recorder = recorderFor(boxLine("PR000001"));
        // This profile's box starts with exactly one finished recording.
        List<SFRRecord> records = recorder.listRecords();
        assertEquals(1, records.size());
        assertEquals(SFRRecord.RecordStatus.COMPLETED, find(records, "Match de rugby").getStatus());

        long start = System.currentTimeMillis() + 24 * HOUR;
        SFRChannel channel = SFRChannel.newBuilder().setId("deux").setTitle("Deux").putExtra(SFRChannel.ExtraKeys.numNcExtra, "2").build();
        // A weekly recording. The listed copy must share its recorder id and keep the repeat type,
        // which only the box record type exposes, hence the cast.
        SFRRecord scheduled = recorder.createRecord(channel, "Magazine", start, start + HOUR, RepeatType.WEEKLY);
        assertEquals(SFRRecord.RecordStatus.NOT_STARTED, scheduled.getStatus());
        SFRRecord listed = find(recorder.listRecords(), "Magazine");
        assertEquals(scheduled.getPvrId(), listed.getPvrId());
        assertEquals(RepeatType.WEEKLY, ((LaBoxFibreRecord) listed).periodicity);

        // Removing both the new recording and the original one leaves an empty listing and an
        // empty box in the handler.
        recorder.updateRecord(listed);
        recorder.updateRecord(find(records, "Match de rugby"));
        assertTrue(recorder.listRecords().isEmpty());
        assertTrue(box.boxes.get("PR000001").records.isEmpty());
    }

    @Test
    public void boxRecordKeepsItsProgrammeThroughAParcel() throws Exception {
        RecordService recorder = recorderFor(boxLine("PR000001"));
        long start = System.currentTimeMillis() + 24 * HOUR;
        SFRChannel channel = SFRChannel.newBuilder().setId("deux").setTitle("Deux").putExtra(SFRChannel.ExtraKeys.numNcExtra, "2").build();
        recorder.createRecord(channel, "Magazine", start, start + HOUR, RepeatType.WEEKLY);
        LaBoxFibreRecord listed = (LaBoxFibreRecord) find(recorder.listRecords(), "Magazine");

        // Write, then rewind to position 0 before reading, because writing leaves the position at
        // the end; recycle hands the parcel back to the pool.
        Parcel parcel = Parcel.obtain();
        listed.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        LaBoxFibreRecord read = (LaBoxFibreRecord) LaBoxFibreRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // The read copy keeps the id, the channel number taken from the NC extra, the repeat type
        // and the actors.
        assertEquals(listed.getPvrId(), read.getPvrId());
        assertEquals("2", read.lcn);
        assertEquals(RepeatType.WEEKLY, read.periodicity);
        assertEquals(listed.actors, read.actors);
    }

    @Test
    public void boxRecorderTakesTheActiveProfileAfterOneWithoutFlags() throws Exception {
        // The first profile has no flags and the second is active. Finding the recording held
        // under PR000001 shows that the active profile is used, not the first one.
        ProfileUserData profiles = ProfileUserData.builder()
                .addProfile(ProfileUserData.ProfileEntry.builder().setId("PR000009").build())
                .addProfile(ProfileUserData.ProfileEntry.builder().setId("PR000001").setActive(true).build()).build();
        RecordService recorder = recorderFor(Subscription.newBuilder().setName("nc-user").setType(ServiceInfo2.Kind.FIXE)
                .setSource(ServiceInfo2.Source.NC)
                .setBundle(Bundle2.builder().addEntry(new CachedUserDataEntry.ProfileCacheEntry(environment, NetworkType.FIXE_NC_LEGACY, profiles)).build())
                .build());
        assertEquals(SFRRecord.RecordStatus.COMPLETED, find(recorder.listRecords(), "Match de rugby").getStatus());
    }

    @Test
    public void fullBoxDiskRefusesWithTheFullDiskMessage() throws Exception {
        // This profile's box answers a create with the full-disk error.
        RecordService recorder = recorderFor(boxLine("PR000002"));
        long start = System.currentTimeMillis() + 24 * HOUR;
        SFRChannel channel = SFRChannel.newBuilder().setId("deux").setTitle("Deux").putExtra(SFRChannel.ExtraKeys.numNcExtra, "2").build();
        try {
            recorder.createRecord(channel, "Magazine", start, start + HOUR, RepeatType.NONE);
            fail();
        } catch (RecordService.RecordException e) {
            assertEquals(LaBoxException.errorDiskFull, e.getErrorType());
            assertEquals(PvrResources.StringIds.laboxfibre_pvr_error_hdd_full, e.getRecordErrorCode());
        }
        // The refused create leaves the existing Concert recording in place as the box's only one.
        assertFalse(find(recorder.listRecords(), "Concert") == null);
        assertEquals(1, box.boxes.get("PR000002").records.size());
    }
}
