package com.welvelia.android.tv.root.view.widget.detail;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.content.adapter.ValueObserver;
import com.welvelia.android.tv.root.view.widget.ShareActionHelper;
import com.welvelia.android.tv.root.view.widget.SharingContentActionView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharing panel holder
 */
public class SharingViewHolder extends RecyclerView.ViewHolder implements SharingContentActionView.OnSharingActionListener {

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SharingViewHolder.class);

    /**
     * Sharing panel title view
     */
    private TextView titleView;
    /**
     * Sharing panel content view
     */
    private View contentPanel;

    /**
     * Sharing panel view
     */
    private SharingContentActionView shareView;

    /**
     * Sharing content
     */
    private SFRContent content;

    /**
     * Content action listener
     */
    private ContentActionListener actionHandler;

    /**
     * Observer of the shared content: shows or hides the sharing content view
     */
    private ValueObserver<ShareActionHelper> shareAdapter = new ValueObserver<ShareActionHelper>() {

        @Override
        public void onValueChanged(ShareActionHelper value) {
            // A null helper hides the sharing content. Any other value shows it.
            if (value != null) {
                shareView.showSharingContent(value);
            }
            else {
                shareView.hideSharingContent();
            }
        }
    };

    /**
     * Constructor
     *
     * @param parent the view hierarchy of this view holder
     */
    public SharingViewHolder(final View parent) {
        super(parent);

        titleView = (TextView) parent.findViewById(R.id.sharing_panel_title);
        contentPanel = parent.findViewById(R.id.sharing_panel_content);
        shareView = (SharingContentActionView) parent.findViewById(R.id.action_share);
        // This holder receives the share clicks and passes them on as SHARE or SHARE_DONE actions.
        shareView.setOnSharingActionListener(this);

        // Hidden until setContent is given a shareable content.
        setPanelVisible(false);
    }

    /**
     * Set content to display a the related panel
     *
     * @param content the content to display a the related panel.
     */
    public void setContent(SFRContent content) {
        this.content = content;

        // TV options never show the sharing panel. Any other content shows it, and null hides it.
        if (this.content instanceof SFRTvOption) {
            setPanelVisible(false);
        }
        else {
            setPanelVisible(this.content != null);
        }
    }

    /**
     * Set sharing panel display
     *
     * @param visible the displayed state to set
     */
    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Share adapter accessor
     *
     * @return the observer of the shared content
     */
    public ValueObserver<ShareActionHelper> getShareAdapter() {
        return shareAdapter;
    }

    /**
     * The handler is stored as a ContentActionListener. That is the only way it is used here.
     */
    public <Data extends SFRContent> void setActionHandler(DetailAdapter<Data> handler) {
        this.actionHandler = handler;
    }

    @Override
    public void onActionClick() {
        // Clicks with no content or no handler are dropped. No action argument is passed.
        if ((this.content != null) && (actionHandler != null)) {
            actionHandler.onAction(ContentActionListener.ContentAction.SHARE, this.content);
        }
    }

    @Override
    public void onItemSelected() {
        // Same guard as onActionClick, reporting that sharing is complete.
        if ((this.content != null) && (actionHandler != null)) {
            actionHandler.onAction(ContentActionListener.ContentAction.SHARE_DONE, this.content);
        }
    }
}
