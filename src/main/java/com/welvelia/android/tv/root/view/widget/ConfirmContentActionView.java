/*
 * A content action view that can show an inline confirmation panel with a message and confirm and
 * cancel buttons. An owner pushes ConfirmationData through the ValueObserver from
 * getConfirmationDataObserver: visible data shows the panel, and anything else hides it. The
 * buttons forward to the ConfirmActionListener passed with the data, and hiding the panel removes
 * the button listeners.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.ValueObserver;

public class ConfirmContentActionView extends ContentActionView {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ConfirmContentActionView.class);

    private View actionLayout;

    private LinearLayout confirmationLayout;
    private TextView confirmationText;
    private Button confirmButton;
    private Button cancelButton;

    /**
     * The data must not be null, since visible is read without a check. When visible is false, the
     * message and listener are ignored.
     */
    private ValueObserver<ConfirmationData> confirmationObserver = new ValueObserver<ConfirmationData>() {
        @Override
        public void onValueChanged(ConfirmationData confirmationData) {
            if (confirmationData.visible) {
                showConfirmation(confirmationData.message, confirmationData.listener);
            } else {
                hideConfirmation();
            }
        }
    };

    public interface ConfirmActionListener {
        void onConfirm();
        void onCancel();
    }

    public ConfirmContentActionView(final Context context) {
        super(context);
    }

    public ConfirmContentActionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfirmContentActionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_confirm_content_action_view;
    }

    public ValueObserver<ConfirmationData> getConfirmationDataObserver() {
        return confirmationObserver;
    }

    /**
     * Runs the base initViews before the lookups. The casts require these ids to be a
     * LinearLayout, a TextView and Buttons in the layout. ORDER_REVERSE starts the slide-in on the
     * panel's last child.
     */
    @Override
    protected void initViews() {
        super.initViews();

        actionLayout = findViewById(R.id.action_layout);

        confirmationLayout = (LinearLayout) findViewById(R.id.action_confirmation_layout);
        confirmationText = (TextView) findViewById(R.id.confirmation_text);
        confirmButton = (Button) findViewById(R.id.action_confirm);
        cancelButton = (Button) findViewById(R.id.action_cancel);

        final LayoutAnimationController animationController = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.theme_animator_slide_in_top));

        animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);

        confirmationLayout.setLayoutAnimation(animationController);
    }

    /**
     * Only the action row receives the listener, not the whole view.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        actionLayout.setOnClickListener(listener);
    }

    /**
     * The animation is scheduled before the panel is made visible, so it plays on that layout
     * pass. Each call replaces both button listeners, and with a null listener the buttons stay
     * clickable but do nothing.
     */
    public void showConfirmation(final String message, final ConfirmActionListener listener) {
        confirmationText.setText(message);

        confirmationLayout.scheduleLayoutAnimation();
        confirmationLayout.setVisibility(VISIBLE);

        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

    }

    /**
     * Clearing the button listeners stops a hidden panel from calling the last listener.
     */
    public void hideConfirmation() {
        confirmationLayout.setVisibility(GONE);

        confirmButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
    }

    /**
     * The fields are package-private and read directly by the observer above.
     */
    public static class ConfirmationData {

        boolean visible;
        String message;
        ConfirmActionListener listener;

        public ConfirmationData(boolean visible, String message, ConfirmActionListener listener) {
            this.visible = visible;
            this.message = message;
            this.listener = listener;
        }
    }
}
