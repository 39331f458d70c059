package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.SuggestionAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pack related panel holder
 */
public class PackPanelViewHolder extends RecyclerView.ViewHolder {

    /**
     * Listener notified of selected item in a list of pack contents
     */
    public interface PackItemListener<Data> {
        /**
         * Callback triggered when a new item is selected in a list of pack contents
         *
         * @param content the selected pack content, not null
         */
        void onPackItemSelected(Data content);
    }

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(PackPanelViewHolder.class);

    /**
     * Pack panel title view
     */
    private TextView titleView;
    /**
     * Pack panel content = Recycler view
     */
    private RecyclerView contentView;

    /**
     * Suggestion adapter
     */
    private RecyclerView.Adapter adapter;

    /**
     * Application context / use for layout / resources resolution
     */
    private Context context;
    /**
     * Listener to notify of selected pack item
     */
    private PackItemListener listener;

    /**
     * Viewed content
     */
    private SFRContent content;

    /**
     * Constructor
     *
     * @param parent the view hierarchy of this view holder
     * @param context application context
     */
    public PackPanelViewHolder(final View parent, Context context) {
        super(parent);

        this.context = context;

        titleView = (TextView) parent.findViewById(R.id.pack_content_panel_title);
        contentView = (RecyclerView) parent.findViewById(R.id.pack_content_panel_content);
        // The list's own size does not depend on its items, so adapter changes do not force the
        // enclosing layout to be measured again.
        contentView.setHasFixedSize(true);
        // Turned off so this horizontal list does not take part in nested scrolling with the
        // detail screen's scrolling container.
        contentView.setNestedScrollingEnabled(false);
        contentView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Hidden until setContent binds a content that qualifies.
        hidePanel();
    }

    /**
     * Set a new pack item listener
     *
     * @param listener the listener to set / null to clear existing one.
     */
    public void setListener(PackItemListener listener) {
        this.listener = listener;
    }

    /**
     * Set the content to display a the related panel
     *
     * @param content the content to display a the related panel.
     */
    public void setContent(SFRContent content) {

        // Hidden first so that a new content that is null or does not qualify leaves no earlier
        // pack list on screen. The previous adapter stays attached but hidden.
        hidePanel();
        this.content = content;
        if (this.content != null) {
            bindPack();
        }
    }

    /**
     * Hide content panel
     */
    private void hidePanel() {
        setPanelVisible(false);
    }

    /**
     * Bind the pack's content to its related panel
     */
    private void bindPack() {

        if (content instanceof SFRVodItem) {
            SFRVodItem vodItem = (SFRVodItem) content;
            // Only a VOD pack qualifies. Packs whose category is series or season never show this
            // panel.
            if (vodItem.getType() == VodTypes.OfferType.PACK
                    && vodItem.getCategory() != VodTypes.SeriesLevel.SERIE
                    && vodItem.getCategory() != VodTypes.SeriesLevel.SAISON) {
                // A qualifying pack with no related items keeps the panel hidden.
                if (vodItem.hasRelated()) {
                    // The listener is read at click time, so setListener works after binding.
                    // While it is null, clicks are ignored.
                    adapter = new SuggestionAdapter<>(context, vodItem.getRelated(), new SuggestionAdapter.ItemClickListener<SFRVodItem>() {
                        @Override
                        public void onItemClick(SFRVodItem item) {
                            if (listener != null) {
                                listener.onPackItemSelected(item);
                            }
                        }
                    });
                    contentView.setAdapter(adapter);
                    setPanelVisible(true);
                }
            }
        }
    }

    /**
     * Set pack panel display
     *
     * @param visible the displayed state to set
     */
    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
