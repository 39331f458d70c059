/*
 * Plays a protected Smooth Streaming item end to end. The content is built from a .ism URL on the
 * StandInServer origin, and a licence is acquired through the DrmManager from a LicenceServer
 * registered for licence.media.test. The content's player is then driven through prepare, resume,
 * pause and seek while Robolectric advances the main looper. A second test checks that a key the
 * licence server does not hold comes back as a SOAP fault inside the DrmException.
 */
package com.welvelia.android.media.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.welvelia.android.drm.PlayReadyLibrary;
import com.welvelia.android.exo.drm.DrmManager;
import com.welvelia.android.exo.drm.DrmManagerFactory;
import com.welvelia.android.player.DataSourceProvider;
import com.welvelia.android.player.PlaybackControl;

import java.io.File;
import java.time.Duration;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.LicenceServer;
import servers.StandInServer;

/**
 * A protected Smooth Streaming item of the stand-in origin: its content is built, its licence fetched from the
 * stand-in licence server, and it plays on the ExoPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExoPlaybackTest {

    private StandInServer server;
    /**
     * Each call to getDataSourceFactory builds a new OkHttpClient, and both the DRM manager and
     * the content factory fetch through this provider.
     */
    private final DataSourceProvider http = new DataSourceProvider() {
        @Override
        public OkHttpClient getDataSourceFactory() {
            return new OkHttpClient();
        }
    };
    private DrmManager drm;

    @Before
    public void start() throws Exception {
        server = new StandInServer(new File(getClass().getResource("/servers").toURI())).asHttpProxy();
        server.handle("licence.media.test", new LicenceServer("licence.media.test"));
        // The DRM manager is created over the app's files directory, and DrmManagerFactory.release
        // after each test pairs with this create.
        drm = DrmManagerFactory.create(http, RuntimeEnvironment.getApplication().getFilesDir());
    }

    @After
    public void stop() {
        DrmManagerFactory.release();
        server.close();
    }

    private Content open(String name) throws Exception {
        return ContentFactory.create(RuntimeEnvironment.getApplication(), Content.ContentType.SS, name,
                Uri.parse("http://cdn.media.test/ss/" + name + ".ism"), null, http);
    }

    /**
     * Up to 200 rounds of a 20 ms sleep and a main-looper idle, about 4 seconds, and then the
     * state must have been reached.
     */
    private static void waitFor(PlaybackControl player, PlaybackControl.PlayerState state) throws InterruptedException {
        for (int i = 0; i < 200 && player.getState() != state; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, player.getState());
    }

    @Test
    public void protectedItemGetsItsLicenceAndPlays() throws Exception {
        Content content = open("film");
        assertTrue(content.isPlayable());
        // "Auto" and the two quality levels
        assertEquals(3, content.getVideoTracks().size());
        // The duration is in milliseconds, so 120000 is two minutes.
        assertEquals(120000, ((BaseContent) content).getDuration());

        // Before any acquisition, queryRights returns null for this content.
        assertEquals(null, drm.queryRights(content));
        DrmManager.RightsInfo rights = drm.acquireRights(content, new DrmManager.SessionRequest(null));
        // The remaining validity in whole hours is truncated, so a 48-hour licence reads 47 once
        // any time has passed since issue, and 47 or 48 is accepted.
        long hours = (rights.getEndDate().getTime() - System.currentTimeMillis()) / 3600000L;
        assertTrue("licence valid for " + hours + " h", hours >= 47 && hours <= 48);
        assertNotNull(drm.queryRights(content));

        PlaybackControl player = content.getDrmSession();
        player.prepare();
        player.resume();
        waitFor(player, PlaybackControl.PlayerState.READY);
        assertTrue(player.isPlaying());

        // idleFor moves the looper clock on by 3 seconds, so a playing item must reach at least
        // 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        long position = player.getCurrentPosition();
        assertTrue("position " + position, position >= 3000);
        player.pause();
        assertFalse(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // While paused, another 3 seconds of looper time must leave the position within 100 ms of
        // where it stopped.
        assertEquals(position, player.getCurrentPosition(), 100);
        player.seekTo(60000);
        // seekTo takes milliseconds, and the position must land within 100 ms of 60000.
        assertEquals(60000, player.getCurrentPosition(), 100);
        player.release();
    }

    @Test
    public void keyTheLicenceServerDoesNotHoldIsRefused() throws Exception {
        Content content = open("other");
        try {
            drm.acquireRights(content, new DrmManager.SessionRequest(null));
            fail("licence issued for an unknown key");
        } catch (DrmManager.DrmException e) {
            // The SOAP fault sits two causes deep, inside the exception that the DrmException
            // wraps, and its message must start with "No licence for key".
            PlayReadyLibrary.SoapActionException fault = (PlayReadyLibrary.SoapActionException) e.getCause().getCause();
            assertTrue(fault.getErrorMessage(), fault.getErrorMessage().startsWith("No licence for key"));
        }
    }
}
