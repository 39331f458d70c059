/*
 * Lists items in a RecyclerView as single-selection image tiles. An ItemDelegate resolves each
 * item's image, loads it once the tile's ImageView has a measured size, and is told when the user
 * taps an item. Selection is kept both as selectedItem and as selectedPosition: setItems and
 * selectItem recompute the position with indexOf, and binding fills it in when it is still -1. A
 * holder whose ImageView is not yet laid out registers itself as a pre-draw listener and loads on
 * the first measured pre-draw. Detaching removes that listener.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * Adapter of selectable radio items.
 */
public class RadioAdapter<Data> extends RecyclerView.Adapter {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RadioAdapter.class);

    private List<Data> items;

    private final ItemDelegate<Data> imageLoader;

    /**
     * -1 means no row is known to hold the selected item.
     */
    private int selectedPosition = -1;

    private Data selectedItem;

    /**
     * The SoftReference lets the activity be collected. Detaching falls back to the item view's
     * observer when the activity is gone or was never set.
     */
    private SoftReference<Activity> activityRef;

    public RadioAdapter(List<Data> items, ItemDelegate<Data> imageLoader) {
        this.items = items;
        this.imageLoader = imageLoader;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new SoftReference<>(activity);
    }

    public void setItems(List<Data> items) {
        this.items = items;
        // Finds the kept selection in the new list. indexOf compares with equals and gives -1 when
        // the item is absent. No change notification is sent here.
        selectedPosition = (items != null && selectedItem != null) ? items.indexOf(selectedItem) : -1;
    }

    public void selectItem(Data item) {
        this.selectedItem = item;
        if (this.items != null) {
            // Only rows whose selection state changes are redrawn. Moving the selection from row 2
            // to row 5 refreshes rows 2 and 5, while selecting the item already at the selected
            // position sends nothing. With no list, only selectedItem is stored.
            final int correspondingIndex = this.items.indexOf(item);
            if (selectedPosition != correspondingIndex) {
                notifyItemChanged(selectedPosition);
                selectedPosition = correspondingIndex;
                notifyItemChanged(selectedPosition);
            }
        }
    }

    public RadioViewHolder createRadioViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tvroot_radio_item, viewGroup, false);
        return new RadioViewHolder(v);
    }

    public void bindRadioViewHolder(RadioViewHolder viewHolder, int position) {
        final Data item = items.get(position);
        // Bind the view position to the item if the current position is not set
        if (selectedPosition == -1 && selectedItem != null && selectedItem.equals(item)) {
            selectedPosition = position;
        }
        // Load the image
        viewHolder.setImageInfo(imageLoader.resolveImage(item, viewHolder.imageView, selectedPosition == position, viewHolder));
        // The item view's selected flag drives its state-dependent drawables.
        viewHolder.itemView.setSelected(selectedPosition == position);
    }

    public void recycleRadioViewHolder(RadioViewHolder holder) {
        ImageLoader.getInstance(holder.itemView.getContext())
                .into(holder.imageView);
    }

    public void detachRadioViewHolder(RadioViewHolder holder) {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null) {
            // Removal is tried on the decor view's observer when the activity is available,
            // otherwise on the item view's observer. Resetting preDrawPending lets the next
            // binding register again.
            activity.getWindow().getDecorView().getViewTreeObserver()
                    .removeOnPreDrawListener(holder);
        } else {
            holder.itemView.getViewTreeObserver()
                    .removeOnPreDrawListener(holder);
        }
        holder.preDrawPending = false;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public Data getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        final Data item = getItem(position);
        // Ids come from hashCode, so equal items share an id. The id is -1 when there is no list.
        return item != null ? item.hashCode() : -1;
    }

    @Override
    public RadioViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createRadioViewHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindRadioViewHolder((RadioViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleRadioViewHolder((RadioViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachRadioViewHolder((RadioViewHolder) holder);
    }

    /**
     * Resolves, loads and selects the items
     */
    public interface ItemDelegate<Data> {
        /**
         * Resolve the {@link SFRImageInfo} to load for the specified Data.
         * @param item data to load
         * @param imageView target image view
         * @param isOn flag to indicate if the target image view must be selected
         * @param loader load listener of the view holder
         * @return the {@link SFRImageInfo} to load. Returns {@code null} if no image
         *          could be resolved yet.
         */
        SFRImageInfo resolveImage(Data item, ImageView imageView, boolean isOn, ImageLoader.LoadListener loader);

        /**
         * Load the specified resolved image into the specified image view
         * @param imageInfo {@link SFRImageInfo}
         * @param imageView target {@link ImageView}
         */
        void loadImage(SFRImageInfo imageInfo, ImageView imageView, int realWidth, int realHeight,
                       ImageLoader.LoadListener loadListener, ImageLoader.ImageCallback imageCallback);

        /**
         * Called whenever an item has been selected.
         * @param item selected item
         */
        void onItemSelected(Data item);
    }

    public class RadioViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            ViewTreeObserver.OnPreDrawListener,
            ImageLoader.LoadListener,
            ImageLoader.ImageCallback {

        private final ImageView imageView;

        private SFRImageInfo imageInfo;

        private boolean preDrawPending;

        private Object tag;

        public RadioViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.tvroot_radio_item_image);
            itemView.setOnClickListener(this);
        }

        public void setImageInfo(SFRImageInfo imageInfo) {
            this.imageInfo = imageInfo;
            // Loads at once if the ImageView already has a size. Otherwise it waits for onPreDraw,
            // and preDrawPending keeps the same holder from registering twice while waiting.
            if (imageInfo != null) {
                final int imageWidth = imageView.getWidth();
                final int imageHeight = imageView.getHeight();
                if (imageHeight > 0 && imageWidth > 0) {
                    loadImage(imageWidth, imageHeight);
                } else if (!preDrawPending) {
                    imageView.getViewTreeObserver().addOnPreDrawListener(this);
                    preDrawPending = true;
                }
            }
        }

        public void loadImage(int realWidth, int realHeight) {
            imageLoader.loadImage(imageInfo, imageView, realWidth, realHeight, this, this);
        }

        @Override
        public boolean onPreDraw() {
            final int imageWidth = imageView.getWidth();
            final int imageHeight = imageView.getHeight();
            // Waits until both dimensions are positive, returning true so drawing continues. The
            // listener is then removed and the load runs with the measured size.
            if (imageWidth > 0 && imageHeight > 0) {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawPending = false;
                loadImage(imageWidth, imageHeight);
            }
            return true;
        }

        @Override
        public void onClick(View v) {
            // The tapped item replaces the selection: the previously selected row and this row are
            // refreshed, and then the delegate is told.
            final int adapterPosition = getAdapterPosition();
            if (adapterPosition != RecyclerView.NO_POSITION) {
                final Data item = items.get(adapterPosition);
                if (item != null) {
                    selectedItem = item;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                    imageLoader.onItemSelected(selectedItem);
                }
            }
        }

        /**
         * The tag is stored on the holder itself for the image-loader interfaces it implements.
         */
        @Override
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return this.tag;
        }

        /**
         * The load callbacks do nothing here. The holder is passed to the delegate only as its
         * listener and callback.
         */
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError() {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, LoadSource cacheLevel) {
        }

        @Override
        public void onLoadFailed(Drawable drawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeholder) {
        }

    }
}
