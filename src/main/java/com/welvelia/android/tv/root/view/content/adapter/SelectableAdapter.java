/*
 * Base adapter for lists where one item is highlighted as selected and each row shows an image
 * with a blurred title backdrop. Subclasses create the holders; binding sets the row's selected
 * state and then calls onPostBind for subclass work. Selection is tracked both as an item and as a
 * position: setSelectedItem finds the position with indexOf, setSelectedPosition reads the item,
 * and a click updates both. Each of these paths refreshes the rows involved with
 * notifyItemChanged. Image loading waits for the image view to have a size through a pre-draw
 * listener, and recycling and detaching undo the pending load and the registration.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.common.PlaceholderImages;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.BlurredReflectionDrawable;

import java.lang.ref.SoftReference;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SelectableAdapter<Data, VH extends SelectableAdapter.SelectableViewHolder> extends RecyclerView.Adapter {

    private static final Logger LOG = LoggerFactory.getLogger(SelectableAdapter.class);

    /**
     * Null until setItems is called; getItemCount and getItem then report no items.
     */
    protected List<Data> items;
    /**
     * -1 means no known selected row. bindViewHolder fills it in when the selected item is bound
     * later.
     */
    protected int selectedPosition = -1;

    private Data selectedItem;
    private SoftReference<Activity> activityRef;

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder(((VH) holder), position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The cast is unchecked, so holders must be the VH instances returned by
        // createItemViewHolder.
        recycleViewHolder((VH) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((VH) holder);
    }

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public void setActivity(Activity activity) {
        this.activityRef = new SoftReference<Activity>(activity);
    }

    public void setItems(List<Data> items) {
        // Kept by reference, and selectedPosition is not recomputed here.
        this.items = items;
    }

    public void setSelectedItem(Data item) {
        this.selectedItem = item;

        if (this.items != null) {
            // indexOf compares with equals, and an item not in the list gives -1, so no row
            // matches. For example, moving from 2 to 5 refreshes rows 2 and 5.
            final int pos = this.items.indexOf(this.selectedItem);

            if (this.selectedPosition != pos) {
                notifyItemChanged(this.selectedPosition);
                this.selectedPosition = pos;
                notifyItemChanged(this.selectedPosition);
            }
        }
    }

    public void setSelectedPosition(int position) {
        // Negative positions are ignored. A position past the end still changes selectedPosition,
        // but selectedItem keeps its old value and only the old row is notified.
        if (position >= 0 && this.selectedPosition != position) {
            notifyItemChanged(this.selectedPosition);
            this.selectedPosition = position;
            if (items != null && position < items.size()) {
                selectedItem = items.get(position);
                notifyItemChanged(this.selectedPosition);
            }
        }
    }

    public Data getSelectedItem() {
        return selectedItem;
    }

    public void bindViewHolder(VH holder, int position) {
        final Data item = this.items.get(position);

        // Restores the position lazily: when only the item is known, for example because it was
        // set before the list, the first bound row equal to it becomes selectedPosition. No other
        // rows are notified here.
        if (this.selectedPosition == -1 && selectedItem != null && selectedItem.equals(item)) {
            this.selectedPosition = position;
        }

        // updateSelection runs before onPostBind, so subclass binding already sees the row's
        // selected state.
        holder.updateSelection(position, item);
        holder.onPostBind(position, item);
    }

    public void recycleViewHolder(VH holder) {
        ImageLoader.getInstance(holder.itemView.getContext()).intoCallback(holder);
        holder.image.setImageBitmap(null);
        holder.titleBackground.setBitmap(null);
    }

    public void detachViewHolder(VH holder) {
        Activity activity = null;

        if (activityRef != null) {
            activity = activityRef.get();
        }

        if (activity != null) {
            // The holder is removed from the decor view's observer when the activity is reachable,
            // otherwise from the item view's; clearing preDrawPending lets loadImageInfo register
            // again.
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(holder);
        } else {
            holder.itemView.getViewTreeObserver().removeOnPreDrawListener(holder);
        }
        holder.preDrawPending = false;
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    public Data getItem(int position) {
        return this.items != null ? this.items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        final Data data = getItem(position);
        // The id is the item's hashCode, so equal items share an id. A null list or a null item
        // gives -1.
        return data != null ? data.hashCode() : -1;
    }

    public class SelectableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            ViewTreeObserver.OnPreDrawListener, ImageLoader.LoadListener, ImageLoader.ImageCallback {

        protected final ImageView image;
        protected final TextView title;
        protected final View interaction;

        protected SFRImageInfo info;
        protected Object tag;
        protected BlurredReflectionDrawable titleBackground;
        protected boolean preDrawPending;
        /**
         * Integer.MIN_VALUE marks a value not yet computed. getPlaceholderId computes it once per
         * holder from the first info it receives, then reuses it on later binds even for other
         * images.
         */
        protected int placeholderId = Integer.MIN_VALUE;

        public SelectableViewHolder(final View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.generic_bucket_item_image);
            this.title = (TextView) itemView.findViewById(R.id.generic_bucket_item_title);
            this.interaction = itemView.findViewById(R.id.generic_bucket_item_interaction);

            // When the filter color equals the white transparent theme color, the reflection
            // lightens the image; otherwise it darkens it.
            if (this.title.getResources().getColor(R.color.tv_color_item_filter)
                    == this.title.getResources().getColor(R.color.theme_color_sfr_white_80_transp)) {
                this.titleBackground = new BlurredReflectionDrawable(null, image,
                        title.getResources().getColor(R.color.tv_color_item_filter),
                        PorterDuff.Mode.LIGHTEN);
            } else {
                this.titleBackground = new BlurredReflectionDrawable(null, image,
                        title.getResources().getColor(R.color.tv_color_item_filter),
                        PorterDuff.Mode.DARKEN);
            }
            this.title.setBackground(titleBackground);

            itemView.setOnClickListener(this);
        }

        public void onPostBind(int position, Data item) {
        }

        public void updateSelection(int position, Data item) {
            itemView.setSelected(selectedPosition == position);
        }

        public int getPlaceholderId(SFRImageInfo info){

            if(placeholderId == Integer.MIN_VALUE){
                placeholderId = PlaceholderImages.placeholderColor(itemView.getContext(), info != null? info.getUri():null);
            }

            return placeholderId;

        }

        public void loadImageInfo(SFRImageInfo info) {
            this.info = info;

            // A null info starts no load and leaves the current image in place.
            if (this.info != null) {
                int w = image.getWidth();
                int h = image.getHeight();
                if ((h > 0) && (w > 0)) {
                    loadImage(w, h);
                } else {
                    if (!preDrawPending) {
                        image.getViewTreeObserver().addOnPreDrawListener(this);
                        preDrawPending = true;
                    }
                }
            }
        }

        public void loadImage(int w, int h) {
            try {
                final ImageLoader imageLoader = ImageLoader.getInstance(itemView.getContext());
                // The placeholder shows while the bitmap, resized to fit the measured size and
                // center-cropped, is fetched; the result arrives in onBitmapLoaded.
                imageLoader.loadInfo(this.info).placeholder(getPlaceholderId(this.info)).resizeFit(w, h).centerCrop().intoCallback(this);
            } catch (Exception e) {
                // loading failures are ignored
            }
        }

        /******************************************************
         * View Pre draw listener
         *****************************************************/

        @Override
        public boolean onPreDraw() {
            final int w = this.image.getWidth();
            final int h = this.image.getHeight();

            // Returning true always lets the frame draw. The listener removes itself only once
            // both sizes are positive and then starts the load.
            if ((w > 0) && (h > 0)) {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawPending = false;
                loadImage(w, h);
            }

            return true;
        }

        /******************************************************
         * On click
         *****************************************************/

        @Override
        public void onClick(View v) {
            final int position = this.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // The adapter position is read at click time, and NO_POSITION is skipped. The old
                // selected row and this row are refreshed before onItemClicked runs.
                final Data item = items.get(position);
                if (item != null) {
                    selectedItem = item;
                    notifyItemChanged(selectedPosition);
                    selectedPosition = this.getAdapterPosition();
                    notifyItemChanged(selectedPosition);
                    onItemClicked(position, item);
                }
            }
        }

        /**
         * Hook for subclasses; by the time it runs, the selection has already moved to this row.
         */
        public void onItemClicked(int position, Data item) {
        }

        /******************************************************
         * Image Load Callback
         *****************************************************/

        @Override
        public void onSuccess() {
        }

        @Override
        public void onError() {
        }

        @Override
        public void onBitmapLoaded(Bitmap result, LoadSource cacheLevel) {
            FadeInDrawable.applyFadeTo(image, image.getContext(), result, cacheLevel, false);
            // The reflection keeps this bitmap until recycleViewHolder clears it.
            titleBackground.setBitmap(result);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return this.tag;
        }

    }
}
