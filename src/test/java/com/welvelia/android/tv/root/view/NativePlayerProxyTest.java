package com.welvelia.android.tv.root.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.service.ServiceException;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import natives.PlatformMediaEngine;
import servers.StandInServer;

/**
 * The platform player engine with the local HLS proxy (the media player's NATIVE video mode): an HLS VOD stream
 * of the stand-in origin is played through the proxy on 127.0.0.1:4001 at a quality it has a layer for, with its
 * duration, pause and seek; a protected HLS stream is refused, as the proxy cannot carry protection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class NativePlayerProxyTest {

    private StandInServer origin;
    private NativePlayer player;
    private final AtomicReference<Exception> failure = new AtomicReference<>();
    private final VideoPlayer.PlayerListener listener = new VideoPlayer.PlayerListener() {
        @Override public void onStart() { }
        @Override public void onStep(ListenerStep step) { }
        @Override public void onError(SFRStream stream, Exception e) { failure.set(e); }
        @Override public void onVideoSizeChanged(int width, int height) { }
        @Override public void onSubtitle(VideoPlayer.TimedTextCue cue) { }
        @Override public void onStreamChanged(SFRStream newStream) { }
        @Override public void onFinished() { }
    };

    @Before
    public void start() throws Exception {
        origin = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        PlatformMediaEngine.install();
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        player = new NativePlayer(app);
        player.setProxyEnabled(true);
        player.attach(new FrameLayout(app), listener);
    }

    @After
    public void stop() {
        player.release();
        origin.close();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    private static SFRStream.StreamBuilder hls() {
        return SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/vod/master.m3u8")
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.HLS);
    }

    @Test
    public void vodPlaysThroughTheLocalProxy() throws Exception {
        SFRStream vod = hls().setDrmType(SFRStream.DrmType.NONE).build();
        // No variant of the origin's playlist is within the default quality's bitrates: the proxy finds no
        // layer, the read fails and the player falls back to its fallback quality, which the next open uses.
        player.open(vod, 0);
        waitUntil(() -> failure.get() != null);
        assertEquals(ServiceException.readStreamError, ((ServiceException) failure.get()).getErrorType());
        failure.set(null);

        player.open(vod, 0);
        waitUntil(() -> player.onHide() == PlayerState.PLAY);
        assertNull(failure.get());
        // the two 10 s segments of the origin's media playlist, read through the proxy
        assertEquals(20000, player.getDuration());

        player.requiredPermissions();
        waitUntil(() -> player.onHide() == PlayerState.PAUSE);
        player.seek(12000);
        waitUntil(() -> player.onShow().getPositionMs(TimeUnit.MILLISECONDS) == 12000);
    }

    @Test
    public void aQualityChangeResumesWhereThePlaybackWas() throws Exception {
        SFRStream vod = hls().setDrmType(SFRStream.DrmType.NONE).build();
        // the first open falls back to the quality the origin has a layer for
        player.open(vod, 0);
        waitUntil(() -> failure.get() != null);
        failure.set(null);
        player.open(vod, 0);
        waitUntil(() -> player.onHide() == PlayerState.PLAY);
        player.seek(12000);
        waitUntil(() -> player.onShow().getPositionMs(TimeUnit.MILLISECONDS) >= 12000);

        player.setQuality(player.getSelectedQuality());
        waitUntil(() -> player.onHide() == PlayerState.PLAY);
        assertNull(failure.get());
        assertTrue(player.onShow().getPositionMs(TimeUnit.MILLISECONDS) >= 12000);
    }

    @Test
    public void protectedHlsIsRefusedByTheProxy() throws Exception {
        player.open(hls().setDrmType(SFRStream.DrmType.PR_DRM).build(), 0);
        waitUntil(() -> failure.get() != null);
        assertEquals(ServiceException.contentNotSupported, ((ServiceException) failure.get()).getErrorType());
    }
}
