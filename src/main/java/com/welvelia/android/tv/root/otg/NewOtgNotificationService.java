/*
 * Turns OTG download updates into system notifications, one per content, from a JobIntentService.
 * wakeup enqueues work while the static running flag is false, and onHandleWork then registers an
 * observer with the OtgManager whose updates go to makeNotification. makeNotification skips ids
 * that are not integers, ids the user dismissed, and contents cleaned up less than two seconds
 * ago. It then posts under the hash of the content id, with text and style chosen by download
 * state. The static cleanup methods cancel posted notifications and reset the id list and cleanup
 * times, which are static and so shared by every instance.
 */
package com.welvelia.android.tv.root.otg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.tv.core.FlavorConfig;
import com.welvelia.android.tv.core.OtgManager;
import com.welvelia.android.tv.core.TvApplication;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.common.ContentRights;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.util.DateFormatter;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodStores;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.OtgNotificationHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOtgNotificationService extends JobIntentService {

    private static final Logger LOGGER = LoggerFactory.getLogger(NewOtgNotificationService.class);

    /**
     * Set by onHandleWork and cleared on destroy or when registration fails. wakeup enqueues work
     * only while it is false, and onStopCurrentWork reports it.
     */
    static boolean running = false;
    /**
     * Ids posted by makeNotification, each kept once; cancelAllNotifications cancels these and
     * then replaces the list.
     */
    static ArrayList<Integer> notificationIds = new ArrayList<>();
    /**
     * Maps a content id to its cleanup time in milliseconds; makeNotification uses it to drop
     * late updates.
     */
    static HashMap<String, Long> cleanupTimes = new HashMap<>();

    public NewOtgNotificationService() {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "@@ new instance of {}", NewOtgNotificationService.class.getSimpleName());
        }
    }


    @Override
    public void onDestroy() {
        // Clearing the flag lets the next wakeup enqueue work again.
        running = false;

        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onDestroy()");
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onHandleWork({} - mOTGContentObserver:{}, isrunning:{})", intent, otgContentObserver, running);
        }

        running = true;
        try {
            // A NullPointerException from the provider chain stops the service and clears the
            // flag, so the next wakeup enqueues again.
            TvApplication application = (TvApplication) getApplication();
            application.getProvider().getOtgManager().addObserver(otgContentObserver);
        } catch (NullPointerException e) {
            if (DebugFlags.ENABLED) {
                AppLogger.error(LOGGER, "onHandleWork({}) - Error : {}", intent, e);
            }
            stopSelf();
            running = false;
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onStopCurrentWork()");
        }
        // JobIntentService reschedules the work when this returns true, so the work is asked to
        // run again if it is stopped while the observer is registered.
        return running;
    }

    /**
     * Forwards each non-null update to makeNotification; null updates are ignored.
     */
    private OtgManager.Observer<OTGContent> otgContentObserver = new OtgManager.Observer<OTGContent>(true) {
        @Override
        public void onUpdate(final OTGContent otgContent) {
            if (DebugFlags.ENABLED) {
                AppLogger.debug(LOGGER, "onUpdate(otgContent:{})", otgContent);
            }

            if (otgContent != null) {
                makeNotification(otgContent);
            }
        }
    };

    /**
     * Cancels one content's notification, drops its id from the list and stamps its cleanup time,
     * so makeNotification ignores updates for it during the next 2000 ms. A null content does
     * nothing.
     */
    public static void cleanupNotification(Context ctx, SFRContent otg) {
        NotificationManager notificatioManger = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (otg != null) {
            if (DebugFlags.ENABLED) {
                AppLogger.debug(LOGGER, "cleanupNotification({})", otg.getId());
            }
            // The notification id is the hash of the content id, the same one makeNotification
            // posts under.
            notificatioManger.cancel(otg.getId().hashCode());
            try {
                // Boxing selects remove(Object), which deletes the matching id and does nothing if
                // it is absent; remove(int) would treat the hash as a list position.
                notificationIds.remove(Integer.valueOf(otg.getId().hashCode()));
                cleanupTimes.put(otg.getId(), System.currentTimeMillis());
            } catch (IndexOutOfBoundsException e) {
                if (DebugFlags.ENABLED) {
                    AppLogger.debug(LOGGER, "cleanupNotification() - Error", e);
                }
            }

        }
    }

    /**
     * Cancels every tracked id, then swaps in an empty list and an empty cleanup map, so no
     * two-second window is left for any content, and finally calls the helper's clear of dismissed
     * notifications.
     */
    public static void cancelAllNotifications(Context ctx) {
        NotificationManager notificatioManger = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int o : notificationIds) {
            notificatioManger.cancel(o);
        }
        notificationIds = new ArrayList<>();
        cleanupTimes = new HashMap<>();
        OtgNotificationHelper.clearDeletedNotifications(ctx);
    }


    public void makeNotification(OTGContent otgContent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "makeNotification({}) - state={}", otgContent.getTitle(), otgContent.getState());
        }

        try {
            // Ids that do not parse as an int are skipped. NumberFormatException extends
            // IllegalArgumentException, so "abc", "" or a null id all return here, while "123"
            // passes.
            Integer.parseInt(otgContent.getId());
        } catch (IllegalArgumentException e) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip bad otgContent", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }

        // The notification id is the String hash of the content id, not the parsed number: id "1"
        // posts as 49. cleanupNotification, startDownload and the delete intent must hash the same
        // string to reach it.
        int id = otgContent.getId().hashCode();

        // Notifications dismissed by the user are not shown again
        if (OtgNotificationHelper.isNotificationDeleted(this, id)) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip because in OtgNotificationDeleted", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }
        // Updates within 2000 ms of cleanupNotification are dropped so the cancelled notification
        // is not reposted. Cleaned at t, an update at t+1500 is skipped and one at t+2500 is
        // shown.
        Long remove = cleanupTimes.get(otgContent.getId());
        if (remove != null && (System.currentTimeMillis() - remove) < 2000) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip in cleanup state", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }

        // Recorded once so cancelAllNotifications can cancel it later.
        if (!notificationIds.contains(id)) {
            notificationIds.add(id);
        }

        TvApplication application = (TvApplication) getApplication();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.vod_notif_channel_id))
                .setSmallIcon(application.getProvider().getAppResources().getNotificationSmallIcon())
                .setContentTitle(otgContent.getTitle());

        // On API 26 and above this fixed channel replaces the channel id taken from resources
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("TV_CHANNEL_ID_OTG");
        }

        // Only ExoPlayer contents with a VOD item get a tap link and a delete action; other
        // contents post without them, so their dismissal is never recorded.
        if (otgContent instanceof ExoPlayerOtgContent) {
            SFRVodItem o = ((ExoPlayerOtgContent) otgContent).getVodItem();
            if (o != null
                    ) {
                SFRVodItem vodItem = o;
                VodStores.Store linkStore = VodStores.Store.find(application, vodItem.getStoreCode(), vodItem.getCatalogType());
                String lien;
                FlavorConfig flavorConfig = application.getProvider().getComponent(FlavorConfig.class);

                // The link scheme depends on the app flavor, and the path is alert/vod/<store
                // key>/<item id>; store key "k" and item "42" give .../alert/vod/k/42.
                switch (flavorConfig.getFlavor()) {
                    case SFR_PLAY:
                        lien = "exampleplay://alert/vod/" + linkStore.getKey() + "/" + vodItem.getId();
                        break;
                    case MY_PARTNER_TV:
                        lien = "partnertv://alert/vod/" + linkStore.getKey() + "/" + vodItem.getId();
                        break;
                    default:
                        lien = "exampletv://alert/vod/" + linkStore.getKey() + "/" + vodItem.getId();
                }

                if (DebugFlags.ENABLED) {
                    AppLogger.debug(LOGGER, "makeNotification() - {}", lien);
                }

                Intent resultIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 0 is shared, but PendingIntent matching compares the data URI, so
                // each item keeps its own link; FLAG_ONE_SHOT lets that link fire once.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
                mBuilder.setContentIntent(resultPendingIntent);

                Intent deletedIntent = new Intent(this, OtgNotificationBroadcastReceiver.class);
                deletedIntent.setAction("notification_deleted");
                deletedIntent.putExtra("notification_id", id);
                // Using the notification id as request code gives each content its own delete
                // PendingIntent, and FLAG_CANCEL_CURRENT replaces the earlier one. A swipe sends
                // the id to OtgNotificationBroadcastReceiver, which feeds the dismissed check
                // above.
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, id, deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setDeleteIntent(deletePendingIntent);
            }
        }


        // Running notifications are ongoing, so they cannot be swiped away; paused and complete
        // states use big text, and complete also auto-cancels on tap.
        switch (otgContent.getState()) {
            case STATE_RUNNING:
                String ta = OtgNotificationText.getText(this, otgContent);
                mBuilder.setContentText(ta);
                mBuilder.setOngoing(true);
                break;
            case STATE_PAUSED: {
                String pausedText = OtgNotificationText.getText(this, otgContent);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(otgContent.getTitle());
                style.bigText(pausedText);
                mBuilder.setStyle(style);
                mBuilder.setContentText(pausedText);
            }
            break;
            case STATE_COMPLETE: {
                String s;
                try {
                    // The rights end date goes into the message when it is present; missing
                    // rights, no end date or an OtgException all fall back to the text without
                    // rights.
                    ContentRights rights = application.getProvider().getOtgManager().getRights(otgContent);
                    if (rights != null && rights.hasEndDate()) {
                        s = getString(R.string.vod_notif_download_complete, DateFormatter.formatDate(rights.getEndDate().getTime()));
                    } else {
                        s = getString(R.string.vod_notif_download_complete_without_rights);
                    }
                } catch (OtgManager.OtgException e1) {
                    s = getString(R.string.vod_notif_download_complete_without_rights);
                }
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(otgContent.getTitle());
                style.bigText(s);
                mBuilder.setStyle(style);
                mBuilder.setContentText(s);
                mBuilder.setAutoCancel(true);
            }
            break;
            case STATE_WAITING:
                mBuilder.setContentText(OtgNotificationText.getText(this, otgContent));
                break;
            case STATE_BLOCKED:
                mBuilder.setContentText(OtgNotificationText.getText(this, otgContent));
                break;
            default:
                // Any other state posts with empty text.
                mBuilder.setContentText("");
        }

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under the same id replaces this content's earlier notification rather than
        // adding a second one.
        notificationManager.notify(id, mBuilder.build());
    }

    public static void wakeup(Context ctx) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "wakeup() - isrunning : {}", running);
        }
        Intent intent = new Intent(ctx, NewOtgNotificationService.class);
        if (!running) {
            // Job id 1000 must stay the same for every enqueue of this service, as
            // JobIntentService requires.
            NewOtgNotificationService.enqueueWork(ctx, NewOtgNotificationService.class, 1000, intent);
        }
    }

    /**
     * Removes the content's hashed id from the helper's dismissed record, so a download started
     * again is notified even if its earlier notification was swiped away.
     */
    public static void startDownload(Context ctx, SFRContent otgContent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "startDownload()");
        }

        if (otgContent != null) {
            OtgNotificationHelper.removeDeletedNotification(ctx, otgContent.getId().hashCode());
        }
    }
}
