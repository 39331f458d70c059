package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.screen.VideoModeScreen.VideoMode;
import com.welvelia.android.tv.root.view.widget.ChannelListAdapter;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /settings lists its pages and its rows open them; the video mode chosen on its page is kept, shown again when the page opens anew and
 * read back by the issue report the version page hands to the e-mail app; a favourite channel outlives a restart; reinit clears the
 * settings and restarts the app on its start wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static StandInServer server;

    @BeforeClass
    public static void up() throws Exception {
        // Robolectric's spinner calls its selection listener at once, even for a position its adapter does not hold yet (the favourites
        // page's thematic spinner); a device's calls it at layout, for an item the adapter holds
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = TvApp.standIns();
    }

    @AfterClass
    public static void down() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.close();
    }

    @Test
    public void videoModeIsKeptAndTheIssueReportGoesToTheMailApp() {
        MobileTV activity = TvApp.launch(null);
        // the start ends on the account page (no one is signed in)
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_add_login));
        TvApp.open(activity, "/settings", null);
        // the hub's rows open their pages
        int[] rows = {R.id.settings_general_alert, R.id.settings_general_background, R.id.settings_general_reinit, R.id.settings_about_version};
        String[] pages = {"/settings/alert", "/settings/background", "/settings/reinit", "/settings/version"};
        for (int i = 0; i < rows.length; i++) {
            TvApp.tap(TvApp.waitFor(activity, rows[i]));
            TvApp.idle(500);
            assertEquals(pages[i], activity.getBundleHelper().getCurrentTag());
            TvApp.open(activity, "/settings", null);
        }
        TextView videoMode = (TextView) TvApp.waitFor(activity, R.id.settings_general_video_mode);
        assertEquals(activity.getString(R.string.tv_settings_video_mode_title), videoMode.getText().toString());

        TvApp.tap(videoMode);
        RadioButton natif = (RadioButton) TvApp.waitFor(activity, R.id.tv_settings_video_mode_choice_natif);
        assertNotNull(natif);
        assertEquals("/settings/videomode", activity.getBundleHelper().getCurrentTag());
        assertTrue(((RadioButton) activity.findViewById(R.id.tv_settings_video_mode_choice_default)).isChecked());
        TvApp.tap(natif);

        // the page opened anew shows the kept mode, and the issue report tells it
        TvApp.open(activity, "/settings", null);
        TvApp.open(activity, "/settings/videomode", null);
        assertTrue(((RadioButton) TvApp.waitFor(activity, R.id.tv_settings_video_mode_choice_natif)).isChecked());

        TvApp.open(activity, "/settings/version", null);
        TvApp.tap(TvApp.waitFor(activity, R.id.tv_settings_version_report_issue));
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            TvApp.idle(100);
            chooser = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull("the e-mail chooser", chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.moreinfo_issue_reporting_recipient), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("tv.settings.video_mode [NATIVE]"));
    }

    @Test
    public void aFavouriteChannelIsKeptAcrossARestart() {
        MobileTV activity = TvApp.launchSignedIn();
        TvApp.open(activity, "/settings/favorites", null);
        // the favourites so far (the default ones until the user saves some)
        final RecyclerView saved = channelList(activity, "FAVORIS");
        TvApp.waitFor(() -> saved.getAdapter().getItemCount() > 0);
        final List<String> expected = ids(saved);
        final RecyclerView channels = channelList(activity, "TOUT");
        TvApp.waitFor(() -> channels.getChildCount() > 0);
        final SFRChannel first = ((ChannelListAdapter) channels.getAdapter()).getChannel(0);
        // a tap on a channel of this page toggles it as a favourite
        TvApp.tap(channels.getChildAt(0));
        if (!expected.remove(first.getId())) {
            expected.add(first.getId());
        }

        TvApp.quit(activity);
        MobileTV again = TvApp.launchSignedIn();
        TvApp.open(again, "/settings/favorites", null);
        final RecyclerView favourites = channelList(again, "FAVORIS");
        TvApp.waitFor(() -> new HashSet<>(expected).equals(new HashSet<>(ids(favourites))));
    }

    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            ids.add(((ChannelListAdapter) list.getAdapter()).getChannel(i).getId());
        }
        return ids;
    }

    /** Opens the thematic page of the favourites page's channel selector with this title and returns the channel list it shows. */
    private static RecyclerView channelList(MobileTV activity, String thematic) {
        TextView tab = TvApp.waitForText(activity, thematic);
        assertNotNull(thematic, tab);
        TvApp.tap(tab);
        TvApp.idle(500);
        return findList(activity.findViewById(R.id.tv_settings_favorite_channel_selector));
    }

    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void reinitClearsTheSettingsAndTheAppRestartsOnItsWizard() {
        MobileTV activity = TvApp.launch(null);
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_add_login));
        SettingsStore.setVideoMode(activity, VideoMode.NATIVE);
        TvApp.open(activity, "/settings/reinit", null);
        View reinit = TvApp.waitFor(activity, R.id.tv_settings_reinit_reinit_button);
        // the reinit ends the process with System.exit from its own thread: here that thread stops at the exit, as the process would
        ExitTrap exit = new ExitTrap();
        System.setSecurityManager(exit);
        try {
            TvApp.tap(reinit);
            TvApp.waitFor(() -> exit.status != null);
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(2), exit.status);
        assertEquals(VideoMode.DEFAULT, SettingsStore.getVideoMode(activity));
        // before it, an alarm is set to start the app again
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MobileTV.class.getName(), restart.getComponent().getClassName());

        // the start it makes runs the start wizard and its tutorial again, then the account page
        TvApp.quit(activity);
        assertNotNull(TvApp.waitFor(TvApp.launch(null), R.id.generic_login_add_login));
    }

    /** Stops a thread that calls System.exit (for good, as the exit would) and keeps the status; allows all else. */
    private static final class ExitTrap extends SecurityManager {
        volatile Integer status;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            while (true) {
                LockSupport.park();
            }
        }
    }
}
