/*
 * Shows a report screen with one send button whose clicks go to a replaceable ReportListener.
 * Clicks are ignored while no listener is set. release clears the listener and the click handler.
 */
package com.welvelia.android.theme.common.view.screen;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportScreen extends BaseScreen {
    private static final Logger LOG = LoggerFactory.getLogger(ReportScreen.class);

    public interface ReportListener {
        void onSend();
    }

    private ReportListener listener;
    private final View sendButton;

    public ReportScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, BaseToolbarManager presenter) {
        super(activity, inflater, parent, R.layout.theme_report_screen, presenter);
        sendButton = view.findViewById(R.id.theme_report_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so setListener may be called before or after
                // the screen is shown.
                if (listener != null) {
                    listener.onSend();
                }
            }
        });
    }

    public void setListener(ReportListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        // The presenter was passed in, so the base release does not release it.
        super.release();
        listener = null;
        sendButton.setOnClickListener(null);
    }
}
