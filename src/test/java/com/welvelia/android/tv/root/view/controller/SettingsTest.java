package com.welvelia.android.tv.root.view.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welvelia.android.mobiletv.MobileTV;
import com.welvelia.android.tv.root.R;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.StandInServer;

/**
 * /settings lists its pages and its rows open them; the video mode chosen on its page is kept, shown again when the page opens anew and
 * read back by the issue report the version page hands to the e-mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static StandInServer server;

    @BeforeClass
    public static void up() throws Exception {
        server = TvApp.standIns();
    }

    @AfterClass
    public static void down() {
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
            TvApp.waitFor(activity, rows[i]).performClick();
            TvApp.idle(500);
            assertEquals(pages[i], activity.getBundleHelper().getCurrentTag());
            TvApp.open(activity, "/settings", null);
        }
        TextView videoMode = (TextView) TvApp.waitFor(activity, R.id.settings_general_video_mode);
        assertEquals(activity.getString(R.string.tv_settings_video_mode_title), videoMode.getText().toString());

        videoMode.performClick();
        RadioButton natif = (RadioButton) TvApp.waitFor(activity, R.id.tv_settings_video_mode_choice_natif);
        assertNotNull(natif);
        assertEquals("/settings/videomode", activity.getBundleHelper().getCurrentTag());
        assertTrue(((RadioButton) activity.findViewById(R.id.tv_settings_video_mode_choice_default)).isChecked());
        natif.performClick();

        // the page opened anew shows the kept mode, and the issue report tells it
        TvApp.open(activity, "/settings", null);
        TvApp.open(activity, "/settings/videomode", null);
        assertTrue(((RadioButton) TvApp.waitFor(activity, R.id.tv_settings_video_mode_choice_natif)).isChecked());

        TvApp.open(activity, "/settings/version", null);
        TvApp.waitFor(activity, R.id.tv_settings_version_report_issue).performClick();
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
}
