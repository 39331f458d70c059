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
import com.welvelia.android.tv.model.vod.SFRVodBonus;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

/**
 * Adapter for suggestions
 */
public class SuggestionAdapter<Data extends SFRContent> extends RecyclerView.Adapter<SuggestionAdapter<Data>.SuggestionViewHolder> {

    /**
     * The class comment goes here because the class line itself takes none. Each row shows one
     * content item as a thumbnail and a title, and clicks are forwarded with the original Data
     * type.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SuggestionAdapter.class);

    private Context context;
    /**
     * The caller's list is kept as passed, not copied, and every bind and count reads it live. Any
     * change to it must be followed by the matching notify call.
     */
    private List<Data> items;
    private ItemClickListener<Data> listener;

    /**
     * Click listener to handle items clicks
     *
     * @param <Data> class that is the target of the action
     */
    public interface ItemClickListener<Data extends SFRContent> {
        void onItemClick(Data pData);
    }

    /**
     * Constructor
     *
     * @param context  context used for resources
     * @param items    items to populate items with
     * @param listener click listener
     */
    public SuggestionAdapter(Context context, List<Data> items, ItemClickListener<Data> listener) {
        super();
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewRecycled(SuggestionViewHolder holder) {
        recycleViewHolder(holder);
    }

    /**
     * Create the view holder meant to represent a suggestion item
     *
     * @param pParent   parent view
     * @param viewType unused here
     * @return created view holder
     */
    public SuggestionViewHolder createItemViewHolder(ViewGroup pParent, int viewType) {
        View view = LayoutInflater.from(pParent.getContext()).inflate(R.layout.tv_suggestion_item, pParent, false);
        return new SuggestionViewHolder(view);
    }

    /**
     * Bind an ui element to a specific data item
     *
     * @param pHolder   view holder to bind to
     * @param position item to represent
     */
    public void bindItemViewHolder(SuggestionViewHolder pHolder, int position) {
        // The position must be inside items. Binding dereferences the element, so an entry here
        // must not be null.
        SFRContent content = items.get(position);

        SFRImageInfo image;
        // The first match wins. VOD bonuses and VOD items use their third image slot, and any
        // other content uses its default image info.
        if (content instanceof SFRVodBonus) {
            image = ((SFRVodBonus) content).getJacketImageInfo();
        } else if (content instanceof SFRVodItem) {
            image = ((SFRVodItem) content).getJacketImageInfo();
        } else {
            image = content.getImageInfo();
        }

        // With no image or an empty URI, no load is started and the background uses the
        // placeholder colour for a null key. The thumbnail is not touched in this branch.
        if (image == null || TextUtils.isEmpty(image.getUri())) {
            pHolder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, null)));
        } else {
            // The placeholder colour is chosen from the image URI, so the same image always gets
            // the same background behind it.
            pHolder.itemView.setBackgroundColor(context.getResources().getColor(PlaceholderImages.placeholderColor(context, image.getUri())));

            ImageLoader imageLoader = ImageLoader.getInstance(pHolder.itemView.getContext());
            // This is the same call recycleViewHolder makes, issued here before the new load on
            // this view.
            imageLoader.into(pHolder.thumbnail);
            try {
                // A ServiceException from the load is swallowed, and the row keeps its placeholder
                // background and its title.
                imageLoader.loadInfo(image).into(pHolder.thumbnail);
            } catch (ServiceException ignored) {
            }
        }

        // The title is set whatever happened with the image.
        pHolder.title.setText(content.getTitle());
    }

    /**
     * Prepare view to be recycled
     *
     * @param pHolder view holder to recycle
     */
    public void recycleViewHolder(SuggestionViewHolder pHolder) {
        ImageLoader.getInstance(pHolder.itemView.getContext()).into(pHolder.thumbnail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Specific view holder for suggestion items
     */
    public class SuggestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected final ImageView thumbnail;
        protected final TextView title;

        /**
         * Constructor
         *
         * @param pView view holding the ui element
         */
        public SuggestionViewHolder(View pView) {
            super(pView);
            thumbnail = (ImageView) pView.findViewById(R.id.item_thumbnail);
            title = (TextView) pView.findViewById(R.id.item_title);
            // The whole row is the click target, not only the thumbnail.
            pView.setOnClickListener(this);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View pView) {
            if (listener != null) {
                int position = getAdapterPosition();
                // The position is NO_POSITION while the item is being removed or the layout is
                // pending, and such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    SFRContent clicked = items.get(position);
                    if (clicked != null) {
                        // items is a List<Data>, so this cast only restores the static type. Null
                        // entries never reach the listener.
                        listener.onItemClick((Data) clicked);
                    }
                }
            }
        }
    }
}
