/*
 * A sliding side panel that lists live channels with their current program and lets the user pick
 * a channel, filter by thematic or search text (on TV devices) and resize or dismiss the panel by
 * dragging horizontally. Program data comes from the control state of the CastPlayerListener: the
 * NNTT2 list is preferred, with a fallback to the NOW list. reloadPrograms narrows it by search
 * text and thematic channels before refilling ProgramAdapter. open() and close() set the panel
 * state, which gates applyLayoutWidth, and report onPause/onStop to the listener, while a drag
 * animated down to width zero reports onPlay. The context must be an Activity, and the listener
 * must be non-null from construction on, because setupViews reads its control state at once.
 */
package com.welvelia.android.tv.root.view.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.api.LoadSource;
import com.welvelia.android.imageloader.impl.FadeInDrawable;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.service.ChannelService2;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;

import java.util.ArrayList;
import java.util.List;

public class LiveMiniGuideView extends FrameLayout {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LiveMiniGuideView.class);

    /**
     * applyLayoutWidth resizes the parent only in states other than CLOSED and CLOSING. open()
     * sets OPEN, close() sets CLOSED, and the width animation sets CLOSING when it reaches zero.
     */
    private enum PanelState {OPEN, SLIDING, CLOSING, CLOSED}

    public static final int PROGRAM_ITEM_LAYOUT = R.layout.tv_live_miniguide_program;

    /**
     * Pixel sizes are resolved once in the constructor. channelColExtendedWidth seeds baseWidth
     * and maxWidth, and colWidth is also the drag threshold used by touchListener.
     */
    private final int channelColWidth;
    private final int channelColHeight;
    private final int channelColExtendedWidth;
    private final int colWidth;
    private final int colShift;

    private PanelState state = PanelState.CLOSED;

    /**
     * Receives thematic picks only once thematicReady is true. close() nulls it, so it has to be
     * set again after every close.
     */
    private TvGenericChannelSelectorView.TvGenericChannelSelectorListener selectorListener = null;

    /**
     * The first view touched in the current gesture; touchListener resets it on ACTION_UP.
     */
    View touchedView;

    private AppCompatSpinner thematicSpinner;

    /**
     * Stays false until setSFRChannelThematicAdapter has installed an adapter, so the spinner
     * listener does not call getThematic on a missing adapter.
     */
    private boolean thematicReady = false;

    /**
     * Both start at channelColExtendedWidth. computeTargetWidth snaps a released drag to 0,
     * baseWidth or maxWidth.
     */
    private int baseWidth;
    private int maxWidth;

    private ListView channelListView;
    private ProgramAdapter programAdapter;
    private ThematicAdapter thematicAdapter;
    /**
     * Supplies the channel service used for availability banners and restart icons; it is handed
     * to ProgramAdapter.
     */
    private ServiceProvider filter;
    /**
     * Source of the control state (program lists, thematics, current channel id) and target of the
     * panel's play, pause, stop and channel-change callbacks. Most methods dereference it without
     * a null check.
     */
    private CastPlayerListener miniGuideAdapter;

    private SearchController searchHelper;
    /**
     * Lowercased search query, or null after clearSearch.
     */
    private CharSequence searchText;
    private GenreColors placeholderResolver;

    /**
     * Fields and dimensions are assigned before setupViews, because setupViews reads the
     * listener's control state, passes filter to the adapter and uses channelColExtendedWidth.
     */
    public LiveMiniGuideView(Context context, ServiceProvider filter, AttributeSet attrs, CastPlayerListener miniGuideAdapter) {
        super(context, attrs);
        this.filter = filter;
        placeholderResolver = new GenreColors(context);
        this.miniGuideAdapter = miniGuideAdapter;

        channelColWidth = context.getResources().getDimensionPixelSize(R.dimen.miniguide_channel_col_width);
        channelColHeight = context.getResources().getDimensionPixelSize(R.dimen.miniguide_channel_col_height);
        channelColExtendedWidth = context.getResources().getDimensionPixelSize(R.dimen.miniguide_channel_col_extended_width);
        colWidth = context.getResources().getDimensionPixelSize(R.dimen.miniguide_col_width);
        colShift = context.getResources().getDimensionPixelSize(R.dimen.miniguide_col_shift);

        setupViews();
    }

    /**
     * Returns null when the view was not created with a MainView context.
     */
    public MainView getActivity() {
        Context context = getContext();
        if (context instanceof MainView) {
            return (MainView) context;
        }
        return null;
    }


    /**
     * Returning true for every event also keeps the rest of each gesture delivered here instead of
     * to views behind the panel.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // don't allow touch through miniguide
        return true;
    }

    public void setLiveMiniGuideAdapter(CastPlayerListener miniGuideAdapter) {
        this.miniGuideAdapter = miniGuideAdapter;
    }

    /**
     * Returns the field as it is, null included.
     */
    public CastPlayerListener getLiveMiniGuideAdapter() {
        if (miniGuideAdapter != null)
            return miniGuideAdapter;
        return null;
    }


    private void setupViews() {

        // Inflates the layout as children of this frame, so the findViewById calls below search
        // it.
        inflate(getContext(), R.layout.tv_live_miniguide, this);

        // The cast requires an Activity context, otherwise construction fails with
        // ClassCastException.
        searchHelper = new SearchController((Activity) getContext(), searchListener);
        searchHelper.attachSearchView((SearchView) findViewById(R.id.miniguide_list_search));
        // Search stays hidden until the search thematic is picked in the spinner.
        setSearchVisibility(View.GONE);

        List<EpgChannelPrograms> programsList = null;
        EpgService.ProgramTimeSlot displayMode = EpgService.ProgramTimeSlot.NNTT2;

        // Picks the initial data: NNTT2 programs if present, otherwise NOW programs, otherwise
        // displayMode becomes null and the list starts empty.
        programsList = getLiveMiniGuideAdapter().getControlState().nnttPrograms;
        if (programsList == null || programsList.size() < 1) {
            displayMode = EpgService.ProgramTimeSlot.NOW;
            programsList = getLiveMiniGuideAdapter().getControlState().nowPrograms;
            if (programsList == null || programsList.size() < 1) {
                displayMode = null;
            }
        }

        // spinner for choosing the tab
        thematicSpinner = (AppCompatSpinner) findViewById(R.id.miniguide_list_selector_chooser);
        // The thematic spinner works only on TV devices; elsewhere it is hidden and gets no
        // listener.
        if (((SFRTvApplication) getContext().getApplicationContext()).isTvDevice()) {
            thematicSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (thematicReady && selectorListener != null) {
                        SFRChannelThematic thematic = thematicAdapter.getThematic(position);
                        selectorListener.onThematicSelected(thematic);
                        // Choosing the search thematic reattaches and shows the search view. Any
                        // other thematic hides it and drops the query, so the earlier text no
                        // longer filters the list.
                        if (thematic.equals(SFRChannelThematic.search)) {
                            searchHelper.attachSearchView((SearchView) findViewById(R.id.miniguide_list_search));
                            setSearchVisibility(View.VISIBLE);
                        } else {
                            // Any value other than VISIBLE makes setSearchVisibility hide with
                            // GONE.
                            setSearchVisibility(View.INVISIBLE);
                            clearSearch();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } else {
            thematicSpinner.setVisibility(View.GONE);
        }

        channelListView = (ListView) findViewById(R.id.miniguide_first_col_listview);
        // Built with NOW, which is the mode its updatePrograms switches on, so the NNTT2 mode
        // chosen above still fills rows from each entry's first program.
        programAdapter = new ProgramAdapter(getContext(), PROGRAM_ITEM_LAYOUT, EpgService.ProgramTimeSlot.NOW);
        if (displayMode != null) {
            programAdapter.updatePrograms(displayMode, programsList);
        }
        programAdapter.setFilter(filter);

        channelListView.setAdapter(programAdapter);
        channelListView.setOnItemClickListener(channelClickListener);

        // baseWidth and maxWidth are equal here and are not reassigned anywhere shown.
        baseWidth = channelColExtendedWidth;
        maxWidth = baseWidth;

        setupTouchListener();

    }

    /**
     * Shows search only when asked for VISIBLE on a TV device. Every other case, including any
     * request on a non-TV device, hides it with GONE.
     */
    private void setSearchVisibility(int visibility) {
        if (((SFRTvApplication) getContext().getApplicationContext()).isTvDevice()) {
            if (visibility == View.VISIBLE) {
                if (searchHelper != null)
                    searchHelper.showSearch();
            } else {
                if (searchHelper != null)
                    searchHelper.hideSearch(View.GONE);
            }
        } else {
            if (searchHelper != null)
                searchHelper.hideSearch(View.GONE);
        }
    }

    /**
     * Delegates to applyLayoutWidth, so nothing changes while the panel is CLOSED or CLOSING.
     */
    public void updateWidth (int height) {
        applyLayoutWidth(maxWidth, height, false);
    }

    /**
     * In OPEN or SLIDING it replaces the parent's layout params with new RelativeLayout params of
     * baseWidth by height. The parent must be a RelativeLayout, and those params are then read by
     * the parent's own container. A missing parent is skipped.
     */
    public void applyLayoutWidth (int width, int height, boolean closing) {
        RelativeLayout.LayoutParams params;

        switch (state) {
            case CLOSED:
                break;
            case CLOSING:
                break;
            default:
                RelativeLayout parent = (RelativeLayout) getParent();
                if (parent != null) {
                    params = new RelativeLayout.LayoutParams(baseWidth, height);
                    parent.setLayoutParams(params);
                }
                break;
        }
    }

    /**
     * Runs only on TV devices. Direction is rightward when to is at least from. The animator runs
     * from the release position to the snapped width with an overshoot, calling applyLayoutWidth
     * each frame. The final frame equals finalWidth, so a snap to 0 reaches the branch that marks
     * the panel CLOSING and calls onPlay on the listener.
     */
    public void animateWidth (int from, int to, final int height) {
        if (((SFRTvApplication) getContext().getApplicationContext()).isTvDevice()) {
            boolean directionRight = from <= to;

            final int finalWidth = computeTargetWidth(to, directionRight);

            boolean set = false;
            if (finalWidth == 0) {
                set = true;
            }

            final boolean closeOnZero = set;
            ValueAnimator valueAnimator = ValueAnimator.ofInt(to, finalWidth);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    applyLayoutWidth(value, height, closeOnZero);
                    if (value == 0) {
                        state = PanelState.CLOSING;
                        CastPlayerListener adapter = getLiveMiniGuideAdapter();
                        if (adapter != null) {
                            adapter.onPlay();
                        }
                    }
                }
            });
            valueAnimator.setInterpolator(new OvershootInterpolator(1.4f));
            valueAnimator.start();
        }
    }

    /**
     * With baseWidth 400 the threshold is 3*400/4 = 300 (integer division truncates: 401 gives 300
     * too). A release at 250 moving left snaps to 0 and moving right snaps to 400. A release at
     * 350 snaps to 400, and anything past maxWidth snaps to maxWidth.
     */
    private int computeTargetWidth(int from, boolean directionRight) {
        int finalWidth;
        if (from <= ((3 * baseWidth) / 4)) {
            // from is less then 3/4 of min layout size
            if (directionRight) {
                finalWidth = baseWidth;
            } else {
                finalWidth = 0;
            }
        } else if (from <= baseWidth) {
            // from is less then min layout size
            finalWidth = baseWidth;
        } else if (from <= maxWidth) {
            // from is less then max layout size
            if (directionRight) {
                finalWidth = maxWidth;
            } else {
                finalWidth = baseWidth;
            }
        } else {
            finalWidth = maxWidth;
        }
        return finalWidth;
    }

    /**
     * Installs the adapter if non-null, then selects the thematic whose label matches
     * getSelectedThematicId() ignoring case, falling back to index 0. thematicReady is set only
     * after that selection. The control state's thematics list must be non-null.
     */
    public void setSFRChannelThematicAdapter(ThematicAdapter newAdapter) {
        thematicAdapter = newAdapter;
        if (thematicAdapter != null) {
            thematicSpinner.setAdapter(thematicAdapter);
        }
        List<SFRChannelThematic> thematics = getLiveMiniGuideAdapter().getControlState().thematics;
        String currentThematic = getLiveMiniGuideAdapter().getControlState().getSelectedThematicId();

        int index = 0;
        for (int i = 0; i < thematics.size(); i++) {
            if (thematics.get(i).getLabel().equalsIgnoreCase(currentThematic)) {
                index = i;
                break;
            }
        }
        thematicSpinner.setSelection(index, true);
        thematicReady = true;
    }

    public void setTvGenericChannelSelectorListener(TvGenericChannelSelectorView.TvGenericChannelSelectorListener listener) {
        this.selectorListener = listener;
    }

    /**
     * refreshGuide and onGuideChanged both rebuild the list through reloadPrograms.
     */
    public void refreshGuide() {
        reloadPrograms();
    }

    public void onGuideChanged() {
        reloadPrograms();
    }

    /**
     * Rebuilds the rows from the current control state. It chooses the program list as setupViews
     * does, reselects the current thematic, narrows the thematic channels by searchText, then
     * keeps only program entries whose channel survived. For channels A, B, C and a query matching
     * only B, the adapter ends with B's entry alone. If no list exists, the adapter is left as it
     * was.
     */
    public void reloadPrograms() {
        List<EpgChannelPrograms> programsList = null;

        List<SFRChannel> channels = getLiveMiniGuideAdapter().getControlState().thematicChannels;

        EpgService.ProgramTimeSlot displayMode = EpgService.ProgramTimeSlot.NNTT2;
        programsList = getLiveMiniGuideAdapter().getControlState().nnttPrograms;
        if (programsList == null || programsList.size() < 1) {
            displayMode = EpgService.ProgramTimeSlot.NOW;
            programsList = getLiveMiniGuideAdapter().getControlState().nowPrograms;
            if (programsList == null || programsList.size() < 1) {
                displayMode = null;
                programsList = null;
            }
        }

        // spinner for choosing the tab
        List<SFRChannelThematic> thematics = getLiveMiniGuideAdapter().getControlState().thematics;
        String currentThematic = getLiveMiniGuideAdapter().getControlState().getSelectedThematicId();

        int index = 0;
        for (int i = 0; i < thematics.size(); i++) {
            if (thematics.get(i).getLabel().equalsIgnoreCase(currentThematic)) {
                index = i;
                break;
            }
        }
        thematicSpinner.setSelection(index, true);

        // searchText may be null here after clearSearch.
        channels = SFRChannel.ChannelUtils.filterByQuery(searchText, channels);

        // Always returns a list (empty when programsList is null), so updatePrograms below never
        // receives null.
        programsList = filterProgramsByChannels(channels, programsList);

        if (displayMode != null) {
            programAdapter.updatePrograms(displayMode, programsList);
            programAdapter.notifyDataSetChanged();
        }
    }

    private void setupTouchListener() {
        channelListView.setOnTouchListener(touchListener);
    }

    /**
     * touchDownX is the raw x of ACTION_DOWN. dragging turns true once a move passes colWidth and
     * stays true until ACTION_UP.
     */
    private int touchDownX;
    private boolean dragging;

    /**
     * A query that is blank after trimming clears the search (searchText becomes null) before
     * reloading, so the unfiltered list returns.
     */
    private void setSearchFilter(CharSequence query) {
        searchText = query.toString().toLowerCase();
        if (searchText.toString().trim().equalsIgnoreCase("")) {
            clearSearch();
        }
        reloadPrograms();
    }

    /**
     * Collects channel ids, then keeps program entries whose channel id is among them, in their
     * original order and with duplicates kept. Lookups are linear, so the cost grows with channels
     * times entries.
     */
    private static List<EpgChannelPrograms> filterProgramsByChannels(List<SFRChannel> channels, List<EpgChannelPrograms> programs) {
        List<EpgChannelPrograms> filterPrograms = new ArrayList<EpgChannelPrograms>();

        List<String> channelIds = new ArrayList<String>();
        for (SFRChannel channel : channels) {
            channelIds.add(channel.getId());
        }

        if (programs != null) {
            for (EpgChannelPrograms aPrograms : programs) {
                if (channelIds.contains(aPrograms.getChannel().getId())) {
                    filterPrograms.add(aPrograms);
                }
            }
        }

        return filterPrograms;
    }

    /**
     * Setting OPEN is what lets later drags resize the parent. The list scrolls to the current
     * channel, or to position 1 when findPosition finds no match.
     */
    public void open() {
        state = PanelState.OPEN;
        channelListView.setSelection(programAdapter.findPosition(getLiveMiniGuideAdapter().getControlState().channelId));
        getLiveMiniGuideAdapter().onPause();
    }

    /**
     * Besides setting CLOSED and hiding search, it drops selectorListener and reports onStop.
     * searchText is cleared but the list is not reloaded.
     */
    public void close() {
        state = PanelState.CLOSED;
        clearSearch();
        setSearchVisibility(View.INVISIBLE);
        this.selectorListener = null;
        getLiveMiniGuideAdapter().onStop();
    }

    /**
     * Only resets state and dismisses the search helper; callers reload or hide as needed.
     */
    private void clearSearch() {
        searchText = null;
        if (searchHelper != null) {
            searchHelper.dismiss();
        }
    }

    /**
     * One row: a channel paired with one program, which may be the UNAVAILABLE placeholder.
     */
    private class ChannelProgram {
        private SFRChannel channel;
        private SFREpgProgram program;

        public ChannelProgram(SFRChannel channel, SFREpgProgram program) {
            this.channel = channel;
            this.program = program;
        }
    }

    private class ProgramAdapter extends ArrayAdapter<ChannelProgram> {

        private EpgService.ProgramTimeSlot displayMode;
        /**
         * Must be set through setFilter before rows are drawn, because getView dereferences it.
         */
        private ServiceProvider filter;

        public ProgramAdapter(Context context, int layout, EpgService.ProgramTimeSlot displayMode) {
            super(context, layout);
            this.displayMode = displayMode;
        }

        public void setFilter(ServiceProvider provider) {
            this.filter = provider;
        }

        /**
         * Clears first, so each call replaces the rows. programsList must be non-null. In NOW mode
         * each entry adds its channel with getProgram(0); any other mode leaves the adapter empty.
         */
        public void updatePrograms(EpgService.ProgramTimeSlot time, List<EpgChannelPrograms> programsList) {
            clear();
            for (EpgChannelPrograms aItem : programsList) {
                // the adapter's own display mode decides, not the given time slot
                switch (displayMode) {
                    case NOW:
                        add(new ChannelProgram(aItem.getChannel(), aItem.getProgram(0)));
                        break;
                    default:
                        // do nothing
                        break;
                }
            }
        }

        /**
         * Matches channel ids exactly and case-sensitively, unlike the case-insensitive check in
         * getView. It returns 1 when nothing matches.
         */
        public int findPosition(String selectedChannel) {
            for (int i = 0; i < getCount(); i++) {
                if (getItem(i).channel.getId().equals(selectedChannel)) {
                    return i;
                }
            }
            return 1;
        }

        /**
         * Inflates and caches child views in a ViewHolder the first time, then reuses it through
         * the view tag. Every visibility is set on each call, because a recycled row keeps
         * whatever the previous item left.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChannelProgram aItem = getItem(position);
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(PROGRAM_ITEM_LAYOUT, parent, false);
                viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.program_loading);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.program_title_text);

                viewHolder.image = (ImageView) convertView.findViewById(R.id.program_image);
                viewHolder.imageTitle = (TextView) convertView.findViewById(R.id.program_image_title);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.program_time_text);
                viewHolder.restartIcon = (ImageView) convertView.findViewById(R.id.program_restart_image);
                viewHolder.recordIcon = (ImageView) convertView.findViewById(R.id.program_record_image);
                viewHolder.channelBanner = (ImageView) convertView.findViewById(R.id.program_channel_banner);
                viewHolder.channelLogo = (ImageView) convertView.findViewById(R.id.program_channel_logo);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.program_progress);
                viewHolder.liveIndicator = convertView.findViewById(R.id.program_live);

                viewHolder.displayMode = displayMode;

                viewHolder.infoLayout = convertView.findViewById(R.id.program_info_layout);

                // Picks the blend mode by resource colour: LIGHTEN when the item filter colour
                // equals the theme's translucent white, DARKEN otherwise.
                if (viewHolder.infoLayout.getResources().getColor(R.color.tv_color_item_filter) == viewHolder.infoLayout.getResources().getColor(R.color.theme_color_sfr_white_80_transp)) {
                    viewHolder.colorFilter = new BlurredReflectionDrawable(null, viewHolder.image, viewHolder.infoLayout.getResources().getColor(R.color.tv_color_item_filter), PorterDuff.Mode.LIGHTEN);
                } else {
                    viewHolder.colorFilter = new BlurredReflectionDrawable(null, viewHolder.image, viewHolder.infoLayout.getResources().getColor(R.color.tv_color_item_filter), PorterDuff.Mode.DARKEN);
                }

                viewHolder.infoLayout.setBackground(viewHolder.colorFilter);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Stored so channelClickListener can find the channel of a clicked row.
            viewHolder.item = aItem;
            SFRChannel channel;
            if (aItem != null && aItem.channel != null) {
                channel = aItem.channel;
                // Only IN_OPTION channels show the banner; every other availability hides it so
                // recycled rows are reset.
                ChannelService2.ChannelAvailability availability = filter.getChannelService().getAvailability(channel);
                switch (availability) {
                    case IN_OPTION:
                        viewHolder.channelBanner.setVisibility(View.VISIBLE);
                        break;
                    default:
                        viewHolder.channelBanner.setVisibility(View.GONE);
                        break;
                }
            }

            // A real program gets its image, logo, time, icons and progress. An UNAVAILABLE
            // program gets a genre-coloured placeholder in the else branch.
            if (aItem != null && aItem.program != SFREpgProgram.UNAVAILABLE) {
                viewHolder.placeholderRes = placeholderResolver.getColor(aItem.program.getGenre());
                viewHolder.placeholderText = aItem.program.getGenre();
                viewHolder.imageTitle.setVisibility(View.GONE);
                viewHolder.infoLayout.setVisibility(View.VISIBLE);
                viewHolder.titleText.setText(aItem.program.getTitle());
                ImageLoader loader = ImageLoader.getInstance(getContext());
                // The image arrives asynchronously through this holder's onBitmapLoaded or
                // onLoadFailed. If the request cannot be made, the genre placeholder and flat
                // background are applied at once.
                loader.into(viewHolder.image);
                try {
                    loader.loadInfo(aItem.program.getImageInfo()).intoCallback(viewHolder);
                } catch (ServiceException e) {
                    viewHolder.imageTitle.setVisibility(View.VISIBLE);
                    viewHolder.imageTitle.setText(aItem.program.getGenre());
                    viewHolder.image.setImageResource(viewHolder.placeholderRes);
                    viewHolder.placeholderText = aItem.program.getGenre();
                    viewHolder.onLoadFailed(null);
                }

                loader.into(viewHolder.channelLogo);
                try {
                    // A logo that cannot be requested leaves the logo view as set by into().
                    loader.loadPath(aItem.channel.getLogo()).into(viewHolder.channelLogo);
                } catch (ServiceException e) {
                    // nop
                }

                viewHolder.timeText.setText(DateUtils.formatTime(aItem.program.getStartDateMs()));

                if (SFREpgProgram.ProgramProgress.isWatchable(filter.getChannelService(),aItem.channel,aItem.program)) {
                    viewHolder.restartIcon.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.restartIcon.setVisibility(View.GONE);
                }

                viewHolder.recordIcon.setVisibility(View.GONE);

                viewHolder.loadingBar.setVisibility(View.GONE);

                // The progress bar shows only while now lies within the program. A progress
                // fraction of 0.375 gives (int) 37.5 = 37.
                if (DateUtils.isWithin(aItem.program.getStartDateMs(), aItem.program.getEndDateMs(), DateUtils.now())) {
                    int progress = (int) (SFREpgProgram.ProgramProgress.getProgress(aItem.program) * 100);
                    viewHolder.progressBar.setProgress(progress);
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.progressBar.setVisibility(View.GONE);
                }

                // The live marker follows the listener's current channel id, compared ignoring
                // case.
                if (aItem.channel.getId().equalsIgnoreCase(getLiveMiniGuideAdapter().getControlState().channelId)) {
                    viewHolder.liveIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.liveIndicator.setVisibility(View.GONE);
                }

            } else {
                // Uses the colour of a fixed entry of the tv_guide_genres_nc array.
                // placeholderText is null, so onLoadFailed keeps the channel title set just below.
                viewHolder.placeholderRes = placeholderResolver.getColor(getResources().getStringArray(R.array.tv_guide_genres_nc)[15]);
                viewHolder.placeholderText = null;
                viewHolder.imageTitle.setVisibility(View.GONE);
                viewHolder.infoLayout.setVisibility(View.VISIBLE);
                if (aItem.channel != null) {
                    viewHolder.titleText.setText(aItem.channel.getTitle());
                    viewHolder.imageTitle.setVisibility(View.VISIBLE);
                    viewHolder.imageTitle.setText(aItem.channel.getTitle());
                } else {
                    viewHolder.titleText.setText(getResources().getString(R.string.epg_paysage_unavailable_program));
                    viewHolder.imageTitle.setVisibility(View.VISIBLE);
                    viewHolder.imageTitle.setText(getResources().getString(R.string.epg_paysage_unavailable_program));
                }
                viewHolder.image.setImageResource(viewHolder.placeholderRes);
                // Applies the placeholder image and flat background that a failed load would.
                viewHolder.onLoadFailed(null);
                ImageLoader loader = ImageLoader.getInstance(getContext());
                loader.into(viewHolder.channelLogo);
                try {
                    if (aItem.channel != null) {
                        loader.loadPath(aItem.channel.getLogo()).into(viewHolder.channelLogo);
                    }
                } catch (ServiceException e) {
                    // nop
                }
                if (aItem.channel != null && aItem.channel.getId().equalsIgnoreCase(getLiveMiniGuideAdapter().getControlState().channelId)) {
                    viewHolder.liveIndicator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.liveIndicator.setVisibility(View.GONE);
                }
                // Icons and progress are made INVISIBLE rather than GONE, so the row keeps its
                // layout while the loading bar shows.
                viewHolder.timeText.setText("");
                viewHolder.restartIcon.setVisibility(View.INVISIBLE);
                viewHolder.recordIcon.setVisibility(View.INVISIBLE);
                viewHolder.progressBar.setVisibility(View.INVISIBLE);
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
    /**
     * Each query change reloads the list through setSearchFilter.
     */
    private SearchController.SearchCallback searchListener = new SearchController.SearchCallback() {
        @Override
        public void onQueryChanged(String query) {
            setSearchFilter(query);
        }
    };

    /**
     * Reads the holder from the clicked row and hands its channel to the listener. Rows without a
     * ViewHolder tag are ignored.
     */
    private AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) tag;
                getLiveMiniGuideAdapter().onChannelChanged(viewHolder.item.channel);
            }
        }
    };

    /**
     * Returns false so the list still scrolls and handles clicks. With colWidth 100 and a down at
     * x=500, a move to 560 does nothing and a move to 620 starts dragging. From then on every move
     * calls applyLayoutWidth, and the release animates to a snapped width.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchedView == null) {
                touchedView = v;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) event.getRawX();
                    break;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        animateWidth(touchDownX, (int) event.getRawX(), getHeight());
                        dragging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getRawX() - touchDownX) > colWidth || dragging) {
                        dragging = true;
                        applyLayoutWidth((int) event.getRawX(), getHeight(), false);
                    }
                    break;
            }

            // Records the view that finished the gesture and clears touchedView for the next one.
            if (v == touchedView && event.getAction() == MotionEvent.ACTION_UP) {
                lastTouchedView = v;
                touchedView = null;
            }

            return false;
        }
    };

    View lastTouchedView;

    /**
     * Besides caching row views, it is the image loader's callback, so load results update the row
     * it belongs to.
     */
    public static class ViewHolder implements ImageLoader.ImageCallback {
        TextView titleText;

        ImageView image;

        TextView timeText;

        TextView imageTitle;

        ImageView restartIcon;

        ImageView recordIcon;

        ImageView channelBanner;

        ImageView channelLogo;

        ProgressBar progressBar;

        ProgressBar loadingBar;

        View liveIndicator;

        EpgService.ProgramTimeSlot displayMode;

        public View infoLayout;

        /**
         * Background of infoLayout that takes the loaded bitmap. onLoadFailed replaces it with a
         * flat colour.
         */
        private BlurredReflectionDrawable colorFilter;

        Object tag;

        /**
         * 0 means no placeholder image and null means no placeholder text; onLoadFailed skips
         * whichever is unset.
         */
        private int placeholderRes = 0;

        private String placeholderText = null;

        ChannelProgram item;


        /**
         * Fades the bitmap in, feeds it to colorFilter and sets colorFilter as the background
         * again, since an earlier failure may have replaced it with a flat colour.
         */
        @Override
        public void onBitmapLoaded(Bitmap image, LoadSource cacheLevel) {
            FadeInDrawable.applyFadeTo(this.image, this.image.getContext(), image, cacheLevel, false);
            colorFilter.setBitmap(image);
            infoLayout.setBackground(colorFilter);
            imageTitle.setVisibility(View.GONE);
        }

        /**
         * Applies whichever placeholders are set and swaps the blurred background for the flat
         * item filter colour.
         */
        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (placeholderRes != 0) {
                this.image.setImageResource(placeholderRes);
            }
            if (placeholderText != null) {
                this.imageTitle.setText(placeholderText);
                this.imageTitle.setVisibility(View.VISIBLE);
            }
            this.infoLayout.setBackgroundColor(infoLayout.getResources().getColor(R.color.tv_color_item_filter));
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }

        /**
         * Stores the tag handed in through the loader callback; it is separate from the row view's
         * own tag, which holds this holder.
         */
        @Override
        public void setTag(Object tag) {
            this.tag = tag;
        }

        @Override
        public Object getTag() {
            return tag;
        }
    }
}
