/*
 * Shows a list of OTG content items in a RecyclerView, keeping one ObservableValue per content id
 * in insertion order so that updateItem can push a new snapshot of an item to whichever row is
 * showing it. Binding a row registers that row's holder observer on the item's value and fires it
 * once. The observer then updates the progress text and reloads the thumbnail, and recycling
 * removes it again. Rows are looked up by position through the map's iteration order, and clicks
 * report the observer's current item to the listener given at construction.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.root.R;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter Adapter} used to display {@link OTGContent}
 */
public class OtgContentAdapter2 extends RecyclerView.Adapter {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(OtgContentAdapter2.class);

    /*
     * Used to handle clicks on items
     */
    public interface OnContentSelectedListener {
        public void onContentSelected(OTGContent item);
    }

    /*
     * ViewHolder containing all the UI elements to display
     */
    public class OtgItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Null until the first setDownloading call, so the first call always loads the thumbnail;
         * afterwards it holds the last flag passed, and a repeat of the same flag skips the
         * reload.
         */
        private Boolean overlayVisible;

        protected final ImageView thumbnail;
        protected final TextView titleView;
        protected final LinearLayout downloadOverlay;
        protected final SFRTextView progressView;

        /**
         * Registered on an item's ObservableValue during binding; a null item or null state is
         * ignored. The running and complete states pass false to setDownloading and every other
         * state passes true, after updating the progress text.
         */
        ValueObserver<OTGContent> downloadObserver = new ValueObserver<OTGContent>() {
            @Override
            public void onValueChanged(OTGContent value) {
                // Avoid NPEs
                if ((value != null) && (value.getDownloadState() != null)) {
                    switch (value.getDownloadState()) {
                        case STATE_RUNNING:
                        case STATE_COMPLETE:
                            OtgItemViewHolder.this.setProgress(value.getProgress());
                            OtgItemViewHolder.this.setDownloading(false);
                            break;
                        default:
                            OtgItemViewHolder.this.setProgress(value.getProgress());
                            OtgItemViewHolder.this.setDownloading(true);
                            break;
                    }
                }
            }
        };

        public OtgItemViewHolder(View itemView) {
            super(itemView);

            thumbnail = (ImageView) itemView.findViewById(R.id.item_thumbnail);
            titleView = (TextView) itemView.findViewById(R.id.item_title);
            downloadOverlay = (LinearLayout) itemView.findViewById(R.id.item_download_overlay_layout);
            progressView = (SFRTextView) itemView.findViewById(R.id.item_download_progress);

            // Use ViewHolder to serve as OnClickListener and call listener with the appropriate
            // data
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // With no listener, clicks are ignored; otherwise the listener receives the item held
            // by this row's observer, not one looked up by position.
            if (listener != null) {
                listener.onContentSelected(downloadObserver.getValue());
            }
        }

        /**
         * Values outside 0..100 leave the overlay and text untouched, e.g. -1 or 101 are ignored
         * while 42 shows "42%"; the overlay is made visible here but nothing in this class hides
         * it again.
         */
        protected void setProgress(int progress) {
            if ((progress >= 0) && (progress <= 100)) {
                downloadOverlay.setVisibility(View.VISIBLE);
                progressView.setText(progress + "%");
            }
        }

        /**
         * The thumbnail is reloaded only when the flag differs from the last one. With true the
         * image gets a translucent black placeholder color while loading, and with false it loads
         * without one. Any exception thrown while starting the load is swallowed, and the flag is
         * still recorded below.
         */
        protected void setDownloading(boolean isDownloading) {
            if ((overlayVisible == null) || (overlayVisible != isDownloading)) {
                if (isDownloading) {
                    ImageLoader imageLoader = ImageLoader.getInstance(context);
                    imageLoader.into(thumbnail);
                    try {
                        imageLoader.loadInfo(downloadObserver.getValue().getImageInfo())
                                // To provide appropriate background color while the image is loading
                                .placeholder(context.getResources().getColor(R.color.theme_color_sfr_black_70_transp))
                                .into(thumbnail);
                    } catch (Exception ignore) { }
                } else {
                    ImageLoader imageLoader = ImageLoader.getInstance(context);
                    imageLoader.into(thumbnail);
                    try {
                        imageLoader.loadInfo(downloadObserver.getValue().getImageInfo())
                                .into(thumbnail);
                    } catch (Exception ignore) { }
                }
            }
            overlayVisible = isDownloading;
        }
    }

    // Objects
    private final LinkedHashMap<String, ObservableValue<OTGContent>> itemsById = new LinkedHashMap<>();
    /**
     * Used both for the image loader and for resolving colors during binding; the inner holder
     * reaches it through the enclosing adapter.
     */
    private final Context context;

    private OnContentSelectedListener listener;

    // Constructors
    public OtgContentAdapter2(Context context, List<OTGContent> initialItems, OnContentSelectedListener listener) {
        this.context = context;
        this.listener = listener;

        setItems(initialItems);
    }


    // Adapter's utilities
    public void updateItem(OTGContent item) {
        // Items are matched by id only, so an id not given to setItems is ignored. The existing
        // ObservableValue is reused, so the observer of a bound row receives the new object.
        final ObservableValue<OTGContent> itemState = itemsById.get(item.getId());
        if (itemState != null) {
            itemState.setValue(item);
        }
    }


    // Adapter methods
    public void setItems(List<OTGContent> items) {
        // Replaces every value, so observers registered on the old values are no longer reachable
        // through the map, and the RecyclerView is not notified here. A duplicate id keeps the
        // position of its first occurrence but holds the later item.
        itemsById.clear();
        for (OTGContent item : items) {
            itemsById.put(item.getId(), new ObservableValue<>(item));
        }
    }

    public OtgItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_vod_item, parent, false);

        return new OtgItemViewHolder(v);
    }

    public void bindItemViewHolder(final OtgItemViewHolder itemViewHolder, final int position) {
        final ObservableValue<OTGContent> itemState = getItemAt(position);

        // The background color is derived from the image URI when one is present, and from the
        // null-URI placeholder otherwise; for example, image info with an empty URI takes the else
        // branch.
        SFRImageInfo imageInfo = itemState.getValue().getImageInfo();
        if (imageInfo != null && !TextUtils.isEmpty(imageInfo.getUri())) {
            itemViewHolder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, imageInfo.getUri())));
        } else {
            itemViewHolder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, null)));
        }

        itemViewHolder.titleView.setText(itemState.getValue().getTitle());

        // Register the observer to itemState and notify changed to ensure initial state is set up correctly
        itemState.addObserver(itemViewHolder.downloadObserver);
        itemState.notifyChanged();
    }

    public void recycleItemViewHolder(OtgItemViewHolder viewHolder) {
        // If the observed content's id is no longer a key in itemsById, there is nothing to
        // unregister from.
        ImageLoader.getInstance(viewHolder.itemView.getContext()).into(viewHolder.thumbnail);
        // Unregister to avoid leaks
        final ObservableValue<OTGContent> itemState = itemsById.get(viewHolder.downloadObserver.getValue().getId());
        if (itemState != null) {
            itemState.deleteObserver(viewHolder.downloadObserver);
        }
    }

    @Override
    public int getItemCount() {
        return itemsById.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createItemViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItemViewHolder((OtgItemViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleItemViewHolder((OtgItemViewHolder) holder);
    }

    /**
     * Copies the map's values into an array on each call, so every lookup costs time proportional
     * to the item count. Positions follow the insertion order from setItems, and an out-of-range
     * position throws.
     */
    public ObservableValue<OTGContent> getItemAt(int position) {
        return itemsById.values().toArray(new ObservableValue[]{})[position];
    }
}
