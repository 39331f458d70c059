/*
 * Buy variant of ContentActionView: it names its layout and, in initViews, finds the action row
 * and an expandable panel holding a confirmation text and continue, cancel and promo buttons. The
 * panel gets a slide-in layout animation, and clicks set through setOnClickListener go to the
 * action row only.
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

public class ContentActionBuyView extends ContentActionView {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ContentActionBuyView.class);

    private View actionLayout;

    private LinearLayout expandableLayout;
    private TextView confirmationText;
    private Button continueButton;
    private Button cancelButton;
    private Button promoButton;

    public ContentActionBuyView(final Context context) {
        super(context);
    }

    public ContentActionBuyView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentActionBuyView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_detailed_content_action_buy_view;
    }

    /**
     * Base initViews runs first, then the children are looked up. The casts require the ids to be
     * a LinearLayout, a TextView and Buttons. ORDER_REVERSE starts the slide-in on the last child,
     * and it plays only when a layout animation is scheduled on the panel.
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

        confirmationText = (TextView) findViewById(R.id.buy_confirmation);
        continueButton = (Button) findViewById(R.id.buy_continue);
        cancelButton = (Button) findViewById(R.id.buy_cancel);
        promoButton = (Button) findViewById(R.id.buy_code_promo);
    }

    /**
     * Only the action row gets the listener, not the whole view; null clears it there.
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        actionLayout.setOnClickListener(listener);
    }
}
