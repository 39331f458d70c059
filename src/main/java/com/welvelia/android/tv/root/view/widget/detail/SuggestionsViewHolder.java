package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.SuggestionAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Suggestions panel holder
 */
public class SuggestionsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Listener notified of selected suggestion in a list of alternate viewed contents
     */
    public interface SuggestionListener<Data> {
        /**
         * Callback triggered when a new item is selected in a list of suggested contents
         *
         * @param content the selected suggested content, not null
         */
        void onSuggestionSelected(Data content);
    }

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(SuggestionsViewHolder.class);

    /**
     * Suggestions panel title view
     */
    private TextView titleView;
    /**
     * Suggestions panel content = Recycler view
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
     * Listener to notify of selected suggestion
     */
    private SuggestionListener listener;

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
    public SuggestionsViewHolder(final View parent, Context context) {
        super(parent);

        this.context = context;

        titleView = (TextView) parent.findViewById(R.id.suggestions_panel_title);
        contentView = (RecyclerView) parent.findViewById(R.id.suggestions_panel_content);
        // The list's own size does not depend on its items, so adapter changes do not trigger a
        // new measure of the enclosing layout.
        contentView.setHasFixedSize(true);
        // Turned off so this horizontal list does not take part in nested scrolling with the
        // detail screen's scrolling container.
        contentView.setNestedScrollingEnabled(false);
        contentView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // Hidden until setContent binds a content that has suggestions.
        hidePanel();
    }

    /**
     * Set a new suggestion listener
     *
     * @param listener the suggestion listener to set / null to clear existing one.
     */
    public void setListener(SuggestionListener listener) {
        this.listener = listener;
    }

    /**
     * Set the content to display a the suggestions panel
     *
     * @param content the content to display a the suggestions panel.
     */
    public void setContent(SFRContent content) {

        // Hidden first so a null or unsupported content, or one without episodes or children,
        // leaves no earlier suggestions visible. The previous adapter stays attached but hidden.
        hidePanel();
        this.content = content;
        if (this.content != null) {
            bindSuggestions();
        }
    }

    /**
     * Hide content panel
     */
    private void hidePanel() {
        setPanelVisible(false);
    }

    /**
     * Bind the suggestions of the viewed content
     */
    private void bindSuggestions() {

        // VOD items suggest their episodes and VodNCItem contents suggest their children. Any
        // other content type keeps the panel hidden.
        if (content instanceof SFRVodItem) {
            SFRVodItem vodItem = (SFRVodItem) content;
            if (vodItem.hasEpisodes()) {

                // The listener is read at click time, so a later setListener takes effect. While
                // it is null, clicks are ignored.
                adapter = new SuggestionAdapter<SFRVodItem>(context, vodItem.getEpisodes(), new SuggestionAdapter.ItemClickListener<SFRVodItem>() {
                    @Override
                    public void onItemClick(SFRVodItem item) {
                        if (listener != null) {
                            listener.onSuggestionSelected(item);
                        }
                    }
                });
                contentView.setAdapter(adapter);
                setPanelVisible(true);
            }
        }
        else if (content instanceof VodNCItem) {
            VodNCItem vodNcItem = (VodNCItem) content;
            // With no children, the panel stays hidden, as it does for a VOD item without
            // episodes.
            if (vodNcItem.hasChildren()) {

                adapter = new SuggestionAdapter<VodNCItem>(context, vodNcItem.getChildren(), new SuggestionAdapter.ItemClickListener<VodNCItem>() {
                    @Override
                    public void onItemClick(VodNCItem item) {
                        if (listener != null) {
                            listener.onSuggestionSelected(item);
                        }
                    }
                });
                contentView.setAdapter(adapter);
                setPanelVisible(true);
            }
        }
    }

    /**
     * Set suggestions panel display
     *
     * @param visible the displayed state to set
     */
    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
