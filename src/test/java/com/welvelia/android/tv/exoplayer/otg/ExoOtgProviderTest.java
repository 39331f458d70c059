/*
 * Sets up a ContentSessionManager with proxy-backed context, event registry and VOD service, takes
 * its download source, and serves a VOD item's manifest and fragments from a MediaOrigin on a
 * StandInServer. The provider's calls run on a separate thread through call, while the test thread
 * keeps idling the Robolectric main looper so that work posted there can run. One test prepares a
 * download, picks a quality, waits for completion and then opens the stored copy with the origin
 * stopped. The other tests check the year carried over from the item and what survives a Parcel
 * round trip.
 */
package com.welvelia.android.tv.exoplayer.otg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.welvelia.android.media.content.BaseContent;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.otg.OTGStatus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.VodService;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.MediaOrigin;
import servers.StandInServer;

/** A VOD item's Smooth Streaming manifest and fragments downloaded through the Exo provider from the stand-in origin. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExoOtgProviderTest {

    private StandInServer server;
    private OtgContentManager provider;
    private MediaOrigin origin;
    private ContentSessionManager sessions;
    /**
     * Used by two of the tests; its stream URL points at the origin's Smooth Streaming manifest.
     */
    private final SFRVodItem film = SFRVodItem.newBuilder().withId("f2").withTitle("Film 2").withCatalog(VodTypes.Provider.SFR)
            .withStreamUrl("http://media.origin.test/ss/film2.ism/Manifest").build();

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        // The origin answers for its host through the server, and its request count is read after
        // the download.
        origin = new MediaOrigin("media.origin.test").on(server).pace(30);
        final Application app = RuntimeEnvironment.getApplication();
        // The user storage path is the Robolectric app's external files directory, so downloads go
        // under the app's own folders.
        final String storage = app.getExternalFilesDir(null).getAbsolutePath();
        final OkHttpClient http = new OkHttpClient();
        // Unlike the other stubs, this context throws UnsupportedOperationException for any method
        // outside the four listed, so an unexpected call fails the test and names the method.
        AppContext environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getApplication": return app;
                        case "getUserInfo": return AppContext.UserInfo.builder().storagePath(storage).build();
                        case "getCatalog": return http;
                        case "getAppId": return "test";
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        // Every event registry call returns null.
        AppEventListenerRegistry events = (AppEventListenerRegistry) Proxy.newProxyInstance(AppEventListenerRegistry.class.getClassLoader(),
                new Class<?>[] {AppEventListenerRegistry.class}, (proxy, method, args) -> null);
        sessions = new ContentSessionManager(events, environment);
        // The VOD service passed in answers every call with null.
        provider = sessions.getOtgSource((VodService) Proxy.newProxyInstance(VodService.class.getClassLoader(),
                new Class<?>[] {VodService.class}, (proxy, method, args) -> null));
        // Runs any pending main-looper work once before a test starts.
        idle();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void downloadsManifestAndFragments() throws Exception {
        // Run through call, off the test thread, while the main looper keeps being idled.
        OTGContent prepared = call(() -> provider.getOtgContent(film));
        assertEquals(OTGContent.DOWNLOAD_STATE.STATE_PREPARED, prepared.getDownloadState());
        OTGQuality low = null;
        // Keeps the last quality whose pixel quality is 360p-plus; if none matches, quality stays
        // null.
        for (OTGQuality q : prepared.getQualities()) {
            if (q.getPixelQuality() == SFRCommonType.VIDEO_PIXEL_QUALITY._360p_PLUS) {
                low = q;
            }
        }
        final OTGQuality quality = low;
        call(() -> provider.getOtgContentForQuality(film, quality));
        OTGContent done = null;
        // Up to 500 passes, each advancing the looper clock 50 ms (25 s of looper time in all) and
        // sleeping 10 ms (5 s of real time); stops at the first content in the complete state.
        for (int i = 0; i < 500 && done == null; i++) {
            idle();
            OTGContent c = provider.createContent(film);
            if (c != null && c.getDownloadState() == OTGContent.DOWNLOAD_STATE.STATE_COMPLETE) {
                done = c;
            }
        }
        assertEquals(100, done.getProgress());
        // the manifest, then the three fragments of the chosen video quality and of the audio
        assertTrue(origin.getRequests() >= 1 + 3 + 3);

        // offline: the stream of the download opens the stored copy, its manifest read from storage
        origin.stop();
        BaseContent local = (BaseContent) sessions.openContent(provider.getStream(done));
        local.prepare();
        assertFalse(local.getVideoTracks().isEmpty());
    }

    @Test
    public void aPreparedDownloadShowsTheFilmsYear() throws Exception {
        final SFRVodItem dated = SFRVodItem.newBuilder().withId("f3").withTitle("Film 3").withCatalog(VodTypes.Provider.SFR)
                .withStreamUrl("http://media.origin.test/ss/film2.ism/Manifest").withCount(2015).build();
        OTGContent prepared = call(() -> provider.getOtgContent(dated));
        assertEquals(Integer.valueOf(2015), prepared.getYear());
    }

    @Test
    public void aParcelledDownloadAnswersItsStatus() throws Exception {
        OTGContent prepared = call(() -> provider.getOtgContent(film));
        Parcel parcel = Parcel.obtain();
        // After writing, setDataPosition(0) rewinds so that createFromParcel reads from the first
        // byte.
        prepared.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Read back through ExoPlayerOtgContent's CREATOR; the parcel is recycled right after
        // reading.
        OTGContent read = (OTGContent) ExoPlayerOtgContent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(OTGStatus.NONE, read.getStatus());
        // the entry keeps its state outside the superclass's field, so the parcel carries none
        assertNull(read.getDownloadState());
    }

    /**
     * Advances the main looper's clock by 50 ms, running whatever falls due, then sleeps 10 ms of
     * real time so the other threads can progress.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(10);
    }

    /**
     * Runs the callable on a new thread and idles the main looper until it finishes; task.get then
     * returns the value, or throws the failure wrapped in an ExecutionException.
     */
    private static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            idle();
        }
        return task.get();
    }
}
