/*
 * Turns a list of channel-like contents into RecyclerView rows. Each row shows the item's logo or,
 * when there is none, a placeholder colour with the title. RecyclerView drives the three
 * overrides, which hand off to the public create, bind and unbind methods. Binding picks the image
 * source from the item's runtime type, and both binding and recycling first point the image loader
 * at the row's thumbnail. Clicks are mapped back to the item at the holder's current adapter
 * position and passed to the listener given at construction. The list is kept by reference, so its
 * contents are read at each bind and click.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRTvOption;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class ChannelListAdapter extends RecyclerView.Adapter {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ChannelListAdapter.class );

    // Interface definition for a callback to be invoked when a content is clicked.
    private ContentClickListener clickListener;
    private Context context;

    /**
     * Receives the content of a tapped row. It is called only when a non-null listener was given
     * and the row still has a valid position.
     */
    public interface ContentClickListener {
        void onContentClick(SFRContent content);
    }

    /**
     * Invoked by the RecyclerView to bind the item with the data
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ChannelViewHolder instances.
        bindItem((ChannelViewHolder)holder, position);
    }

    /**
     * Invoked by the RecyclerView to create the ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelViewHolder(parent, viewType);
    }

    /**
     * Invoked by the RecyclerView to unbind the item
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
      // Makes the same loader call that bindLogo makes before loading, here when the row leaves
      // the screen.
      unbindItem((ChannelViewHolder)holder);
    }

    /**
     * Read by binding, by clicks and by getItemCount. A null list is reported as zero rows.
     */
    private List<? extends SFRContent> contents;

    public ChannelListAdapter(Context context, List<? extends SFRContent> contents, ContentClickListener clickListener) {
        this.context = context;
        this.contents = contents;
        this.clickListener = clickListener;
    }

    /**
     * Each holder registers itself as its item view's click listener, so the whole row is
     * clickable.
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final ImageView thumbnail;
        protected final TextView titleText;

        public ChannelViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.item_thumbnail);
            titleText = (TextView) itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (clickListener != null) {
                // NO_POSITION is returned while the row is being removed or its data change has
                // not been laid out yet, so the lookup is skipped then.
                int pos = getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION && contents.get(pos) instanceof SFRContent) {

                    SFRContent element = (SFRContent) contents.get(pos);
                    if (element != null) {
                        clickListener.onContentClick(element);
                    }
                }
            }
        }
    }

    /**
     * The layout is inflated without attaching it to the parent. viewType is ignored because every
     * row uses the same layout.
     */
    public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_channel_item, parent, false);
        return new ChannelViewHolder(view);
    }

    /**
     * Content that is neither SFRChannel nor SFRTvOption leaves the holder untouched, so a reused
     * holder keeps what its previous row showed.
     */
    public void bindItem(ChannelViewHolder holder, int position) {


        if (contents.get(position) instanceof SFRChannel) {
            SFRChannel channelToDisplay = (SFRChannel) contents.get(position);
            bindLogo(holder, channelToDisplay.getLogo(), channelToDisplay.getTitle());
        } else if (contents.get(position) instanceof SFRTvOption) {
            SFRTvOption channelToDisplay = (SFRTvOption) contents.get(position);
            bindLogo(holder, channelToDisplay.getImageInfo(), channelToDisplay.getTitle());
        }
    }

    /**
     * Shows the logo; without one, or when it cannot be loaded, the placeholder colour and the
     * title. A reused row first loses the previous row's logo, colour and title.
     */
    private void bindLogo(ChannelViewHolder holder, SFRImageInfo imageInfo, String title) {
        ImageLoader imageLoader = ImageLoader.getInstance(holder.thumbnail.getContext());
        imageLoader.into(holder.thumbnail);

        if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getUri())) {
            // The colour and title are cleared before the load so that a successful load shows the
            // logo alone. A ServiceException falls through to the placeholder branch, which sets
            // both again.
            holder.itemView.setBackgroundResource(0);
            holder.titleText.setText(null);
            try {
                imageLoader.loadInfo(imageInfo).into(holder.thumbnail);
                // Returning here skips the placeholder colour and title set below.
                return;
            } catch (ServiceException e) {
            }
        }
        holder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, null)));
        holder.titleText.setText(title);
    }

    // Unbind an item to release all references on it
    public void unbindItem(ChannelViewHolder holder) {
        ImageLoader.getInstance(holder.thumbnail.getContext()).into(holder.thumbnail);
    }

    @Override
    public int getItemCount() {
        return contents == null ? 0 : contents.size();
    }
}
