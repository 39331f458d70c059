/*
 * Drives a RecyclerView that shows one content's detail page as a fixed stack of twelve panels
 * (types 0 to 11), with an optional run of episode rows inserted after the eighth panel.
 * getItemViewType maps a position to a panel type, or to 12 for any episode row, and
 * adjustPosition maps a type back to a position, so creation, binding and refreshPosition agree on
 * where each panel sits. Panel state lives in adapter fields and in ObservableValue objects keyed
 * by content id: binding attaches a holder's observers and recycling detaches them. content is
 * null until setContent, so the list stays empty before then, and setEpisodes registers the
 * per-episode observables that episode binding reads. Holders report clicks back into this
 * adapter, which forwards each one to a listener set by the caller.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.tv.model.common.LabeledItem;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.vod.SFRVodBonus;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.ShareHelper;
import com.welvelia.android.tv.root.view.content.adapter.ObservableValue;
import com.welvelia.android.tv.root.view.widget.ShareActionHelper;
import com.welvelia.android.tv.root.view.widget.detail.BonusPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.CastingPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionListener;
import com.welvelia.android.tv.root.view.widget.detail.ContentActionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.DetailedContentViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.EpisodeViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.InformationPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.OptionPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.OtherInfoViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.PackPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.SeasonPanelViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.SharingViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.SuggestionsViewHolder;
import com.welvelia.android.tv.root.view.widget.detail.TagsViewHolder;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A {@link android.support.v7.widget.RecyclerView.Adapter} class for displaying the detail
 * of a content.
 */
public class DetailAdapter<Data extends SFRContent> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
                                                    implements BonusPanelViewHolder.BonusClickListener,
                                                               CastingPanelViewHolder.CastingClickListener,
                                                               EpisodeViewHolder.EpisodeListener,
                                                               SeasonPanelViewHolder.ContentSelectionListener,
                                                               ContentActionListener<Data>,
                                                               PackPanelViewHolder.PackItemListener,
                                                               SuggestionsViewHolder.SuggestionListener,
                                                               TagsViewHolder.TagListener,
                                                               OptionPanelViewHolder.OptionListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DetailAdapter.class);

    // ======================================================================================
    // DATA TYPES
    // ======================================================================================

    public static class ActionsInfo {
        /**
         * Plain holder for the rent block, filled field by field in setActionsInfo and handed
         * whole to showRentWithOptions when the actions panel binds; each listener is stored as
         * passed, including null.
         */
        public String title;
        public String subtitle;
        public View.OnClickListener leftClick;
        public View.OnClickListener centerClick;
        public View.OnClickListener rightClick;

        /**
         * Protected, so instances come from setActionsInfo, a subclass or the package rather than
         * from unrelated callers.
         */
        protected ActionsInfo() {
        }
    }

    /**
     * Holder for the subscription block; setSingleAction fills it and bindActionsPanel passes
     * label and both listeners to showSubscribeOptionWithDetails while it is non-null.
     */
    public static class SingleActionInfo {
        public String label;
        public View.OnClickListener onClick;
        public View.OnClickListener onSecondaryClick;

        protected SingleActionInfo() {
        }
    }

    /**
     * Loading state of the actions panel. It is an inner class, so it needs an adapter instance;
     * showLoading and hideLoading build a new one each time instead of changing fields in place.
     */
    public class ProgressState {

        /**
         * Boxed values; bindActionsPanel unboxes active, so a null here would throw a
         * NullPointerException there. Every state built in this class passes non-null values.
         */
        public Boolean active;
        public Boolean visible;

        public ProgressState(Boolean active, Boolean visible) {
            this.active = active;
            this.visible = visible;
        }
    }

    // ======================================================================================
    // FIELDS
    // ======================================================================================

    /** Listener for bonus actions. */
    private BonusPanelViewHolder.BonusClickListener bonusListener;
    /**
     * Each listener field receives the callbacks this adapter gets from its holders; while one is
     * null, initially or after clearListeners, the matching callbacks are dropped.
     */
    private ContentActionListener<Data> contentListener;
    private OptionPanelViewHolder.OptionListener optionsListener;
    private PackPanelViewHolder.PackItemListener packListener;
    private SeasonPanelViewHolder.ContentSelectionListener episodesHeaderListener;
    private EpisodeViewHolder.EpisodeListener episodeListener;
    private SuggestionsViewHolder.SuggestionListener suggestionsListener;
    private CastingPanelViewHolder.CastingClickListener castingListener;
    private TagsViewHolder.TagListener tagsListener;

    /**
     * Only bindActionsPanel reads this; it starts inactive and hidden, so the watch control stays
     * hidden until showLoading.
     */
    private ObservableValue<ProgressState> actionState = new ObservableValue<>(new ProgressState(false, false));

    /**
     * Null until setContent; getItemCount returns 0 while it is null, so no panel is created or
     * bound before then.
     */
    protected Data content;

    /** Panel description visibility state. */
    protected boolean descriptionVisible = false;

    /** OTG download panel visibility state. */
    protected boolean downloadActive = false;

    /** Rent block. */
    protected ActionsInfo actionsInfo = null;

    /** Subscription panel visibility state. */
    protected boolean rightPanelOpen = false;

    /** Subscription block. */
    protected SingleActionInfo singleAction;

    /** Watch on tv display state. */
    private boolean watchOnTv;

    /** Available episodes list (terminal panels after top ones). */
    private List<? extends SFRContent> episodes;

    /** Top panel image. */
    private SFRImageInfo imageInfo;

    /** OTG download panel expanded state. */
    private final ObservableValue<Boolean> expandObservable = new ObservableValue<>(false);

    /** Sharing dialog state.  */
    private final ObservableValue<ShareActionHelper> activeDialog = new ObservableValue<>(null);

    /** OTG data by content id. */
    private final HashMap<String, ObservableValue<OTGContent>> otgContents = new LinkedHashMap<>();

    /** OTG download in progress state, by content id. */
    private final HashMap<String, ObservableValue<Boolean>> dlInProgress = new LinkedHashMap<>();

    /** Episodes panel states, by content id. */
    private final HashMap<String, ObservableValue<EpisodeViewHolder.PanelMode>> episodeStates = new LinkedHashMap<>();

    /** Episodes availability state. */
    private boolean episodesEnabled;

    /** Is casting definition enabled?. */
    private final boolean castingEnabled;

    /** Highlighted top panel indicator. */
    protected boolean topEnabled;

    /** Top panel 'Close' action visibility. */
    private final boolean closable;


    // ======================================================================================
    // CONTEXT
    // ======================================================================================

    /**
     * Constructor.
     *
     * @param topEnabled Highlighted top panel indicator.
     * @param castingEnabled Is casting definition enabled?.
     * @param closable Top panel 'Close' action visibility.
     */
    public DetailAdapter(boolean topEnabled, boolean castingEnabled, boolean closable) {
        // Only stores the flags. castingEnabled goes to each casting holder at creation, while
        // topEnabled and closable are applied to the top panel on every bind.
        this.castingEnabled = castingEnabled;
        this.topEnabled = topEnabled;
        this.closable = closable;
    }

    // ======================================================================================
    // BEHAVIOR
    // ======================================================================================

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates the layout for one panel type, builds its holder and, for
        // interactive panels, registers this adapter as its listener so clicks come back to the
        // forwarding methods below. Types 3 and 4 get no listener. A type outside 0 to 12, such as
        // the -1 getItemViewType returns for an out-of-range position, leaves the result null.
        Context context = parent.getContext();
        RecyclerView.ViewHolder result = null;
        if (viewType == 0) {
            final ViewGroup topPanel = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_top_panel, parent, false);
            // This adapter is passed as the top panel's action handler; as a ContentActionListener
            // its onAction forwards to contentListener.
            final DetailedContentViewHolder topHolder = new DetailedContentViewHolder(topPanel, context, false);
            topHolder.setDetailAction(this);
            result = topHolder;
        } else if (viewType == 1) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_bonus_panel, parent, false);
            final BonusPanelViewHolder bonusPanel = new BonusPanelViewHolder(v, context);
            bonusPanel.setListener(this);
            result = bonusPanel;
        } else if (viewType == 3) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_other_information_panel, parent, false);
            result = new OtherInfoViewHolder(v);
        } else if (viewType == 2) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_actions_panel, parent, false);
            final ContentActionsViewHolder actionsPanel = new ContentActionsViewHolder(v, context);
            actionsPanel.setListener(this);
            result = actionsPanel;
        } else if (viewType == 4) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_information_panel, parent, false);
            result = new InformationPanelViewHolder(v);
        } else if (viewType == 5) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_tv_options_panel, parent, false);
            final OptionPanelViewHolder tvActionsPanel = new OptionPanelViewHolder(v, context);
            tvActionsPanel.setListener(this);
            result = tvActionsPanel;
        } else if (viewType == 6) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_pack_content_panel, parent, false);
            result = new PackPanelViewHolder(v, context);
            ((PackPanelViewHolder) result).setListener(this);
        } else if (viewType == 7) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_episodes_panel_header, parent, false);
            final SeasonPanelViewHolder header = new SeasonPanelViewHolder(v, context);
            header.setPanelListener(this);
            result = header;
        } else if (viewType == 12) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_episodes_panel_episode, parent, false);
            final EpisodeViewHolder episodePanel = new EpisodeViewHolder(v, context);
            episodePanel.setListener(this);
            result = episodePanel;
        } else if (viewType == 8) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_suggestions_panel, parent, false);
            final SuggestionsViewHolder sPanel = new SuggestionsViewHolder(v, context);
            sPanel.setListener(this);
            result = sPanel;
        } else if (viewType == 9) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_casting_panel, parent, false);
            // castingEnabled is fixed at construction, so every casting holder this adapter
            // creates gets the same value.
            final CastingPanelViewHolder cPanel = new CastingPanelViewHolder(v, context, castingEnabled);
            cPanel.setListener(this);
            result = cPanel;
        } else if (viewType == 10) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_tags_panel, parent, false);
            final TagsViewHolder tPanel = new TagsViewHolder(v);
            tPanel.setListener(this);
            result = tPanel;
        } else if (viewType == 11) {
            final View v = LayoutInflater.from(context).inflate(R.layout.tv_detailed_content_sharing_panel, parent, false);
            final SharingViewHolder sh = new SharingViewHolder(v);
            // The sharing panel also reports through this adapter as its action handler.
            sh.setActionHandler(this);
            result = sh;
        }

        return result;
    }

    /**
     * Undoes what the bind methods attached: each observer added in bindActionsPanel, bindEpisode
     * or bindSharingPanel is removed here, so a reused holder stops receiving updates for the
     * content it showed before. Apart from the top panel's image refresh, the other types need no
     * work.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The type is the one the holder was created with, so the casts below always match the
        // holder's panel.
        final int type = holder.getItemViewType();
        if (type == 0) {
            final DetailedContentViewHolder p = (DetailedContentViewHolder) holder;
            p.refreshImage();
        } else if (type == 2) {
            final ContentActionsViewHolder p = (ContentActionsViewHolder) holder;

            // Remove download observers
            if (content != null) {
                // The lookups rely on setContent having registered the content id; these removals
                // pair with the addObserver calls in bindActionsPanel.
                otgContents.get(content.getId()).deleteObserver(p.getDownloadView().getOTGContentObserver());
                dlInProgress.get(content.getId()).deleteObserver(p.getDownloadView().getDlActionInProgressObserver());
            }

            // expandObservable is one value shared by every actions holder, so only this holder's
            // observer is removed from it.
            expandObservable.deleteObserver(p.getDownloadView().getExpandObserver());
        } else if (type == 12) {
            // The holder's own content is used rather than a position, because the episodes list
            // may have changed since the bind; its id must still be in all three maps, which
            // setEpisodes fills and nothing in this class removes from.
            final EpisodeViewHolder p = (EpisodeViewHolder) holder;

            // Remove download observers
            otgContents.get(p.getContent().getId()).deleteObserver(p.getOtgContentListener());
            dlInProgress.get(p.getContent().getId()).deleteObserver(p.getProgressListener());
            episodeStates.get(p.getContent().getId()).deleteObserver(p.getPanelModeListener());

        } else if (type == 11) {
            final SharingViewHolder p = (SharingViewHolder) holder;
            // Pairs with the addObserver in bindSharingPanel.
            activeDialog.deleteObserver(p.getShareAdapter());
        }
    }

    /**
     * Recomputes the type from the position, which matches the type the holder was created for,
     * and casts to that holder class. Episode rows are the only type bound from list data: they
     * sit at positions 8 up to 7 plus the episode count, so position minus 8 is the index, for
     * example position 10 binds episodes.get(2).
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);
        if (type == 0) {
            bindTopPanel((DetailedContentViewHolder) holder, position);
        } else if (type == 1) {
            bindBonusPanel((BonusPanelViewHolder) holder, position);
        } else if (type == 3) {
            bindInfoPanel((OtherInfoViewHolder) holder, position);
        } else if (type == 2) {
            bindActionsPanel((ContentActionsViewHolder) holder, position);
        } else if (type == 4) {
            bindInformationPanel((InformationPanelViewHolder) holder, position);
        } else if (type == 5) {
            bindTvOptionsPanel((OptionPanelViewHolder) holder, position);
        } else if (type == 6) {
            bindPackPanel((PackPanelViewHolder) holder, position);
        } else if (type == 7) {
            bindEpisodesHeader((SeasonPanelViewHolder) holder, position);
        } else if (type == 12) {
            final SFRContent episode = episodes.get(position - 8);
            bindEpisode((EpisodeViewHolder) holder, episode);
        } else if (type == 8) {
            bindSuggestionsPanel((SuggestionsViewHolder) holder, position);
        } else if (type == 9) {
            bindCastingPanel((CastingPanelViewHolder) holder, position);
        } else if (type == 10) {
            bindTagsPanel((TagsViewHolder) holder, position);
        } else if (type == 11) {
            bindSharingPanel((SharingViewHolder) holder, position);
        }
    }

    /**
     * Positions 0 to 7 are their own types. With a non-empty episodes list, positions from 8 up to
     * 7 plus its size are episode rows (type 12), and later positions are shifted back by the size
     * to types 8 to 11. Example with 3 episodes and 15 items: positions 8, 9 and 10 give 12, since
     * 10 - 3 = 7 is below 8, and positions 11 to 14 give 8 to 11. Without episodes every position
     * in range is its own type and 12 never occurs; an out-of-range position gives -1.
     */
    @Override
    public int getItemViewType(int position) {
        int result = -1;
        if ((position >= 0) && (position < getItemCount())) {
            result = position;
            if ((episodes != null) && !episodes.isEmpty() && (position > 7)) {
                if (position - episodes.size() >= 8) {
                    result = position - episodes.size();
                } else {
                    result = 12;
                }
            }
        }

        return result;
    }

    /**
     * Twelve fixed panels plus one row per episode, or zero while content is null; for example 3
     * episodes give 15 items. An empty list counts the same as a null one.
     */
    @Override
    public int getItemCount() {
        return (content == null) ? 0 : ((episodes != null) && !episodes.isEmpty()) ? (episodes.size() + 12) : 12;
    }

    /**
     * Content and image information setter.
     *
     * @param content Content information.
     * @param info Image information.
     */
    public void setContent(Data content, SFRImageInfo info) {
        // content must be non-null, since its id is read at once below; nothing here notifies the
        // RecyclerView of the change.
        this.content = content;
        imageInfo = info;
        // Fresh observables replace any earlier ones for the same id, so OTG data and the progress
        // flag set before for this id go back to null and false.
        this.otgContents.put(content.getId(), new ObservableValue<>(null));
        this.dlInProgress.put(content.getId(), new ObservableValue<>(false));
    }

    /**
     * Cleans the listeners.
     */
    public void clearListeners() {
        // Sets all nine listener fields to null; every forwarding method checks for null, so
        // holders can keep calling back afterwards without reaching the former listeners.
        bonusListener = null;
        contentListener = null;
        optionsListener = null;
        packListener = null;
        suggestionsListener = null;
        castingListener = null;
        tagsListener = null;
        episodesHeaderListener = null;
        episodeListener = null;
    }

    /**
     * Show the loading state of the actions panel
     */
    public void showLoading(boolean visible) {
        // active is always true here; visible is passed to the panel, which is rebound below.
        actionState.setValue(new ProgressState(true, visible));
        // Position 2 is the actions panel in every layout, since adjustPosition only shifts types
        // above 7; refreshPosition rebinds it through bindActionsPanel, which reads the new state.
        refreshPosition(2);
    }

    /**
     * Hide the loading state of the actions panel
     */
    public void hideLoading() {
        // Inactive state, which makes bindActionsPanel call hideWatch on the rebind.
        actionState.setValue(new ProgressState(false, false));
        refreshPosition(2);
    }

    /**
     * Show description view
     */
    public void showDescription() {
        // bindActionsPanel turns this flag into startWatchProgress or stopWatchProgress on the
        // rebind.
        descriptionVisible = true;
        refreshPosition(2);
    }

    /**
     * Hide description view
     */
    public void hideDescription() {
        descriptionVisible = false;
        refreshPosition(2);
    }

    /**
     * Show download action
     */
    public void showDownloadAction() {
        // While set, bindActionsPanel calls resetRent after showing any rent block; clearing it
        // only skips that call on the next bind.
        downloadActive = true;
        refreshPosition(2);
    }

    /**
     * Hide download action
     */
    public void hideDownloadAction() {
        downloadActive = false;
        refreshPosition(2);
    }

    /**
     * Shows a rental block.
     *
     * @param title Block title.
     * @param subtitle Block details.
     * @param leftClick Action for the left button.
     * @param centerClick Action for the center button.
     * @param rightClick Action for the right button.
     */
    public void setActionsInfo(String title, String subtitle, View.OnClickListener leftClick, View.OnClickListener centerClick, View.OnClickListener rightClick) {
        // A new holder is built on each call rather than changed in place, then the panel is
        // rebound; each bind while it is non-null passes all five values to showRentWithOptions.
        actionsInfo = new ActionsInfo();
        actionsInfo.title = title;
        actionsInfo.subtitle = subtitle;
        actionsInfo.leftClick = leftClick;
        actionsInfo.centerClick = centerClick;
        actionsInfo.rightClick = rightClick;
        refreshPosition(2);
    }

    /**
     * Clears the rental block.
     */
    public void clearActionsInfo() {
        // With the block null, bindActionsPanel makes no rent call on the next bind.
        actionsInfo = null;
        refreshPosition(2);
    }

    /**
     * Show right panel
     */
    public void showRightPanel() {
        // bindActionsPanel calls resetSubscribeOption on each bind while this flag is set.
        rightPanelOpen = true;
        refreshPosition(2);
    }

    /**
     * Shows a single action block and define associated actions.
     *
     * @param label Block title.
     * @param onClick On click action.
     * @param onSecondaryClick Secondary click action.
     */
    public void setSingleAction(String label, View.OnClickListener onClick, View.OnClickListener onSecondaryClick) {
        // Same pattern as setActionsInfo: a new holder, then a rebind of position 2, where
        // showSubscribeOptionWithDetails is called while the block is non-null.
        singleAction = new SingleActionInfo();
        singleAction.label = label;
        singleAction.onClick = onClick;
        singleAction.onSecondaryClick = onSecondaryClick;
        refreshPosition(2);
    }

    /**
     * Hide right panel
     */
    public void hideRightPanel() {
        rightPanelOpen = false;
        refreshPosition(2);
    }

    /**
     * Clears the single action block.
     */
    public void clearSingleAction() {
        singleAction = null;
        refreshPosition(2);
    }


    /**
     * Show watch on tv action
     */
    public void showWatchOnTv() {
        // Passed to setActionVisible for WATCH_ON_TV on every actions panel bind, so the rebind
        // applies it both on show and on hide.
        watchOnTv = true;
        refreshPosition(2);
    }

    /**
     * Hide watch on tv action
     */
    public void hideWatchOnTv() {
        watchOnTv = false;
        refreshPosition(2);
    }

    /**
     * Clears the episodes list.
     */
    public void clearEpisodes() {
        // Only the list and flag are cleared; the per-id observables registered for the old
        // episodes stay in the maps. refreshPosition(12) maps to -1 and notifies nothing, so
        // notifyDataSetChanged is what removes the episode rows and moves panels 8 to 11 back to
        // positions 8 to 11.
        this.episodes = null;
        this.episodesEnabled = false;
        refreshPosition(12);
        notifyDataSetChanged();
    }

    /**
     * OTG information setter for the current content.
     *
     * @param content Current content.
     * @param otgContent OTG information.
     */
    public void updateOtgContent(SFRContent content, OTGContent otgContent) {
        // A null content is ignored; otherwise the id path below applies.
        if (content != null) {
            updateOtgContentFor(content.getId(), otgContent);
        }
    }

    /**
     * OTG information setter using an id for the current content.
     *
     * @param id Current content id.
     * @param otgContent OTG information.
     */
    public void updateOtgContentFor(String id, OTGContent otgContent) {
        // Only ids registered by setContent or setEpisodes have an observable; any other id, or
        // null, is ignored without error. Holders currently bound to that id observe the new
        // value.
        if (id != null) {
            final ObservableValue<OTGContent> item = otgContents.get(id);
            if (item != null) {
                item.setValue(otgContent);
            }
        }
    }

    /**
     * Toggle OTG download panel expanded.
     *
     * @param episode Current content.
     */
    public void toggleExpandState(SFRContent episode) {
        // getValue is unboxed here; the flag starts false and is only ever set to true or false.
        // It is one flag observed by the actions panel's download view, not a value kept per
        // episode.
        if (!expandObservable.getValue()) {
            expandObservable.setValue(true);
        } else {
            expandObservable.setValue(false);
        }
    }

    /**
     * Toggle OTG download panel collapsed.
     *
     * @param episode Current content.
     */
    public void collapseExpandState(SFRContent episode) {
        // Forces the shared expand flag to false whatever its current value.
        expandObservable.setValue(false);
    }

    /**
     * Available episodes list setter (terminal panels after top ones).
     *
     * @param episodes Content episodes.
     * @param contentsEnabled Episodes availability state.
     */
    public void setEpisodes(List<? extends SFRContent> episodes, boolean contentsEnabled) {
        // Observables for every episode id are registered before the list is shown, because
        // bindEpisode and onViewRecycled look them up without null checks. Ids seen before get
        // fresh observables, so their OTG data, progress flag and panel mode go back to null,
        // false and NONE; entries for ids no longer in the list are kept.
        this.episodes = episodes;
        this.episodesEnabled = contentsEnabled;
        if (episodes != null) {
            for (SFRContent episode : episodes) {
                this.otgContents.put(episode.getId(), new ObservableValue<>(null));
                this.dlInProgress.put(episode.getId(), new ObservableValue<>(false));
                this.episodeStates.put(episode.getId(), new ObservableValue<>(EpisodeViewHolder.PanelMode.NONE));
            }
        }
        // As in clearEpisodes, refreshPosition(12) resolves to -1, so notifyDataSetChanged rebinds
        // everything, including the top panel and episodes header, which both read the list.
        refreshPosition(12);
        notifyDataSetChanged();
    }

    /**
     * Toggle description view.
     *
     * @param episode Current content.
     */
    public void toggleDescriptionView(SFRContent episode) {
        // The episode must be non-null, as its id is read directly. Description and download share
        // one mode per episode, so opening the description replaces an open download view, and a
        // second toggle returns to NONE. Ids not given to setEpisodes are ignored.
        final ObservableValue<EpisodeViewHolder.PanelMode> mode = episodeStates.get(episode.getId());
        if (mode != null) {
            if (mode.getValue() == EpisodeViewHolder.PanelMode.DESCRIPTION_VIEW) {
                mode.setValue(EpisodeViewHolder.PanelMode.NONE);
            } else {
                mode.setValue(EpisodeViewHolder.PanelMode.DESCRIPTION_VIEW);
            }
        }
    }

    /**
     * Toggle download view.
     *
     * @param episode Current content.
     */
    public void toggleDownloadView(SFRContent episode) {
        // Mirror of toggleDescriptionView for DOWNLOAD_VIEW; from DESCRIPTION_VIEW it switches
        // straight to the download view.
        final ObservableValue<EpisodeViewHolder.PanelMode> mode = episodeStates.get(episode.getId());
        if (mode != null) {
            if (mode.getValue() == EpisodeViewHolder.PanelMode.DOWNLOAD_VIEW) {
                mode.setValue(EpisodeViewHolder.PanelMode.NONE);
            } else {
                mode.setValue(EpisodeViewHolder.PanelMode.DOWNLOAD_VIEW);
            }
        }
    }

    /**
     * Reset an episode panel state.
     *
     * @param episode Current content.
     */
    public void resetEpisodeState(SFRContent episode) {
        // Returns the episode's row to NONE whichever view was open; unknown ids are ignored, but
        // a null episode is not checked.
        final ObservableValue<EpisodeViewHolder.PanelMode> stateObservable = episodeStates.get(episode.getId());
        if (stateObservable != null) {
            stateObservable.setValue(EpisodeViewHolder.PanelMode.NONE);
        }
    }

    /**
     * Marks an OTG content as download in progress.
     *
     * @param episode Current content.
     */
    public void markDlInProgress(SFRContent episode) {
        // Checks both the episode and the id lookup for null; bound holders get the flag through
        // the observer added in bindActionsPanel or bindEpisode.
        if (episode != null) {
            final ObservableValue<Boolean> stateObservable = dlInProgress.get(episode.getId());
            if (stateObservable != null) {
                stateObservable.setValue(true);
            }
        }
    }

    /**
     * Unmarks an OTG content as download in progress.
     *
     * @param episode Current content.
     */
    public void clearDlInProgress(SFRContent episode) {
        // Counterpart of markDlInProgress, with the same null handling.
        if (episode != null) {
            final ObservableValue<Boolean> stateObservable = dlInProgress.get(episode.getId());
            if (stateObservable != null) {
                stateObservable.setValue(false);
            }
        }
    }

    /**
     * Sharing dialog state setter.
     *
     * @param context Application context.
     * @param supportAPI21 Shows the sharing widget in the panel instead of sharing directly?
     * @param subject Intent subject.
     * @param content Intent content.
     * @return Position of the sharing panel after the update.
     */
    public int toggleCastingDialog(final Context context, final boolean supportAPI21, String subject, String content) {
        // With supportAPI21 the share widget is toggled: it is set when none is active and cleared
        // when one is, and a new widget is created on every call even when it is then dropped.
        // Without it, ShareHelper shares at once and the dialog state is left as it was.
        if (supportAPI21) {
            final ShareActionHelper shareHelper = ShareHelper.createShareWidget(context, subject, content);
            if (activeDialog.getValue() == null) {
                activeDialog.setValue(shareHelper);
            } else {
                activeDialog.setValue(null);
            }
        } else {
            ShareHelper.share(context, subject, content);
        }
        // Returns the sharing panel's current position via adjustPosition(11), for example 14 with
        // 3 episodes or 11 without.
        return adjustPosition(11);
    }

    /**
     * Sharing dialog state dismiss.
     */
    public void dismissCastingDialog() {
        // Clears the share widget; bindSharingPanel also reads this value on the next bind.
        activeDialog.setValue(null);
    }

    /**
     * Bonus click action listener setter.
     *
     * @param listener Bonus click action listener.
     */
    public void setBonusListener(BonusPanelViewHolder.BonusClickListener listener) {
        // Replaces any earlier listener; passing null drops bonus clicks, just as the setters
        // below do for their own callbacks.
        bonusListener = listener;
    }

    /**
     * Content actions listener setter.
     *
     * @param listener Content actions listener.
     */
    public void setContentListener(ContentActionListener<Data> listener) {
        contentListener = listener;
    }

    /**
     * Options actions listener setter.
     *
     * @param listener Options actions listener.
     */
    public void setOptionsListener(OptionPanelViewHolder.OptionListener<SFRContent> listener) {
        optionsListener = listener;
    }

    /**
     * Pack actions listener setter.
     *
     * @param listener Pack actions listener.
     */
    public void setPackListener(PackPanelViewHolder.PackItemListener listener) {
        packListener = listener;
    }

    /**
     * Header actions listener setter.
     *
     * @param listener Header actions listener.
     */
    public void setEpisodesHeaderListener(SeasonPanelViewHolder.ContentSelectionListener listener) {
        episodesHeaderListener = listener;
    }

    /**
     * Episode actions listener setter.
     *
     * @param listener Episode actions listener.
     */
    public void setEpisodeListener(EpisodeViewHolder.EpisodeListener listener) {
        episodeListener = listener;
    }

    /**
     * Suggestion actions listener setter.
     *
     * @param listener Suggestion actions listener.
     */
    public void setSuggestionsListener(SuggestionsViewHolder.SuggestionListener listener) {
        suggestionsListener = listener;
    }

    /**
     * Casting actions listener setter.
     *
     * @param listener Casting actions listener.
     */
    public void setCastingListener(CastingPanelViewHolder.CastingClickListener listener) {
        castingListener = listener;
    }

    /**
     * Tag actions listener setter.
     *
     * @param listener Tag actions listener.
     */
    public void setTagsListener(TagsViewHolder.TagListener listener) {
        tagsListener = listener;
    }

    /**
     * Maps a panel type back to its adapter position, the reverse of getItemViewType for types 0
     * to 11. Example with 3 episodes: type 2 stays 2, type 8 becomes 11 and type 11 becomes 14;
     * with no episodes every type is its own position.
     */
    private int adjustPosition(int position) {
        // Episodes have no single position; panels after the episodes header are shifted by the episodes count
        int result;
        if (position == 12) {
            result = -1;
        } else if ((episodes != null) && !episodes.isEmpty() && (position > 7)) {
            result = position + episodes.size();
        } else {
            result = position;
        }
        return result;
    }

    /**
     * Rebinds one panel by type. Out-of-range results are skipped, including -1 for type 12 and
     * every position while content is null (count 0), so the show and hide methods only change
     * fields before setContent.
     */
    protected void refreshPosition(int position) {
        final int p = adjustPosition(position);
        if ((p >= 0) && (p < getItemCount())) {
            notifyItemChanged(p);
        }
    }

    /**
     * The top panel reads both the content and the episodes list; the logo is only set when image
     * info was given, and the close action follows the constructor flag.
     */
    protected void bindTopPanel(DetailedContentViewHolder holder, int position) {
        holder.setHighlighted(topEnabled);
        holder.bind(content, episodes);

        if (imageInfo != null) {
            holder.showLogo(imageInfo);
        }

        holder.setActionVisible(ContentActionListener.ContentAction.CLOSE, closable);
    }

    protected void bindBonusPanel(BonusPanelViewHolder holder, int position) {
        holder.setContent(content);
    }

    /**
     * Left empty here; like the other protected bind methods, a subclass can override it.
     */
    protected void bindInfoPanel(OtherInfoViewHolder holder, int position) {

    }

    /**
     * Runs on every rebind of position 2, so it is where each state setter's change takes effect.
     * Each observer is attached and then notifyChanged is called on its value, pushing the current
     * OTG data, progress flag and expand state to the new holder instead of waiting for the next
     * change. The content id must have been registered by setContent.
     */
    protected void bindActionsPanel(ContentActionsViewHolder holder, int position) {
        holder.setContent(content);

        final ObservableValue<OTGContent> otgObservable = otgContents.get(content.getId());
        otgObservable.addObserver(holder.getDownloadView().getOTGContentObserver());
        otgObservable.notifyChanged();

        final ObservableValue<Boolean> dlObservable = dlInProgress.get(content.getId());
        dlObservable.addObserver(holder.getDownloadView().getDlActionInProgressObserver());
        dlObservable.notifyChanged();

        expandObservable.addObserver(holder.getDownloadView().getExpandObserver());
        expandObservable.notifyChanged();

        // actionState is only read here. showLoading and hideLoading replace its value and rebind
        // position 2, so the change shows at once.
        if ((actionState.getValue() != null) && actionState.getValue().active) {
            holder.showWatch(actionState.getValue().visible);
        } else {
            holder.hideWatch();
        }
        if (descriptionVisible) {
            holder.startWatchProgress();
        } else {
            holder.stopWatchProgress();
        }

        // Calls run in a fixed order: rent block, then resetRent, then resetSubscribeOption, then
        // watch-on-TV visibility, then the subscription block.
        if (actionsInfo != null) {
            holder.showRentWithOptions(actionsInfo.title, actionsInfo.subtitle, actionsInfo.leftClick, actionsInfo.centerClick, actionsInfo.rightClick);
        }

        if (downloadActive) {
            holder.resetRent();
        }

        if (rightPanelOpen) {
            holder.resetSubscribeOption();
        }

        // Visibility is set on every bind, true or false, unlike the blocks around it, which are
        // only acted on when present.
        holder.setActionVisible(ContentActionListener.ContentAction.WATCH_ON_TV, watchOnTv);

        if (singleAction != null) {
            holder.showSubscribeOptionWithDetails(singleAction.label, singleAction.onClick, singleAction.onSecondaryClick);
        }
    }

    protected void bindInformationPanel(InformationPanelViewHolder holder, int position) {
        holder.bind(content);
    }

    protected void bindTvOptionsPanel(OptionPanelViewHolder holder, int position) {
        holder.bind(content);
    }

    protected void bindPackPanel(PackPanelViewHolder holder, int position) {
        holder.setContent(content);
    }

    /**
     * The header gets the episode count, 0 for a null or empty list.
     */
    protected void bindEpisodesHeader(SeasonPanelViewHolder holder, int position) {
        holder.bind(content, (episodes != null) && !episodes.isEmpty() ? episodes.size() : 0);
    }

    /**
     * Same attach-and-notify pattern as the actions panel, but keyed by the episode's own id in
     * all three maps that setEpisodes fills; holder.bind comes last and receives episodesEnabled.
     */
    protected void bindEpisode(EpisodeViewHolder holder, SFRContent episode) {

        final ObservableValue<OTGContent> otgObservable = otgContents.get(episode.getId());
        otgObservable.addObserver(holder.getOtgContentListener());
        otgObservable.notifyChanged();

        final ObservableValue<Boolean> dlObservable = dlInProgress.get(episode.getId());
        dlObservable.addObserver(holder.getProgressListener());
        dlObservable.notifyChanged();

        final ObservableValue<EpisodeViewHolder.PanelMode> modeObservable = episodeStates.get(episode.getId());
        modeObservable.addObserver(holder.getPanelModeListener());
        modeObservable.notifyChanged();

        holder.bind(episode, false, episodesEnabled);
    }

    protected void bindSuggestionsPanel(SuggestionsViewHolder holder, int position) {
        holder.setContent(content);
    }

    protected void bindCastingPanel(CastingPanelViewHolder holder, int position) {
        holder.setContent(content);
    }

    protected void bindTagsPanel(TagsViewHolder holder, int position) {
        holder.setContent(content);
    }

    /**
     * Unlike the other binders, the current value is re-set instead of notifyChanged being called;
     * the observer added here is removed in onViewRecycled.
     */
    protected void bindSharingPanel(SharingViewHolder holder, int position) {
        holder.setContent(content);

        activeDialog.addObserver(holder.getShareAdapter());
        activeDialog.setValue(activeDialog.getValue());
    }

    /**
     * Passes content actions reported by the holders to contentListener unchanged, or drops them
     * when none is set.
     */
    @Override
    public void onAction(ContentAction action, Data data, Object... params) {
        if (contentListener != null) {
            contentListener.onAction(action, data, params);
        }
    }

    @Override
    public void onBonusClick(SFRVodBonus bonus) {
        if (bonusListener != null) {
            bonusListener.onBonusClick(bonus);
        }
    }

    @Override
    public void onCastingClick(String castingName) {
        if (castingListener != null) {
            castingListener.onCastingClick(castingName);
        }
    }

    /**
     * The episode callbacks below all go to episodeListener unchanged; none of them changes
     * adapter state such as panel modes, which callers set through the toggle and mark methods.
     */
    @Override
    public void onDetailsClick(SFRContent content) {
        if (episodeListener != null) {
            episodeListener.onDetailsClick(content);
        }
    }

    @Override
    public void onDownloadClick(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onDownloadClick(episode);
        }
    }

    @Override
    public void onDownloadToggle(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onDownloadToggle(episode);
        }
    }

    @Override
    public void onWatchClick(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onWatchClick(episode);
        }
    }

    @Override
    public void onEpisodeClick(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onEpisodeClick(episode);
        }
    }

    @Override
    public void onCancelDownload(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onCancelDownload(episode);
        }
    }

    @Override
    public void onRemoveDownload(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onRemoveDownload(episode);
        }
    }

    @Override
    public void onRetryDownload(SFRContent episode) {
        if (episodeListener != null) {
            episodeListener.onRetryDownload(episode);
        }
    }

    @Override
    public void onQualitySelected(SFRContent episode, OTGQuality quality) {
        if (episodeListener != null) {
            episodeListener.onQualitySelected(episode, quality);
        }
    }

    /**
     * The item is cast to SFRContent and then to Data; since Data is erased, only the SFRContent
     * cast is checked at run time, so an item of another type throws ClassCastException here.
     */
    @Override
    public void onPackItemSelected(Object item) {
        notifyDetails((Data) (SFRContent) item);
    }

    /**
     * Public, so callers can also forward a pack item directly; it goes to packListener when one
     * is set.
     */
    public void notifyDetails(Data data) {
        if (packListener != null) {
            packListener.onPackItemSelected(data);
        }
    }

    /**
     * Episodes header selections take the same casts and reach episodesHeaderListener through
     * notifyPlay.
     */
    @Override
    public void onContentSelected(Object item) {
        notifyPlay((Data) (SFRContent) item);
    }

    public void notifyPlay(Data data) {
        if (episodesHeaderListener != null) {
            episodesHeaderListener.onContentSelected(data);
        }
    }

    /**
     * Suggestion selections are cast the same way and reach suggestionsListener through
     * notifyInfo.
     */
    @Override
    public void onSuggestionSelected(Object item) {
        notifyInfo((Data) (SFRContent) item);
    }

    public void notifyInfo(Data data) {
        if (suggestionsListener != null) {
            suggestionsListener.onSuggestionSelected(data);
        }
    }

    /**
     * Tags are already typed, so they pass through without a cast.
     */
    @Override
    public void onTagSelected(LabeledItem item) {
        if (tagsListener != null) {
            tagsListener.onTagSelected(item);
        }
    }

    /**
     * Option selections are cast the same way and reach optionsListener through notifyRemove.
     */
    @Override
    public void onOptionSelected(Object item) {
        notifyRemove((Data) (SFRContent) item);
    }

    public void notifyRemove(Data data) {
        if (optionsListener != null) {
            optionsListener.onOptionSelected(data);
        }
    }

}
