/*
 * Runs the app's alerting path under Robolectric with a plain Application, so none of the app's
 * own start-up runs and each service or activity is created by the test itself. Each test builds
 * the intent or bundle an alert would carry, starts the receiving component, then reads what it
 * posted or started through Robolectric's shadows. Started services are only recorded, never run,
 * so each hand-off is taken from the shadow application's queue and fed to a freshly built
 * service, in the order the real chain would use. The two await helpers give each step a bounded
 * wait and fail with a message when nothing arrives.
 */
package com.welvelia.android.mobiletv.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmListenerService;
import com.welvelia.android.alerting.AlertingManager;
import com.welvelia.android.alerting.ip.Alert;
import com.welvelia.android.alerting.push.PushMessage;
import com.welvelia.android.alerting.push.IpListenerService;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.alerting.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.TvApp;

/** A push message reaches the app's alert service, which posts its notification; the notification's button opens the URI it names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushAlertTest {

    @Test
    public void pushShowsItsNotificationAndItsButtonOpensTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Mimics a GCM delivery: the extras are the push payload, and the btn1 prefix gives the
        // first button its label and target.
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE);
        push.putExtra("from", "push-sender");
        push.putExtra("push_id", "p42");
        push.putExtra("title", "Ce soir");
        push.putExtra("body_text", "Le match commence a 21h");
        push.putExtra("default_action_url", "sfrtv://alert/news");
        push.putExtra("btn1.label", "Regarder");
        push.putExtra("btn1.action_url", "sfrtv://alert/epg/tf1");
        // Flags 0 and a start id; every test uses its own id (1 to 5) so the starts stay distinct.
        Robolectric.buildService(IpListenerService.class, push).create().startCommand(0, 1);

        // The listener service hands the push on by starting the alert service, which Robolectric
        // only records; the test pops that intent and runs the service itself.
        Intent alert = shadowOf(app).getNextStartedService();
        assertEquals(TvAlertService.class.getName(), alert.getComponent().getClassName());
        Robolectric.buildService(TvAlertService.class, alert).create().startCommand(0, 2);

        Notification notification = awaitNotification(app);
        assertEquals("Ce soir", shadowOf(notification).getContentTitle().toString());
        assertEquals("Le match commence a 21h", shadowOf(notification).getContentText().toString());
        // Only btn1 was sent, so exactly one action is expected; the default action URL does not
        // become a button.
        assertEquals(1, notification.actions.length);
        assertEquals("Regarder", notification.actions[0].title.toString());

        // Reads the intent wrapped in the action's PendingIntent, which is then delivered to the
        // alert service as a press of the button would.
        Intent callback = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(TvAlertService.class, callback).create().startCommand(0, 3);
        Intent opened = awaitStartedActivity(app);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The opened screen is the button's URI, not the push's default action URL.
        assertEquals(Uri.parse("sfrtv://alert/epg/tf1"), opened.getData());
    }

    @Test
    public void dialogAlertShowsItsButtonsAndTheChosenActionOpensTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("push_id", "p43");
        data.putString("title", "Nouvel episode");
        data.putString("body_text", "Disponible en replay");
        data.putString("default_action_url", "sfrtv://alert/news");
        data.putString("btn1.label", "Voir");
        data.putString("btn1.action_url", "sfrtv://alert/catchup/series");
        data.putString("btn2.label", "Plus tard");
        data.putString("btn2.action_url", "sfrtv://alert/_close");
        // Resolving the dialog intent checks that the manifest routes this action to the dialog
        // activity within the app's package.
        Intent show = dialogAlert(app, data);
        ResolveInfo target = app.getPackageManager().resolveActivity(show, 0);
        assertEquals(SFRTVAlertDialogActivity.class.getName(), target.activityInfo.name);

        SFRTVAlertDialogActivity activity = Robolectric.buildActivity(SFRTVAlertDialogActivity.class, show).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Nouvel episode", ((TextView) dialog.findViewById(R.id.theme_popup_dialog_alertTitle)).getText().toString());
        assertEquals("Disponible en replay", ((TextView) dialog.findViewById(R.id.theme_popup_dialog_message)).getText().toString());
        // The first button's label shows on the secondary button view and the second's on the
        // primary view, as the asserts below require.
        Button positive = (Button) dialog.findViewById(R.id.theme_popup_dialog_button_secondary);
        Button negative = (Button) dialog.findViewById(R.id.theme_popup_dialog_button_primary);
        assertEquals("Voir", positive.getText().toString());
        assertEquals("Plus tard", negative.getText().toString());
        // Only two buttons were sent, so the third button view stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.theme_popup_dialog_button_neutral).getVisibility());

        TvApp.tap(positive);
        // Runs the work the click posted to the main looper, so the dismissal and the finish are
        // visible to the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());

        // The work the button queued: its callback goes through the alert handler to the app's alert service.
        Intent callback = SFRTVAlertDialogActivity.createCallbackIntent(app, new Alert(data), "sfrtv://alert/catchup/series");
        // The work is handed to onHandleWork directly, so it runs on the test thread before the
        // next started service is read.
        Robolectric.buildService(SFRTVAlertActionService.class).create().get().onHandleWork(callback);
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(TvAlertService.class.getName(), toService.getComponent().getClassName());
        Robolectric.buildService(TvAlertService.class, toService).create().startCommand(0, 4);
        assertEquals(Uri.parse("sfrtv://alert/catchup/series"), awaitStartedActivity(app).getData());
    }

    @Test
    public void dialogAlertArrivingWhileAnotherIsShownReplacesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle first = new Bundle();
        first.putString("push_id", "p45");
        first.putString("title", "Nouvel episode");
        first.putString("btn1.label", "Voir");
        first.putString("btn1.action_url", "sfrtv://alert/catchup/series");
        Bundle second = new Bundle();
        second.putString("push_id", "p46");
        second.putString("title", "Match en direct");
        second.putString("btn1.label", "Regarder");
        second.putString("btn1.action_url", "sfrtv://alert/epg/tf1");
        // setup() takes the activity through create, start and resume with the first alert
        // showing.
        ActivityController<SFRTVAlertDialogActivity> controller = Robolectric.buildActivity(SFRTVAlertDialogActivity.class, dialogAlert(app, first)).setup();

        // Delivers the second alert to the same activity instance, as when it is already on top;
        // the latest dialog must then carry the second title.
        controller.newIntent(dialogAlert(app, second));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Match en direct", ((TextView) dialog.findViewById(R.id.theme_popup_dialog_alertTitle)).getText().toString());
    }

    @Test
    public void openAppActionOfAnAppNotInstalledGoesToItsStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("push_id", "p44");
        data.putString("default_action_url", "sfrtv://alert/news");
        // Initialises the shared alerting manager with this application before its alert handler
        // is used.
        AlertingManager.getInstance().init(app);
        // The target asks to open an app by package name; no such package exists in the test
        // environment.
        AlertingManager.getInstance().getAlertHandler().handleAlertCallback(PushMessage.typeToString(2),
                "sfrtv://alert/_openapp/com.example.radio", new Alert(data));
        Intent toService = shadowOf(app).getNextStartedService();
        // The handler only starts the alert service, which is run here to reach the activity
        // start.
        Robolectric.buildService(TvAlertService.class, toService).create().startCommand(0, 5);
        Intent opened = awaitStartedActivity(app);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // For a missing app the store's details page for that package id is opened instead.
        assertEquals(Uri.parse("market://details?id=com.example.radio"), opened.getData());
    }

    @Test
    public void webviewAlertPageStaysWhenTheUserComesBack() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle data = new Bundle();
        data.putString("push_id", "p45");
        data.putString("webview_url", "https://www.operator.example/alert");
        // The intent the alert service sends for a webview alert (AlertService.showWebView).
        Intent web = new Intent("com.welvelia.android.applicationmanager.WEBVIEW").setPackage(app.getPackageName());
        // The alert bundle and the HTML to show go under the extras the webview activity reads.
        web.putExtra("com.welvelia.android.applicationmanager.alert.data", data);
        web.putExtra("com.welvelia.android.applicationmanager.alert.webview.data", "<html><body>Ce soir</body></html>");
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, web).setup();
        // A fresh webview alert must stay open once set up.
        assertFalse(controller.get().isFinishing());

        // the user opens another app, then comes back to the alert
        controller.pause().stop().restart().start().resume();
        // After a full pause, stop, restart, start, resume round trip the page still must not
        // finish.
        assertFalse(controller.get().isFinishing());
    }

    /** The intent the alert service sends for a dialog alert (AlertService.showDialog). */
    private static Intent dialogAlert(Context context, Bundle data) {
        // setPackage limits resolution of the implicit action to the app's own components.
        return new Intent("com.welvelia.android.applicationmanager.ALERT_DIALOG").setPackage(context.getPackageName())
                .putExtra("com.welvelia.android.applicationmanager.alert.data", data);
    }

    /**
     * Polls the shadow notification manager every 50 ms for up to 20 seconds and returns the first
     * notification posted, e.g. the single push notification of the first test.
     */
    private static Notification awaitNotification(Context context) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The deadline is fixed once, so the wait never exceeds about 20 seconds whatever the
        // sleeps add up to.
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(manager).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Fails with a message when the deadline passed with nothing posted.
        assertTrue("no notification posted", !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Each call to getNextStartedActivity removes the oldest recorded start, so every await
     * consumes one start and a second await would see the next one.
     */
    private static Intent awaitStartedActivity(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Checked once before sleeping, so an activity already started returns without delay.
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }
}
