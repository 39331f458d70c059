/*
 * Checks that the player ViewFactory creates for an OTG_VOD_NMP HLS stream refuses a stream built
 * without DRM data. Each test starts a proxy server rooted at the /servers test resource and
 * registers a media origin on host media.origin.test. A listener records the stream the player
 * switches to and any error. waitUntil then advances the main looper until the error appears, and
 * the test checks its code and that no stream started.
 */
package com.welvelia.android.tv.root.data.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.service.VodNcItemService;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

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
 * The native SDK engine the media player screen picks for a downloaded NC item (ViewFactory): a stream without its
 * DRM syntax is refused (its playback from the start: mobiletv.MediaPlayerStartTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class NmpPlayerTest {

    private StandInServer server;

    @Before
    public void startOrigin() throws Exception {
        // The /servers resource is turned into a URI and then a File so the server can read the
        // directory from the test classpath.
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        // Registers the media origin for host media.origin.test, the host in the stream token.
        new MediaOrigin("media.origin.test").on(server);
    }

    @After
    public void stopOrigin() {
        server.close();
    }

    /**
     * Written by onStreamChanged; stays null while no stream has started.
     */
    private final AtomicReference<SFRStream> playing = new AtomicReference<>();
    /**
     * Written by onError with the cause the player reports.
     */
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

    /**
     * Up to 600 rounds, each moving the main looper clock 20 ms and sleeping 10 ms: about 12 s of
     * looper time and at least 6 s of wall time. The final assertion fails the test if the
     * condition is still false.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /**
     * The player must add exactly one child view to the container on attach. It is then opened at
     * position 0 with url "film1", an HLS playlist token on the media origin and content type
     * OTG_VOD_NMP.
     */
    private VideoPlayer openOnTheSdkPlayer(SFRStream.StreamBuilder stream) {
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        VideoPlayer player = ViewFactory.create(app);
        FrameLayout container = new FrameLayout(app);
        player.attach(container, listener);
        assertEquals(1, container.getChildCount());
        player.open(stream.setUrl("film1").setToken("http://media.origin.test/nmp/film1/master.m3u8")
                .setContentType(SFRStream.ContentType.OTG_VOD_NMP).setProtocol(SFRStream.Protocol.HLS).build(), 0);
        return player;
    }

    @Test
    public void streamWithoutDrmSyntaxIsRefused() throws Exception {
        // The builder gets nothing beyond what openOnTheSdkPlayer sets, so the stream carries no
        // DRM data.
        VideoPlayer player = openOnTheSdkPlayer(SFRStream.builder());
        waitUntil(() -> failure.get() != null);
        assertTrue(failure.get() instanceof VodNcItemService.VodNcException);
        // The refusal must carry the NO_VOD_NC_CONTENT error type.
        assertEquals(VodNcItemService.VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT,
                ((VodNcItemService.VodNcException) failure.get()).getErrorType());
        // No stream change may be reported once the open is refused.
        assertNull(playing.get());
        assertNotNull(player);
    }
}
