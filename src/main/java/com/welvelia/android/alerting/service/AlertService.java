package com.welvelia.android.alerting.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.welvelia.android.alerting.R;
import com.welvelia.android.alerting.RegistrationPrefs;
import com.welvelia.android.alerting.intent.AlertServiceLocator;
import com.welvelia.android.alerting.push.PushMessage;
import com.welvelia.android.alerting.network.PageFetcher;
import com.welvelia.android.imageloader.AbstractImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.imageloader.api.ImageTarget;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.api.TagTarget;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.session.SessionTracker;
import com.welvelia.android.sea.update.UpdateApi;
import com.welvelia.android.util.logger.LogSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

/**
 * Service specialization for handling push messages
 */
public abstract class AlertService<Alert extends PushMessage> extends IntentService {

    private static final Logger LOG = LoggerFactory.getLogger(AlertService.class);

    /**
     * Fallback notification id, used when an alert has neither a usable subtitle nor a summary.
     */
    public static final int NOTIFICATION_ID = AlertService.class.hashCode();

    /**
     * Keeps in-flight image targets referenced until their callback runs. Each target removes
     * itself from this list in either callback.
     */
    protected final ArrayList<ImageTarget> pendingImages = new ArrayList<>();

    protected final int smallIconRes;

    /**
     * Public constructor
     * @param smallIconRes small icon to display into notifications
     */
    public AlertService(final int smallIconRes) {
        // Name of the IntentService worker thread.
        super("AS");
        this.smallIconRes = smallIconRes;
    }

    /**
     * Handle intents
     * @param intent intent sent
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Every action other than the two alert actions triggers registration, and so does a null
        // action.
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.welvelia.android.alerting.ALERT":
                {
                    final Bundle data = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
                    final Alert alert = createAlert(data);
                    processAlert(alert);
                    break;
                }
                case "com.welvelia.android.alerting.ALERT_CALLBACK":
                {
                    final String source = intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source");
                    final String callbackAction = intent.getStringExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action");
                    final Bundle data = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
                    final Alert alert = createAlert(data);
                    handleCallback(source, callbackAction, alert);
                    break;
                }
                default:
                    registerDevice();
                    break;
            }
        } else {
            registerDevice();
        }
        // Releases the wake lock taken when the intent was started by a WakefulBroadcastReceiver.
        // It must stay after the handling so the device stays awake until the work is done.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Create a new alert from data
     * @param data alert data
     * @return an alert instance
     */
    protected abstract Alert createAlert(final Bundle data);

    /**
     * Parse an Uri from a String
     * @param value string to parse
     * @return parsed URI
     */
    protected abstract Uri parseUri(final String value);

    /**
     * Get the default title that can be used for alerts without any title
     * @return default title
     */
    protected abstract String getDefaultTitle();

    /**
     * @param context Android context
     * @return <code>true</code> if message push is enabled
     */
    protected abstract boolean isAlertingEnabled(final Context context);

    /**
     * @param context Android context
     * @return <code>true</code> if the host application is in background
     */
    protected abstract boolean isInBackground(final Context context);

    /**
     * @param context Android context
     * @return <code>true</code> if the app is visible
     */
    protected abstract boolean isAppVisible(final Context context);

    /**
     * @param context android context
     * @return a stats reporter implementation
     */
    protected abstract SessionTracker getStatsReporter(final Context context);

    /**
     * @param context android context
     * @return a preferences helper implementation
     */
    protected abstract UpdateApi getPreferencesHelper(final Context context);

    /**
     * Register this device for GCM pushs
     */
    protected void registerDevice() {
        // Any exception while fetching or storing the token marks registration as not sent and
        // clears the stored push token.
        try {
            final InstanceID instanceID = InstanceID.getInstance(this);
            final String senderId = RegistrationPrefs.getRegSenderId(this);
            final String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (storeToken(token)) {
                RegistrationPrefs.setRegSent(this, true);
            } else {
                RegistrationPrefs.setRegSent(this, false);
            }
        } catch (final Exception ignore) {
            RegistrationPrefs.setRegSent(this, false);
            StaticStoreFactory.getInstance().getStorePreferencesHelper().clearGcmToken(this);
        }
        // This local broadcast is sent on success and on failure, so listeners always learn that
        // the attempt ended.
        final Intent bcst = new Intent("alert.registration.complete");
        final LocalBroadcastManager bcst_manager = LocalBroadcastManager.getInstance(this);
        bcst_manager.sendBroadcast(bcst);
    }

    /**
     * Handle a received alert
     * @param alert alert pushed
     * @return <code>true</code>
     */
    protected boolean processAlert(final Alert alert) {
        final int displayType = alert.getNotificationType();
        getStatsReporter(this).trackEvent(getString(R.string.stat_type_ip_push),
                getString(R.string.stat_key_push_received),
                getString(R.string.stat_key_push_received_value, alert.getCampaignIdOrEmpty()));
        // Receipt is reported before filtering. Type 0 alerts skip the enabled and background
        // checks and are always dispatched.
        if (displayType != 0) {
            if (!isAlertingEnabled(this) || isInBackground(this)) {
                // Drop alert
                return true;
            }
        }
        // Dispatch the alert
        dispatchAlert(alert);
        return true;
    }

    /**
     * Handle the callback from a local received intent
     * @param action specific action for this callback or <code>null</code> to reopen the app main activity
     * @param alert alert pushed
     */
    protected void handleCallback(final String callbackSource, final String action, final Alert alert) {
        boolean closeNotification = true;
        // Report about this callback
        getStatsReporter(this).trackEvent(getString(R.string.stat_type_ip_push),
                getString(R.string.stat_key_push_action),
                getString(R.string.stat_key_push_action_value, alert.getCampaignIdOrEmpty(), callbackSource, action));
        if (action != null) {
            // Check for well-known actions
            closeNotification = handleAction(callbackSource, alert, action);
        } else {
            // Bring up the host application
            final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (final ActivityNotFoundException ignore) {
                    // Just ignore
                }
            }
        }
        if (closeNotification) {
            // Close the notification
            cancelNotification(this, alert);
        }
        // Report this event
        getStatsReporter(this).sendPending();
        getStatsReporter(this).sendPending();
    }

    /**
     * Called during <code>onHandleIntent()</code>
     * @param token GCM token to store
     * @return <code>true</code> if the token has been stored with success
     */
    protected boolean storeToken(final String token) {
        // The token is stored even when it is null or empty, overwriting the previous one.
        // updateAll runs only for a non-empty token.
        StaticStoreFactory
                .getInstance()
                .getStorePreferencesHelper()
                .setGcmToken(this, token);
        if (!TextUtils.isEmpty(token)) {
            final UpdateApi updater = getPreferencesHelper(this);
            return updater.updateAll();
        }
        return false;
    }

    /**
     * Dispatch incoming alert
     * @param alert alert received
     */
    protected void dispatchAlert(final Alert alert) {
        final int displayType;
        // The foreground type applies while the app is visible, otherwise the notification type.
        // The chosen type is also reported in the stats.
        if (isAppVisible(this)) {
            displayType = alert.getForegroundType();
        } else {
            displayType = alert.getNotificationType();
        }
        // Send stats
        getStatsReporter(this).trackEvent(getString(R.string.stat_type_ip_push),
                getString(R.string.stat_key_push_target),
                getString(R.string.stat_key_push_target_value, alert.getCampaignIdOrEmpty(), PushMessage.typeToString(displayType)));
        // Detect the way to display the alert
        if (isAlertingEnabled(this) || displayType == 0) {
            switch (displayType) {
                case 0:
                    // Don't display anything
                    logAlert(alert);
                    break;
                case 1:
                    // Post a new notification
                    notifyWithImage(alert, false);
                    break;
                case 2:
                    // Visible app on Lollipop or upper: heads-up notification only
                    if (isAppVisible(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        notifyWithImage(alert, true);
                        break;
                    }
                    notifyWithImage(alert, false);
                    // Display the dialog
                    showDialog(alert);
                    break;
                case 3:
                    // Display a new notification
                    notifyWithImage(alert, false);
                    // Display an overlay
                    showWebView(alert);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Bring the dialog up
     * @param alert alert pushed
     */
    protected void showDialog(final Alert alert) {
        // The dialog is shown only for alerts that have a default action URL.
        if (alert.getDefaultActionUrl() != null) {
            try {
                // Create the intent
                final Intent dialog = new Intent("com.welvelia.android.applicationmanager.ALERT_DIALOG");
                dialog.setPackage(getPackageName());
                dialog.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.mergeInto(null));
                // Together with NEW_TASK, CLEAR_TASK clears any existing task of the target
                // activity before it starts.
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(dialog);
            } catch (final ActivityNotFoundException ignore) {
                // Just ignore
            }
        }
    }

    /**
     * Bring the web view up
     * @param alert alert pushed
     */
    protected void showWebView(final Alert alert) {
        final String url = alert.getWebviewUrl();
        if (url != null) {
            //  fetch the html page if running on Jelly Bean 4.2 or upper
            final String page;
            // fetchPage is a blocking network call and runs here on the worker thread. On older
            // releases, or when the fetch fails, the page extra is null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                page = new PageFetcher(this).fetchPage(url);
            } else {
                page = null;
            }
            // Create the intent
            final Intent web = new Intent("com.welvelia.android.applicationmanager.WEBVIEW");
            web.setPackage(getPackageName());
            web.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.mergeInto(null));
            web.putExtra("com.welvelia.android.applicationmanager.alert.webview.data", page);
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            try {
                startActivity(web);
            } catch (final ActivityNotFoundException ignore) {
                // Just ignore
            }
        }
    }

    /**
     * Load the image and call {@link #notifyWithBigPicture}
     * @param alert alert to display
     */
    protected void notifyWithImage(final Alert alert, final boolean heads_up) {
        // Two loading stages: the icon becomes the large icon, then notifyWithBigPicture loads the
        // big picture. An empty icon URL skips straight to the second stage.
        final String imageUrl = alert.getIconUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            notifyWithBigPicture(alert, null, heads_up);
        } else {
            final ImageTarget target = new TagTarget() {
                @Override
                public void onResourceReady(final Bitmap resource, final LoadSource from) {
                    notifyWithBigPicture(alert, resource, heads_up);
                    pendingImages.remove(this);
                }

                @Override
                public void onPlaceholder(final Drawable placeholder) {
                    notifyWithBigPicture(alert, null, heads_up);
                    pendingImages.remove(this);
                }
            };
            pendingImages.add(target);
            ImageLoaderFactory
                    .getInstance(this)
                    .load(imageUrl)
                    .intoTarget(target);
        }
    }

    /**
     * Load the image and call {@link #buildNotification}
     * @param alert alert to display
     * @param largeIcon large icon already loaded (can be <code>null</code>)
     */
    protected void notifyWithBigPicture(final Alert alert, final Bitmap largeIcon, final boolean heads_up) {
        final String imageUrl = alert.getImageUrl();
        // Only null skips loading here. An empty big-picture URL is still passed to the loader.
        if (imageUrl == null) {
            buildNotification(alert, largeIcon, null, heads_up);
        } else {
            final ImageTarget target = new TagTarget() {
                @Override
                public void onResourceReady(final Bitmap resource, final LoadSource from) {
                    pendingImages.remove(this);
                    buildNotification(alert, largeIcon, resource, heads_up);
                }

                @Override
                public void onPlaceholder(final Drawable placeholder) {
                    pendingImages.remove(this);
                    buildNotification(alert, largeIcon, null, heads_up);
                }
            };
            pendingImages.add(target);
            final AbstractImageLoader factory = ImageLoaderFactory.getInstance(this);
            factory.load(imageUrl).intoTarget(target);
        }
    }

    /**
     * Create and post a notification with all data
     * @param alert pushed alert
     * @param largeIcon eventual large icon
     * @param bigPicture eventual big picture
     */
    protected void buildNotification(final Alert alert, final Bitmap largeIcon, final Bitmap bigPicture,
                                     final boolean heads_up) {
        // Extract common data
        String title = alert.getTitle();
        // A null or empty title falls back to getDefaultTitle().
        if (TextUtils.isEmpty(title)) {
            title = getDefaultTitle();
        }
        // Create the notification builder
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        // Set information
        builder.setVisibility(alert.getVisibilityLevel());
        builder.setSmallIcon(smallIconRes);
        builder.setTicker(alert.getBodyText());
        builder.setWhen(System.currentTimeMillis());
        // Tapping the notification dismisses it.
        builder.setAutoCancel(true);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle(title);
        builder.setContentText(alert.getBodyText());
        if (heads_up) {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }
        if (bigPicture != null) {
            final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
            style.bigPicture(bigPicture);
            style.setBigContentTitle(title);
            style.setSummaryText(alert.getBodyText());
            builder.setStyle(style);
        } else {
            final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(title);
            style.bigText(alert.getBodyText());
            builder.setStyle(style);
        }
        // Add actions
        addAction(builder, alert, alert.getButton3Label(), alert.getButton3Icon(), alert.getButton3ActionUrl());
        addAction(builder, alert, alert.getButton2Label(), alert.getButton2Icon(), alert.getButton2ActionUrl());
        addAction(builder, alert, alert.getButton1Label(), alert.getButton1Icon(), alert.getButton1ActionUrl());
        // Set notification sound
        int defaults;
        // Sound rules. No sound field gives vibration only. A sound that parseUri cannot read
        // gives the default sound plus vibration. A parsed URI gives that sound plus vibration.
        if (alert.getSound() != null) {
            final Uri uri = parseUri(alert.getSound());
            if (uri == null) {
                defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            } else {
                builder.setSound(uri);
                defaults = Notification.DEFAULT_VIBRATE;
            }
        } else {
            defaults = Notification.DEFAULT_VIBRATE;
        }
        builder.setDefaults(defaults);
        // Set deleteIntent
        final PendingIntent deleteIntent = createPendingIntent(PushMessage.hashOf(alert, PushMessage.typeToString(1), "/_delete"), alert, alert.withActionPath("/_delete"));
        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }
        // Set contentIntent
        final PendingIntent pendingIntent = createPendingIntent(PushMessage.hashOf(alert, PushMessage.typeToString(1), alert.getDefaultActionUrl()), alert, alert.getDefaultActionUrl());
        // Without a content intent the failure is reported, but the notification is still posted.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        } else {
            getStatsReporter(this).trackError(getString(R.string.stat_key_push_error),
                    getString(R.string.stat_key_push_error_value_intent, alert.getCampaignIdOrEmpty(), alert.getDefaultActionUrl()));
        }
        // Post the notification
        postNotification(alert, builder);
    }

    /**
     * Post the notification
     * @param alert original alert
     * @param builder notification builder to use
     */
    protected void postNotification(final Alert alert, final NotificationCompat.Builder builder) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // Generate the notification
        final Notification notification = builder.build();
        if (TextUtils.isEmpty(alert.getBodyText())) {
            notification.tickerText = alert.getBodyText();
        }
        // Post it
        manager.notify(getNotificationTag(alert), notification);
    }

    /**
     * Cancel the notification for the given alert
     * @param context Android context
     * @param alert original alert
     */
    public void cancelNotification(final Context context, final Alert alert) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(getNotificationTag(alert));
    }

    /**
     * @param alert original alert
     * @return notification tag from alert
     */
    protected int getNotificationTag(final Alert alert) {
        // Collapse key: the subtitle, unless it is null or "do_not_collapse". Then the summary is
        // used, and if that is null too, NOTIFICATION_ID.
        String tag = alert.getSubtitle();
        if (tag == null || tag.equals("do_not_collapse")) {
            tag = alert.getSummary();
        }
        return tag != null ? tag.hashCode() : NOTIFICATION_ID;
    }

    /**
     * Cancel the default notification of the given context
     * @param context Android context
     */
    @Deprecated
    public static void cancelDefaultNotification(final Context context) {
        final NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        manager.cancel(NOTIFICATION_ID);
    }

    /**
     * Append an action to a notification
     * @param builder notification builder
     * @param alert original alert
     * @param label button label (can be <code>null</code>)
     * @param icon button icon or <code>null</code> to use default.
     * @param actionUrl action to trigger when clicked
     */
    protected void addAction(final NotificationCompat.Builder builder, final Alert alert,
                             final String label, final String icon, final String actionUrl) {
        // Close and delete actions never get a button.
        if (actionUrl != null
                && PushMessage.extractPathSuffix(actionUrl, "/_close") == null
                && PushMessage.extractPathSuffix(actionUrl, "/_delete") == null) {
            // Resolve the icon resource
            int icon_id = 0;
            if (icon != null) {
                // getIdentifier returns 0 when no drawable has that name.
                icon_id = getResources().getIdentifier(icon, "drawable", getPackageName());
            }
            // A button needs a resolved icon or a non-empty label. A missing label becomes "" and
            // a missing icon becomes the default action icon.
            if (icon_id != 0 || !TextUtils.isEmpty(label)) {
                if (icon_id == 0) {
                    icon_id = R.drawable.alerting_action_icon;
                }
                final PendingIntent pendingIntent = createPendingIntent(PushMessage.hashOf(alert, PushMessage.typeToString(1), actionUrl), alert, actionUrl);
                if (pendingIntent != null) {
                    builder.addAction(icon_id, label != null ? label : "", pendingIntent);
                } else {
                    getStatsReporter(this).trackError(getString(R.string.stat_key_push_error),
                            getString(R.string.stat_key_push_error_value_intent, alert.getCampaignIdOrEmpty(), actionUrl));
                }
            }
        }
    }

    /**
     * Create a {@link android.app.PendingIntent} for the given action
     * @param requestCode unique request code for the returned PendingIntent
     * @param alert original alert
     * @param actionUrl action path to use
     * @return a new pending callback intent to trigger when the notification is clicked
     *         or <code>null</code> if unable to create it
     */
    protected PendingIntent createPendingIntent(final int requestCode, final Alert alert, final String actionUrl) {
        PendingIntent pendingIntent = null;
        // Create a new intent
        final Intent action = AlertServiceLocator.findAlertIntent(AlertService.this);
        if (action != null) {
            action.setAction("com.welvelia.android.alerting.ALERT_CALLBACK");
            action.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.mergeInto(null));
            action.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.action", actionUrl);
            // Marks the callback as coming from a notification. handleAction uses this to decide
            // on "/_delete".
            action.putExtra("com.welvelia.android.alerting.ALERT_CALLBACK.source", PushMessage.typeToString(1));
            // Create the corresponding PendingIntent
            pendingIntent = PendingIntent.getService(AlertService.this,
                    requestCode,
                    action,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Log an alert that is headless
     * @param alert alert to log
     */
    protected void logAlert(final Alert alert) {
        LogSupport.canSendLogs(this, alert.getDefaultActionUrl());
    }

    /**
     * Execute an action
     * @param action action to execute
     * @param alert source alert
     * @return <code>true</code> to close the notification, <code>false</code> to let it intact.
     */
    protected boolean handleAction(final String source, final Alert alert, final String action) {
        boolean closeNotification = false;
        // Order of checks: close, delete, openapp, openbrowser, openplayer, launchintent, and
        // finally openUrl with the whole action.
        if (PushMessage.extractPathSuffix(action, "/_close") == null) {
            if (PushMessage.extractPathSuffix(action, "/_delete") != null) {
                // Close only when this action doesn't come from a notification
                if (source == null || !source.equals(PushMessage.typeToString(1))) {
                    closeNotification = true;
                }
            } else {
                String url;
                // Open app
                url = PushMessage.extractPathSuffix(action, "/_openapp/");
                if (url != null) {
                    openApp(url);
                    closeNotification = true;
                } else {
                    // Open webpage in browser
                    url = PushMessage.extractPathSuffix(action, "/_openbrowser/");
                    if (url != null) {
                        final Uri uri = Uri.parse(url);
                        final String scheme = uri.getScheme();
                        // Browser targets must be http or https. Any other scheme is dropped, and
                        // the player and launch-intent paths are tried next.
                        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
                            url = null;
                        }
                    }
                    if (url == null) {
                        // Open audio player
                        url = PushMessage.extractPathSuffix(action, "/_openplayer/");
                    }
                    if (url == null) {
                        // Launch intent
                        url = PushMessage.extractPathSuffix(action, "/_launchintent/");
                    }
                    if (url != null) {
                        // Open this url
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (final ActivityNotFoundException ignore) {
                            // No activity for displaying this url
                        }
                        // The notification closes even when no activity could handle the URL.
                        closeNotification = true;
                    } else {
                        closeNotification = openUrl(alert, action);
                    }
                }
            }
        }
        return closeNotification;
    }

    /**
     * Open an URL.
     * @param alert origin alert
     * @param url URL to open
     * @return <code>true</code>
     */
    protected boolean openUrl(final Alert alert, final String url) {
        // Open that url
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The alert data travels with the view intent.
        intent.putExtra("com.welvelia.android.applicationmanager.alert.data", alert.mergeInto(null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException ignore) {
            // Just ignore
        }
        return true;
    }

    /**
     * Open an app by its package name.
     * @param application application to start
     * @return <code>true</code> if the app has been open or the market
     *         if used to show the application to install
     */
    protected boolean openApp(final String application) {
        boolean result;
        // Try to open the application
        final Intent launch = getPackageManager().getLaunchIntentForPackage(application);
        if (launch != null) {
            try {
                // Try to open it
                launch.putExtra("com.welvelia.android.applicationmanager.trigger.method.from_alert", getPackageName());
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
                result = true;
            } catch (final ActivityNotFoundException e) {
                result = false;
            }
        } else {
            result = false;
        }
        // Try to redirect to the market
        if (!result) {
            // The market URL comes from a string resource formatted with the package name.
            final Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.alerting_openapp_market, application)));
            try {
                redirect.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(redirect);
                // A market redirect is reported only when the redirect activity actually started.
                getStatsReporter(this).downloadApp(application);
                result = true;
            } catch (final ActivityNotFoundException e) {
                result = false;
            }
        }
        return result;
    }
}
