package com.welvelia.android.tv.root.background.pip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.welvelia.android.tv.root.PlayerTestApp;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.NativePlayer;
import com.welvelia.android.tv.root.view.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * Picture-in-picture from the player: the launcher starts the PiP service at the bounds the player screen
 * computes, the service moves the shared video view into its overlay window, and a stop request ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlayerTestApp.class)
public class PipWindowTest {

    @Test
    public void playerMovesIntoTheOverlayWindowAndStops() throws Exception {
        PlayerTestApp app = (PlayerTestApp) RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        activity.setContentView(screen);
        NativePlayer player = new NativePlayer(app);
        player.attach(screen, null);
        VideoView video = (VideoView) app.getPlaybackQueue().getPlaybackService().getPayload();
        assertTrue(video.getPlayer() == player);
        ShadowSettings.setCanDrawOverlays(true);

        Bundle route = new Bundle();
        route.putString("title", "Le film");
        android.graphics.Rect bounds = PipBounds.computePipRect(activity, 16f / 9f);
        assertTrue(PIPService.PipLauncher.start(activity, bounds.left, bounds.top, bounds.width(), bounds.height(),
                "/mediaplayer", route));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PIPService.class.getName(), started.getComponent().getClassName());
        assertEquals("/mediaplayer", started.getStringExtra("viewKey"));
        assertEquals(bounds.width(), started.getIntExtra("pip_width", 0));

        ServiceController<PIPService> pip = Robolectric.buildService(PIPService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PIPService.isRunning());
        View surface = video.getTextureView();
        assertNotNull(surface.getParent());
        assertEquals(R.id.pip_surface_container, ((View) surface.getParent()).getId());

        Intent stop = new Intent(app, PIPService.class).putExtra("stop_request", "stop_request");
        pip.withIntent(stop).startCommand(0, 2);
        assertFalse(PIPService.isRunning());
        pip.destroy();
    }
}
