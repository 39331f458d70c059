package com.welvelia.android.mobiletv.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.gcm.GcmListenerService;
import com.welvelia.android.alerting.push.IpListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A push message reaches the app's alert service, which posts its notification; the notification's button opens the URI it names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushAlertTest {

    @Test
    public void pushShowsItsNotificationAndItsButtonOpensTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent(GcmListenerService.ACTION_RECEIVE);
        push.putExtra("from", "push-sender");
        push.putExtra("push_id", "p42");
        push.putExtra("title", "Ce soir");
        push.putExtra("body_text", "Le match commence a 21h");
        push.putExtra("default_action_url", "sfrtv://alert/news");
        push.putExtra("btn1.label", "Regarder");
        push.putExtra("btn1.action_url", "sfrtv://alert/epg/tf1");
        Robolectric.buildService(IpListenerService.class, push).create().startCommand(0, 1);

        Intent alert = shadowOf(app).getNextStartedService();
        assertEquals(TvAlertService.class.getName(), alert.getComponent().getClassName());
        Robolectric.buildService(TvAlertService.class, alert).create().startCommand(0, 2);

        Notification notification = awaitNotification(app);
        assertEquals("Ce soir", shadowOf(notification).getContentTitle().toString());
        assertEquals("Le match commence a 21h", shadowOf(notification).getContentText().toString());
        assertEquals(1, notification.actions.length);
        assertEquals("Regarder", notification.actions[0].title.toString());

        Intent callback = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(TvAlertService.class, callback).create().startCommand(0, 3);
        Intent opened = awaitStartedActivity(app);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("sfrtv://alert/epg/tf1"), opened.getData());
    }

    private static Notification awaitNotification(Context context) throws InterruptedException {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(manager).getAllNotifications().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("no notification posted", !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static Intent awaitStartedActivity(Application app) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        Intent intent = shadowOf(app).getNextStartedActivity();
        while (intent == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("no activity started", intent);
        return intent;
    }
}
