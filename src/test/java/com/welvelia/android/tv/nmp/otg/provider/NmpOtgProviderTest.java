package com.welvelia.android.tv.nmp.otg.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.nmp.otg.service.DownloadService;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.ObservableValue;
import com.welvelia.android.tv.root.view.content.adapter.OtgContentAdapter2;
import com.welvelia.android.tv.root.view.widget.DownloadContentActionView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import servers.MediaOrigin;
import servers.StandInServer;

/** An NC VOD item downloaded through the NMP provider from the stand-in origin into the app's storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NmpOtgProviderTest {

    private StandInServer server;
    private MediaOrigin origin;
    private NmpOtgProvider provider;
    /**
     * JUnit creates a new test instance for each test method, so this item is never shared between
     * tests.
     */
    private final VodNCItem film = VodNCItem.newBuilder().setId("42").setContentId("film1").setTitle("Film").build();

    @Before
    public void setUp() throws Exception {
        // The server is resolved from the /servers folder on the test classpath and used as an
        // HTTP proxy, through which the origin below is reached.
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        // network latency: each fetch spans some of the looper time the test lets pass
        origin = new MediaOrigin("media.origin.test").on(server).pace(30);
        final Application app = RuntimeEnvironment.getApplication();
        // A real DownloadService is created and its binder registered with the shadow application,
        // so bindDownloadService below connects to this instance rather than finding no service.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
        final String storage = app.getExternalFilesDir(null).getAbsolutePath();
        // Only the three calls named in the switch are answered; any other AppContext method
        // throws UnsupportedOperationException, so a provider path that needs more of the
        // environment fails with that method's name.
        AppContext environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(), new Class<?>[] {AppContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getApplication": return app;
                        case "getUserInfo": return AppContext.UserInfo.builder().storagePath(storage).build();
                        case "getServiceUrls": return AppContext.ServiceUrls.builder().urlTemplate("http://media.origin.test/nmp/{0}/master.m3u8").build();
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
        provider = new NmpOtgProvider(environment, null);
        provider.bindDownloadService();
        // Binding completes through the main looper, so 50 ms of looper time is let pass before
        // the provider is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        provider.pauseAllSync();
    }

    @After
    public void stopServer() {
        // Runs in @After so the server is closed even when a test fails.
        server.close();
    }

    @Test
    public void downloadsPlaylistAndSegmentsThenDeletes() throws Exception {
        // getOtgContent blocks on network work, so it goes through call; the returned content's
        // qualities are then searched for the 360p entry.
        OTGContent prepared = call(() -> provider.getOtgContent(film));
        assertEquals(OTGContent.DOWNLOAD_STATE.STATE_PREPARED, prepared.getDownloadState());
        OTGQuality low = quality(prepared.getQualities(), SFRCommonType.VIDEO_PIXEL_QUALITY._360p_PLUS);

        // The return value is ignored; completion is observed by polling listContents in waitFor.
        call(() -> provider.getOtgContentForQuality(film, low));
        OTGContent done = waitFor(OTGContent.DOWNLOAD_STATE.STATE_COMPLETE);
        assertEquals(100, done.getProgress());

        // offline from here: My content's downloads list shows it complete, and picking it hands it on to be played
        origin.stop();
        final List<OTGContent> picked = new ArrayList<>();
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new OtgContentAdapter2(RuntimeEnvironment.getApplication(), provider.listContents(), picked::add));
        // A detached RecyclerView binds no rows until it is measured and laid out, so both are
        // done by hand at 1080 by 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Exactly one row: the single completed download.
        assertEquals(1, list.getChildCount());
        assertEquals(done.getTitle(), ((TextView) list.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
        assertEquals("100%", ((TextView) list.getChildAt(0).findViewById(R.id.item_download_progress)).getText().toString());
        // The adapter's click callback is picked::add, so the click records the content the row
        // hands on.
        list.getChildAt(0).performClick();
        assertEquals(done.getId(), picked.get(0).getId());

        // The stream token is a URI to the local index playlist; only its path is kept to check
        // the file on disk.
        File index = new File(Uri.parse(provider.getStream(picked.get(0)).getToken()).getPath());
        assertTrue(index.isFile());
        File folder = index.getParentFile();
        // Among the non-playlist entries beside the index, the first is taken as the segment
        // folder and must hold four .ts files; this relies on there being exactly one such entry.
        assertEquals(4, new File(folder, folder.list((d, n) -> !n.endsWith(".m3u8"))[0]).list((d, n) -> n.endsWith(".ts")).length);

        // deleteContent returns nothing, so the lambda returns null to fit Callable.
        call(() -> {
            provider.deleteContent(film);
            return null;
        });
        assertFalse(folder.exists());
        assertTrue(provider.listContents().isEmpty());
    }

    @Test
    public void aPreparedDownloadWithoutQualityGivesItsStream() throws Exception {
        OTGContent prepared = call(() -> provider.getOtgContent(film));
        assertEquals(OTGContent.DOWNLOAD_STATE.STATE_PREPARED, prepared.getDownloadState());
        // With no quality chosen yet, the stream's URL is expected to equal the content's id
        // rather than a local file path.
        assertEquals(prepared.getId(), provider.getStream(prepared).getUrl());
    }

    @Test
    public void aMasterWithInBandCaptionsIsPreparedWithItsQuality() throws Exception {
        // the captions rendition has no URI of its own: they travel inside the video stream
        VodNCItem captioned = VodNCItem.newBuilder().setId("43").setContentId("film3").setTitle("Captioned film").build();
        OTGContent prepared = call(() -> provider.getOtgContent(captioned));
        assertEquals(OTGContent.DOWNLOAD_STATE.STATE_PREPARED, prepared.getDownloadState());
        // The result is unused: quality throws AssertionError if the 360p entry is missing, which
        // is the check here.
        quality(prepared.getQualities(), SFRCommonType.VIDEO_PIXEL_QUALITY._360p_PLUS);
    }

    @Test
    public void fullStorageShowsTheStorageErrorAndRefusesTheQuality() throws Exception {
        OTGContent prepared = call(() -> provider.getOtgContent(film));
        // Registers StatFs for the content's local path with 1000 blocks in total and zero free
        // and available, so any free-space check on that path sees a full disk.
        ShadowStatFs.registerStats(Uri.parse(prepared.getLocalUri()).getPath(), 1000, 0, 0);
        DownloadContentActionView action = new DownloadContentActionView(RuntimeEnvironment.getApplication());
        final List<OTGQuality> chosen = new ArrayList<>();
        // Only onQualitySelected records anything; the other callbacks are no-ops.
        action.setOnDownloadContentActionListener(new DownloadContentActionView.DownloadActionListener() {
            public void onStart() {}
            public void onResume() {}
            public void onPause() {}
            public void onCancel() {}
            public void onQualitySelected(OTGQuality q) {
                chosen.add(q);
            }
        });
        // as the item page binds its download row: the content, then the row expanded
        ObservableValue<OTGContent> content = new ObservableValue<>(null);
        content.addObserver(action.getOTGContentObserver());
        content.setValue(prepared);
        ObservableValue<Boolean> expanded = new ObservableValue<>(false);
        expanded.addObserver(action.getExpandObserver());
        expanded.setValue(true);

        String subtitle = ((TextView) action.findViewById(R.id.action_subtitle)).getText().toString();
        // startsWith allows text after the insufficient-storage string, and passing the subtitle
        // as the message shows the actual text on failure.
        assertTrue(subtitle, subtitle.startsWith(RuntimeEnvironment.getApplication().getString(R.string.tv_detailed_content_insufficient_storage)));
        // Height is UNSPECIFIED so the row takes its natural height; layout at that height then
        // gives the quality list children that can be clicked.
        action.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        action.layout(0, 0, 1080, action.getMeasuredHeight());
        RecyclerView qualities = (RecyclerView) action.findViewById(R.id.tv_detailed_content_action_download_qualities);
        assertTrue(qualities.getChildCount() > 0);
        qualities.getChildAt(0).performClick();
        // While storage is full, clicking a quality must not reach onQualitySelected.
        assertTrue(chosen.isEmpty());
    }

    /**
     * Returns the first quality with the given pixel quality, or fails the test with the whole
     * list in the message.
     */
    private static OTGQuality quality(List<OTGQuality> qualities, SFRCommonType.VIDEO_PIXEL_QUALITY pixels) {
        for (OTGQuality q : qualities) {
            if (q.getPixelQuality() == pixels) {
                return q;
            }
        }
        throw new AssertionError(pixels + " not in " + qualities);
    }

    /**
     * Polls up to 500 rounds, each letting 50 ms of main-looper time pass and sleeping 10 ms of
     * real time, so that is at most 25 s of looper time and at least 5 s of real time. It returns
     * the first listed content in the wanted state.
     */
    private OTGContent waitFor(OTGContent.DOWNLOAD_STATE state) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (OTGContent c : provider.listContents()) {
                if (c.getDownloadState() == state) {
                    return c;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no download reached " + state);
    }

    /** Runs a blocking provider call off the main thread, as the app's repository does, while the main looper runs. */
    private static <T> T call(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        // Looper idling and short sleeps alternate until the worker finishes; there is no limit,
        // so a call that never returns keeps the test waiting.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // FutureTask.get rethrows the work's exception wrapped in an ExecutionException.
        return task.get();
    }
}
