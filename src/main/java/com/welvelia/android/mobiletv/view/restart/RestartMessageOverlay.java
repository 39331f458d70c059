package com.welvelia.android.mobiletv.view.restart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.FontHelper;

/**
 * Display pre-defined messages inside a dedicated area on top of the player. It supports 2 types of messages :
 * <ul>
 * <li>standard messages that should be hidden explicitly inside the client side code once the context has changed ;</li>
 * <li>auto-hidden message that will be automatically hidden after a given delay.</li>
 * </ul>
 * <p>
 * Messages can provide 2 different actions. If you call the {@link #showWithActions(String, android.view.View.OnClickListener, android.view.View.OnClickListener)} method, you
 * can provide callback to be performed when each action is triggered (user clicks on associated button).
 * Auto-hidden messages are not meant to require an action, their callback is run after 3 seconds.
 * </p>
 *
 */
public class RestartMessageOverlay extends RelativeLayout {

    private final TextView messageView;
    private final TextView confirmLink;
    private final TextView cancelLink;

    public RestartMessageOverlay(Context context) {
        this(context, null);
    }

    public RestartMessageOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RestartMessageOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.restart_message_overlay, this);
        messageView = (TextView) findViewById(R.id.message);
        confirmLink = (TextView) findViewById(R.id.confirm_link);
        cancelLink = (TextView) findViewById(R.id.cancel_link);

        FontHelper.applyPrimaryFont(messageView);
        FontHelper.applyPrimaryFont(confirmLink);
        FontHelper.applyPrimaryFont(cancelLink);
    }

    /**
     * Hide the message overlay and unregister previously defined click listeners.
     */
    public final void hide() {
        // Dropping the touch listener and both click listeners releases the callbacks passed to
        // the show methods, so they are not kept once the overlay is hidden.
        setOnTouchListener(null);
        messageView.setText(null);
        confirmLink.setOnClickListener(null);
        cancelLink.setOnClickListener(null);
        setVisibility(GONE);
    }

    /**
     * Display the message overlay with the given message and declare the 2 actions with the corresponding click listeners.
     *
     * @param message the message to be displayed
     * @param confirmClickListener the action to be performed when user clicks on the "confirm" link
     * @param cancelClickListener the action to perform when user clicks on the "cancel" link
     */
    public final void showWithActions(String message,
                                      View.OnClickListener confirmClickListener,
                                      View.OnClickListener cancelClickListener) {

        // Swallowing every touch keeps taps on the overlay from reaching the player views
        // underneath. The two links are children, so they still get their clicks first.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events inside this view
                return true;
            }
        });

        messageView.setText(message);
        confirmLink.setOnClickListener(confirmClickListener);
        cancelLink.setOnClickListener(cancelClickListener);

        // Both links are made visible again because showTemporarily hides them.
        confirmLink.setVisibility(VISIBLE);
        cancelLink.setVisibility(VISIBLE);

        setVisibility(VISIBLE);
    }

    /**
     * Display the message overlay with a message whose callback is run after 3 seconds.
     *
     * @param message the message to display
     * @param autoHideCallback callback that should unregister all listeners and initiate hide (provide a call to {@link #hide()}).
     */
    public final void showTemporarily(String message, Runnable autoHideCallback) {

        // Swallows touches so they do not reach the player underneath while the message is shown.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume all touch events inside this view
                return true;
            }
        });

        messageView.setText(message);

        // A temporary message offers no actions, so both links are hidden.
        confirmLink.setVisibility(GONE);
        cancelLink.setVisibility(GONE);

        setVisibility(VISIBLE);
        // The overlay does not hide itself. After 3000 ms the callback runs on the UI thread and
        // is expected to call hide().
        postDelayed(autoHideCallback, 3000);
    }
}
