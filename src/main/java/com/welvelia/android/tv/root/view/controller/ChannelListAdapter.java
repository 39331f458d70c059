/*
 * Detail adapter for a channel. View type 0 inflates the detailed top-panel layout and wraps it in
 * a DetailedContentViewHolder; every other view type is built by DetailAdapter. setChannel passes
 * the channel as content with no image.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detail adapter for a channel.
 */
public class ChannelListAdapter extends DetailAdapter<SFRChannel> {
    /** Logger */
    private static final Logger logger = LoggerFactory.getLogger(ChannelListAdapter.class);


    /**
     * Default constructor.
     */
    public ChannelListAdapter() { super(false, false, false); }


    // Implements RecyclerView.Adapter interface
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Display content
        final Context context = parent.getContext();
        final RecyclerView.ViewHolder holder;
        // Only view type 0 gets the channel's detailed panel.
        if (viewType == 0) {
            // Program detailed view
            final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_top_panel, parent, false);
            holder = new DetailedContentViewHolder(view, context, true);
        } else {
            // Default holder
            holder = super.onCreateViewHolder(parent, viewType);
        }

        // Return view
        return holder;
    }


    /**
     * @param channel
     */
    public void setChannel(SFRChannel channel) {
        // Casting null to SFRImageInfo selects the setContent overload that takes an image info,
        // here with no image.
        setContent(channel, (SFRImageInfo) null);
    }
}
