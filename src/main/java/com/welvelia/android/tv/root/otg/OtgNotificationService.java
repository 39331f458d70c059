/*
 * Posts OTG download notifications from a started, unbound service. Each start command registers
 * an observer with the OtgManager and returns START_STICKY. Each non-null update then goes through
 * makeNotification: an integer-id check, a dismissed check and a two-second cleanup window, then a
 * notification built by state and keyed by the hash of the content id. Unlike the job version it
 * keeps no running flag, so every start registers again.
 */
package com.welvelia.android.tv.root.otg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.tv.core.FlavorConfig;
import com.welvelia.android.tv.core.OtgManager;
import com.welvelia.android.tv.core.TvApplication;
import com.welvelia.android.tv.exoplayer.otg.ExoPlayerOtgContent;
import com.welvelia.android.tv.model.common.ContentRights;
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

/**
 * Started-service version of the OTG notifier. It follows the same notification rules as
 * NewOtgNotificationService but keeps its own static id list and cleanup times.
 * NewOtgNotificationService.cleanupNotification and cancelAllNotifications never touch these.
 */
public class OtgNotificationService extends Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(OtgNotificationService.class);

    /**
     * Each id posted by makeNotification is stored here once.
     */
    static ArrayList<Integer> notificationIds = new ArrayList<>();
    /**
     * Maps a content id to a time in milliseconds; makeNotification skips updates within 2000 ms
     * of it.
     */
    static HashMap<String, Long> cleanupTimes = new HashMap<>();

    public OtgNotificationService() {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "@@ new instance of {}", OtgNotificationService.class.getSimpleName());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onStartCommand({}, {}, {})", intent, flags, startId);
        }

        try {
            // Registration runs on every start command; START_STICKY asks the system to recreate
            // the service if it is killed.
            TvApplication application = (TvApplication) getApplication();
            application.getProvider().getOtgManager().addObserver(otgContentObserver);
            return START_STICKY;
        } catch (NullPointerException e) {
            if (DebugFlags.ENABLED) {
                AppLogger.error(LOGGER, "onStartCommand({}, {}, {}) - Error", intent, flags, startId, e);
            }
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onBind({})", intent);
        }
        // Returning null refuses binding, so the service can only be started.
        return null;
    }

    @Override
    public void onDestroy() {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "onDestroy()");
        }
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

    public void makeNotification(OTGContent otgContent) {
        if (DebugFlags.ENABLED) {
            AppLogger.debug(LOGGER, "makeNotification({}) - state={}", otgContent.getTitle(), otgContent.getState());
        }

        // Ids that do not parse as an int return early; NumberFormatException, thrown also for a
        // null id, extends IllegalArgumentException.
        try {
            Integer.parseInt(otgContent.getId());
        } catch (IllegalArgumentException e) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip bad otgContent", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }

        // The String hash of the content id is the notification id, so id "7" posts as 55.
        int id = otgContent.getId().hashCode();

        // Notifications dismissed by the user are not shown again
        if (OtgNotificationHelper.isNotificationDeleted(this, id)) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip because in OtgNotificationDeleted", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }
        Long remove = cleanupTimes.get(otgContent.getId());
        // A time stored at 10000 skips an update at 11999 and shows one at 12000, since 12000 -
        // 10000 is not below 2000.
        if (remove != null && (System.currentTimeMillis() - remove) < 2000) {
            if (DebugFlags.ENABLED) {
                AppLogger.warn(LOGGER, "makeNotification({}) - state={} - Skip in cleanup state", otgContent.getTitle(), otgContent.getState());
            }
            return;
        }

        if (!notificationIds.contains(id)) {
            notificationIds.add(id);
        }

        TvApplication application = (TvApplication) getApplication();
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.vod_notif_channel_id))
                .setSmallIcon(application.getProvider().getAppResources().getNotificationSmallIcon())
                .setContentTitle(otgContent.getTitle());

        // On API 26 and above this fixed channel replaces the one read from resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setChannelId("TV_CHANNEL_ID_OTG");
        }

        // Only ExoPlayer contents with a VOD item get a tap link and a delete action whose
        // broadcast marks the notification dismissed.
        if (otgContent instanceof ExoPlayerOtgContent) {
            SFRVodItem o = ((ExoPlayerOtgContent) otgContent).getVodItem();
            if (o != null
                    ) {
                SFRVodItem vodItem = o;
                VodStores.Store linkStore = VodStores.Store.find(application, vodItem.getStoreCode(), vodItem.getCatalogType());
                String lien;
                FlavorConfig flavorConfig = application.getProvider().getComponent(FlavorConfig.class);

                // The scheme follows the app flavor; the path is alert/vod/<store key>/<item id>.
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
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
                mBuilder.setContentIntent(resultPendingIntent);

                Intent deletedIntent = new Intent(this, OtgNotificationBroadcastReceiver.class);
                deletedIntent.setAction("notification_deleted");
                deletedIntent.putExtra("notification_id", id);
                // The notification id as request code keeps one delete PendingIntent per content,
                // and FLAG_CANCEL_CURRENT replaces any earlier one.
                PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, id, deletedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                mBuilder.setDeleteIntent(deletePendingIntent);
            }
        }


        // Running is ongoing and cannot be swiped; paused and complete use big text, and complete
        // auto-cancels on tap.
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
                    // The end date is shown only when rights exist and have one; otherwise, or on
                    // an OtgException, the text without rights is used.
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
                // Other states post with empty text.
                mBuilder.setContentText("");
        }

        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying under the same id updates this content's notification in place.
        notificationManager.notify(id, mBuilder.build());
    }

}
