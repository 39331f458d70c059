package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.background.pip.PIPService;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.VideoPlayer;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.VideoView;
import com.welvelia.android.tv.root.view.screen.VideoModeScreen.VideoMode;
import com.welvelia.android.tv.root.view.widget.CastPlaybackView;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;

import dorsafen.nmp.sdk.NMPVideoView;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.service.CastService;

import host.TvApp;

import natives.PlatformMediaEngine;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import servers.StandInServer;

/**
 * /mediaplayer opened from the running app on an item's stream: the engine the screen picks plays it (the native
 * SDK player for a downloaded item, the platform player through the local HLS proxy in the native video mode, the
 * ExoPlayer engine for a signed-in user's protected VOD, its licence from the stand-in licence server), and the
 * screen's play/pause control pauses it (its seek bar seeks, its quality panel sets the quality); its PiP button moves
 * the playing video into the PiP service's window. Selecting the stand-in cast receiver while a VOD plays moves it to
 * the receiver, which the screen then shows and pauses, until a disconnect gives playback back to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @Before
    public void forgetAccounts() {
        TvApp.forgetAccounts();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    /** The start without an account, which ends on the account page. */
    private static MobileTV launchWithoutAccount() {
        MobileTV activity = TvApp.launch(null);
        assertNotNull(TvApp.waitFor(activity, com.welvelia.android.mobiletv.R.id.generic_login_view));
        return activity;
    }

    /** Plays the origin's HLS VOD in the native video mode, i.e. on the platform player through the app's local proxy. */
    private static MediaPlayerControllerView playOnThePlatformPlayer(MobileTV activity) {
        SettingsStore.setVideoMode(activity, VideoMode.NATIVE);
        MediaPlayerControllerView controls = open(activity, SFRStream.builder().setUrl("vod-1")
                .setToken("http://cdn.media.test/vod/master.m3u8").setDrmType(SFRStream.DrmType.NONE)
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.HLS).build());
        waitForState(controls, PlayerState.PLAY);
        return controls;
    }

    private static MediaPlayerControllerView open(MobileTV activity, SFRStream stream) {
        Bundle args = new Bundle();
        args.putString("title", "Le film");
        args.putParcelable("sfr-stream", stream);
        TvApp.open(activity, "/mediaplayer", args);
        assertEquals("/mediaplayer", activity.getBundleHelper().getCurrentTag());
        TextView title = (TextView) find(activity.getWindow().getDecorView(), TextView.class, "Le film");
        assertNotNull("the item's title", title);
        return (MediaPlayerControllerView) activity.findViewById(R.id.tv_mediaplayer_mediacontroller);
    }

    private static void waitForState(MediaPlayerControllerView controls, PlayerState state) {
        for (int i = 0; i < 100 && controls.getMediaAdapter().getPlayState() != state; i++) {
            TvApp.idle(100);
        }
        assertEquals(state, controls.getMediaAdapter().getPlayState());
    }

    private static void pause(MediaPlayerControllerView controls) {
        showControls(controls, R.id.overlay_media_control_action);
        TvApp.tap(controls.findViewById(R.id.overlay_media_control_action));
        waitForState(controls, PlayerState.PAUSE);
    }

    /**
     * Taps the picture, as a user does to bring back the player's controls (hidden 4 s after the last touch), until
     * this control shows: a tap while the panels show hides them, the next shows them with the play/pause control.
     */
    private static void showControls(View controls, int id) {
        View window = controls.getRootView();
        for (int i = 0; i < 2 && !controls.findViewById(id).isShown(); i++) {
            int[] at = new int[2];
            controls.getLocationInWindow(at);
            float x = at[0] + controls.getWidth() / 4f;
            float y = at[1] + controls.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            // the panels slide as frames are drawn
            TvApp.frames(window, 1000);
        }
    }

    /** Seeks as the screen's seek bar does. */
    private static void seek(MediaPlayerControllerView controls, long to) {
        controls.getMediaAdapter().seekTo(to);
        for (int i = 0; i < 100 && position(controls) != to; i++) {
            TvApp.idle(100);
        }
        assertEquals(to, position(controls));
    }

    private static long position(MediaPlayerControllerView controls) {
        return controls.getMediaAdapter().getTimeRange().getPositionMs(TimeUnit.MILLISECONDS);
    }

    @Test
    public void downloadedItemPlaysOnTheSdkPlayer() {
        MobileTV activity = launchWithoutAccount();
        MediaPlayerControllerView controls = open(activity, SFRStream.builder().putExtra("PRM_SYNTAX", "prm:film1")
                .setUrl("film1").setToken("http://cdn.media.test/vod/master.m3u8")
                .setContentType(SFRStream.ContentType.OTG_VOD_NMP).setProtocol(SFRStream.Protocol.HLS).build());
        assertNotNull("the SDK's video view", find(activity.getWindow().getDecorView(), NMPVideoView.class, null));
        waitForState(controls, PlayerState.PLAY);
        pause(controls);
    }

    @Test
    public void vodPlaysOnThePlatformPlayerThroughTheLocalProxy() {
        PlatformMediaEngine.install();
        MediaPlayerControllerView controls = playOnThePlatformPlayer(launchWithoutAccount());
        // the two 10 s segments of the origin's media playlist, read through the proxy
        assertEquals(20000, controls.getMediaAdapter().getDurationMs());
        pause(controls);
        seek(controls, 12000);
    }

    @Test
    public void pipButtonMovesThePlayingVideoIntoTheOverlayWindow() throws Exception {
        PlatformMediaEngine.install();
        MobileTV activity = launchWithoutAccount();
        playOnThePlatformPlayer(activity);
        ShadowSettings.setCanDrawOverlays(true);

        showControls(activity.findViewById(R.id.tv_mediaplayer_mediacontroller), R.id.top_right_request_pip_action);
        TvApp.tap(activity.findViewById(R.id.top_right_request_pip_action));
        Intent started = null;
        for (Intent next; (next = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (PIPService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertNotNull("the PiP service", started);
        assertEquals("/mediaplayer", started.getStringExtra("viewKey"));
        ServiceController<PIPService> pip = Robolectric.buildService(PIPService.class, started).create().startCommand(0, 1);
        TvApp.idle(500);
        // the video plays on in the overlay window, and the app leaves the player
        assertTrue(PIPService.isRunning());
        VideoView video = (VideoView) ((SFRTVApplication) activity.getApplication()).getServiceProvider().getPlaybackService().getPayload();
        assertEquals(R.id.pip_surface_container, ((View) video.getTextureView().getParent()).getId());
        assertTrue(!"/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        assertEquals(PlayerState.PLAY, video.getPlayer().onHide());

        pip.withIntent(new Intent(activity, PIPService.class).putExtra("stop_request", "stop_request")).startCommand(0, 2);
        assertTrue(!PIPService.isRunning());
        pip.destroy();
    }

    /** A protected VOD item of the fixed line, as its detail opens the player. */
    private static SFRStream protectedVod() {
        return SFRStream.builder().setUrl("vod-1").setToken("http://cdn.media.test/ss/film.ism")
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.SS)
                .setDrmType(SFRStream.DrmType.PR_DRM).setOfferType(ServiceInfo2.Kind.FIXE)
                .putExtra(SFRStream.StreamParams.entitlementIdKey, "ent-7").build();
    }

    @Test
    public void protectedVodPlaysOnTheExoPlayerEngine() throws Exception {
        MobileTV activity = TvApp.launchSignedIn();
        MediaPlayerControllerView controls = open(activity, protectedVod());
        waitForState(controls, PlayerState.PLAY);
        assertEquals(120000, controls.getMediaAdapter().getDurationMs());
        seek(controls, 60000);

        // The quality panel lists the item's qualities; choosing one hands it to the engine and closes the panel.
        showControls(controls, R.id.overlay_options_media_quality_action);
        TvApp.tap(controls.findViewById(R.id.overlay_options_media_quality_action));
        View panel = controls.findViewById(R.id.options_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ListView qualities = (ListView) panel.findViewById(R.id.overlay_options_option_list);
        assertTrue(qualities.getAdapter().getCount() > 1);
        VideoPlayer engine = ((VideoView) ((SFRTVApplication) activity.getApplication()).getServiceProvider()
                .getPlaybackService().getPayload()).getPlayer();
        int other = qualities.getAdapter().getItem(0) == engine.getSelectedQuality() ? 1 : 0;
        Object chosen = qualities.getAdapter().getItem(other);
        TvApp.waitFor(() -> qualities.getChildCount() > other);
        TvApp.tap(qualities.getChildAt(other).findViewById(R.id.option_item_radio));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(chosen, engine.getSelectedQuality());

        pause(controls);
    }

    @Test
    public void playingVodMovesToTheSelectedReceiver() throws Exception {
        MobileTV activity = TvApp.launchSignedIn();
        MediaPlayerControllerView controls = open(activity, protectedVod());
        waitForState(controls, PlayerState.PLAY);
        // past the 20 s under which a position is not kept
        seek(controls, 30000);
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(activity).getRoutes()) {
            if (!route.isDefault()) {
                route.select();
            }
        }
        CastService cast = ((SFRTVApplication) activity.getApplication()).getServiceProvider().getCastService();
        for (int i = 0; i < 100 && (cast.getMediaStatus() == null
                || cast.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_PLAYING); i++) {
            TvApp.idle(100);
        }
        // The player reopens on the receiver from where it was, with the DRM query built for the line's account.
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, cast.getMediaStatus().getPlayerState());
        MediaInfo playing = cast.getMediaStatus().getMediaInfo();
        assertEquals("http://cdn.media.test/ss/film.ism", playing.getContentId());
        String query = playing.getCustomData().toString();
        assertTrue(query, query.contains("tokenType=castoken&") && query.contains("entitlementId=ent-7")
                && query.contains("accountId=CRM000001"));
        assertTrue(cast.getPosition() >= 30000);
        // The screen shows what the receiver plays, and its play/pause control reaches the receiver.
        TextView onDevice = (TextView) activity.findViewById(R.id.googlecast_casting_on_device);
        assertEquals(activity.getString(R.string.cast_play_on_device, "TV"), onDevice.getText().toString());
        assertEquals("Le film", playing.getMetadata().getString(MediaMetadata.KEY_TITLE));
        TextView title = (TextView) activity.findViewById(R.id.tv_mediaplayer_google_cast).findViewById(R.id.googlecast_title);
        assertEquals("Le film", title.getText().toString());
        View castView = find(activity.getWindow().getDecorView(), CastPlaybackView.class, null);
        assertEquals(activity.getString(R.string.cast_play_on_device, "TV"),
                ((TextView) castView.findViewById(R.id.googlecast_casting_on_device)).getText().toString());
        TvApp.tap(activity.findViewById(R.id.overlay_media_control_action));
        for (int i = 0; i < 100 && cast.getMediaStatus().getPlayerState() != MediaStatus.PLAYER_STATE_PAUSED; i++) {
            TvApp.idle(100);
        }
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, cast.getMediaStatus().getPlayerState());
        assertEquals(PlayerState.PAUSE, controls.getMediaAdapter().getPlayState());

        // A disconnect closes the receiver's screen and keeps the receiver's position for the phone, which plays the item again.
        MediaRouter.getInstance(activity).getDefaultRoute().select();
        TvApp.waitFor(() -> !"/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        assertTrue(((SFRTVApplication) activity.getApplication()).getServiceProvider().getPassportService()
                .countStreamItems(protectedVod()) >= 30000);
        controls = open(activity, protectedVod());
        waitForState(controls, PlayerState.PLAY);
        assertNull(find(activity.getWindow().getDecorView(), CastPlaybackView.class, null));
    }

    /** The first shown view of that class (with that text, for a TextView) under the view. */
    static View find(View view, Class<?> type, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
