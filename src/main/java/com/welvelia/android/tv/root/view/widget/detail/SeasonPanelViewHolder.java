/*
 * Shows the header above an episode list. Depending on the content type, this is a count of
 * episodes or programs, a spinner of seasons, or nothing. For a series pack whose related items
 * are seasons, it builds the spinner, preselects the season whose id the passport service stores
 * under the series id, and reports each new choice to a ContentSelectionListener. bind hides
 * everything first, and only a branch that finds something to show makes the header visible again.
 * selectedItem and selectedIndex live on the holder, so they carry over from one bind to the next.
 */
package com.welvelia.android.tv.root.view.widget.detail;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.view.controller.SeasonSpinnerAdapter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeasonPanelViewHolder extends RecyclerView.ViewHolder {

    private static final Logger LOG = LoggerFactory.getLogger(SeasonPanelViewHolder.class);

    private Context context;

    /**
     * The content whose list this header describes. It is set on each bind.
     */
    private SFRContent episode;
    /**
     * The last item picked in the spinner. It is not cleared by bind, so a later spinner setup can
     * show its description again.
     */
    private SFRContent selectedItem;
    /**
     * -1 means no season has been picked or found yet. Otherwise it holds the spinner position of
     * the last pick.
     */
    private int selectedIndex = -1;
    private View headerView;
    private TextView titleView;
    private AppCompatSpinner seasonSpinner;
    private TextView descriptionView;
    private ContentSelectionListener panelListener;

    public SeasonPanelViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        this.headerView = itemView.findViewById(R.id.episodes_panel_header);
        this.titleView = (TextView) itemView.findViewById(R.id.episodes_panel_title);
        this.seasonSpinner = (AppCompatSpinner) itemView.findViewById(R.id.episodes_panel_season_selector);
        this.descriptionView = (TextView) itemView.findViewById(R.id.episodes_panel_season_description);
        hideSeasonControls();
    }

    public void setPanelListener(ContentSelectionListener panelListener) {
        this.panelListener = panelListener;
    }

    /**
     * episodeCount is used only for replay categories that report no items of their own.
     */
    public void bind(SFRContent content, int episodeCount) {
        hideSeasonControls();
        this.episode = content;
        if (this.episode != null) {
            updateCountTitle(episodeCount);
        }
    }

    /**
     * The title view is not hidden here. It stays hidden only because the header containing it is
     * hidden.
     */
    private void hideSeasonControls() {
        this.seasonSpinner.setVisibility(View.GONE);
        this.descriptionView.setVisibility(View.GONE);
        setHeaderVisible(false);
    }

    private void updateCountTitle(int episodeCount) {
        if (this.episode instanceof VodNCItem) {
            VodNCItem vodNCItem = (VodNCItem) this.episode;
            // Example: a series with 8 nodes gets the plural episodes string formatted with 8. Any
            // other VodNCItem leaves the header hidden.
            if (vodNCItem.getType() == VodTypes.VodKind.SERIE && vodNCItem.getNodeList() != null && vodNCItem.getNodeList().size() > 0) {
                titleView.setText(this.context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_episodes, vodNCItem.getNodeList().size(), vodNCItem.getNodeList().size()));
                titleView.setVisibility(View.VISIBLE);
                setHeaderVisible(true);
            }
        } else if (this.episode instanceof SFRVodItem) {
            SFRVodItem vodItem = (SFRVodItem) this.episode;
            // Only series or season packs with related items get a header. Every other SFRVodItem
            // leaves it hidden.
            if (vodItem.getType() == VodTypes.OfferType.PACK &&
                    (vodItem.getCategory() == VodTypes.SeriesLevel.SERIE || vodItem.getCategory() == VodTypes.SeriesLevel.SAISON) &&
                    vodItem.hasRelated()) {

                // The first related item decides for the whole list: the pack lists seasons only
                // when it is a series whose first related item is itself a season pack.
                boolean seasonList = vodItem.getCategory() == VodTypes.SeriesLevel.SERIE && vodItem.getRelated() != null
                        && !vodItem.getRelated().isEmpty()
                        && vodItem.getRelated().get(0).getType() == VodTypes.OfferType.PACK
                        && vodItem.getRelated().get(0).getCategory() == VodTypes.SeriesLevel.SAISON;
                if (seasonList) {
                    // The season count text is written, but the title stays hidden because the
                    // spinner takes its place.
                    titleView.setText(this.context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_seasons, vodItem.getRelated().size(), vodItem.getRelated().size()));
                    titleView.setVisibility(View.GONE);
                    List<SFRVodItem> content = vodItem.getRelated();
                    // The stored season id is read under the series id. The first case-insensitive
                    // match gives the index, and with no match it stays -1.
                    String selectedSeasonId = ((SFRTvApplication) context.getApplicationContext()).getServiceProvider().getPassportService().getKeyValue(vodItem.getId());
                    int selectedEpisodeIndex = -1;
                    for (int i = 0; i < content.size(); i++) {
                        SFRVodItem sfrVodItem = content.get(i);
                        if (sfrVodItem.getId().equalsIgnoreCase(selectedSeasonId)) {
                            selectedEpisodeIndex = i;
                            break;
                        }
                    }
                    setupSeasonSpinner(content, selectedEpisodeIndex);
                } else {
                    titleView.setText(this.context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_episodes, vodItem.getRelated().size(), vodItem.getRelated().size()));
                    titleView.setVisibility(View.VISIBLE);
                    setHeaderVisible(true);
                }
            }
        } else if (this.episode instanceof SFRReplayCategory) {
            SFRReplayCategory category = (SFRReplayCategory) this.episode;
            if (category.hasItems()) {
                titleView.setText(this.context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_programs, category.getItemCount(), category.getItemCount()));
                titleView.setVisibility(View.VISIBLE);
                setHeaderVisible(true);
            } else {
                // When the category reports no items, the count passed to bind is used instead,
                // and only when it is positive.
                if (episodeCount > 0) {
                    titleView.setText(this.context.getResources().getQuantityString(R.plurals.tv_detailed_content_nb_programs, episodeCount, episodeCount));
                    titleView.setVisibility(View.VISIBLE);
                    setHeaderVisible(true);
                }
            }


        }
    }

    /**
     * Builds a new adapter on every call. A found index replaces the remembered one. With -1, the
     * index from an earlier pick is kept and applied only when it fits the new list. Example: a
     * remembered 4 with a 3-season list skips setSelection.
     */
    private void setupSeasonSpinner(List<? extends SFRContent> content, int current) {
        SeasonSpinnerAdapter adapter = new SeasonSpinnerAdapter(context, episode.getTitle(), content);
        seasonSpinner.setAdapter(adapter);
        if (current != -1) {
            selectedIndex = current;
        }
        if (selectedIndex != -1 && selectedIndex < content.size()) {
            seasonSpinner.setSelection(selectedIndex);
        }

        seasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SFRContent newSelectedItem = (SFRContent) parent.getItemAtPosition(position);
                // && binds tighter than ||. A pick is taken when nothing was picked before, or
                // when a different non-null item arrives. Picking the same item again does not
                // notify the listener.
                if (selectedItem == null || selectedItem != newSelectedItem && newSelectedItem != null) {
                    selectedItem = newSelectedItem;
                    selectedIndex = position;
                    if (!TextUtils.isEmpty(newSelectedItem.getDescription())) {
                        descriptionView.setText(newSelectedItem.getDescription());
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                    if (panelListener != null) {
                        panelListener.onContentSelected(newSelectedItem);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        seasonSpinner.setVisibility(View.VISIBLE);
        // Shows again the description of an item picked before this bind, if it has one.
        if (selectedItem != null && !TextUtils.isEmpty(selectedItem.getDescription())) {
            descriptionView.setText(selectedItem.getDescription());
            descriptionView.setVisibility(View.VISIBLE);
        }
        // Reached only on the season-spinner path, so the header always shows with the spinner.
        setHeaderVisible(true);
    }

    private void setHeaderVisible(boolean visible) {
        headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Interface définissant les contrats du listener
     */
    public interface ContentSelectionListener<Data> {

        /**
         * @param data nouvel élément sélectionné
         */
        void onContentSelected(Data data);
    }
}
