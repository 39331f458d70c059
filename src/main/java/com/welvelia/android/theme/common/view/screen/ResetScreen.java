/*
 * Shows a reset screen whose explanatory text is built from three string resources. Its button
 * reports to a ResetListener whether credentials should be kept. That choice comes from the
 * keep-credentials switch, and only while the switch is visible. release clears the listener and
 * the button handler.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;
import com.welvelia.android.theme.widget.SFRSwitch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetScreen extends BaseScreen {
    private static final Logger LOG = LoggerFactory.getLogger(ResetScreen.class);

    public interface ResetListener {
        void onReset(boolean keepCredentials);
    }

    private ResetListener listener;
    private final TextView resetText;
    private final SFRSwitch keepCredentialsSwitch;
    private final View resetButton;

    public ResetScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        super(activity, inflater, parent, R.layout.theme_reset_screen, presenter);
        resetText = (TextView) view.findViewById(R.id.theme_reset_text);
        // The three parts are joined with no separator between them. Any spacing must come from
        // the strings.
        resetText.setText(activity.getString(R.string.theme_reset_text_starter)
                + activity.getString(R.string.theme_reset_text_follower)
                + activity.getString(R.string.theme_reset_text_end));
        keepCredentialsSwitch = (SFRSwitch) view.findViewById(R.id.theme_reset_keep_credentials);
        resetButton = view.findViewById(R.id.theme_help_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A hidden switch always gives false. So a switch that is checked but set GONE
                // still reports false, and only a visible, checked switch gives true.
                final boolean keepCredentials = keepCredentialsSwitch.getVisibility() == View.VISIBLE && keepCredentialsSwitch.isChecked();
                // Clicks before setListener, or after release, do nothing.
                if (listener != null) {
                    listener.onReset(keepCredentials);
                }
            }
        });
    }

    public void setListener(ResetListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        super.release();
        listener = null;
        resetButton.setOnClickListener(null);
    }
}
