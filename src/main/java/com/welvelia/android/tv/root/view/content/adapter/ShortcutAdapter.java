/*
 * Shows ContentWrapper items as shortcut cards. Each card has a universe tile, with a bezel icon
 * and a label, and an editorial panel, with an image, a category, a title and info. Binding picks
 * the tile background from isNeo, fills the texts, hides empty ones, and hands the item's image to
 * the holder. The holder loads the image through the shared ImageLoader once the ImageView is
 * measured, waiting on a pre-draw listener otherwise. A loaded bitmap fades in and also feeds the
 * drawable behind the title area. On failure the card shows a colour chosen by GenreColors from
 * the item's extra, plus that extra as a label. Clicks on the tile and on the panel go to separate
 * ShortcutListener methods.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.welvelia.android.tv.root.data.model.ContentWrapper;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.view.widget.BlurredReflectionDrawable;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> Shortcut universe adapter.</p>
 */
public class ShortcutAdapter<Data extends ContentWrapper> extends RecyclerView.Adapter {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ShortcutAdapter.class);

    protected final Context context;

    protected final GenreColors imageHelper;

    private final ShortcutListener<Data> listener;

    /**
     * The layout must contain every id the view holder looks up. Only the image label may be
     * absent, since it is null-checked.
     */
    protected final int layoutRes;

    private SoftReference<Activity> activityRef;

    /**
     * Starts empty and setItems ignores null, so getItemCount never sees a null list.
     */
    protected List<Data> items = new ArrayList<>();

    /**
     * Constructor
     *
     * @param context   context
     * @param layoutRes item layout
     * @param listener  content selection listener
     */
    public ShortcutAdapter(final Context context,
                           final int layoutRes,
                           final ShortcutListener<Data> listener) {
        this.context = context;
        this.imageHelper = new GenreColors(context);
        this.layoutRes = layoutRes;
        this.listener = listener;
    }


    /**
     * Sets new items.
     * @param items new items, ignored if {@code null}
     */
    public void setItems(List<Data> items) {
        if (items != null) {
            // The list is kept by reference, not copied, and no change notification is sent.
            this.items = items;
        }
    }

    /**
     * Gets the current items.
     */
    public List<Data> getItems() {
        return items;
    }

    /**
     * Sets the activity
     * @param activity activity
     */
    public void setActivity(Activity activity) {
        activityRef = new SoftReference<>(activity);
    }

    /**
     * Updates an existing item to a new value.
     * @param data new value of the item
     */
    public void updateItem(Data data) {
        if (items != null) {
            // indexOf matches by equals, so the new value replaces the element equal to it and
            // only that row is refreshed. Values not in the list are ignored.
            final int indexOf = items.indexOf(data);
            if (indexOf != -1) {
                items.set(indexOf, data);
                notifyItemChanged(indexOf);
            }
        }
    }

    /**
     * <p> Create a new {@link ShortcutViewHolder} for the specified type</p>
     *
     * @param viewGroup view group
     * @param type      type
     * @return a new {@link ShortcutViewHolder}
     */
    public ShortcutViewHolder createShortcutViewHolder(ViewGroup viewGroup, int type) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(layoutRes, viewGroup, false);
        return new ShortcutViewHolder(v);
    }

    /**
     * <p> Bind the specified view holder at the specified position</p>
     *
     * @param viewHolder view holder
     * @param position   position
     */
    public void bindShortcutViewHolder(ShortcutViewHolder viewHolder, int position) {

        final Data item = items.get(position);
        // The holder must keep the item before setImageInfo runs, because the fallback paths and
        // callbacks read item.getExtra().
        viewHolder.item = item;

        // Set universe name
        if (item.isNeo()) {
            viewHolder.container.setBackground(ResourcesCompat.getDrawable(viewHolder.itemView
                            .getResources()
                    , item.getBezelIconRes(), null));
            viewHolder.universeImage.setImageResource(0);
        } else {
            viewHolder.container.setBackground(ResourcesCompat.getDrawable(viewHolder.itemView
                            .getResources()
                    , R.drawable.theme_card_item, null));
            viewHolder.universeImage.setImageResource(item.getBezelIconRes());
        }

        // A label resource id of 0 or less means there is no label, so the text is hidden.
        if (item.getMenuLabelRes() > 0) {
            viewHolder.universeText.setText(item.getMenuLabelRes());
            viewHolder.universeText.setVisibility(View.VISIBLE);
        } else {
            viewHolder.universeText.setVisibility(View.GONE);
        }

        // Hidden on every bind. It is shown again only when the image falls back.
        if (viewHolder.editoImageLabel != null) {
            viewHolder.editoImageLabel.setVisibility(View.GONE);
        }

        final String title;
        final String subtitle;
        final String description;
        // Without content there is no image to load: imageInfo is cleared directly, the default
        // placeholder colour is shown, and all three texts are hidden below.
        if (item.getContent() != null) {
            viewHolder.setImageInfo(item.getImage());
            title = item.getDisplayName(context);
            subtitle = item.getSubtitle();
            description = item.getDescription();
        } else {
            viewHolder.imageInfo = null;
            viewHolder.editoImage.setImageResource(PlaceholderImages.defaultPlaceholderColor(context));
            title = null;
            subtitle = null;
            description = null;
        }

        // Each text view is hidden when its text is null or empty.
        if (TextUtils.isEmpty(title)) {
            viewHolder.editoCategory.setVisibility(View.GONE);
        } else {
            viewHolder.editoCategory.setVisibility(View.VISIBLE);
            viewHolder.editoCategory.setText(title);
        }
        if (TextUtils.isEmpty(subtitle)) {
            viewHolder.editoTitle.setVisibility(View.GONE);
        } else {
            viewHolder.editoTitle.setVisibility(View.VISIBLE);
            viewHolder.editoTitle.setText(subtitle);
        }
        if (TextUtils.isEmpty(description)) {
            viewHolder.editoInfo.setVisibility(View.GONE);
        } else {
            viewHolder.editoInfo.setVisibility(View.VISIBLE);
            viewHolder.editoInfo.setText(description);
        }
    }

    public void recycleShortcutViewHolder(ShortcutViewHolder holder) {
        // Unbind the view from the image loader
        ImageLoader.getInstance(context)
                .intoCallback(holder);
        // Clear the underlying image view
        holder.editoImage.setImageBitmap(null);
        // The reflection drawable also holds the bitmap, so it is cleared along with the image
        // view to keep a reused holder from showing a stale image.
        holder.filterDrawable.setBitmap(null);
    }

    public void detachShortcutViewHolder(ShortcutViewHolder holder) {
        Activity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null) {
            // Mirrors the registration made in setImageInfo. Resetting the flag lets the next
            // binding register again.
            activity.getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(holder);
        } else {
            holder.itemView.getViewTreeObserver().removeOnPreDrawListener(holder);
        }
        holder.preDrawPending = false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ShortcutViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createShortcutViewHolder(viewGroup, type);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindShortcutViewHolder((ShortcutViewHolder) viewHolder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleShortcutViewHolder((ShortcutViewHolder) holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachShortcutViewHolder((ShortcutViewHolder) holder);
    }

    /**
     * <p> Item listener</p>
     */
    public interface ShortcutListener<Data> {
        /**
         * Receives the tile container for tile clicks. onEditoClick receives the editorial layout.
         */
        void onItemClick(Data data, View currentView);

        void onEditoClick(Data data, View currentView);
    }

    /**
     * <p> View holder</p>
     */
    public class ShortcutViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener,
            ViewTreeObserver.OnPreDrawListener,
            ImageLoader.ImageCallback {

        final ViewGroup container;

        final ImageView universeImage;

        final TextView universeText;

        final View editoLayout;

        final ImageView editoImage;

        final TextView editoImageLabel;

        final TextView editoCategory;

        final TextView editoTitle;

        final TextView editoInfo;

        final ViewGroup titleLayout;

        /**
         * Built with editoImage, the filter colour and LIGHTEN mode. It receives each loaded
         * bitmap and serves as the title area's background while an image is shown.
         */
        private final BlurredReflectionDrawable filterDrawable;

        Object tag;

        Data item;

        SFRImageInfo imageInfo;

        /**
         * True while this holder is waiting as a pre-draw listener. It is cleared by a measured
         * pre-draw or by detaching.
         */
        private boolean preDrawPending;

        public ShortcutViewHolder(View itemView) {
            super(itemView);
            this.container = (ViewGroup) itemView.findViewById(R.id.tv_shortcut_universe_item);
            this.universeImage = (ImageView) itemView.findViewById(R.id.tv_shortcut_universe_image);
            this.universeText = (TextView) itemView.findViewById(R.id.tv_shortcut_universe_text);
            this.editoLayout = itemView.findViewById(R.id.tv_shortcut_edito_layout);
            this.editoImage = (ImageView) itemView.findViewById(R.id.tv_shortcut_edito_image);
            this.editoImageLabel = (TextView) itemView.findViewById(R.id.tv_shortcut_edito_image_label);
            this.editoCategory = (TextView) itemView.findViewById(R.id.tv_shortcut_edito_category);
            this.editoTitle = (TextView) itemView.findViewById(R.id.tv_shortcut_edito_title);
            this.editoInfo = (TextView) itemView.findViewById(R.id.tv_shortcut_edito_info);
            this.titleLayout = (ViewGroup) itemView.findViewById(R.id.tv_shortcut_title_layout);
            // Created once per holder and installed as the title background. onLoadFailed removes
            // it and onBitmapLoaded puts it back.
            this.filterDrawable = new BlurredReflectionDrawable(null, editoImage,
                    editoTitle.getResources().getColor(R.color.tv_color_item_filter),
                    PorterDuff.Mode.LIGHTEN);
            titleLayout.setBackground(filterDrawable);
            // Both areas share one handler, and onClick tells them apart by view id.
            editoLayout.setOnClickListener(this);
            container.setOnClickListener(this);
        }

        public void setImageInfo(SFRImageInfo imageInfo) {
            this.imageInfo = imageInfo;
            // With no image, the card shows the colour fallback, and onLoadFailed leaves it in the
            // same state as a failed load.
            if (this.imageInfo == null) {
                editoImage.setImageResource(imageHelper.getColorOrDefault(item.getExtra(),
                        PlaceholderImages.defaultPlaceholderColor(context)));
                if (item.getExtra() != null && editoImageLabel != null) {
                    editoImageLabel.setText(item.getExtra());
                    editoImageLabel.setVisibility(View.VISIBLE);
                }
                onLoadFailed(null);
            } else {
                final int imageWidth = editoImage.getWidth();
                final int imageHeight = editoImage.getHeight();
                // Loads at once when the image view is measured. Otherwise it registers once for
                // pre-draw, guarded by preDrawPending.
                if (imageHeight > 0 && imageWidth > 0) {
                    loadImage(imageWidth, imageHeight);
                } else if (!preDrawPending) {
                    editoImage.getViewTreeObserver().addOnPreDrawListener(this);
                    preDrawPending = true;
                }
            }
        }

        /**
         * Loads the image.
         */
        public void loadImage(int realWidth, int realHeight) {
            // Loads image in EditoImage
            final ImageLoader imageLoader = ImageLoader.getInstance(context);
            imageLoader.into(editoImage);
            imageLoader.intoCallback(this);
            if (imageInfo != null) {
                try {
                    // The placeholder comes from GenreColors for the item's extra, with a colour
                    // derived from the image URI as default. The bitmap is fit to the measured
                    // size, center-cropped and delivered to this holder's callbacks.
                    imageLoader.loadInfo(imageInfo)
                            .placeholder(imageHelper.getColorOrDefault(item.getExtra(),
                                    PlaceholderImages.placeholderColor(context, imageInfo.getUri())))
                            .resizeFit(realWidth, realHeight)
                            .centerCrop()
                            .intoCallback(this);
                } catch (Exception ex) {
                    // Any exception while building or starting the request shows the fallback
                    // colour. The label shows the extra, or is hidden when there is none.
                    editoImage.setImageResource(imageHelper.getColorOrDefault(item.getExtra(),
                            PlaceholderImages.defaultPlaceholderColor(context)));
                    if (editoImageLabel != null) {
                        if (item.getExtra() != null) {
                            editoImageLabel.setText(item.getExtra());
                            editoImageLabel.setVisibility(View.VISIBLE);
                        } else {
                            editoImageLabel.setVisibility(View.GONE);
                        }
                    }
                    onLoadFailed(null);
                }
            }
        }

        @Override
        public boolean onPreDraw() {
            final int imageWidth = editoImage.getWidth();
            final int imageHeight = editoImage.getHeight();
            // Keeps waiting, returning true so drawing goes on, until both sides are positive. It
            // then unregisters and loads at the measured size.
            if (imageWidth > 0 && imageHeight > 0) {
                itemView.getViewTreeObserver().removeOnPreDrawListener(this);
                preDrawPending = false;
                loadImage(imageWidth, imageHeight);
            }
            return true;
        }

        @Override
        public void onClick(final View v) {
            // Clicks are ignored without a listener or while the holder has no adapter position.
            if (listener != null) {
                final int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    final Data item = items.get(position);
                    if (item != null) {
                        // The tile container reports onItemClick. Any other view using this
                        // handler, which is only the editorial layout, reports onEditoClick.
                        if (v.getId() == R.id.tv_shortcut_universe_item) {
                            listener.onItemClick(item, container);
                        } else {
                            listener.onEditoClick(item, editoLayout);
                        }
                    }
                }
            }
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
        public void onBitmapLoaded(Bitmap bitmap, LoadSource cacheLevel) {
            // The bitmap fades in on the image view, with its load source passed along. It is also
            // handed to the reflection drawable, which is restored as the title background in case
            // an earlier failure removed it, and the fallback label is hidden.
            FadeInDrawable.applyFadeTo(editoImage, context, bitmap, cacheLevel, false);
            titleLayout.setBackground(filterDrawable);
            filterDrawable.setBitmap(bitmap);
            if (editoImageLabel != null) {
                editoImageLabel.setVisibility(View.GONE);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorResult) {
            // Without an image, the title area loses its reflection background. The extra is shown
            // as a label when there is one, and the image view keeps the colour set before.
            titleLayout.setBackground(null);
            if (item.getExtra() != null && editoImageLabel != null) {
                editoImageLabel.setText(item.getExtra());
                editoImageLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPrepareLoad(Drawable imagePlaceholder) {

        }
    }
}
