package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.screen.VideoModeScreen.VideoMode;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;

import dorsafen.nmp.sdk.NMPVideoView;

import host.TvApp;

import natives.PlatformMediaEngine;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /mediaplayer opened from the running app on an item's stream: the engine the screen picks plays it (the native
 * SDK player for a downloaded item, the platform player through the local HLS proxy in the native video mode), and
 * the screen's play/pause control pauses it (and its seek bar seeks the platform player).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    private static MediaPlayerControllerView open(MobileTV activity, SFRStream stream) {
        // the start ends on the account page (no account is active)
        assertNotNull(TvApp.waitFor(activity, com.welvelia.android.mobiletv.R.id.generic_login_view));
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
        controls.findViewById(R.id.overlay_media_control_action).performClick();
        waitForState(controls, PlayerState.PAUSE);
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
        MobileTV activity = TvApp.launch(null);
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
        MobileTV activity = TvApp.launch(null);
        SettingsStore.setVideoMode(activity, VideoMode.NATIVE);
        MediaPlayerControllerView controls = open(activity, SFRStream.builder().setUrl("vod-1")
                .setToken("http://cdn.media.test/vod/master.m3u8").setDrmType(SFRStream.DrmType.NONE)
                .setContentType(SFRStream.ContentType.SVOD).setProtocol(SFRStream.Protocol.HLS).build());
        waitForState(controls, PlayerState.PLAY);
        // the two 10 s segments of the origin's media playlist, read through the proxy
        assertEquals(20000, controls.getMediaAdapter().getDurationMs());
        pause(controls);
        seek(controls, 12000);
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
