/*
 * Settings screen with one switch that enables or disables a bandwidth test and reports user
 * changes to a BandwidthTestListener. The switch callback is attached only in setTestEnabled, so
 * until that call no change is reported.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;

public class BandwidthTestScreen extends LegacyScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BandwidthTestScreen.class);

    private BandwidthTestListener listener;
    private final SFRSwitch bandwidthSwitch = (SFRSwitch) view.findViewById(R.id.tv_settings_bandwidth_test_enabled);

    public BandwidthTestScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent) {
        super(activity, inflater, parent, R.layout.tv_settings_bandwidth_test_screen, ((MainView)activity).getThemeHelper());
    }

    public void setTestEnabled(boolean enabled) {
        // The stored value is applied before the callback is attached, so it is not reported back
        // as a change. Each call replaces the previous callback with a new one.
        bandwidthSwitch.setChecked(enabled);
        bandwidthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Toggles made while no listener is set are dropped, not queued.
                if(listener != null) {
                    listener.onTestEnabledChanged(isChecked);
                }
            }
        });

    }

    public void setListener(BandwidthTestListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        super.release();
        listener = null;
        bandwidthSwitch.setOnCheckedChangeListener(null);
    }

    public interface BandwidthTestListener {
        void onTestEnabledChanged(boolean checked);
    }
}
