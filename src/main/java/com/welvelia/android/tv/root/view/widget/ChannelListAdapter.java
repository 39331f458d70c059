/*
 * Feeds a RecyclerView with TV channels in either a list or a grid layout, driven by a
 * ChannelListState holding the full channel list, an optional filtered list, two timestamped
 * program snapshots (now and next) and the last requested selection. setChannels and setPrograms
 * update that state and then call filterByThematic, which rebuilds the filtered list and calls
 * refreshList; refreshList either defers to the listener's onDataChanged or calls
 * notifyDataSetChanged. Binding reads the channel by position, asks statusProvider for its
 * availability, reads favourites from the passport service and picks a program from the snapshots
 * according to the thematic kind. statusProvider must be set before rows are bound, and a thematic
 * must be set before list rows are bound.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.ChannelGroup;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.DisplayHelper;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.service.ChannelService;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.AppLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Televison channel list adapter and helper
 * <p/>
 */
public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {

    /**
     * Class Logger
     */
    private static final Logger LOG = LoggerFactory.getLogger(ChannelListAdapter.class);

    /**
     * Channel list view mode
     */
    public enum ViewMode {
        /**
         * The mode picks the layout in createChannelViewHolder; each holder then works out its own
         * mode from the layout it was given.
         */
        LIST,
        GRID
    }

    /**
     * Application instance
     */
    private SFRTvApplication application;

    /**
     * Application settings
     */
    private ChannelService settings;

    /**
     * Channels status provider
     */
    private ChannelService2 statusProvider;

    /**
     * Channels list current state
     */
    private ChannelListState state;

    /**
     * Adapter user interface listener
     */
    private ChannelListListener listener;

    /**
     * Context
     */
    private Context context;

    /**
     * Selected channel index
     */
    private int selectedIndex = -1;

    /**
     * Last selection timestamp
     */
    private long lastSelectionTime = -1;

    /**
     * Can play unsubscribed channels
     */
    private boolean canPlayUnsubscribed = false;

    /**
     * Channel list view mode
     */
    private ViewMode viewMode = ViewMode.LIST;

    /**
     * View Click provider
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener is shared by the detail and favourite buttons of every holder; it reads
            // the channel and program from the tags that bindChannel and bindChannelViewHolder put
            // on the clicked view.
            if (v.getId() == R.id.tv_live_channel_item_prog_detail) {
                // Program details
                if (listener != null) {
                    String channelId = (String) v.getTag(R.id.tv_channel_tag_channel_id);
                    SFRChannel channel = (SFRChannel) v.getTag(R.id.tv_channel_tag_channel);
                    SFREpgProgram program = (SFREpgProgram) v.getTag(R.id.tv_channel_tag_program);
                    // The program tag is set only when the detail button is made visible during
                    // list binding.
                    listener.onProgramClicked(channel, program);
                }
            } else if (v.getId() == R.id.tv_live_channel_item_channel_favorite) {
                if (listener != null) {
                    String channelId = (String) v.getTag(R.id.tv_channel_tag_channel_id);
                    SFRChannel channel = (SFRChannel) v.getTag(R.id.tv_channel_tag_channel);
                    // This handler sets only the star image, choosing it from
                    // listener.isFavorite(channel).
                    if (listener.isFavorite(channel)) {
                        ImageView favoriteButton = (ImageView) v;
                        favoriteButton.setImageResource(R.drawable.picto_fiche_star_selected);
                    } else {
                        ImageView favoriteButton = (ImageView) v;
                        favoriteButton.setImageResource(R.drawable.picto_fiche_star);
                    }
                }
            }
        }
    };

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        bindChannelViewHolder(holder, position);
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(ChannelViewHolder channelViewHolder) {
        // A recycled holder has its logo image target handed back to the image loader.
        unbindViewHolder(channelViewHolder);
    }

    /**
     * Default constructor
     */
    public ChannelListAdapter(final SFRTvApplication application) {
        super();

        // Variables init
        this.state = new ChannelListState();
        // The application serves as the Context for image loading, string lookups and
        // layout-independent resources.
        this.context = application;
        this.application = application;
        // These feature flags decide, during binding, whether the favourite buttons, separator,
        // detail button and genre are shown.
        this.settings = application.getServiceProvider().getFeatureConfig();
    }

    /**
     * Define if the user can play unsubscribed channels
     */
    public void setCanPlayUnsubscribed(boolean canPlayUnsubscribed) {
        // Read by the item click handler: it lets a channel whose group is disabled still be
        // selected.
        this.canPlayUnsubscribed = canPlayUnsubscribed;
    }

    /**
     * Define channel service
     */
    public void setStatusProvider(ChannelService2 service) {
        // Used without a null check in bindChannelViewHolder and in the item click handler.
        this.statusProvider = service;
    }

    /**
     * Define if program detail is enabled or not
     */
    public void setDetailButtonEnabled(boolean enabled) {
        // Takes effect in list binding only, and only while settings.isPvrEnabled() is also true.
        this.state.detailButtonEnabled = enabled;
    }

    /**
     * Define if the grid favorite action is enabled or not
     */
    public void setGridFavoriteEnabled(boolean enabled) {
        // Takes effect in grid binding only, and only while settings.isVodEnabled() is also true.
        this.state.gridFavoriteEnabled = enabled;
    }

    /**
     * Update list view mode (liste vertical or grid view)
     */
    public void setViewMode(ViewMode newMode) {
        // getItemViewType follows viewMode, so after the data change the RecyclerView needs
        // holders of the new type, which createChannelViewHolder inflates from the matching
        // layout.
        if (this.viewMode != newMode) {
            this.viewMode = newMode;
            refreshList();
        }
    }

    /**
     * Filter channel list contents
     */
    public void filterChannels(CharSequence query) {
        // A null query or an empty state clears the filter, so getItemCount and getChannel fall
        // back to allChannels.
        if (this.state.allChannels == null || query == null) {
            this.state.filteredChannels = null;
        } else {
            // The query result replaces any filter left by filterByThematic.
            this.state.filteredChannels = SFRChannel.ChannelUtils.filterByQuery(query, this.state.allChannels);
        }

        refreshList();
    }

    /**
     * Filter channel according to the given thematic.
     */
    public void filterByThematic(SFRChannelThematic thematic) {
        // The sport filter keeps a channel only if its group is enabled and, compared in lower
        // case, its title, the chosen program's genre or title, or any key group's thematic label
        // contains "sport".
        if (thematic != null && thematic.getFilter() == SFRChannelThematic.ChannelFilter.WITH_SPORT_PROGRAMS) {
            if (this.state.allChannels != null) {
                // Filter authorized element
                List<SFRChannel> filtered = new ArrayList<SFRChannel>();
                for (SFRChannel channel : this.state.allChannels) {
                    // Get the program to proceed
                    SFREpgProgram program = null;
                    // The program is chosen the same way as in list binding, so the filter and the
                    // displayed program agree.
                    switch (thematic.getKind()) {
                        case SPORT_NEXT:
                            program = getNextProgram(channel);
                            break;
                        case SPORT_TONIGHT:
                            program = getTonightProgram(channel);
                            break;
                        default:
                            program = getCurrentProgram(channel);
                            break;
                    }
                    // Only keep subscribed channels
                    if (channel.getGroup().isEnabled()) {
                        if (channel.getTitle().toLowerCase().contains("sport")) {
                            filtered.add(channel);
                        } else if (program != null && program.getGenre() != null && program.getGenre().toLowerCase().contains("sport")) {
                            filtered.add(channel);
                        } else if (program != null && program.getTitle() != null && program.getTitle().toLowerCase().contains("sport")) {
                            filtered.add(channel);
                        } else if (channel.getKeys() != null) {
                            for (ChannelGroup group : channel.getKeys()) {
                                // The break stops after the first matching group, so a channel is
                                // added at most once.
                                if (group.getThematic().getLabel().toLowerCase().contains("sport")) {
                                    filtered.add(channel);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Example: channel A titled "Sport 1" with an enabled group is kept, while channel
                // B titled "Sports" with a disabled group is dropped. If allChannels is null, the
                // previous filter is left untouched.
                this.state.filteredChannels = filtered;
            }
        } else if (thematic != null && (thematic.getLabel() != null && thematic.getLabel().equalsIgnoreCase(SFRChannelThematic.search.getLabel()))) {
            // Do not filter
        } else {
            // A null thematic or any other thematic shows every channel.
            this.state.filteredChannels = null;
        }


        // Every branch refreshes, including the ones that left the filter unchanged.
        refreshList();
    }

    /**
     * Change selected channel
     */
    public void selectChannel(String channelId) {
        // After the reset, lastSelectionTime is 0 and selectionTime is now, so isChannelSelected
        // matches rows by this channel id.
        resetSelection();
        this.state.selectedChannelId = channelId;
        this.state.selectionTime = DateUtils.now();

        refreshList();
    }

    /**
     * Update channel list for the given group
     */
    public void setChannels(SFRChannelThematic thematic, List<SFRChannel> channels) {
        // Stored program snapshots are dropped when the new thematic is not the same kind, so
        // getCurrentProgram, getNextProgram and getTonightProgram return null until setPrograms
        // runs again.
        if (!SFRChannelThematic.ThematicUtils.isSameKind(this.state.thematic, thematic)) {
            this.state.clearPrograms();
        }

        // Assign element
        this.state.thematic = thematic;
        // The caller's list is kept as given; the adapter does not copy it.
        this.state.allChannels = channels;

        resetSelection();
        // Rebuilds the filter for the new thematic, which also refreshes the list.
        filterByThematic(thematic);
    }

    /**
     * Reset selected index
     */
    private void resetSelection() {
        // With lastSelectionTime 0, isChannelSelected either matches by id (after a selection) or,
        // if state.selectionTime is still -1, falls to its default first-row branch.
        this.selectedIndex = -1;
        this.lastSelectionTime = 0;
    }

    /**
     * Update channel list programs
     */
    public void setPrograms(EpgService.ProgramTimeSlot timeSlot, List<EpgChannelPrograms> programs) {
        // Each timestamp records when its list was stored; getCurrentProgram compares them to
        // decide which snapshot is newer. Other slots are ignored, but the list still refreshes.
        switch (timeSlot) {
            case NOW:
                this.state.nowProgramsTime = DateUtils.now();
                this.state.nowPrograms = programs;
                break;

            // The NNTT2 slot fills the list that getNextProgram and getTonightProgram read, and
            // that getCurrentProgram reads when it is not older than the now list.
            case NNTT2:
                this.state.nextProgramsTime = DateUtils.now();
                this.state.nextPrograms = programs;
                break;
        }

        // NotifyDataChanged is done since filterByThematic is calling it
        resetSelection();
        // Refiltering is needed because the sport filter depends on the stored programs.
        filterByThematic(this.state.thematic);
    }

    /**
     * Update list value
     */
    private void refreshList() {
        // When a listener is set, it receives onDataChanged in place of the adapter's own
        // notifyDataSetChanged.
        if (this.listener != null) {
            this.listener.onDataChanged();
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Assign channel list adapter listener
     */
    public void setListener(ChannelListListener listener) {
        this.listener = listener;
    }

    /**
     * Create channel view holder (real method)
     */
    public ChannelViewHolder createChannelViewHolder(ViewGroup parent, int viewType) {
        ChannelViewHolder holder;

        // The mode is read at creation time; the viewType argument is not consulted.
        switch (this.viewMode) {
            case GRID:
                View gitItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_live_channel_grid_item, parent, false);
                holder = new ChannelViewHolder(gitItem);
                break;

            case LIST:
            default:
                View lstItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_live_channel_list_item, parent, false);
                holder = new ChannelViewHolder(lstItem);
                break;
        }

        return holder;
    }

    /**
     * Obtain View kind for the given time
     */
    @Override
    public int getItemViewType(int position) {
        // Every position has the same type (0 for grid, 1 for list), so a mode change changes the
        // type of all rows.
        int viewKind;

        switch (this.viewMode) {
            case GRID:
                viewKind = 0;
                break;

            case LIST:
            default:
                viewKind = 1;
                break;
        }

        return viewKind;
    }

    /**
     * Bind view holder to it's data (real method)
     */
    public void bindChannelViewHolder(ChannelViewHolder viewHolder, int position) {
        // getChannel uses the same list precedence as getItemCount.
        SFRChannel channel = getChannel(position);

        // Assign selection
        boolean isSelected = isChannelSelected(channel, position);
        // isChannelSelected also updates selectedIndex and lastSelectionTime, so it runs once per
        // bind, before anything else depends on selection.
        viewHolder.itemView.setSelected(isSelected);

        // Clear data
        viewHolder.logoImage.setImageBitmap(null);

        // Clear mode specific data
        switch (viewHolder.viewMode) {
            // The grid layout has no separate name text to clear.
            case GRID:
                break;

            case LIST:
                // Clear mode specific data
                viewHolder.nameText.setVisibility(View.GONE);
                // The name is hidden here and is not made visible again later in this method.
                break;
        }

        // Without a valid channel, the item is displayed as unavailable
        boolean isChannelUnavailable = true;
        // A null channel or an empty id leaves the row marked unavailable.
        if (channel != null && !StringUtils.isEmpty(channel.getId())) {
            // Check the channel status provider
            ChannelService2.ChannelAvailability channelStatus = statusProvider.getAvailability(channel);
            // Tags for the click handlers are set before any other view updates.
            viewHolder.bindChannel(channel);

            // Handle the basic element
            switch (viewHolder.viewMode) {
                case GRID:
                    // Only display favorites buttons in that mode
                    if (this.settings.isVodEnabled() && this.state.gridFavoriteEnabled) {
                        // In grid mode the star appears only for favourites; other channels hide
                        // the button.
                        boolean isFavorite = this.application.getServiceProvider().getPassportService().isChannelInPassport(channel);
                        if (isFavorite) {
                            viewHolder.favoriteButton.setVisibility(View.VISIBLE);
                            viewHolder.favoriteButton.setImageResource(R.drawable.picto_fiche_star_selected);
                        } else {
                            viewHolder.favoriteButton.setVisibility(View.GONE);
                        }
                    } else {
                        viewHolder.favoriteButton.setVisibility(View.GONE);
                    }
                    break;

                case LIST:
                    // In list mode, channel number and name are always set, even though the name
                    // view was hidden above.
                    viewHolder.numberText.setText(String.valueOf(channel.getNumber()));
                    viewHolder.nameText.setText(channel.getTitle());

                    // Display favorite element only if favorite mechanisms are activated
                    if (this.settings.isSvodEnabled() && this.state.listFavoriteEnabled) {
                        // Display favorites buttons in that mode
                        viewHolder.favoriteButton.setVisibility(View.VISIBLE);

                        // In list mode the button stays visible and switches between the selected
                        // and plain star images.
                        boolean isFavorite = this.application.getServiceProvider().getPassportService().isChannelInPassport(channel);
                        if (isFavorite) {
                            viewHolder.favoriteButton.setImageResource(R.drawable.picto_fiche_star_selected);
                        } else {
                            viewHolder.favoriteButton.setImageResource(R.drawable.picto_fiche_star);
                        }
                    } else {
                        viewHolder.favoriteButton.setVisibility(View.GONE);
                    }

                    // Remove the channel/program separator
                    if (this.settings.isReplayEnabled()) {
                        // The separator follows the replay flag only.
                        viewHolder.separator.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.separator.setVisibility(View.GONE);
                    }
                    break;
            }

            // Handle the availability display
            try {
                // NOT_AVAILABLE, AVAILABLE, UNDETERMINED and IN_OPTION load the logo; any other
                // status loads the banner image instead.
                switch (channelStatus) {
                    case NOT_AVAILABLE:
                    case AVAILABLE:
                    case UNDETERMINED:
                    case IN_OPTION:
                        ImageLoader.getInstance(context).loadInfo(channel.getLogo()).into(viewHolder.logoImage);
                        break;

                    default:
                        ImageLoader.getInstance(context).loadInfo(channel.getBanner()).into(viewHolder.logoImage);
                        break;
                }

                // The banner overlay view is shown only for IN_OPTION.
                switch (channelStatus) {
                    case IN_OPTION:
                        viewHolder.bannerImage.setVisibility(View.VISIBLE);
                        break;

                    default:
                        viewHolder.bannerImage.setVisibility(View.GONE);
                        break;
                }

                // Only NOT_AVAILABLE marks the row unavailable; a ServiceException thrown anywhere
                // in this block also does.
                switch (channelStatus) {
                    case NOT_AVAILABLE:
                        isChannelUnavailable = true;
                        break;

                    default:
                        isChannelUnavailable = false;
                        break;
                }
            } catch (ServiceException e) {
                // Images or banner visibility already set before the exception stay as they were.
                isChannelUnavailable = true;
            }
        }

        // Display mode specific element for program
        SFREpgProgram program;
        // Program details exist only in list layouts.
        switch (viewHolder.viewMode) {
            case GRID:
                break;

            case LIST:
                // Obtain the current program or display no program
                switch (state.thematic.getKind()) {
                    // The next and tonight kinds read the next-slot list; any other kind uses
                    // getCurrentProgram.
                    case SPORT_NEXT:
                        program = getNextProgram(channel);
                        break;
                    case SPORT_TONIGHT:
                        program = getTonightProgram(channel);
                        break;
                    default:
                        program = getCurrentProgram(channel);
                        break;
                }

                // Handle program
                if (isChannelUnavailable) {
                    // Order of precedence: an unavailable channel comes first, then a missing
                    // program, then the UNAVAILABLE marker, then a real program.
                    viewHolder.programTitle.setText(R.string.channel_not_available);
                    viewHolder.detailSection.setVisibility(View.GONE);
                    viewHolder.detailButton.setVisibility(View.GONE);
                } else if (program == null) {
                    viewHolder.programTitle.setText(R.string.epg_portrait_unavailable_program);
                    viewHolder.detailSection.setVisibility(View.GONE);
                    viewHolder.detailButton.setVisibility(View.GONE);
                } else {
                    // getCurrentProgram returns UNAVAILABLE when the channel appears in the
                    // snapshot with zero programs, which is different from null (channel not found
                    // or no snapshot).
                    if (program.equals(SFREpgProgram.UNAVAILABLE)) {
                        // Without program information, display the channel name if any
                        if (channel != null && !StringUtils.isEmpty(channel.getTitle())) {
                            viewHolder.programTitle.setText(channel.getTitle());
                        } else {
                            viewHolder.programTitle.setText(R.string.epg_portrait_unavailable_program);
                        }
                        viewHolder.detailSection.setVisibility(View.GONE);
                        viewHolder.detailButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.programTitle.setText(program.getTitle());
                        viewHolder.detailSection.setVisibility(View.VISIBLE);

                        // Display program details button
                        if (this.settings.isPvrEnabled() && this.state.detailButtonEnabled) {
                            // The detail button appears only when the PVR flag and
                            // detailButtonEnabled are both true.
                            viewHolder.detailButton.setVisibility(View.VISIBLE);
                            // The program tag is what itemClickListener hands to onProgramClicked.
                            viewHolder.detailButton.setTag(R.id.tv_channel_tag_program, program);
                        } else {
                            viewHolder.detailButton.setVisibility(View.GONE);
                        }

                        // Compute program progress
                        if (DateUtils.isWithin(program.getStartDateMs(), program.getEndDateMs(), DateUtils.now())) {
                            // The progress fraction is scaled by 100 and truncated, so 0.257
                            // becomes 25; this is computed only while now lies within the
                            // program's start and end.
                            int progress = (int) (SFREpgProgram.ProgramProgress.getProgress(program) * 100f);
                            viewHolder.progressBar.setProgress(progress);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE keeps the bar's space in the layout, so rows keep their
                            // height.
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        }

                        // Display program time & genre
                        String timeText = context.getString(R.string.tv_program_time,
                                DateUtils.formatTime(program.getStartDateMs()),
                                DateUtils.formatTime(program.getEndDateMs()));
                        // Start and end are formatted by DateUtils.formatTime and passed as
                        // arguments to the tv_program_time string.
                        viewHolder.timeText.setText(timeText);

                        // Display program genre
                        if (this.settings.isNotificationsEnabled()) {
                            // Genre display is gated by the notifications flag.
                            viewHolder.genreText.setText(program.getGenre());
                            viewHolder.genreText.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.genreText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Unbind view to it's data (real method)
     */
    public void unbindViewHolder(ChannelViewHolder viewHolder) {
        // Clear images
        ImageLoader.getInstance(context).into(viewHolder.logoImage);
    }

    /**
     * Define if the channel is currently selected.
     * Yes if last selectionTime is the greater one. If times are equals, this is determined against the index.
     */
    private boolean isChannelSelected(SFRChannel channel, int position) {
        // Example: selectChannel("c5") sets selectionTime to T and lastSelectionTime to 0. Rows
        // bound before c5 fail the id test; binding c5 at row 3 stores selectedIndex 3 and a
        // lastSelectionTime of at least T, and later binds use the index branch.
        boolean isSelected = false;

        // Both times 0 or less means no selection has been made or resolved yet.
        if (this.lastSelectionTime > 0 || this.state.selectionTime > 0) {
            // A request newer than the last resolved selection is matched by channel id.
            if (this.lastSelectionTime < this.state.selectionTime) {
                // Use the selected channel element
                if (channel != null && channel.getId().equalsIgnoreCase(this.state.selectedChannelId)) {
                    isSelected = true;
                    this.selectedIndex = position;
                    this.lastSelectionTime = DateUtils.now();
                }
            } else {
                // Use the selected position
                if (this.selectedIndex == position) {
                    // Once resolved, selection follows the position, even if a different channel
                    // now occupies that row.
                    isSelected = true;
                }
            }
        } else {
            // Define selected index
            this.selectedIndex = 0;
            this.lastSelectionTime = DateUtils.now();
            if (this.selectedIndex == position) {
                isSelected = true;
            }
        }

        return isSelected;
    }

    @Override
    public int getItemCount() {
        int itemCount = 0;
        // A non-null filtered list wins even when empty, giving 0 rows.
        if (this.state.filteredChannels != null) {
            itemCount = this.state.filteredChannels.size();
        } else if (this.state.allChannels != null) {
            itemCount = this.state.allChannels.size();
        }

        return itemCount;
    }

    public SFRChannel getChannel(int position) {
        SFRChannel channel = null;

        if (this.state.filteredChannels != null) {
            // Positions index the same list that getItemCount counted.
            channel = this.state.filteredChannels.get(position);
        } else if (this.state.allChannels != null) {
            channel = this.state.allChannels.get(position);
        }

        return channel;
    }

    /**
     * Ask the samples holder to obtain the current program on the given channel
     */
    public SFREpgProgram getCurrentProgram(SFRChannel channel) {
        // Returns null until a snapshot exists, or when the channel is absent from the chosen
        // list.
        SFREpgProgram currentProgram = null;
        if (this.state.nowProgramsTime > 0 || this.state.nextProgramsTime > 0) {
            // The newer snapshot wins, and a tie goes to the next list. Example: now stored at
            // 1000 and next at 2000 means the next list supplies the current program.
            if (this.state.nowProgramsTime > this.state.nextProgramsTime) {
                // Always prefer something programmed if possible
                for (EpgChannelPrograms channelPrograms : this.state.nowPrograms) {
                    // Entries are matched with equals against the channel.
                    if (channelPrograms.getChannel().equals(channel)) {
                        if (channelPrograms.getProgramCount() == 0) {
                            // A listed channel with no programs gives the UNAVAILABLE marker
                            // instead of null.
                            currentProgram = SFREpgProgram.UNAVAILABLE;
                        } else if (channelPrograms.getProgramCount() == 1) {
                            // Whether there is one program or several, the first entry is taken.
                            currentProgram = channelPrograms.getPrograms().get(0);
                        } else {
                            currentProgram = channelPrograms.getPrograms().get(0);
                        }
                        break;
                    }
                }
            } else { // Only use "nextPrograms" element
                // Always prefer something programmed if possible
                for (EpgChannelPrograms udChannelPrograms : this.state.nextPrograms) {
                    if (udChannelPrograms.getChannel().equals(channel)) {
                        if (udChannelPrograms.getProgramCount() == 0) {
                            currentProgram = SFREpgProgram.UNAVAILABLE;
                        } else {
                            // The first entry of the next-slot list serves as the current program.
                            currentProgram = udChannelPrograms.getPrograms().get(0);
                        }
                        break;
                    }
                }
            }
        }

        return currentProgram;
    }

    /**
     * Ask the samples holder to obtain the next program on the given channel
     */
    public SFREpgProgram getNextProgram(SFRChannel channel) {
        SFREpgProgram nextProgram = null;
        // Only the next list is consulted, so this returns null until an NNTT2 slot has been
        // stored. A matched channel with fewer than 2 programs yields null.
        if (this.state.nextProgramsTime > 0) {
            for (EpgChannelPrograms udChannelPrograms : this.state.nextPrograms) {
                if (udChannelPrograms.getChannel().equals(channel)) {
                    if (udChannelPrograms.getProgramCount() < 2) {
                        nextProgram = null;
                    } else {
                        // Index 1 is the second program in the channel's next-slot entry.
                        nextProgram = udChannelPrograms.getPrograms().get(1);
                    }
                    break;
                }
            }
        }

        return nextProgram;
    }

    /**
     * Ask the samples holder to obtain the tonight program on the given channel
     */
    public SFREpgProgram getTonightProgram(SFRChannel channel) {
        // Reads only the next-slot list, and returns null until an NNTT2 slot has been stored.
        SFREpgProgram tonightProgram = null;
        // A matched channel with fewer than 3 programs yields null.
        if (this.state.nextProgramsTime > 0) {
            for (EpgChannelPrograms udChannelPrograms : this.state.nextPrograms) {
                if (udChannelPrograms.getChannel().equals(channel)) {
                    if (udChannelPrograms.getProgramCount() < 3) {
                        tonightProgram = null;
                    } else {
                        // Index 2 is the third program in the channel's next-slot entry.
                        tonightProgram = udChannelPrograms.getPrograms().get(2);
                    }
                    break;
                }
            }
        }

        return tonightProgram;
    }

    @Override
    public long getItemId(int position) {
        // -1 means there is no channel at this position.
        long id = -1;
        SFRChannel channel = getChannel(position);
        if (channel != null) {
            // The id comes from the channel id's string hash, so the same channel gets the same id
            // under any filter.
            id = channel.getId().hashCode();
        }

        return id;
    }

    /**
     * Searches the same list precedence as getChannel and matches ids ignoring case.
     */
    public int findChannelPosition(String channelId) {
        int position = 0;
        try {
            List<SFRChannel> channels;
            if (this.state.filteredChannels != null) {
                channels = this.state.filteredChannels;
            } else {
                channels = this.state.allChannels;
            }

            if (channels != null) {
                for (position = 0; position < channels.size(); ++position) {
                    if (channels.get(position).getId().equalsIgnoreCase(channelId)) {
                        return position;
                    }
                }
            }
            // 0 is returned when there is no match or no list, which cannot be told apart from a
            // match on the first row.
            position = 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            position = 0;
        }

        return position;
    }

    /**
     * Current state information
     */
    public class ChannelListState {

        /**
         * Current thematic
         */
        public SFRChannelThematic thematic;

        /**
         * All channels to display
         */
        public List<SFRChannel> allChannels;

        /**
         * Filtered channels list
         */
        public List<SFRChannel> filteredChannels;

        /**
         * Now programs retrieval timestamp
         */
        public long nowProgramsTime;

        /**
         * Now programs list
         */
        public List<EpgChannelPrograms> nowPrograms;

        /**
         * Next programs retrieval timestamp
         */
        public long nextProgramsTime;

        /**
         * Next programs list
         */
        public List<EpgChannelPrograms> nextPrograms;

        /**
         * Detail button displayed
         */
        public boolean detailButtonEnabled = true;

        /**
         * Read in list binding together with isSvodEnabled; the adapter has no setter for it.
         */
        public boolean listFavoriteEnabled = true;

        /**
         * Read in grid binding together with isVodEnabled; set through setGridFavoriteEnabled.
         */
        public boolean gridFavoriteEnabled = true;

        /**
         * Selected group ID
         */
        public String selectedGroupId;

        /**
         * Last selected channel ID
         */
        public String selectedChannelId;

        /**
         * Selection time stamp
         */
        public long selectionTime = -1;

        /**
         * Channels list current state
         */
        public ChannelListState() {
            super();
        }

        /**
         * Clear programs persisted informations
         */
        public void clearPrograms() {
            // Zero timestamps make the three program getters return null until setPrograms stores
            // new lists.
            this.nowProgramsTime = 0;
            this.nowPrograms = null;
            this.nextProgramsTime = 0;
            this.nextPrograms = null;
        }

    }

    /**
     * Channels list user interface listener
     */
    public interface ChannelListListener {
        /**
         * The item click handler calls this with an error string and a count of 0 when selection
         * is refused.
         */
        void onSearchChanged(CharSequence query, int resultsCount);

        /**
         * Fired by the detail button, with the channel and program taken from its tags.
         */
        void onProgramClicked(SFRChannel channel, SFREpgProgram program);

        /**
         * Receives state.selectedGroupId together with the clicked channel.
         */
        void onChannelSelected(String groupId, SFRChannel channel);

        /**
         * refreshList calls this instead of notifyDataSetChanged whenever a listener is set.
         */
        void onDataChanged();

        /**
         * Consulted on favourite button clicks to choose the star image.
         */
        boolean isFavorite(SFRChannel channel);
    }

    /**
     * Channel view holder, to display element
     */
    public class ChannelViewHolder extends RecyclerView.ViewHolder {

        /**
         * Bound channel
         */
        public SFRChannel channel;

        /**
         * View mode for this view holder
         */
        public ViewMode viewMode = ViewMode.LIST;

        /**
         * View elements
         */
        public ImageView logoImage;
        public ImageView bannerImage;
        public TextView numberText;
        public View separator;
        public TextView nameText;
        public TextView programTitle;
        public ViewGroup detailSection;
        public TextView timeText;
        public android.widget.ProgressBar progressBar;
        public TextView genreText;
        public ImageView detailButton;
        public ImageView favoriteButton;

        /**
         * Constructor
         */
        public ChannelViewHolder(View itemView) {
            super(itemView);

            // Assign items
            this.logoImage = (ImageView) itemView.findViewById(R.id.tv_live_channel_image);
            this.bannerImage = (ImageView) itemView.findViewById(R.id.tv_live_channel_banner);

            this.numberText = (TextView) itemView.findViewById(R.id.tv_live_channel_number);
            // A list layout contains the number view and a grid layout does not; that absence is
            // how the holder sets its mode.
            if (this.numberText == null) {
                AppLogger.debug(LOG, "ViewHolder() - Grid Item");
                this.viewMode = ViewMode.GRID;
            } else {
                AppLogger.debug(LOG, "ViewHolder() - List Item");
                this.viewMode = ViewMode.LIST;
            }

            this.separator = itemView.findViewById(R.id.tv_live_channel_program_separator);
            this.nameText = (TextView) itemView.findViewById(R.id.tv_live_channel_name);
            this.programTitle = (TextView) itemView.findViewById(R.id.tv_live_channel_item_prog_title);
            this.detailSection = (ViewGroup) itemView.findViewById(R.id.tv_live_channel_item_prog_detail_section);
            this.timeText = (TextView) itemView.findViewById(R.id.tv_live_channel_item_prog_time);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.tv_live_channel_item_progress);
            this.genreText = (TextView) itemView.findViewById(R.id.tv_live_channel_item_prog_genre);
            this.detailButton = (ImageView) itemView.findViewById(R.id.tv_live_channel_item_prog_detail);
            if (this.detailButton != null) {
                // Enlarges the detail button's touch area through DisplayHelper before the shared
                // click listener is attached.
                DisplayHelper.expandTouchArea(this.detailButton, 0, 0, 50, 0);
                this.detailButton.setOnClickListener(itemClickListener);
            }

            this.favoriteButton = (ImageView) itemView.findViewById(R.id.tv_live_channel_item_channel_favorite);
            if (this.favoriteButton != null) {
                this.favoriteButton.setOnClickListener(itemClickListener);
            }

            // Assign click listener
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Clicks are ignored while the thematic is sportTonight; state.thematic must
                    // be non-null here.
                    if (!state.thematic.equals(SFRChannelThematic.sportTonight)) {
                        // The channel comes from the tag set by bindChannel.
                        SFRChannel channel = (SFRChannel) v.getTag(R.id.tv_channel_tag_channel);
                        boolean isGrouped = channel.getGroup().isEnabled();

                        // Obtain the channel status
                        statusProvider.getAvailability(channel);

                        // Select only if authorized transition whether user is allowed to play
                        // unsubscribed channel or user is authorized to watch the current channel
                        if (isGrouped || canPlayUnsubscribed) {
                            // Selection is allowed when the channel's group is enabled or
                            // unsubscribed playback is permitted.
                            if (listener != null) {
                                listener.onChannelSelected(state.selectedGroupId, channel);
                            }
                            // selectionTime is set before resetSelection zeroes lastSelectionTime,
                            // so the next bind resolves the selection by this channel's id. This
                            // handler does not refresh the list itself.
                            state.selectionTime = DateUtils.now();
                            state.selectedChannelId = channel.getId();
                            resetSelection();
                        } else if (listener != null) {
                            // When selection is refused, the error text reaches the listener
                            // through onSearchChanged with a result count of 0.
                            listener.onSearchChanged(context.getResources().getString(R.string.wsae_error_810), 0);
                        }
                    }
                }
            });
        }

        /**
         * Assign channel object to the related items
         */
        public void bindChannel(SFRChannel channel) {
            // The channel and its id are tagged on the row and on both buttons, so each click
            // handler can read them from whichever view was clicked.
            this.channel = channel;
            this.itemView.setTag(R.id.tv_channel_tag_channel, channel);
            this.itemView.setTag(R.id.tv_channel_tag_channel_id, channel.getId());

            // Assign for detail button
            if (this.detailButton != null) {
                this.detailButton.setTag(R.id.tv_channel_tag_channel, channel);
                this.detailButton.setTag(R.id.tv_channel_tag_channel_id, channel.getId());
            }

            // Assign for favorite button
            if (this.favoriteButton != null) {
                this.favoriteButton.setTag(R.id.tv_channel_tag_channel, channel);
                this.favoriteButton.setTag(R.id.tv_channel_tag_channel_id, channel.getId());
            }
        }
    }

}
