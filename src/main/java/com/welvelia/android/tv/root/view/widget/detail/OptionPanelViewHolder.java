/*
 * Shows a titled horizontal list that links a TV option to its channels, or a channel to its TV
 * options, and passes item clicks on to an OptionListener. bind() hides the panel first, then
 * populate() makes it visible again only when the content has links to show, so other content
 * types leave it hidden.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.ChannelListAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptionPanelViewHolder extends RecyclerView.ViewHolder {

    private static final Logger LOG = LoggerFactory.getLogger(OptionPanelViewHolder.class);

    private Context context;
    /**
     * Raw type, so the listener receives SFRContent items whatever type argument it was declared
     * with.
     */
    private OptionListener listener;

    private TextView titleView;
    private RecyclerView recyclerView;

    private SFRContent content;

    private RecyclerView.Adapter adapter;

    public OptionPanelViewHolder(View itemView, Context context) {
        super(itemView);

        this.context = context;

        titleView = (TextView) itemView.findViewById(R.id.tv_option_panel_title);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.tv_option_panel_content);
        // The list only scrolls sideways and does not take part in nested scrolling of the parent.
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Masquer les panneaux
        resetPanels();
    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public void bind (final SFRContent content) {

        // Hidden first, so content without links, or null content, leaves no list from the
        // previous item on screen.
        resetPanels();

        this.content = content;
        if (this.content != null) {
            populate();
        }
    }

    private void resetPanels() {
        setPanelVisible(false);
    }

    /**
     * The panel title depends on the link direction: an option listing its channels or a channel
     * listing its options; a new adapter is built on every bind.
     */
    private void populate () {
        if (content instanceof SFRTvOption) {
            SFRTvOption tvOption = (SFRTvOption) content;

            if (tvOption.hasChannels()) {
                adapter = new ChannelListAdapter(context, tvOption.getChannels(), new ChannelListAdapter.ContentClickListener() {
                    @Override
                    public void onContentClick(SFRContent content) {
                        // The listener is read at click time, so a setListener() call made after
                        // bind() still receives the clicks.
                        if (listener != null) {
                            listener.onOptionSelected(content);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
                titleView.setText(R.string.tv_detailed_content_tv_option_link);
                setPanelVisible(true);
            }
        } else if (content instanceof SFRChannel) {
            SFRChannel channel = (SFRChannel) content;

            if (channel.hasTvOptions()) {

                adapter = new ChannelListAdapter(context, channel.getTvOptions(), new ChannelListAdapter.ContentClickListener() {
                    @Override
                    public void onContentClick(SFRContent tvOption) {
                        if (listener != null) {
                            listener.onOptionSelected(tvOption);
                        }
                    }
                });
                recyclerView.setAdapter(adapter);
                titleView.setText(R.string.tv_detailed_content_tv_option_link_2);
                setPanelVisible(true);
            }
        }
    }

    /**
     * Title and list always change together, so neither one shows on its own.
     */
    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Data is the type of the item passed on click; the holder always passes SFRContent.
     */
    public interface OptionListener<Data> {
        void onOptionSelected (Data option);
    }
}
