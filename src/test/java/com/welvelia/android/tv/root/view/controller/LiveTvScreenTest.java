package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.channels.ChannelRepository;
import com.welvelia.android.tv.channels.ChannelRights;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.VideoPlayer.PlayerState;
import com.welvelia.android.tv.root.view.widget.ChannelListAdapter;
import com.welvelia.android.tv.root.view.widget.MediaPlayerControllerView;
import com.welvelia.android.tv.service.EpgService;

import java.util.Collections;


import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import servers.StandInServer;

/**
 * /live from MobileTV, signed in, in each platform mode: the channel list of the stand-ins shows, a tap on the first
 * channel plays its stream resolved through the mode's own client, zapping plays the next channel, the numpad and the
 * mini guide play the channel picked, restart plays the programme from its start, and a channel without rights shows
 * the rights message instead of playing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class LiveTvScreenTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void start() throws Exception {
        // The channel selector's thematic spinner selects as a device does (Robolectric would fire a selection on
        // the empty spinner).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stop() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        standIns.close();
    }

    /**
     * One run signs in (a second sign-in in the same JVM fails: the app's account singletons outlive a test's
     * application), so the modes follow each other as the account update switches them.
     */
    @Test
    public void liveListPlaysZapsAndRefusesAChannelWithoutRightsInBothModes() throws Exception {
        MobileTV activity = TvApp.launchSignedIn();

        // WSAE, the signed-in fixed-line account's mode: the line-up shows, a tap plays the channel; turned to
        // landscape, the player's zapping plays the next.
        TvApp.open(activity, "/live", null);
        MediaPlayerControllerView.MediaAdapter player = player(activity);
        TvApp.waitFor(() -> playing(player, "http://live.media.test/une/index.m3u8"));
        TvApp.rotate("land");
        TvApp.tap(activity.findViewById(R.id.tv_live_prog_plus_action));
        TvApp.waitFor(() -> playing(player, "http://live.media.test/deux/index.m3u8"));

        // The numpad: channel number 1 entered and validated plays that channel.
        TvApp.tap(activity.findViewById(R.id.tv_live_show_pad_action));
        TvApp.tap(activity.findViewById(R.id.tv_live_landscape_numpad_key1));
        assertEquals("Une", ((TextView) activity.findViewById(R.id.tv_live_landscape_numpad_channel_name)).getText().toString());
        TvApp.tap(activity.findViewById(R.id.tv_live_landscape_numpad_validate));
        TvApp.waitFor(() -> playing(player, "http://live.media.test/une/index.m3u8"));

        // The mini guide lists the line-up's channels; a tap on a row plays that channel.
        pickInMiniGuide(activity, 1);
        TvApp.waitFor(() -> playing(player, "http://live.media.test/deux/index.m3u8"));

        // Restart (turned back to portrait) plays the programme on air from its start, from the restart server's stream of the channel.
        TvApp.rotate("port");
        TvApp.tap(TvApp.waitFor(activity, R.id.live_portrait_mediaplayer_restart_action));
        TvApp.waitFor(() -> "/mediaplayer".equals(activity.getBundleHelper().getCurrentTag()));
        MediaPlayerControllerView.MediaAdapter replay = ((MediaPlayerControllerView) TvApp.waitFor(activity, R.id.tv_mediaplayer_mediacontroller)).getMediaAdapter();
        TvApp.waitFor(() -> replay.getStream() != null && replay.getStream().getToken().startsWith("http://live.media.test/restart/deux/index.m3u8?begin="));

        // A channel outside the subscription shows the service's no-rights message.
        Bundle sportWsae = new Bundle();
        sportWsae.putString("channelId", "4");
        TvApp.open(activity, "/live", sportWsae);
        assertNotNull(TvApp.waitForText(activity, activity.getString(R.string.wsae_error_810)));

        // GAIA: the channels, rights and streams of the live REST service (the switch is made off the live screen).
        TvApp.open(activity, "/news", null);
        platformMode("GAIA");
        assertTrue(activity.getTvApplication().getServiceProvider().getChannelService() instanceof ChannelRepository);
        Bundle une = new Bundle();
        une.putString("channelId", "1");
        TvApp.open(activity, "/live", une);
        MediaPlayerControllerView.MediaAdapter gaia = player(activity);
        TvApp.waitFor(() -> playing(gaia, "http://live.media.test/une/index.m3u8"));
        assertEquals(SFRStream.Protocol.HLS, gaia.getStream().getProtocol());
        TvApp.rotate("land");
        TvApp.tap(activity.findViewById(R.id.tv_live_prog_plus_action));
        TvApp.waitFor(() -> playing(gaia, "http://live.media.test/deux/index.m3u8"));

        // From the mini guide (it opens from the player's menu), a channel with rights plays and one without shows the rights message.
        pickInMiniGuide(activity, 0);
        TvApp.waitFor(() -> playing(gaia, "http://live.media.test/une/index.m3u8"));
        pickInMiniGuide(activity, 3);
        assertNotNull(TvApp.waitForText(activity, activity.getString(R.string.wsae_error_810)));

        // Opened by link, a channel the user has no right to shows an error instead of playing.
        Bundle sport = new Bundle();
        sport.putString("channelId", "4");
        TvApp.open(activity, "/live", sport);
        View error = TvApp.waitFor(activity, R.id.error_view_text);
        assertNotNull("the error", error);
        assertTrue(((TextView) error).getText().length() > 0);
        assertTrue(gaia.getStream() == null || !gaia.getStream().getToken().contains("/sport/"));
    }

    /**
     * The sport "À suivre" list picks each channel's next programme from the next-slot programmes: a channel whose
     * slot holds only the programme on air has none, and the channel is still listed.
     */
    @Test
    public void theSportNextListKeepsAChannelWithoutANextProgramme() {
        ChannelListAdapter list = new ChannelListAdapter((SFRTvApplication) RuntimeEnvironment.getApplication());
        SFRChannel sport = SFRChannel.newBuilder().setId("4").setTitle("Sport")
                .setGroup(ChannelRights.builder().setSubscribed(true).setAvailable(true).setVisible(true).build()).build();
        long now = System.currentTimeMillis();
        SFREpgProgram onAir = SFREpgProgram.newBuilder().withId(1).withTitle("Le match").withStartDate(now - 600000L).withEndDate(now + 600000L).build();
        list.setChannels(SFRChannelThematic.sportNext, Collections.singletonList(sport));
        list.setPrograms(EpgService.ProgramTimeSlot.NNTT2, Collections.singletonList(EpgChannelPrograms.newBuilder().withChannel(sport).addProgram(onAir).build()));
        assertEquals(1, list.getItemCount());
        assertNull(list.getNextProgram(sport));
    }

    /** Switches the app's services to a platform mode, as the account update does for the subscriptions it finds. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void platformMode(String name) throws Exception {
        Object manager = ((com.welvelia.android.tv.root.SFRTvApplication) RuntimeEnvironment.getApplication()).getServiceProvider();
        Class mode = Class.forName("com.welvelia.android.mobiletv.MobileTvManager$PlatformMode");
        manager.getClass().getMethod("setPlatformMode", mode).invoke(manager, Enum.valueOf(mode, name));
    }

    /** Taps the first channel of the list and gives the live player. */
    private static MediaPlayerControllerView.MediaAdapter player(MobileTV activity) {
        View controller = TvApp.waitFor(activity, R.id.tv_live_channel_number);
        assertNotNull("the live screen", controller);
        assertEquals("1", ((TextView) controller).getText().toString());
        TvApp.tap((View) controller.getParent());
        return ((MediaPlayerControllerView) activity.findViewById(R.id.tv_live_landscape_mediacontroller)).getMediaAdapter();
    }

    /** Opens the mini guide from the landscape player's menu and taps the row at this position once it lists four channels. */
    private static void pickInMiniGuide(MobileTV activity, int position) {
        TvApp.tap(activity.findViewById(R.id.tv_live_landscape_mediacontroller).findViewById(R.id.overlay_menu_open_action));
        ListView list = (ListView) activity.findViewById(R.id.miniguide_first_col_listview);
        assertNotNull("the mini guide", list);
        TvApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3 && list.getChildCount() > 0);
        // the row scrolled into the list's view, as a swipe does
        list.setSelection(position);
        TvApp.waitFor(() -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
        TvApp.tap(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    private static boolean playing(MediaPlayerControllerView.MediaAdapter player, String url) {
        return player.getPlayState() == PlayerState.PLAY && player.getStream() != null && url.equals(player.getStream().getToken());
    }
}
