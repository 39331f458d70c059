/*
 * Builds an error view from one inflated layout and routes its user input to a single
 * ErrorListener: the close button calls onClose, each button added with addOption calls
 * onOptionSelected with the data stored as its tag, and repeated presses on the description call
 * onRetry. Callers fill it with setTitle, setDescription and the show methods, and can call reset
 * or clearOptions to strip the optional parts before reuse. release drops the listener and the
 * close, touch and option handlers, and each callback checks the listener for null, so input after
 * release reaches no one.
 */
package com.welvelia.android.tv.root.view.screen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.SFRSwitch;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.DisplayHelper;
import com.welvelia.android.tv.service.ConfigProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common Error management controller.
 */
public class ErrorScreen implements ViewProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorScreen.class);

    private final View rootView;
    private final ImageView closeButton;
    private final SFRTextView titleView;
    private final SFRTextView descriptionView;
    private final SFRSwitch switchView;
    private final ViewGroup optionContainer;
    private final TextView positiveButton;
    private final TextView negativeButton;

    protected final LayoutInflater inflater;

    /**
     * Set once in the constructor and nulled by release; every callback checks it before use.
     */
    private ErrorListener listener;

    /**
     * Shared by all option buttons, which it tells apart only by the tag each got in addOption, so
     * two options with equal data look the same to the listener.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onOptionSelected(view.getTag());
            }
        }
    };

    /**
     * Create a new Error Screen.
     */
    public ErrorScreen(Context context, LayoutInflater inflater, ViewGroup parent, ErrorListener aListener) {
        listener = aListener;

        this.inflater = inflater;
        // Inflated with attachToRoot false: parent only supplies layout params, and the caller
        // adds the view returned by getView.
        rootView = inflater.inflate(R.layout.tv_error_screen, parent, false);


        ViewGroup scrollView = (ViewGroup) rootView.findViewById(R.id.settings_scrollview);
        closeButton = (ImageView) rootView.findViewById(R.id.close_screen);
        // Enlarges the close button's hit area on all four sides beyond its drawn size.
        DisplayHelper.expandTouchArea(closeButton, 100, 100, 100, 100);
        descriptionView = (SFRTextView) rootView.findViewById(R.id.tv_error_description);
        titleView = (SFRTextView) rootView.findViewById(R.id.tv_error_title);
        switchView = (SFRSwitch) rootView.findViewById(R.id.tv_error_switch);
        positiveButton = (TextView) rootView.findViewById(R.id.tv_error_positive_button);
        negativeButton = (TextView) rootView.findViewById(R.id.tv_error_negative_button);

        // Every 30 touches on the description notify the listener.
        descriptionView.setOnTouchListener(new View.OnTouchListener() {

            // Press counter held by this listener for the life of the screen; it persists across
            // gestures and restarts only after onRetry fires.
            int count = 0;


            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The check runs before the increment: presses 1 to 30 raise count to 30,
                        // press 31 fires onRetry and leaves count at 1, so later calls come on
                        // presses 61, 91 and so on.
                        if (count == 30) {

                            if (listener != null) {
                                listener.onRetry();
                            }

                            count = 0;
                        }
                        count++;
                        break;
                    default:
                        break;
                }


                // Returning false leaves the event unconsumed, so the description's own touch
                // handling still runs.
                return false;

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // The application context must implement ConfigProvider or this cast fails; when the
        // feature configuration reports empty, the scroll view gets the translucent background
        // color.
        if (((ConfigProvider) context.getApplicationContext()).getServiceProvider().getFeatureConfig().isEmpty()) {
            scrollView.setBackgroundResource(R.color.tv_color_sfr_white_70_transp);
        }

        optionContainer = (LinearLayout) rootView.findViewById(R.id.tv_error_option_container);
        SystemBarPadding.applyBottomInset(scrollView);

    }

    /**
     * Add an option (when user is allowed to select).
     */
    public void addOption(String resId, Object data) {
        // Each call appends one button after the earlier ones, and options accumulate until
        // clearOptions or reset; the resId string is used as the button text as is.
        TextView optionButton = (TextView) this.inflater.inflate(R.layout.tv_error_option_item, optionContainer, false);
        optionButton.setText(resId);
        optionButton.setTag(data);
        optionButton.setOnClickListener(itemClickListener);
        optionContainer.addView(optionButton);
    }

    /**
     * Show a switch on the dialog.
     */
    public void showSwitch(int resId, boolean isChecked, CompoundButton.OnCheckedChangeListener checkedChanged) {
        switchView.setVisibility(View.VISIBLE);
        switchView.setText(resId);
        // The listener is detached before setChecked so applying isChecked fires neither the
        // previous nor the new listener; only later user changes reach checkedChanged.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked);
        switchView.setOnCheckedChangeListener(checkedChanged);
    }

    /**
     * Show the positive Button.
     */
    public void showPositiveButton(int resId, View.OnClickListener listener) {
        // This click listener is the caller's, not the ErrorListener, and replaces any set by an
        // earlier call.
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(resId);
        positiveButton.setOnClickListener(listener);
    }

    /**
     * Clear user options.
     */
    public void clearOptions() {
        optionContainer.removeAllViews();
    }

    /**
     * Back to the bare screen before a reuse: no switch, no positive button, no option.
     */
    public void reset() {
        // The close button's visibility and the title and description texts are left as they are.
        switchView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        clearOptions();
    }

    /**
     * Release all used resources.
     */
    public void release() {

        // Clears handlers but leaves views and options in place, so the screen still displays;
        // with the listener null, any later callback does nothing.
        listener = null;

        descriptionView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);
        int childCount = optionContainer.getChildCount();
        for (int i = 0; i < childCount; i++){
            optionContainer.getChildAt(i).setOnClickListener(null);
        }
    }

    /**
     * Set the user description message.
     * @param message the message to be shown.
     */
    public void setDescription(String message) {
        descriptionView.setText(message);
    }

    /**
     * Set the main title message.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Show the Close Button.
     */
    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Callback dedicated to user input.
     */
    public interface ErrorListener {

        void onClose();

        void onOptionSelected(Object data);

        void onRetry();
    }
}
