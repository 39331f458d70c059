/*
 * Feeds a RecyclerView with generic items, and an EditorialListener supplies each item's image
 * info, title text and click handling, while the adapter inflates a fixed item layout and runs the
 * image loading. Binding asks the listener for image info. If the image view has no size yet, the
 * holder registers itself as a pre-draw listener and starts the load once width and height are
 * both positive. A loaded bitmap fades into the image and also feeds a blurred reflection drawable
 * behind the title. Recycling hands the holder back to the shared ImageLoader and clears both
 * bitmaps, and detaching drops any pending pre-draw registration.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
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
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditorialAdapter<Data> extends RecyclerView.Adapter {

    private static final Logger LOG = LoggerFactory.getLogger(EditorialAdapter.class);

    protected final Context context;
    /**
     * Starts as an empty list, so getItemCount and binding work before setItems is ever called.
     */
    protected List<Data> items = new ArrayList<Data>();
    private final EditorialListener<Data> listener;
    /**
     * Held softly so the adapter does not keep the activity reachable; detachViewHolder falls back
     * to the item view's own observer when this is unset or has been cleared.
     */
    private SoftReference<Activity> activityRef;

    public EditorialAdapter(Context context, EditorialListener<Data> listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activityRef = new SoftReference<Activity>(activity);
    }

    @SuppressWarnings("unchecked")
    public void setItems(List<Data> items) {
        // A null argument is ignored and the previous items stay. The given list is stored by
        // reference, so the caller's later changes show up here but still need a notify call.
        if (items != null) {
            this.items = items;
        }
    }

    public List<Data> getItems() {
        return this.items;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((EditorialViewHolder) holder, position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public EditorialViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tv_edito_item, parent, false);
        return new EditorialViewHolder(v);
    }

    public void bindViewHolder(EditorialViewHolder holder, int position) {
        holder.itemView.setVisibility(View.VISIBLE);

        Data item = this.items.get(position);

        // With no image info the holder shows the default placeholder color and runs onLoadFailed,
        // which removes the title background so no reflection of an earlier bitmap stays visible.
        final SFRImageInfo info = listener.getImageInfo(item);
        if (info == null) {
            holder.image.setImageResource(PlaceholderImages.defaultPlaceholderColor(context));
            holder.onLoadFailed(null);
        } else {
            holder.bindImageInfo(info);
        }

        listener.bindItemView(item, holder.title);

        // Stored on the holder so onClick reports the item bound last, even after the view has
        // been reused for another position.
        holder.item = item;
        holder.itemView.setOnClickListener(holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((EditorialViewHolder) holder);
    }

    public void recycleViewHolder(EditorialViewHolder holder) {
        // This is the same call loadImage makes before starting a request, and here it comes
        // before both bitmaps are dropped, so the reused holder starts out empty.
        ImageLoader.getInstance(context).intoCallback(holder);
        holder.image.setImageBitmap(null);
        holder.titleBackground.setBitmap(null);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((EditorialViewHolder) holder);
    }

    public void detachViewHolder(EditorialViewHolder holder) {
        Activity activity = null;

        if (activityRef != null) {
            activity = activityRef.get();
        }

        if (activity != null) {
            // When the activity is still reachable the holder is removed from the decor view's
            // observer, otherwise from the item view's observer. Clearing preDrawPending
            // afterwards lets the next bindImageInfo register again.
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(holder);
        } else {
            holder.itemView.getViewTreeObserver().removeOnPreDrawListener(holder);
        }
        holder.preDrawPending = false;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * List adapter item view holder
     */
    public class EditorialViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            ViewTreeObserver.OnPreDrawListener, ImageLoader.ImageCallback {

        final ImageView image;
        final TextView title;
        Data item;
        SFRImageInfo info;
        Object tag;
        /**
         * Draws a darkened, blurred copy of the loaded image behind the title; it is tied to the
         * image view and starts with no bitmap.
         */
        private final BlurredReflectionDrawable titleBackground;
        /**
         * Keeps the same pre-draw listener from being added twice when a holder is bound again
         * before its view has been laid out.
         */
        private boolean preDrawPending;

        public EditorialViewHolder(final View itemView) {
            super(itemView);
            this.image = (ImageView) itemView.findViewById(R.id.item_image);
            this.title = (TextView) itemView.findViewById(R.id.item_title);

            this.titleBackground = new BlurredReflectionDrawable(null, image,
                    title.getResources().getColor(R.color.theme_color_sfr_black_30_transp),
                    PorterDuff.Mode.DARKEN);
            this.title.setBackground(titleBackground);
        }

        public void bindImageInfo(SFRImageInfo info) {
            this.info = info;

            // A zero width or height means layout has not run yet, and the load needs a target
            // size, so it is deferred to onPreDraw.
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

        public void loadImage(int w, int h) {
            final ImageLoader imageLoader = ImageLoader.getInstance(context);
            // Issued just before the new request, as in recycleViewHolder; the request that
            // follows targets this same holder as its callback.
            imageLoader.intoCallback(this);
            try {
                // The bitmap is resized to fit the measured view, for example 320x180, and
                // center-cropped. Any exception while building the request falls back to the
                // placeholder color and a cleared title background.
                imageLoader.loadLocalInfo(info).resizeFit(w, h).centerCrop().intoCallback(this);
            } catch (Exception e) {
                image.setImageResource(PlaceholderImages.defaultPlaceholderColor(context));
                this.onLoadFailed(null);
            }
        }

        /******************************************************
         * View Pre draw listener
         *****************************************************/

        @Override
        public boolean onPreDraw() {
            final int w = this.image.getWidth();
            final int h = this.image.getHeight();

            // Returning true always lets the frame draw. The listener stays registered through
            // frames where the image still has no size, and removes itself only once both sizes
            // are positive.
            if ((w > 0) && (h > 0)) {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawPending = false;
                loadImage(w, h);
            }

            return true;
        }

        /******************************************************
         * Image Load Callback
         *****************************************************/

        @Override
        public void onBitmapLoaded(Bitmap result, LoadSource cacheLevel) {
            // The same bitmap fades into the image and feeds the title's reflection. The
            // background is set again because onLoadFailed may have removed it during an earlier
            // bind.
            FadeInDrawable.applyFadeTo(image, context, result, cacheLevel, false);
            titleBackground.setBitmap(result);
            this.title.setBackground(titleBackground);
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            this.title.setBackground(null);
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


        @Override
        public void onClick(View v) {
            // Clicks that come before any bind, or when no listener was given, do nothing.
            if ((listener != null) && (item != null)) {
                listener.onItemClick(item);
            }
        }

    }

    /**
     * Leaves every per-item decision to the caller: which image to load, what the title shows and
     * what a click does. The adapter never reads Data itself.
     */
    public interface EditorialListener<Data> {
        SFRImageInfo getImageInfo(Data item);
        void bindItemView(Data item, TextView title);
        void onItemClick(Data item);
    }

}
