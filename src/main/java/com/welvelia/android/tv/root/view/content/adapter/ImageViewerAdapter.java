/*
 * Shows a service session's media items in a RecyclerView, inflating a center-crop image layout
 * for every item and letting MediaItemAdapter choose between a thumbnail and a fallback icon. The
 * view type from getItemViewType is turned back into a MediaType by ordinal, and that type decides
 * whether the holder gets a progress bar or icon padding.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.upnp.service.ServiceSession;
import com.welvelia.android.upnp.service.model.ServiceMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image viewer adapter supporting picture type.
 */
public class ImageViewerAdapter extends MediaItemAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(ImageViewerAdapter.class);

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MediaViewHolder) holder, position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public ImageViewerAdapter(final Context context, final ServiceSession serviceSession, MediaClickListener listener) {
        super(context, serviceSession, listener);
    }

    public MediaViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.upnp_image_viewer_center_crop, parent, false);
        // viewType is an ordinal, so 0 gives IMAGE and 1 gives ICON, following the declaration
        // order of MediaType.
        return new MediaViewHolder(v, MediaType.values()[viewType]);
    }

    public void bindViewHolder(MediaViewHolder holder, int position) {
        // items holds ServiceMetadata, so this cast only narrows the element type seen through the
        // raw superclass.
        final ServiceMetadata item = (ServiceMetadata) this.items.get(position);
        bindMediaViewHolder(item, holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((MediaViewHolder) holder);
    }

    public void recycleViewHolder(MediaViewHolder holder) {
        // Runs when the view is recycled, so the image view is handed back to the loader before it
        // is bound to another item.
        ImageLoader.getInstance(holder.itemView.getContext()).into(holder.image);
    }
}
