package com.welvelia.android.mobiletv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.media.MediaRouter;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.libraries.cast.companionlibrary.widgets.IntroductoryOverlay;
import com.welvelia.android.alerting.AlertingManager;
import com.welvelia.android.alerting.ip.Alert;
import com.welvelia.android.alerting.push.IpListenerService;
import com.welvelia.android.appmanager.AppManagerSettings;
import com.welvelia.android.mobiletv.alert.SFRTVAlertActionService;
import com.welvelia.android.mobiletv.alert.SFRTVAlertDialogActivity;
import com.welvelia.android.mobiletv.alert.TvAlertService;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.PackageUtils;
import com.welvelia.android.tv.root.view.controller.BezelHubScreen;
import com.welvelia.android.tv.root.view.controller.OptionsScreen;

import host.TvApp;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import servers.StandInServer;
import servers.StandIns;

/**
 * The app's start as the launcher gives it: the application from the manifest, MobileTV as the launcher activity,
 * the start wizard's steps and tutorial, then the hub and news pages with the account page over them (no account is
 * active), or the blacklist dialog for a version the init server blacklists, whose Quit closes the app; back on the
 * account page; and sfrtv:// links opening their screens, from a push notification or a dialog alert's button too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MobileTVStartTest {

    private static StandInServer standIns;

    @BeforeClass
    public static void startStandIns() throws Exception {
        standIns = TvApp.standIns();
    }

    @AfterClass
    public static void stopStandIns() {
        standIns.close();
    }

    @Test
    public void launcherGoesThroughTheWizardToTheHub() throws Exception {
        // The wizard's endless animation keeps the main looper busy while it shows, so a watcher reads its step
        // line meanwhile; the network check's probe answers once the wizard has been seen.
        final CountDownLatch wizardSeen = new CountDownLatch(1);
        standIns.handle("probe1.isp.example", (path, exchange, server) -> {
            try {
                wizardSeen.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server.serveFile("probe1.isp.example", path, exchange);
        });
        final AtomicReference<MobileTV> started = new AtomicReference<>();
        final Set<String> steps = new ConcurrentSkipListSet<>();
        Thread watcher = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(50);
                    TextView step = started.get() == null ? null : (TextView) started.get().findViewById(R.id.theme_wizard_step);
                    if (step != null && step.isShown()) {
                        steps.add(step.getText().toString());
                        wizardSeen.countDown();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // the page changed while it was read; read it again
                }
            }
        });
        watcher.start();
        MobileTV activity = TvApp.start(null);
        started.set(activity);

        ViewPager pages = (ViewPager) TvApp.waitFor(activity, R.id.theme_tutorial_viewpager);
        assertNotNull("the start tutorial", pages);
        watcher.interrupt();
        steps.retainAll(Arrays.asList(activity.getString(R.string.module_label_terminal_version_check),
                activity.getString(R.string.module_label_alert_settings)));
        assertTrue("the wizard shows the start modules' steps", wizardSeen.getCount() == 0 && !steps.isEmpty());
        for (int i = 0; i < 100 && (pages.getAdapter() == null || pages.getAdapter().getCount() == 0); i++) {
            TvApp.idle(100);
        }
        pages.setCurrentItem(pages.getAdapter().getCount() - 1);
        Button start = (Button) TvApp.waitFor(activity, R.id.theme_tutorial_start);
        assertEquals(activity.getString(R.string.init_btn_continue), start.getText().toString());
        TvApp.tap(start);

        assertNotNull("the account page, as no account is active", TvApp.waitFor(activity, R.id.generic_login_view));
        BezelThemeDelegate pagesShown = activity.getBundleHelper();
        assertEquals("/account", pagesShown.getCurrentTag());
        assertTrue(pagesShown.getFragment("/bezel/hublist") instanceof BezelHubScreen);
        assertNotNull(pagesShown.getFragment("/news"));
    }

    /** The start modules check the app's version with the init server, ciphered with the app's own key. */
    @Test
    public void blackListedVersionShowsTheBlacklistDialogAndQuitClosesTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Properties settings = new Properties();
        settings.setProperty("blacklist", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        StandIns.initApp(standIns, settings);
        try {
            MobileTV activity = TvApp.start(null);
            // frames only as the clock moves, so the wizard's endless animation lets the main looper idle while it shows
            ShadowChoreographer.setPaused(true);
            assertNotNull("the blacklist dialog", TvApp.waitForText(activity,
                    activity.getString(R.string.application_manager_device_in_blacklist, PackageUtils.getAppLabel(activity))));
            TextView quit = (TextView) activity.findViewById(R.id.theme_button_bar_negative);
            assertEquals(activity.getString(R.string.application_manager_btn_quit), quit.getText().toString());
            quit.performClick();
            TvApp.waitFor(() -> AppManagerSettings.isAppBlocked(activity, false));
            assertTrue(activity.isFinishing());
        } finally {
            StandIns.initApp(standIns, new Properties());
        }
    }

    @Test
    public void backOnTheAccountPageShowsTheNews() {
        MobileTV activity = TvApp.launch(null);
        assertNotNull(TvApp.waitFor(activity, R.id.generic_login_view));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        TvApp.idle(500);
        assertEquals("/news", activity.getBundleHelper().getCurrentTag());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void pushAlertOpensItsScreenInMobileTv() throws Exception {
        MobileTV activity = TvApp.launch(null);
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE);
        push.putExtra("from", "push-sender");
        push.putExtra("push_id", "p51");
        push.putExtra("title", "Ce soir");
        push.putExtra("body_text", "Le replay est en ligne");
        push.putExtra("default_action_url", "sfrtv://alert/catchup");
        Robolectric.buildService(IpListenerService.class, push).create().startCommand(0, 1);
        // the listener hands the message to the app's alert service
        Robolectric.buildService(TvAlertService.class, alertServiceIntent(activity)).create().startCommand(0, 2);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 200 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            TvApp.idle(100);
        }
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ce soir", shadowOf(notification).getContentTitle().toString());

        // the user taps the notification: its callback goes to the alert service, which opens the link in MobileTV
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(TvAlertService.class, tapped).create().startCommand(0, 3);
        openStartedActivity(activity);
        assertEquals("/replay/hub", activity.getBundleHelper().getCurrentTag());
    }

    @Test
    public void dialogAlertButtonOpensItsScreenInMobileTv() throws Exception {
        MobileTV activity = TvApp.launch(null);
        Bundle data = new Bundle();
        data.putString("push_id", "p52");
        data.putString("title", "Nouveaux films");
        data.putString("default_action_url", "sfrtv://alert/news");
        data.putString("btn1.label", "Voir");
        data.putString("btn1.action_url", "sfrtv://alert/vod");
        // the intent the alert service sends for a dialog alert
        Intent show = new Intent("com.welvelia.android.applicationmanager.ALERT_DIALOG").setPackage(activity.getPackageName());
        show.putExtra("com.welvelia.android.applicationmanager.alert.data", data);
        Robolectric.buildActivity(SFRTVAlertDialogActivity.class, show).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Button see = (Button) dialog.findViewById(com.welvelia.android.theme.R.id.theme_popup_dialog_button_secondary);
        assertEquals("Voir", see.getText().toString());
        TvApp.tap(see);
        assertTrue(!dialog.isShowing());

        // the button's queued work, as the action service hands it to the alert handler, reaches the app's alert service
        Robolectric.buildService(SFRTVAlertActionService.class).create();
        AlertingManager.getInstance().getAlertHandler().handleAlertCallback(Alert.getSource(2), "sfrtv://alert/vod", new Alert(data));
        Robolectric.buildService(TvAlertService.class, alertServiceIntent(activity)).create().startCommand(0, 1);
        openStartedActivity(activity);
        assertEquals("/vod/hub", activity.getBundleHelper().getCurrentTag());
    }

    /** The last intent started for the app's alert service. */
    private static Intent alertServiceIntent(MobileTV activity) {
        Intent alert = null;
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (TvAlertService.class.getName().equals(started.getComponent().getClassName())) {
                alert = started;
            }
        }
        assertNotNull("the alert service", alert);
        return alert;
    }

    /** Waits for the activity the alert service starts, checks that it is MobileTV, and delivers it there. */
    private static void openStartedActivity(MobileTV activity) {
        Intent opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            TvApp.idle(100);
            opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertEquals(MobileTV.class.getName(),
                activity.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        activity.onNewIntent(opened);
        TvApp.idle(100);
    }

    @Test
    public void alertLinksOpenTheirScreens() {
        MobileTV activity = TvApp.launch("sfrtv://alert/epg");
        assertNotNull("the guide", TvApp.waitFor(activity, R.id.timegridview));
        assertEquals("/guide", activity.getBundleHelper().getCurrentTag());

        String[][] links = {{"news", "/news"}, {"catchup", "/replay/hub"}, {"vod", "/vod/hub"},
                {"epg", "/guide"}};
        for (String[] link : links) {
            activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://alert/" + link[0])));
            TvApp.idle(100);
            assertEquals(link[0], link[1], activity.getBundleHelper().getCurrentTag());
        }
        // with no account, the options page opens and asks for one (the options service answers that sign-in is needed)
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sfrtv://alert/offer")));
        for (int i = 0; i < 100 && !"/account".equals(activity.getBundleHelper().getCurrentTag()); i++) {
            TvApp.idle(100);
        }
        assertEquals("/account", activity.getBundleHelper().getCurrentTag());
        assertTrue(activity.getBundleHelper().getFragment("/option") instanceof OptionsScreen);
    }

    @Test
    public void closedCastIntroStaysClosedWhenAReceiverAppears() {
        MobileTV activity = TvApp.launchSignedIn();
        String intro = activity.getString(R.string.common_play_with_cast_ftu, activity.getString(R.string.app_name));
        // back on the news page from the guide, the cast button's introduction shows; the user closes it
        TvApp.open(activity, "/guide", null);
        TvApp.open(activity, "/news", null);
        TvApp.tap(activity, intro);
        TvApp.idle(500);

        // a second receiver comes up on the home network
        MediaRouter.getInstance(activity).addCastDevice(new CastDevice("cast-receiver-2", "Salon"));
        TvApp.idle(2000);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            assertTrue(intro, !(decor.getChildAt(i) instanceof IntroductoryOverlay));
        }
    }
}
