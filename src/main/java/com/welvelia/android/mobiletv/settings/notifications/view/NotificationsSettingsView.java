/*
 * Notifications settings screen with a master switch and a radio group choosing between basic
 * notifications and alerts from a single channel. showChannels sets the widgets' state and
 * installs listeners that turn user changes into NotificationsSettingsListener calls, and release
 * removes those listeners. Only lists of zero or one channel are rendered; with two or more
 * channels showChannels changes nothing.
 */
package com.welvelia.android.mobiletv.settings.notifications.view;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.SFRRadioButton;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.tv.root.MainView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Screen contents displayed when using the "Notifications" folder in the <em>Settings</em> screen of
 * Application
 *
 */
public class NotificationsSettingsView extends LegacyScreen {

    /**
     * Widgets are looked up once in the constructor from the inflated layout.
     */
    private final SFRSwitch switchNotifications;
    private final RadioGroup typeGroup;
    private final SFRRadioButton basicRadio;
    private final SFRRadioButton seaChannelRadio;

    private static final Logger LOG = LoggerFactory.getLogger(NotificationsSettingsView.class);

    /**
     * Listener of the contents
     */
    private NotificationsSettingsListener listener;

    /**
     * Listener interface for the <em>Settings' Notifications</em> view
     */
    public interface NotificationsSettingsListener {
        /**
         * Called when the master switch changes.
         */
        void onNotificationsChanged(boolean isChecked);

        /**
         * Called with true when the channel is chosen or stays chosen while the switch turns on,
         * and with false when basic is chosen or the switch turns off.
         */
        void onChannelChanged(com.welvelia.android.sea.profile.model.Channel channel, boolean isChecked);
    }

    /**
     * Constructor
     *
     * @param activity  Activity context
     * @param inflater  Graphical inflated
     * @param container Root container
     */
    public NotificationsSettingsView(Activity activity, LayoutInflater inflater, ViewGroup container) {
        // The activity must be a MainView to supply the theme helper, or the cast throws.
        super(activity, inflater, container, R.layout.tv_settings_notifications_screen, ((MainView) activity).getThemeHelper());
        switchNotifications = (SFRSwitch) view.findViewById(R.id.tv_settings_notifications_notifications);
        typeGroup = (RadioGroup) view.findViewById(R.id.tv_settings_notifications_2_types);
        basicRadio = (SFRRadioButton) view.findViewById(R.id.tv_settings_notifications_basic_notification);
        seaChannelRadio = (SFRRadioButton) view.findViewById(R.id.tv_settings_notifications_sea_channel_notification);
    }

    /**
     * Set the listener of the view
     *
     * @param listener Listener
     */
    public void setListener(NotificationsSettingsListener listener) {
        this.listener = listener;
    }

    /**
     * Display the notification settings for the given channels
     *
     */
    public void showChannels(boolean isAlertEnabled, List<com.welvelia.android.sea.profile.model.Channel> channels) {
        // Lists of two or more channels skip both branches, leaving the widgets as they were.
        if (channels.size() <= 1) {
            if (channels.size() == 1) {
                final com.welvelia.android.sea.profile.model.Channel channel = channels.get(0);
                seaChannelRadio.setText(channel.description);
                boolean isAlertingEnabled = isAlertEnabled;
                final boolean isSeaAlertingEnabled = channel.subscribed;
                // Notifications show as on when either the global flag or the channel subscription
                // is set; for example, global false and subscribed true gives true with the
                // channel radio selected.
                final boolean isNotificationsChecked = isAlertingEnabled | isSeaAlertingEnabled;
                switchNotifications.setChecked(isNotificationsChecked);
                if (isNotificationsChecked) {
                    basicRadio.setEnabled(true);
                    seaChannelRadio.setEnabled(true);
                    if (isSeaAlertingEnabled) {
                        seaChannelRadio.setChecked(true);
                    } else {
                        basicRadio.setChecked(true);
                    }
                } else {
                    // When off, both radios are disabled and basic is shown as selected.
                    basicRadio.setEnabled(false);
                    basicRadio.setChecked(true);
                    seaChannelRadio.setEnabled(false);
                }
                switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        basicRadio.setEnabled(isChecked);
                        seaChannelRadio.setEnabled(isChecked);
                        if (listener != null) {
                            listener.onNotificationsChanged(isChecked);
                            // The channel follows the switch only while its radio is selected, so
                            // switching off with the channel radio chosen sends
                            // onNotificationsChanged(false) then onChannelChanged(channel, false).
                            if (seaChannelRadio.isChecked()) {
                                listener.onChannelChanged(channel, isChecked);
                            }
                        }
                    }
                });
                typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (listener != null) {
                            // Basic unsubscribes the channel and the channel radio subscribes it.
                            if (checkedId == R.id.tv_settings_notifications_basic_notification) {
                                listener.onChannelChanged(channel, false);
                            } else if (checkedId == R.id.tv_settings_notifications_sea_channel_notification) {
                                listener.onChannelChanged(channel, true);
                            }
                        }
                    }
                });
            } else {
                // With no channels only basic notifications remain, always selected and enabled
                // only while alerting is on.
                seaChannelRadio.setVisibility(View.GONE);
                switchNotifications.setChecked(isAlertEnabled);
                basicRadio.setChecked(true);
                basicRadio.setEnabled(isAlertEnabled);
                switchNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        basicRadio.setEnabled(isChecked);
                        if (listener != null) {
                            listener.onNotificationsChanged(isChecked);
                        }
                    }
                });
            }
        }
    }

    /**
     * The length goes straight to Snackbar.make; the controller passes -1, which is
     * Snackbar.LENGTH_SHORT.
     */
    public void showMessage(CharSequence cs, int length) {
        final Snackbar snackbar = Snackbar.make(view, cs, length);
        // The inset keeps the snackbar clear of the system bars.
        SystemBarPadding.applySnackbarInset(snackbar);
        snackbar.show();
    }

    @Override
    public void release() {
        super.release();
        // Clearing the listener and widget callbacks stops later widget events from reaching the
        // controller after the view is released.
        listener = null;
        switchNotifications.setOnCheckedChangeListener(null);
        typeGroup.setOnCheckedChangeListener(null);
    }


}
