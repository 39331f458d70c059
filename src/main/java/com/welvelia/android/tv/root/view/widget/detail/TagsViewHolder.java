package com.welvelia.android.tv.root.view.widget.detail;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.FlowLayout;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tags information panel holder
 */
public class TagsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Listener notified of selected tag
     */
    public interface TagListener {
        /**
         * Callback triggered when a new tag is selected
         *
         * @param tag the selected tag
         */
        void onTagSelected(final LabeledItem tag);
    }

    /**
     * Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(TagsViewHolder.class);

    /**
     * Tags panel title view
     */
    private TextView titleView;
    /**
     * Tags layout container
     */
    private FlowLayout tagsContainer;


    /**
     * Tag listener
     */
    private TagListener listener;
    /**
     * Document whose tags are viewed
     */
    private SFRContent content;

    /**
     * Constructor. The parent view must contain the tags title view and a FlowLayout container.
     */
    public TagsViewHolder(final View parent) {
        super(parent);

        titleView = (TextView) parent.findViewById(R.id.tags_panel_title);
        tagsContainer = (FlowLayout) parent.findViewById(R.id.tags_panel_content);

        // Starts with no tag views and hidden.
        clearTags();
    }

    /**
     * Set a new tag listener
     *
     * @param listener the tag listener to set / null to clear existing one.
     */
    public void setListener(TagListener listener) {
        this.listener = listener;
    }

    /**
     * Set the content to display a the tags panel
     *
     * @param content the content to display a the tags panel.
     */
    public void setContent(SFRContent content) {

        // Old tag views are removed before the new content is stored, so a null content or one
        // without tags leaves the panel empty and hidden.
        clearTags();
        this.content = content;
        if (this.content != null) {
            bindTags();
        }
    }

    /**
     * Remove tags / Hide content panel
     */
    private void clearTags() {
        tagsContainer.removeAllViews();
        setPanelVisible(false);
    }

    /**
     * Bind the tag list to its related view group
     */
    private void bindTags() {
        // content is non-null here, because setContent only calls this after its null check.
        if (content.hasTags()) {
            populateTags(tagsContainer, content.getTags());
            setPanelVisible(true);
        }
    }

    /**
     * Set tags panel display
     *
     * @param visible the displayed state to set
     */
    private void setPanelVisible(boolean visible) {
        titleView.setVisibility(visible ? View.VISIBLE : View.GONE);
        tagsContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Populate a view group with tag views
     *
     * @param viewGroup the view group to fill
     * @param tags the tags to display
     */
    private void populateTags(ViewGroup viewGroup, List<LabeledItem> tags) {
        // Clears again so this method also works on its own for any container. When called from
        // bindTags, the container is already empty.
        viewGroup.removeAllViews();
        final LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        TagViewHolder holder;
        for (LabeledItem tag : tags) {
            // Inflated with attachToRoot false to get the container's layout params, then added
            // once by addView. The layout root must be a TextView, because TagViewHolder casts it.
            view = layoutInflater.inflate(R.layout.tv_detailed_content_grid_tag_view, viewGroup, false);
            // TagViewHolder is an inner class, so its click handler reads this holder's current
            // listener.
            holder = new TagViewHolder(view);
            holder.bind(tag);
            viewGroup.addView(view);
        }
    }

    /**
     * Holder of a tag view
     */
    public class TagViewHolder {

        /**
         * Tag view
         */
        public final TextView tagView;

        /**
         * Constructor
         * @param itemView tag view container
         */
        public TagViewHolder(final View itemView) {
            this.tagView = (TextView) itemView;
        }

        public void bind(final LabeledItem tag) {
            // A new click listener replaces any previous one on the same view, so one click
            // reports exactly one tag.
            this.tagView.setText(tag.getLabel());
            this.tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is read at click time. While it is null, tag clicks are
                    // ignored.
                    if (listener != null) {
                        listener.onTagSelected(tag);
                    }
                }
            });
        }

    }
}
