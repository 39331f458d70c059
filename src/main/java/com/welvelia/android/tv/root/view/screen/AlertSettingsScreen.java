/*
 * Settings screen that lets the user choose how far ahead an alert fires, as one of four radio
 * buttons, and reports the choice in minutes. The group's check-change callback maps the checked
 * button id to 5, 15, 30 or 60 and hands it to the registered AlertAdvanceListener.
 * setAlertAdvance goes the other way, checking the button for a stored minute value. Nothing is
 * reported until setListener is called, and release detaches both the group callback and the
 * listener.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;

public class AlertSettingsScreen extends LegacyScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AlertSettingsScreen.class);

    /**
     * These initializers run after the superclass constructor, so they read the inherited view
     * only after it has been set up from the layout passed there.
     */
    private final RadioGroup alertGroup = (RadioGroup) view.findViewById(R.id.tv_settings_alert_advance);
    private final RadioButton fiveMinButton = (RadioButton) view.findViewById(R.id.tv_settings_alert_5mn_before);
    private final RadioButton fifteenMinButton = (RadioButton) view.findViewById(R.id.tv_settings_alert_15mn_before);
    private final RadioButton thirtyMinButton = (RadioButton) view.findViewById(R.id.tv_settings_alert_30mn_before);
    private final RadioButton oneHourButton = (RadioButton) view.findViewById(R.id.tv_settings_alert_1h_before);

    private AlertAdvanceListener listener;

    public AlertSettingsScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent) {
        super(activity, inflater, parent, R.layout.tv_settings_alert_screen, ((MainView)activity).getThemeHelper());

        alertGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group, final int checkedId) {
                if(listener != null) {
                    // An id other than the four known buttons, such as -1 when the group is
                    // cleared, is reported as -1.
                    int minutes = -1;
                    if (checkedId == R.id.tv_settings_alert_5mn_before) {
                        minutes = 5;
                    } else if (checkedId == R.id.tv_settings_alert_15mn_before) {
                        minutes = 15;
                    } else if (checkedId == R.id.tv_settings_alert_30mn_before) {
                        minutes = 30;
                    } else if (checkedId == R.id.tv_settings_alert_1h_before) {
                        minutes = 60;
                    }
                    listener.onAlertAdvanceChanged(minutes);
                }
            }
        });
    }

    /**
     * Checking a button that is not already checked fires the group's callback, so an attached
     * listener hears the value back. Any value other than 5, 15, 30 or 60 falls back to the
     * 15-minute button; for example, 45 checks 15.
     */
    public void setAlertAdvance(int minutesBefore) {
        switch (minutesBefore) {
            case 5:
                fiveMinButton.setChecked(true);
                break;

            case 15:
                fifteenMinButton.setChecked(true);
                break;

            case 30:
                thirtyMinButton.setChecked(true);
                break;

            case 60:
                oneHourButton.setChecked(true);
                break;

            default:
                fifteenMinButton.setChecked(true);
                break;
        }
    }

    public void setListener(AlertAdvanceListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        super.release();
        alertGroup.setOnCheckedChangeListener(null);
        listener = null;
    }

    public interface AlertAdvanceListener {
        void onAlertAdvanceChanged(int minutesBefore);
    }
}
