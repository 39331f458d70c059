/*
 * Binds notification settings to controls. The master switch reflects and writes the global
 * alerting flag, and the basic alert box drives the master switch. Turning the master on or off
 * enables or disables every box. setChannels builds one checkbox per channel, skipping keywords
 * that start with TECH_. Each box writes its state into the tagged Channel and notifies the
 * ChangeListener. syncChecks resets the boxes to each channel's initial subscription.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.welvelia.android.alerting2.AlertingSettings;
import com.welvelia.android.sea.profile.model.Channel;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationScreen extends BaseScreen {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationScreen.class);

    protected final LayoutInflater inflater;
    protected final Context context;
    final ViewGroup channelContainer;
    protected final SwitchCompat masterSwitch;

    /**
     * Holds only the channel boxes built by the latest setChannels call. The master switch walks
     * this list to enable or disable them.
     */
    final ArrayList<CheckBox> channelBoxes = new ArrayList<>();

    protected final CheckBox basicAlertBox;

    /**
     * Interface d'écoute de changement de check des chaînes
     */
    public interface ChangeListener {
        void onChange();
    }

    protected ChangeListener listener = null;

    public NotificationScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        super(activity, inflater, parent, R.layout.theme_notification_screen, presenter);
        this.inflater = inflater;
        context = parent.getContext();

        masterSwitch = (SwitchCompat) view.findViewById(R.id.theme_notification_switch);
        // Set before the listener is attached, so the initial state is not written back or
        // propagated.
        masterSwitch.setChecked(AlertingSettings.isAlertingEnabled(context));
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists the new state first, then enables or disables every box. Turning the
                // master off leaves the basic box checked but disabled.
                AlertingSettings.setAlertingEnabled(context, isChecked);
                basicAlertBox.setEnabled(isChecked);
                for (CheckBox box : channelBoxes) {
                    box.setEnabled(isChecked);
                }
                // Here isChecked is true, so the basic box is checked too. CompoundButton only
                // fires listeners on a real change, so the basic box and the master stop echoing
                // each other after one round.
                if (isChecked) {
                    basicAlertBox.setChecked(masterSwitch.isChecked());
                }
            }
        });

        basicAlertBox = (CheckBox) view.findViewById(R.id.theme_notification_basic_alert_checkbox);
        basicAlertBox.setChecked(AlertingSettings.isAlertingEnabled(context));
        basicAlertBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking the basic box unchecks the master, which in turn disables the basic
                // box and all channel boxes.
                masterSwitch.setChecked(isChecked);
            }
        });

        channelContainer = (ViewGroup) view.findViewById(R.id.theme_notification_channel_layout);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Always clears earlier boxes first. A null or empty list leaves the container empty.
     */
    public void setChannels(List<Channel> channels) {
        //clear previous channels
        channelContainer.removeAllViews();
        channelBoxes.clear();

        if (channels != null && channels.size() > 0) {
            for (final Channel channel : channels) {
                // skip Tech alerts
                if (channel.keyword != null && channel.keyword.startsWith("TECH_")) {
                    continue;
                }
                final CheckBox box = (CheckBox) inflater.inflate(R.layout.theme_notification_channel, channelContainer, false);
                channelContainer.addView(box);
                // Checked before the listener is attached, so building the list does not fire
                // onChange. New boxes are enabled only while the master switch is on.
                box.setChecked(channel.subscribed);
                box.setEnabled(masterSwitch.isChecked());
                box.setTag(channel);
                box.setText(channel.description);
                channelBoxes.add(box);

                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Writes the new state straight into the caller's Channel object found
                        // through the tag.
                        Channel c = (Channel) buttonView.getTag();
                        if (c != null) {
                            c.subscribed = isChecked;
                        }
                        if (listener != null) {
                            listener.onChange();
                        }
                    }
                });
            }
        }
    }

    /**
     * setChecked fires a box's listener when its state differs. This writes initiallySubscribed
     * back into subscribed and calls onChange once per changed box.
     */
    public void syncChecks() {
        if (channelBoxes != null) {
            for (CheckBox box : channelBoxes) {
                Channel c = (Channel) box.getTag();
                if (c != null) {
                    box.setChecked(c.initiallySubscribed);
                }
            }
        }
    }

    @Override
    public void release() {
        // The base release leaves the passed-in presenter alone.
        super.release();
    }
}
