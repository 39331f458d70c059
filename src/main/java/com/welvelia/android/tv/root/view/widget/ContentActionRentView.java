/*
 * Rent variant of ContentActionView with an action row and an expandable confirmation panel
 * holding a text and continue, cancel and promo buttons. showConfirmation fills the text, wires
 * continue and cancel, and slides the panel in. reset removes the button listeners and hides the
 * panel, so the two are meant to alternate.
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

public class ContentActionRentView extends ContentActionView {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ContentActionRentView.class);

    private View actionLayout;

    private LinearLayout expandableLayout;
    private TextView confirmationText;
    private Button continueButton;
    private Button cancelButton;
    private Button promoButton;

    public ContentActionRentView(final Context context) {
        super(context);
    }

    public ContentActionRentView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentActionRentView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_detailed_content_action_rent_view;
    }

    /**
     * Base initViews runs first, then the children are looked up. The casts require the ids to be
     * a LinearLayout, a TextView and Buttons. ORDER_REVERSE starts the slide-in on the last child.
     */
    @Override
    protected void initViews() {
        super.initViews();

        actionLayout = findViewById(R.id.action_layout);
        expandableLayout = (LinearLayout) findViewById(R.id.action_expandable_layout);

        final LayoutAnimationController animationController = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.theme_animator_slide_in_top));

        animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);

        expandableLayout.setLayoutAnimation(animationController);

        confirmationText = (TextView) findViewById(R.id.rent_confirmation);
        continueButton = (Button) findViewById(R.id.rent_continue);
        cancelButton = (Button) findViewById(R.id.rent_cancel);
        promoButton = (Button) findViewById(R.id.rent_code_promo);
    }

    /**
     * Only the action row gets the listener, not the whole view.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        actionLayout.setOnClickListener(listener);
    }

    /**
     * The promo button is hidden on every call. The layout animation is scheduled before the panel
     * becomes visible, so the slide-in plays on that layout pass.
     */
    public void showConfirmation(final String confirmationMessage, final View.OnClickListener continueAction,
            final View.OnClickListener promoAction, final View.OnClickListener cancelAction) {
        confirmationText.setText(confirmationMessage);

        continueButton.setOnClickListener(continueAction);

        promoButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(cancelAction);

        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clearing the listeners first means a hidden panel cannot fire the previous actions. This
     * leaves the promo button's visibility as showConfirmation set it.
     */
    public void reset() {
        continueButton.setOnClickListener(null);

        promoButton.setOnClickListener(null);

        cancelButton.setOnClickListener(null);

        expandableLayout.setVisibility(View.GONE);
    }

}
