package com.welvelia.android.alerting;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.welvelia.android.alerting.ip.IpReceiver;
import com.welvelia.android.common.storage.AlertStore;
import com.welvelia.android.network.http.FetchException;
import com.welvelia.android.network.http.RemoteContentLoader;
import com.welvelia.android.network.http.RetryState;

/**
 * This class receives messages pushed by the alert provider.
 */
public abstract class AlertService
        extends Service {

    /**
     * The identifier of the alert notification.
     */
    public static final int NOTIFICATION_ID = AlertService.class.hashCode();

    protected static int pendingRequestCode = 0;

    /**
     * The default small icon for alert notifications.
     */
    protected final int smallIcon;

    /**
     * Default constructor.
     *
     * @param smallIcon the default small icon for alert notifications.
     */
    public AlertService(int smallIcon) {
        super();
        this.smallIcon = smallIcon;
    }

    /**
     * Gets the application title to display in the system notification.
     *
     * @return the application title to display in the system notification.
     */
    protected abstract String getTitle();

    /**
     * Resolves an alert URI to a system URI.
     *
     * @param uri the alert URI.
     * @return the resolved URI.
     */
    protected abstract Uri resolveUri(String uri);

    /**
     * Checks if event alerting is enabled.
     *
     * @param context the context.
     * @return {@code true} if event alerting is enabled, {@code false} otherwise.
     */
    protected abstract boolean isAlertingEnabled(Context context);

    /**
     * Checks if push IP registrations are enabled.
     *
     * @param context the context.
     * @return {@code true} if push IP registrations are enabled, {@code false} otherwise.
     */
    protected abstract boolean isPushIpEnabled(Context context);

    /**
     * Cancels a notification.
     *
     * @param context the application context.
     */
    public static void cancelNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        this.processIntent(intent);
        IpReceiver.completeWakefulIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.processIntent(intent);
        IpReceiver.completeWakefulIntent(intent);
        return START_NOT_STICKY;
    }

    private boolean processIntent(Intent intent) {
        boolean processed = false;
        if (this.isAlertingEnabled(this)) {
            boolean validFormat =
                    (intent.hasExtra("com.welvelia.android.applicationmanager.alert.id") &&
                            (
                                    intent.hasExtra("com.welvelia.android.applicationmanager.alert.message") ||
                                            intent.hasExtra("com.welvelia.android.applicationmanager.alert.remote_url")
                            ) &&
                            intent.hasExtra("com.welvelia.android.applicationmanager.alert.uri"));

            if (validFormat) {
                final String id = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.id");
                String message = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.message");
                final String remoteUrl = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.remote_url");
                final String uri = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.uri");
                final Bundle extras = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.extras");
                final String sound = intent.getStringExtra("com.welvelia.android.applicationmanager.alert.sound");
                final long endTime = intent.getLongExtra("com.welvelia.android.applicationmanager.alert.end_time", 0);

                boolean pushIp = intent.getBooleanExtra("com.welvelia.android.applicationmanager.alert.push_ip", false) && this.isPushIpEnabled(this);
                if (!pushIp) {
                    // if the alert has already been received, do not show it again
                    if (this.getSharedPreferences("com.welvelia.android.applicationmanager.prefs.alerting.processed", Context.MODE_PRIVATE).contains(id)) {
                        return true;
                    }

                    if (message == null && remoteUrl != null) {
                        // download message content in a background thread
                        new Thread() {
                            @Override
                            public void run() {
                                String message = null;
                                // download message content
                                RemoteContentLoader rcl = new RemoteContentLoader(AlertService.this);
                                RetryState state = new RetryState();
                                try {
                                    message = rcl.load(remoteUrl, state);
                                    if (message == null || message.equals("") || !message.startsWith("{")) {
                                        // retry once
                                        state.nextAttempt();
                                        message = rcl.load(remoteUrl, state);
                                        if (message != null && !message.equals("") && message.startsWith("{")) {
                                            AlertContent accRsp = new AlertContent(message.trim());
                                            String content = accRsp.getMessage();
                                            AlertService.this.showAlert(id, content, uri, extras, sound, endTime);
                                        }
                                    } else {
                                        AlertContent accRsp = new AlertContent(message.trim());
                                        String content = accRsp.getMessage();
                                        AlertService.this.showAlert(id, content, uri, extras, sound, endTime);
                                    }
                                } catch (FetchException e) {
                                } catch (AlertContentException e) {
                                }
                            }
                        }.start();
                    } else {
                        this.showAlert(id, message, uri, extras, sound, endTime);
                    }
                }
                processed = true;
            }
        }
        return processed;
    }

    /**
     * Show an alert in an activity or in a system notification.
     *
     * @param id the alert identifier
     * @param message the alert message.
     * @param uri the alert URI.
     * @param extras the alert extras.
     * @param sound the alert sound.
     * @param endTime the alert end time.
     */
    protected final void showAlert(String id, String message, String uri, Bundle extras, String sound, long endTime) {
        // record when this alert was processed
        AlertStore.putLong(this, id, System.currentTimeMillis());

        // show alert as dialog
        Intent dialog = new Intent("com.welvelia.android.applicationmanager.ALERT_DIALOG");
        dialog.setData(Uri.parse(uri));
        dialog.putExtra("com.welvelia.android.applicationmanager.alert.id", id);
        dialog.putExtra("com.welvelia.android.applicationmanager.alert.message", message);
        dialog.putExtra("com.welvelia.android.applicationmanager.alert.uri", uri);
        dialog.putExtra("com.welvelia.android.applicationmanager.alert.extras", extras);
        dialog.putExtra("com.welvelia.android.applicationmanager.alert.end_time", endTime);
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(dialog);

        // prepare action triggered on user action
        Intent launchAction = new Intent(Intent.ACTION_VIEW);
        launchAction.setData(this.resolveUri(uri));
        launchAction.putExtra("com.welvelia.android.applicationmanager.alert.id", id);
        if (extras != null) {
            launchAction.putExtras(extras);
        }
        int requestCode;
        synchronized (AlertService.class) {
            requestCode = pendingRequestCode++;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, launchAction, 0);

        // prepare notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setSmallIcon(this.smallIcon);
        builder.setTicker(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        int defaults = NotificationCompat.DEFAULT_VIBRATE;
        if (sound != null) {
            Uri soundUri = this.resolveUri(sound);
            if (soundUri != null) {
                builder.setSound(soundUri);
            } else {
                defaults |= NotificationCompat.DEFAULT_SOUND;
            }
        }
        builder.setDefaults(defaults);
        builder.setContentTitle(this.getTitle());
        builder.setContentText(message);
        builder.setContentIntent(pendingIntent);

        // display notification
        NotificationManager nm = (NotificationManager) this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        nm.notify(NOTIFICATION_ID, builder.build());
    }
}
