/*
 * Turns an alert URL, title and icon into a one-shot wake-up alarm aimed at the push listener
 * service, so a local alert arrives the same way as a received push. Scheduling returns a random
 * request code. Cancelling rebuilds a matching intent from that code and the same URL, so the two
 * calls must be given the same pair.
 */
package com.welvelia.android.alerting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.welvelia.android.alerting.push.IpListenerService;
import com.welvelia.android.alerting.push.PushMessage;

import java.util.Random;

/**
 * Schedules local alerts through the {@link AlarmManager}; they are delivered to {@link IpListenerService}.
 */
public class AlertScheduler {

  private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(AlertScheduler.class);

  private static int randomId() {
    return (new Random()).nextInt();
  }

  /**
   * The action, the data URI from the message URL and the target class make up the intent identity
   * that cancel must reproduce; extras do not count toward it.
   */
  private static PendingIntent buildPendingIntent(Context ctx, int pendingIntentId, PushMessage msg, Bundle extras) {
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE", Uri.parse(msg.getDefaultActionUrl()));
    intent.setClass(ctx, IpListenerService.class);

    Bundle data = new Bundle();
    if (extras != null) {
      data.putAll(extras);
    }
    msg.mergeInto(data);
    String pushId = msg.getPushId();
    // A push id without the prefix gets it, so "42" is stored as "local_42", while "local_7" is
    // left as merged.
    if (TextUtils.isEmpty(pushId) || !pushId.startsWith("local_")) {
      data.putString("push_id", ("local_" + pushId));
    }

    intent.putExtras(data);
    // FLAG_ONE_SHOT lets the intent fire only once.
    return PendingIntent.getService(ctx, pendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  /**
   * The push id is built from the icon id, so icon 5 gives "local_5".
   */
  private static PendingIntent buildLocalPendingIntent(Context ctx, int pendingIntentId, String alertUrl, String title, int iconId, Bundle extras, String campaignId, long timestamp) {
    return buildPendingIntent(ctx, pendingIntentId, new PushMessage(("local_" + iconId), title, alertUrl, campaignId, timestamp), extras);
  }


  /**
   * From Android M the alarm is exact and may fire while the device idles; older versions use
   * plain set, whose timing the system may shift.
   */
  private static void scheduleAlarm(Context ctx, PendingIntent intent, long triggerAtMillis) {
    AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP , triggerAtMillis, intent);
    } else {
      alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
    }
  }

  /**
   * The time is wall-clock milliseconds (RTC_WAKEUP); keep the returned id to cancel later.
   */
  public static int schedule(Context ctx, long schedTimeMillis, String alertUrl, String title, int iconId, String campaignId, long timestamp, Bundle extras) {
    int pendingIntentId = randomId();
    PendingIntent pendingIntent = buildLocalPendingIntent(ctx, pendingIntentId, alertUrl, title, iconId, extras, campaignId, timestamp);
    scheduleAlarm(ctx, pendingIntent, schedTimeMillis);
    return pendingIntentId;
  }

  /**
   * Title, icon and extras are placeholders here, because only the code, URL and intent identity
   * must match the scheduled alarm.
   */
  public static void cancel(Context ctx, int pendingIntentId, String alertUrl) {
    PendingIntent pendingIntent = buildLocalPendingIntent(ctx, pendingIntentId, alertUrl, null, 0, null, null, 0L);
    AlarmManager alarmMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    alarmMgr.cancel(pendingIntent);
  }

}
