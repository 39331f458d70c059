/*
 * Extends a content action view so that it can reveal one sharing item in an expandable area under
 * its action layout. getLayoutResId supplies the layout, and initViews first runs the parent
 * setup, then finds the action and expandable layouts and gives the expandable one a slide-in
 * animation. showSharingContent swaps in the item's view, starts it and animates it into sight,
 * while hideSharingContent hides the area and empties it. Both a click on the action layout and a
 * selection inside the shown item go to a single OnSharingActionListener.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharingContentActionView extends ContentActionView {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SharingContentActionView.class);

    private OnSharingActionListener sharingActionListener;

    private View actionLayout;
    private ViewGroup expandableLayout;

    public SharingContentActionView(Context context) {
        super(context);
    }

    public SharingContentActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SharingContentActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.tv_sharing_content_action_view;
    }

    @Override
    protected void initViews() {
        // The parent setup runs before the lookups below, which need the layout's views to already
        // exist in this hierarchy.
        super.initViews();

        actionLayout = findViewById(R.id.action_layout);
        expandableLayout = (ViewGroup) findViewById(R.id.action_expandable_layout);

        LayoutAnimationController animationController = new LayoutAnimationController(AnimationUtils.loadAnimation(getContext(), R.anim.theme_animator_slide_in_top));
        // Reverse order animates the last child first; with the single child that
        // showSharingContent adds, the order has no visible effect.
        animationController.setOrder(LayoutAnimationController.ORDER_REVERSE);
        expandableLayout.setLayoutAnimation(animationController);

        // The sharing action is taken on the inner action layout, apart from any listener set on
        // this view through setOnClickListener.
        actionLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (sharingActionListener != null) {
                    sharingActionListener.onActionClick();
                }
            }
        });
    }

    /**
     * The listener is passed unchanged to the parent, so it fires for clicks on this view as a
     * whole and not for the inner action layout.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The given listener is registered on this view.
        // The sharing action listener is notified by the inner action layout.
        super.setOnClickListener(l);
    }

    public void setOnSharingActionListener(OnSharingActionListener listener) {
        this.sharingActionListener = listener;
    }

    /**
     * Fails with a ClassCastException if getView() returns anything other than a SharingItemView.
     * Old children are cleared first so only one item is ever shown, and the layout animation is
     * scheduled before the area is made visible so it plays on the next layout.
     */
    public void showSharingContent(SharingContent sharingContent) {
        SharingItemView itemView = (SharingItemView) sharingContent.getView();
        itemView.setOnItemSelectedListener(new SharingItemView.OnItemSelectedListener() {

            @Override
            public void onItemSelected() {
                if (sharingActionListener != null) {
                    sharingActionListener.onItemSelected();
                }
            }
        });

        expandableLayout.removeAllViews();
        expandableLayout.addView(itemView);
        itemView.start();

        expandableLayout.scheduleLayoutAnimation();
        expandableLayout.setVisibility(VISIBLE);
    }

    /**
     * Hides the area first, then drops the item view, so the next showSharingContent starts from
     * an empty container.
     */
    public void hideSharingContent() {
        expandableLayout.setVisibility(GONE);
        expandableLayout.removeAllViews();
    }

    public interface OnSharingActionListener {

        void onActionClick();

        void onItemSelected();
    }
}
