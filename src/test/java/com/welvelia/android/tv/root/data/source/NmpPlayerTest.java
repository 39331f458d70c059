package com.welvelia.android.tv.root.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.FrameLayout;

import com.welvelia.android.app.ApplicationManager;
import com.welvelia.android.connection.HttpClient;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.common.EventListener2;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.LifecycleDispatcher;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.WifiLockManager;
import com.welvelia.android.tv.root.helpers.ModeStore;
import com.welvelia.android.tv.root.helpers.StateListener;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.PlayerController;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.VodNcItemService;
import com.welvelia.android.util.cache.TaskExecutor;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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

/**
 * The native SDK engine the media player screen picks for a downloaded NC item (ViewFactory): it opens the
 * content for the stream in the app's content session (the stand-in origin's playlist), plays it on the SDK's
 * player, pauses and seeks; a stream without its DRM syntax is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NmpPlayerTest.App.class)
public class NmpPlayerTest {

    /** The application as the player sees it: its playback service (shared video view, content session). */
    public static class App extends SFRTvApplication {
        private ServiceProvider services;

        @Override
        public ServiceProvider getPlaybackQueue() {
            if (services == null) {
                final String storage = getFilesDir().getAbsolutePath();
                final AppContext environment = (AppContext) Proxy.newProxyInstance(AppContext.class.getClassLoader(),
                        new Class<?>[] {AppContext.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getApplication": return App.this;
                                case "getUserInfo": return AppContext.UserInfo.builder().storagePath(storage).build();
                                case "getCatalog": return new OkHttpClient();
                                case "getAppId": return "tests";
                                default: return null;
                            }
                        });
                final AppEventListenerRegistry events = (AppEventListenerRegistry) Proxy.newProxyInstance(
                        AppEventListenerRegistry.class.getClassLoader(), new Class<?>[] {AppEventListenerRegistry.class},
                        (proxy, method, args) -> null);
                final ContentSessionManager sessions = new ContentSessionManager(events, environment);
                final VideoView view = new VideoView(this);
                final PlayerController playback = (PlayerController) Proxy.newProxyInstance(PlayerController.class.getClassLoader(),
                        new Class<?>[] {PlayerController.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getPayload": return view;
                                case "getCurrentItem": return sessions;
                                case "isPlaying": case "isReady": return false;
                                default: return null;
                            }
                        });
                services = (ServiceProvider) Proxy.newProxyInstance(ServiceProvider.class.getClassLoader(),
                        new Class<?>[] {ServiceProvider.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "getPlaybackService": return playback;
                                case "getConfigService": return events;
                                default: return null;
                            }
                        });
            }
            return services;
        }

        @Override public void setListener(EventListener2 listener) { }
        @Override public void bindActivity(Activity activity, Bundle savedInstanceState) { }
        @Override public void addReadyListener(ReadyListener listener) { }
        @Override public void setBackgrounded(boolean background) { }
        @Override public TaskExecutor getStatsReporter() { return null; }
        @Override public StateListener triggerMethodOf(Context c) { return null; }
        @Override public String getAppId() { return "tests"; }
        @Override public boolean isTvDevice() { return false; }
        @Override public WifiLockManager getWifiLockManager() { return null; }
        @Override public LifecycleDispatcher getLifecycleDispatcher() { return null; }
        @Override public ModeStore getSettingsHelper() { return null; }
        @Override public ModeStore getDeviceHelper() { return null; }
        @Override public String getAppName() { return "tests"; }
        @Override public String getServerUrl() { return null; }
        @Override public String getAppKey() { return null; }
        @Override public String getApiVersion() { return null; }
        @Override public ApplicationManager getAppController() { return null; }
        @Override public HttpClient getTrackingClient() { return null; }
    }

    private StandInServer server;

    @Before
    public void startOrigin() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        new MediaOrigin("media.origin.test").on(server);
    }

    @After
    public void stopOrigin() {
        server.close();
    }

    private final AtomicReference<SFRStream> playing = new AtomicReference<>();
    private final AtomicReference<Exception> failure = new AtomicReference<>();
    private final VideoPlayer.PlayerListener listener = new VideoPlayer.PlayerListener() {
        @Override public void onStart() { }
        @Override public void onStep(ListenerStep step) { }
        @Override public void onError(SFRStream stream, Exception e) { failure.set(e); }
        @Override public void onVideoSizeChanged(int width, int height) { }
        @Override public void onSubtitle(VideoPlayer.TimedTextCue cue) { }
        @Override public void onStreamChanged(SFRStream newStream) { playing.set(newStream); }
        @Override public void onFinished() { }
    };

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private VideoPlayer openOnTheSdkPlayer(SFRStream.StreamBuilder stream) {
        App app = (App) RuntimeEnvironment.getApplication();
        VideoPlayer player = ViewFactory.create(app);
        FrameLayout container = new FrameLayout(app);
        player.attach(container, listener);
        assertEquals(1, container.getChildCount());
        player.open(stream.setUrl("film1").setToken("http://media.origin.test/nmp/film1/master.m3u8")
                .setContentType(SFRStream.ContentType.OTG_VOD_NMP).setProtocol(SFRStream.Protocol.HLS).build(), 0);
        return player;
    }

    @Test
    public void downloadedItemPlaysPausesAndSeeks() throws Exception {
        final VideoPlayer player = openOnTheSdkPlayer(SFRStream.builder().putExtra("PRM_SYNTAX", "prm:film1"));
        waitUntil(() -> playing.get() != null && player.onHide() == PlayerState.PLAY);
        assertNull(failure.get());
        assertEquals("http://media.origin.test/nmp/film1/master.m3u8", playing.get().getToken());
        waitUntil(() -> position(player) >= 3000);

        player.requiredPermissions();
        waitUntil(() -> player.onHide() == PlayerState.PAUSE);
        player.seek(1000);
        waitUntil(() -> position(player) < 3000);
        assertTrue(position(player) >= 1000);
        player.play();
        waitUntil(() -> player.onHide() == PlayerState.PLAY);
        player.release();
    }

    private static long position(VideoPlayer player) {
        return player.onShow().getPositionMs(TimeUnit.MILLISECONDS);
    }

    @Test
    public void streamWithoutDrmSyntaxIsRefused() throws Exception {
        VideoPlayer player = openOnTheSdkPlayer(SFRStream.builder());
        waitUntil(() -> failure.get() != null);
        assertTrue(failure.get() instanceof VodNcItemService.VodNcException);
        assertEquals(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT,
                ((VodNcItemService.VodNcException) failure.get()).getErrorType());
        assertNull(playing.get());
        assertNotNull(player);
    }
}
