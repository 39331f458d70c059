/*
 * Drives the Notifications settings page: it reports a view event, builds or reuses a
 * NotificationsSettingsView, and shows the global alerting flag together with the channels not
 * marked as hidden. As the view's listener, a switch change writes AlertingSettings, and a channel
 * toggle updates that channel's subscribed flag and submits the whole list on a background
 * AsyncTask when any channel differs from its initiallySubscribed value. After a successful submit
 * the initial flags are aligned with the current ones and a success snackbar is shown; after a
 * failure the view is redrawn. onTitleChanged releases the view so the next build creates a new
 * one.
 */
package com.welvelia.android.mobiletv.settings.notifications;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.alerting2.AlertingSettings;
import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.settings.notifications.view.NotificationsSettingsView;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.controller.SettingsScreenBase;
import com.welvelia.android.util.executor.Executors2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen controller for the 'Notifications' page in Settings Activity
 *
 */
public class NotificationsSettingsController extends SettingsScreenBase implements
    NotificationsSettingsView.NotificationsSettingsListener {

    private static final Logger LOG = LoggerFactory.getLogger(NotificationsSettingsController.class);

    /**
     * Channels shown in the view and submitted to the update API; a null list is shown as an empty
     * one by filterHidden.
     */
    private List<com.welvelia.android.sea.profile.model.Channel> channels;


    /**
     * Constructor
     *
     * @param activity Parent activity
     * @param args     Bundle arguments
     */
    public NotificationsSettingsController(ActivityHost activity, Bundle args) {
        super(activity, args);
    }


    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup viewGroup, String action, Bundle args) {
        // All panel inflation goes through buildView, so the view report and the refresh run every
        // time.
        return buildView(inflater, viewGroup, action, args);
    }

    /**
     * Build or update the <em>Notifications Settings</em> page
     *
     * @param inflater  Graphical inflater
     * @param viewGroup Root (graphical) element for the view
     * @param action    Action identifying the current panel
     * @param args      Bundle arguments for the current panel
     * @return The new view if built, or the old view for the update case
     */
    public NotificationsSettingsView buildView(LayoutInflater inflater, ViewGroup viewGroup, String action, Bundle args) {

        // Report view
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_SETTINGS_NOTIFICATION).build());

        NotificationsSettingsView notificationsSettingsView;

        // Parent actions
        super.inflateScreen(inflater, viewGroup, action, args);

        // Build the view or return the previous one
        if (screen != null) {
            // Reuse the previous instance
            notificationsSettingsView = (NotificationsSettingsView) screen;
        } else {
            notificationsSettingsView = new NotificationsSettingsView(activity, inflater, viewGroup);
            // Kept in screen so later builds, updateView and the task's callback reach this same
            // instance.
            this.screen = notificationsSettingsView;

            // Add listeners
            notificationsSettingsView.setListener(this);
        }

        // Show the "page"
        notificationsSettingsView.showPage(R.string.tv_settings_notifications_title);

        // Update the view
        updateView();

        // On reuse this is the instance created by an earlier build, now refreshed.
        return notificationsSettingsView;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        // release detaches the view's widget listeners; clearing screen makes the next buildView
        // create a fresh view and stops pending callbacks from touching the old one.
        if (screen != null) {
            // Release the previous view
            ((NotificationsSettingsView) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        // The single permission path this settings screen needs.
        return new String[]{
                "/settings/notifications"
        };
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String action, Bundle args) {
        // The page always opens in the outer panel, whatever the action or arguments.
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /**
     * Update the <em>Notifications Settings</em> view
     */
    private void updateView() {
        // Does nothing until a view exists.
        if (screen != null) {
            if(channels != null) {
                for (com.welvelia.android.sea.profile.model.Channel channel : channels) {
                }
            }
            ((NotificationsSettingsView) screen).showChannels(AlertingSettings.isAlertingEnabled(activity), filterHidden(channels));
        }
    }

    /**
     * Keeps channels whose description does not start with "HIDDEN_", tested with
     * StringUtils.startsWithSafe, and returns a new list, empty for a null source; for example
     * "News" and "HIDDEN_test" yield only "News".
     */
    private List<com.welvelia.android.sea.profile.model.Channel> filterHidden(List<com.welvelia.android.sea.profile.model.Channel> channelsSource) {
        List<com.welvelia.android.sea.profile.model.Channel> result = new ArrayList<>();
        if (channelsSource != null) {
            for (com.welvelia.android.sea.profile.model.Channel channel : channelsSource) {
                if (!StringUtils.startsWithSafe(channel.description, "HIDDEN_")) {
                    result.add(channel);
                }
            }
        }
        return result;
    }

    @Override
    public void onNotificationsChanged(boolean isChecked) {
        // Only the locally stored alerting flag changes; no request is sent.
        AlertingSettings.setAlertingEnabled(activity, isChecked);
    }

    @Override
    public void onChannelChanged(com.welvelia.android.sea.profile.model.Channel otherChannel, boolean isChecked) {
        // The channel is changed in place, so the loop below sees the change only when this object
        // is the same one held in channels.
        otherChannel.subscribed = isChecked;
        boolean doSubmit = false;
        // Submit only if at least one channel differs from its last submitted subscription. Once
        // doSubmit is true it stays true. When nothing differs, nothing is sent and the success
        // message is shown directly.
        for (com.welvelia.android.sea.profile.model.Channel channel : channels) {
            // Example: turning channel A from unsubscribed to subscribed makes it differ, so the
            // list is submitted; turning it back before any submit leaves every channel equal to
            // its initial value.
            doSubmit = channel.subscribed == channel.initiallySubscribed ? doSubmit : true;
        }
        if (doSubmit) {
            submitChannels(channels);
        } else {
            ((NotificationsSettingsView) screen).showMessage(activity.getString(R.string.tv_settings_notifications_channels_submit_success), -1);
        }
    }

    /**
     * Sends the complete list, not only the changed channels, and applies the outcome on the main
     * thread.
     */
    private void submitChannels(final List<com.welvelia.android.sea.profile.model.Channel> selected) {
        AsyncTask<Void, Void, List<com.welvelia.android.sea.profile.model.Channel>> task = new AsyncTask<Void, Void, List<com.welvelia.android.sea.profile.model.Channel>>() {
            @Override
            protected List<com.welvelia.android.sea.profile.model.Channel> doInBackground(Void... params) {
                try {
                    // A non-null result means success: it requires updateChannelsWith to return
                    // true and an update result to be present.
                    if (((SFRTvApplication) app).getUpdateApi().updateChannelsWith(((SFRTvApplication) app).getTrackingClient(), selected) && ((SFRTvApplication) app).getUpdateApi().getUpdateResult() != null) {
                        return ((SFRTvApplication) app).getUpdateApi().getUpdateResult().channels;
                    }
                } catch (final Exception ex) {
                    // Any exception is logged and treated as a failure by returning null.
                    LOG.error("Channel update failed", ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<com.welvelia.android.sea.profile.model.Channel> channels) {
                // Runs on the main thread, where touching the view is allowed.
                applyChannels(channels);
            }

            // A null list means the submit failed; any other list means it succeeded.
            protected void applyChannels(List<com.welvelia.android.sea.profile.model.Channel> profiles) {
                if (profiles != null) {
                    for (com.welvelia.android.sea.profile.model.Channel channel : selected) {
                        // After success the submitted state becomes the new baseline, so toggling
                        // a channel back later counts as a change to submit.
                        channel.initiallySubscribed = channel.subscribed;
                    }
                }
                // The page may have been released while the request ran, in which case nothing is
                // shown.
                if (screen != null) {
                    if (profiles == null) {
                        // On failure the view is redrawn from the current channel objects.
                        updateView();
                    } else {
                        ((NotificationsSettingsView) screen).showMessage(activity.getString(R.string.tv_settings_notifications_channels_submit_success), -1);
                    }
                }
            }
        };
        // Runs on Executors2.defaultExecutor rather than on AsyncTask's own executor.
        task.executeOnExecutor(Executors2.defaultExecutor);
    }
}
