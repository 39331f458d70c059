/*
 * Shows one message with an optional progress bar inside the shared ThemeBaseDialog frame. The
 * constructor inflates the message layout into the base content panel. The AppDialog message
 * setters then fill or collapse the message view, and showProgress reveals the progress bar. The
 * negative-button setter does nothing here.
 */
package com.welvelia.android.theme.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.AppDialog;
import com.welvelia.android.theme.R;

/**
 * A dialog containing a single message and a future progress bar visibility
 */
public class MessageProgressDialog extends ThemeBaseDialog implements AppDialog {

    public MessageProgressDialog(Context context) {
        this(context, R.style.Theme_SFR_Dialog);
    }

    public MessageProgressDialog(Context context, int theme) {
        super(context, theme);
        inflateContent(context);
    }

    public void inflateContent(Context context) {
        // The content panel is passed as parent only so the inflated root gets FrameLayout params;
        // attachToRoot is false because setCustomView clears the panel and adds the view itself.
        setCustomView(((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.theme_dialog_custom, getContentPanel(), false));
    }

    @Override
    public void setMessageRes(int messageId) {
        TextView message = (TextView) findViewById(R.id.theme_popup_dialog_message);
        // A resource id of 0 means no message and collapses the view with GONE, so it takes no
        // space; setMessageText below does the same for null.
        if (messageId != 0) {
            message.setText(messageId);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }

    @Override
    public void setNegativeButtonRes(int negativeTextId) {
        /* Nothing to do */
        ;
    }

    @Override
    public void setMessageText(CharSequence messageText) {
        TextView message = (TextView) findViewById(R.id.theme_popup_dialog_message);
        if (messageText != null) {
            message.setText(messageText);
            message.setVisibility(View.VISIBLE);
        } else {
            message.setVisibility(View.GONE);
        }
    }
    
    /**
     * Show the progress bar
     */
    public void showProgress() {
        ProgressBar pb = (ProgressBar) findViewById(R.id.theme_popup_dialog_progress);
        pb.setVisibility(View.VISIBLE);
    }
}
