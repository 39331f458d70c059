package com.welvelia.android.tv.root.view.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.SFRTabLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.theme.widget.SFRViewPager;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService.ProgramListener;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.helpers.StringUtils;
import com.welvelia.android.tv.root.view.controller.DetailAdapter;
import com.welvelia.android.tv.root.view.content.adapter.EpgProgramActions;
import com.welvelia.android.tv.service.EpgService;
import com.welvelia.android.tv.service.PassportService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.AppLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * Widget for selecting a channel among thematics, displayed as a list or a grid.
 */
public class TvGenericChannelSelectorView extends RelativeLayout
{

    private static final Logger LOG = LoggerFactory.getLogger(TvGenericChannelSelectorView.class);

    /** Default thematic array */
    public static SFRChannelThematic[] allThematics = null;
    /** Default thematic item count */
    public static int thematicCount = -1;
    /** Default thematic position in list */
    public static int defaultPosition = -1;
    /** Recyclerview for channel details */
    private RecyclerView detailRecyclerView;
    /**
     * Adapter to display a specific live tv channel details
     */
    private DetailAdapter detailAdapter;
    private CharSequence searchQuery;
    /**
     * Mode de navigation entre les bouquet (0 : onglets, 1 : spinner)
     */
    private int filterNavigationType = 0;
    /**
     * Mode de navigation des channels a l'interieure d'un bouquet (0 : liste, 1 : grille)
     */
    private int channelNavigationType = 0;
    /**
     * Should we display a Program Detail button on the right of each Channels Vertical list widget
     */
    private boolean showProgramDetailButton = true;
    /**
     * Do we wish to show the favorite toggle action icon on grid item
     */
    private boolean showFavoriteIconOnGrid = false;
    /**
     * Does Channel item grid/list bypass subscription availability check when playing channel
     */
    private boolean bypassChannelAvailabilityCheck = false;
    /**
     * Flag to autoscroll to the selected channel only once
     */
    private boolean channelsLoaded = false;
    /**
     * Sub App Data model (ie. epg programs, channel info list, ...)
     */
    SelectorState state = new SelectorState();
    /**
     * Widget data/events listener notifier
     */
    TvGenericChannelSelectorListener listener;
    /**
     * When set, a click on a channel item toggles it as favorite instead of selecting it.
     */
    boolean channelClickAsFavorite = false;
    /**
     * Floating action button toggling between channel list and grid
     */
    private FloatingActionButton fab;

    public interface ScreenModeBehavior
    {
        /**
         * Display program details
         *
         * @param detailActions
         */
        void showDetail(EpgProgramActions detailActions);

        /**
         * Close detail view ...
         */
        boolean closeDetail();

        /**
         * Show information message
         *
         * @param message
         * @param duration
         */
        void showMessage(CharSequence message, int duration);
    }

    /**
     * Default behavior when detail is clicked. Show detail in a RecyclerView
     */
    public final ScreenModeBehavior defaultBehavior = new ScreenModeBehavior()
    {
        @Override
        public void showDetail(EpgProgramActions detailActions)
        {
            // The ViewStub can be inflated only once, so the detail container is built only on the
            // first call. After that, detailAdapter is non-null and the existing
            // detailRecyclerView is reused with the new adapter.
            if (detailAdapter == null)
            {
                ViewStub stub = (ViewStub) findViewById(R.id.tv_widget_program_detail_container);
                stub.setLayoutResource(R.layout.tv_detailed_content_generic_screen);
                FrameLayout layout = (FrameLayout) stub.inflate();
                detailRecyclerView =  (RecyclerView) layout.findViewById(R.id.detailed_content_recyclerview);
                detailRecyclerView.setHasFixedSize(true);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                detailRecyclerView.setLayoutManager(layoutManager);
                SystemBarPadding.applyBottomInset(detailRecyclerView);
            }
            detailAdapter = detailActions;
            detailRecyclerView.setAdapter(detailAdapter);
            detailRecyclerView.setVisibility(VISIBLE);

            // Navigation, pager and FAB stay hidden while the detail is shown. closeDetail
            // restores all three.
            navigationContainer.setVisibility(GONE);
            viewPager.setVisibility(GONE);
            if (fab != null)
            {
                fab.setVisibility(GONE);
            }

            if (listener != null)
            {
                listener.onDetailVisibilityChanged(true);
            }
        }

        @Override
        public boolean closeDetail()
        {
            boolean closed = false;
            // The return value is true only when a visible detail was actually closed, so callers
            // can tell whether there was anything to close.
            if (detailRecyclerView != null && detailRecyclerView.getVisibility() == VISIBLE)
            {
                if (listener != null)
                {
                    listener.onDetailVisibilityChanged(false);
                }
                detailRecyclerView.setVisibility(GONE);
                navigationContainer.setVisibility(VISIBLE);
                viewPager.setVisibility(VISIBLE);
                if (fab != null)
                {
                    fab.setVisibility(VISIBLE);
                }
                closed = true;
            }
            return closed;
        }

        @Override
        public void showMessage(CharSequence message, int duration)
        {
            // The duration argument is not used here. This default behaviour always shows a short
            // snackbar.
            Snackbar snackbar = Snackbar.make(TvGenericChannelSelectorView.this, message, Snackbar.LENGTH_SHORT);
            SystemBarPadding.applySnackbarInset(snackbar);
            snackbar.show();
        }
    };
    /**
     * Current behavior for displaying program details
     */
    ScreenModeBehavior screenModeBehavior = defaultBehavior;

    /**
     * Action when clicking on the fabButton
     */
    private OnClickListener fabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only mode 1 (grid) switches back to the list. Every other value switches to the
            // grid.
            switch (channelNavigationType)
            {
                case 1 :
                    setChannelsRecyclerNavigationType(0);
                    break;
                default:
                    setChannelsRecyclerNavigationType(1);
                    break;
            }
        }
    };

    /**
     * No-op page change listener
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
        }

    };

    TextWatcher searchTextWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count)
        {
            // The channel filter is re-applied on every change of the search text.
            setSearchFilter(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
        }
    };

    private final SearchController searchController;
    private EditText searchEditText;
    private ArrayAdapter<String> spinnerAdapter;
    private AppCompatSpinner bundleSpinner;
    /**
     * Control bar for switching from different Channel Selection tab
     */
    private final ViewGroup navigationContainer;
    /**
     * Tablayout for easy tab navigation between {@link SFRChannelThematic}
     */
    private final SFRTabLayout tabLayout;
    /**
     * Main pager for navigation between {@link SFRChannelThematic}
     */
    private final SFRViewPager viewPager;
    /**
     * Layout container for displaying {@link com.welvelia.android.tv.model.esg.SFRChannelThematic} on a spinner + search zone
     */
    private final ViewGroup bundleSelectorContainer;

    AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View view,
                                   int position, long id)
        {
            // The spinner holds labels only, so the thematic is selected by its label.
            String selectedBundle = adapter.getItemAtPosition(position)
                    .toString();

            thematicPagerAdapter.selectThematic(selectedBundle);
            viewPager.invalidate();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter)
        {

        }
    };
    /**
     * The search listener
     */
    private SearchController.SearchCallback searchListener = new SearchController.SearchCallback()
    {
        @Override
        public void onQueryChanged(String query)
        {
            setSearchFilter(query);
        }
    };
    /**
     * The {@link RecyclerView} for containing channels of the current {@link SFRChannelThematic} seleted by the user, displaying them either as list or as grid (depending
     * on the current view mode {@link #channelNavigationType}
     */
    private final RecyclerView channelsRecyclerView;
    /**
     * Reference to the {@link SFRTvApplication} for accessing data
     */
    SFRTvApplication tvApplication;
    /**
     * The {@link RecyclerView} {@link RecyclerView.Adapter} for weaving channels data in the {@link RecyclerView}
     */
    ChannelListAdapter channelsAdapter;
    /**
     * The {@link PagerAdapter} for displaying {@link ThematicPageView} and populating them with A {@link #channelsRecyclerView}
     */
    private ThematicPagerAdapter thematicPagerAdapter;

    /**
     * Constructor for layout inflation
     *
     * @param context
     * @param attrs
     */
    public TvGenericChannelSelectorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Every attribute is read before recycle() in the finally block. The TypedArray must not
        // be used after that.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TvGenericChannelSelector, 0, 0);

        try
        {
            filterNavigationType = attributes.getInteger(R.styleable.TvGenericChannelSelector_filterNavigationType, 0);
            channelNavigationType = attributes.getInteger(R.styleable.TvGenericChannelSelector_channelNavigationType, 0);
            showProgramDetailButton = attributes.getBoolean(R.styleable.TvGenericChannelSelector_showProgramDetailButton, true);
            showFavoriteIconOnGrid = attributes.getBoolean(R.styleable.TvGenericChannelSelector_showFavoriteIconOnGrid, false);
            bypassChannelAvailabilityCheck = attributes.getBoolean(R.styleable.TvGenericChannelSelector_bypassChannelAvailabilityCheck, false);
        }
        finally
        {
            attributes.recycle();
        }

        // Inflate it before creating children views
        inflate(getContext(), R.layout.tv_widget_generic_channel_selector, this);

        // Find views
        this.navigationContainer = (ViewGroup) findViewById(R.id.tv_widget_generic_channel_navigation);
        this.tabLayout = (SFRTabLayout) findViewById(R.id.tv_widget_generic_channel_pageindicator);
        this.viewPager = (SFRViewPager) findViewById(R.id.tv_widget_generic_channel_viewpager);
        // The context must be an Activity, because the search controller needs one. Any other
        // context fails this cast.
        this.searchController = new SearchController((Activity) getContext(), searchListener);
        this.searchController.attachSearchView((SearchView) findViewById(R.id.tv_widget_generic_channel_research_filter));

        this.bundleSelectorContainer = (ViewGroup) findViewById(R.id.tv_widget_bundle_selector_and_search);
        //--- init the spinner
        this.searchEditText = ((EditText) findViewById(R.id.tv_widget_bundle_channel_search));
        this.bundleSpinner = (AppCompatSpinner) findViewById(R.id.tv_widget_bundle_selector);
        this.spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.theme_spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.theme_spinner_dropdown_item);
        this.bundleSpinner.setAdapter(spinnerAdapter);
        this.bundleSpinner.setOnItemSelectedListener(onItemSelectedListener);

        // Affichage de l'UI en fct de configuration custom
        switch (filterNavigationType)
        {
            case 0:
                tabLayout.setVisibility(View.VISIBLE);
                bundleSelectorContainer.setVisibility(View.GONE);
                break;
            case 1:
                // Inverse visibility des deux zones : Navigation et Bundle Selector
                tabLayout.setVisibility(View.GONE);
                bundleSelectorContainer.setVisibility(View.VISIBLE);
                // On ajoute le listener la de bande search qui recherche dans le Bundle choisi
                searchEditText.addTextChangedListener(searchTextWatcher);
                break;
            default:
                break;
        }
        // Navigation entre les channels en mode LIST/GRID.
        channelsRecyclerView = (RecyclerView) inflate(getContext(), R.layout.tv_live_channels, null);
        // The recycler was inflated without a parent so attachChannelsRecycler can move it between
        // pages. The bottom inset keeps the last items clear of the system bar.
        SystemBarPadding.applyBottomInset(channelsRecyclerView);
        channelsRecyclerView.setHasFixedSize(true);

        // Grab thematic list
        if (getContext().getApplicationContext() instanceof SFRTvApplication)
        {
            tvApplication = (SFRTvApplication) getContext().getApplicationContext();
            SFRChannelThematic defaultSelection = tvApplication.getServiceProvider().getFeatureConfig().getSelectedThematic();
            allThematics = tvApplication.getServiceProvider().getFeatureConfig().getThematicArray();
            thematicCount = allThematics.length;
            // The loop does not stop at the first hit, so the last label matching the default
            // thematic (ignoring case) wins. These static fields are overwritten by every new
            // instance. defaultPosition keeps its previous value, -1 at first, when nothing
            // matches.
            for (int i = 0; i < thematicCount; i++)
            {
                if (StringUtils.equalsIgnoreCaseSafe(allThematics[i].getLabel(),defaultSelection.getLabel()))
                {
                    defaultPosition = i;
                }
            }
            state.selectedThematicId = defaultSelection.getLabel();
        }

        channelsAdapter = new ChannelListAdapter(tvApplication);
        channelsAdapter.setDetailButtonEnabled(showProgramDetailButton);
        channelsAdapter.setGridFavoriteEnabled(showFavoriteIconOnGrid);
        channelsAdapter.setCanPlayUnsubscribed(bypassChannelAvailabilityCheck);
        // From here on tvApplication is dereferenced, so the application context must be an
        // SFRTvApplication.
        channelsAdapter.setStatusProvider(tvApplication.getServiceProvider().getChannelService());
        channelsRecyclerView.setAdapter(channelsAdapter);
        channelsAdapter.setListener(channelActionListener);

        thematicPagerAdapter = new ThematicPagerAdapter(getContext(), thematicListener);
        switch (filterNavigationType)
        {
            case 1 :
                // With spinner navigation (type 1), the pager adapter works in single-page mode.
                thematicPagerAdapter.setPageMode(ThematicPagerAdapter.PageMode.SINGLE_PAGE);
                break;
            default :
                break;
        }
        // A negative defaultPosition is passed through as it is. setPagerAdapter then falls back
        // to defaultPosition again.
        setPagerAdapter(thematicPagerAdapter, defaultPosition);

        setPageChangeListener(pageChangeListener);

        // This must run after channelsAdapter is created, because it installs the layout manager
        // and sets the adapter's view mode. No FAB exists yet, so the FAB update does nothing.
        setChannelsRecyclerNavigationType(channelNavigationType);
    }

    /**
     * Shows or hides the FAB, with the icon matching the current channel display mode.
     */
    public void updateFab(boolean value)
    {
        // The icon shows the mode a click will switch to: grid mode shows the list icon, and list
        // mode shows the mosaic icon.
        switch (channelNavigationType)
        {
            case 1 :
                updateFabButton(value, R.drawable.btn_fab_list, fabClickListener);
                break;
            default:
                updateFabButton(value, R.drawable.btn_fab_mosaique, fabClickListener);
                break;
        }
    }

    public void addFab(LayoutInflater inflater, ViewGroup root)
    {
        fab = (FloatingActionButton) inflater.inflate(R.layout.tv_floating_button, root, false);
        RelativeLayout.LayoutParams fabParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fabParam.addRule(ALIGN_PARENT_RIGHT);
        fabParam.addRule(ALIGN_PARENT_BOTTOM);

        // Prise en compte d'une potentielle Navigation bar
        int navigationBarHeight = SystemBarPadding.getNavigationBarHeight(getContext());

        // Margins are applied only from KitKat on. The bottom margin adds the navigation bar
        // height, for example 48 px bar + 16 px margin = 64 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            int windowMarginRight = getContext().getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_r);
            int windowMarginBottom = getContext().getResources().getDimensionPixelSize(R.dimen.tv_fab_margin_b);
            int marginBottom = navigationBarHeight + windowMarginBottom;
            fabParam.setMargins(0, 0, windowMarginRight, marginBottom);
        }

        // The FAB starts hidden. updateFab(true) then shows it with the icon and click action for
        // the current mode.
        fab.setVisibility(View.GONE);
        root.addView(fab, fabParam);
        updateFab(true);
    }

    private void updateFabButton(boolean value, int iconResourceId, OnClickListener action)
    {
        if (fab != null)
        {
            if (value)
            {
                fab.setImageResource(iconResourceId);
                fab.setVisibility(View.VISIBLE);
                fab.setOnClickListener(action);
            }
            else
            {
                fab.setVisibility(View.GONE);
                fab.setOnClickListener(null);
            }
        }
    }

    private void setChannelsRecyclerNavigationType(int mode)
    {
        // The mode is stored before updateFab, so the FAB icon reflects the new mode.
        channelNavigationType = mode;
        updateFab(true);
        switch (mode)
        {
            case 1:
                int columnCount = getContext().getResources().getInteger(R.integer.tv_live_channels_list_column);
                channelsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));
                channelsAdapter.setViewMode(ChannelListAdapter.ViewMode.GRID);
                break;
            default:
                channelsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                channelsAdapter.setViewMode(ChannelListAdapter.ViewMode.LIST);
                break;
        }
        channelsRecyclerView.invalidate();
        // After the layout manager is replaced, the list is scrolled back to the channel matching
        // the current search, if there is one.
        scrollToSelectedChannel();
    }

    /**
     * Set to true if clicking on a channel item cell should toggle it as favorite.
     * Set to false to indicate that a click on a channel item cell should play the channel or
     * execute whatever {@link ChannelListAdapter.ChannelListListener#onChannelSelected(String, SFRChannel)}
     * does...
     *
     * @param enable
     */
    public void setChannelClickAsFavoriteToggleAction(boolean enable){
        this.channelClickAsFavorite = enable;
    }

    public void setTvGenericChannelSelectorListener(TvGenericChannelSelectorListener listener)
    {
        this.listener = listener;
    }

    /**
     * Interface listener for the channel selector
     */
    public interface TvGenericChannelSelectorListener
    {
        /**
         * Called when a channel cell is clicked and should start player
         *
         * @param channel
         */
        void onChannelSelected(SFRChannel channel);

        /**
         * Called when the page/panel fragment is selected for displaying a SFRThematic
         * @param thematic
         */
        void onThematicSelected(SFRChannelThematic thematic);

        /**
         * Notify parent fragment that a Thematic detail should hide UI elements.
         * eg: hide FAB, tabs, ...
         * @param isDisplaying
         */
        void onDetailVisibilityChanged(boolean isDisplaying);

        /**
         * Called when a channel cell should be added/removed/toggled from favorites
         *
         * @param channel
         */
        void onChannelFavoriteToggled(SFRChannel channel);
    }

    public ChannelListAdapter.ChannelListListener channelActionListener = new ChannelListAdapter.ChannelListListener()
    {
        @Override
        public void onProgramClicked(final SFRChannel channel, SFREpgProgram program)
        {
            // A channel id is required. When no program is given, the program is looked up in the
            // EPG data from setEpgData. That lookup can return UNAVAILABLE for a channel without
            // programs, and null when there is no match.
            if (channel != null && channel.getId() != null)
            {
                if (program == null)
                {
                    program = state.findProgramForChannel(channel.getId());
                }

                if (program != null && getContext() instanceof Activity)
                {
                    final Activity context = (Activity) getContext();
                    showProgramDetail(context, channel, program);

                    // Refresh the detail when the program starts or ends
                    new ChannelDataLoader(tvApplication).subscribeProgram(program, new ProgramListener()
                    {
                        // Each click registers a new subscription. When the program starts or
                        // ends, the detail is rebuilt with the program that was passed back.
                        @Override
                        public void onProgramStarted(SFREpgProgram sfrEpgProgram)
                        {
                            showProgramDetail(context, channel, sfrEpgProgram);
                        }

                        @Override
                        public void onProgramEnded(SFREpgProgram sfrEpgProgram)
                        {
                            showProgramDetail(context, channel, sfrEpgProgram);
                        }
                    });
                }
            }
        }

        final void showProgramDetail(Activity context, final SFRChannel channel, SFREpgProgram program)
        {
            EpgProgramActions epgActions = new EpgProgramActions(tvApplication, context, channel, program, false, !SystemBarPadding.isTablet(context), false, false) {
                @Override
                protected void onWatch()
                {
                    if (listener != null)
                    {
                        listener.onChannelSelected(channel);
                    }
                    // The channel is forwarded before the detail is closed.
                    screenModeBehavior.closeDetail();
                }

                @Override
                protected void onRestart()
                {
                    if (listener != null)
                    {
                        // onRestart is routed to the favorite-toggle callback, not to channel
                        // selection.
                        listener.onChannelFavoriteToggled(channel);
                    }
                }

                @Override
                protected void onShare(SFREpgProgram program) {
                    notifyItemChanged(showShareDialog(program));
                }

                @Override
                protected void onClose() {
                    screenModeBehavior.closeDetail();
                }

                @Override
                protected void showSnackbar(CharSequence message, int length)
                {
                    screenModeBehavior.showMessage(message, length);
                }
            };

            screenModeBehavior.showDetail(epgActions);
        }

        @Override
        public void onChannelSelected(String text, SFRChannel channel)
        {
            // In the default mode a click forwards the channel. With channelClickAsFavorite set,
            // it toggles the passport entry instead.
            if (!channelClickAsFavorite)
            {
                if (channel != null && listener != null)
                {
                    listener.onChannelSelected(channel);
                }
            }
            else
            {
                // Toggle the channel's favorite state
                isFavorite(channel);
                // A full refresh is needed so every cell redraws its favorite state after the
                // toggle.
                channelsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public boolean isFavorite(SFRChannel channel)
        {
            // This toggles the passport entry: it removes the channel if present and adds it
            // otherwise. It returns true only when the channel was newly added. It returns false
            // after a removal, after a ServiceException, or for a null channel or id.
            boolean added = false;
            if (channel != null && channel.getId() != null)
            {
                PassportService passportService = tvApplication.getServiceProvider().getPassportService();
                SFRPassportItem chnlPassportItem = SFRPassportItem.builder().setType(SFRPassportItem.ItemType.CHANNEL).setId(channel.getId()).build();

                if (passportService.isChannelInPassport(channel))
                {
                    passportService.removePassportItem(chnlPassportItem);
                }
                else
                {
                    try
                    {
                        passportService.addPassportItem(chnlPassportItem);
                        added = true;
                    }
                    catch (ServiceException e)
                    {
                        // The channel could not be added to favorites
                    }
                }
            }

            return added;
        }

        @Override
        public void onSearchChanged(CharSequence message, int duration)
        {
            screenModeBehavior.showMessage(message, duration);
        }

        @Override
        public void onDataChanged()
        {
            // Adapter notifications must run on the UI thread. post() queues them there, whichever
            // thread calls this.
            TvGenericChannelSelectorView.this.post(new Runnable() {
                @Override
                public void run() {
                    channelsAdapter.notifyDataSetChanged();
                }
            });
        }
    };
    private ThematicPagerAdapter.ThematicPagerListener thematicListener = new ThematicPagerAdapter.ThematicPagerListener()
    {
        @Override
        public ThematicPageView createItemView(int position, SFRChannelThematic thematic)
        {
            ThematicPageView view = new ThematicPageView(getContext(), position);
            // The recycler is attached at creation time only while no thematic has been selected,
            // and only to the page whose label equals selectedThematicId exactly (case-sensitive).
            // selectedThematicId must be non-null here. It is set in the constructor and in
            // onThematicsLoaded.
            if (state != null && state.selectedThematic == null)
            {
                if (state.selectedThematicId.equals(thematic.getLabel()))
                {
                    view.attachChannelsRecycler();
                }
            }
            return view;
        }

        @Override
        public void onThematicSelected(int position, SFRChannelThematic thematic)
        {
            // The search page shows the search view and re-applies the current query.
            if (thematic.equals(SFRChannelThematic.search))
            {
                searchController.showSearch();
                setSearchFilter(true);
                updateFab(true);
            }
            else
            {
                // Sport thematics force list mode and hide the FAB. Other thematics keep the
                // current mode.
                if (thematic.matchesAny(SFRChannelThematic.sportNext, SFRChannelThematic.sportTonight))
                {
                    // Affichage en mode LIST et FAB cache
                    searchController.hideSearch(View.GONE);
                    setSearchFilter(false);
                    setChannelsRecyclerNavigationType(0);
                    updateFab(false);
                }
                else
                {
                    searchController.hideSearch(View.GONE);
                    setSearchFilter(false);
                    // Le fab doit etre visible, sans changer le type de view en cours
                    updateFab(true);
                }
            }

            // Do not forward event to listener if item is already selected
            if ((state.selectedThematic != null
                    || !StringUtils.equalsIgnoreCaseSafe(state.selectedThematicId, thematic.getLabel()))
                    && (state.selectedThematic == null || thematic != state.selectedThematic))
            {
                if (listener != null)
                {
                    listener.onThematicSelected(thematic);
                }
                // The selected index and thematic are stored only when the event is forwarded.
                // While nothing is selected yet and the page label equals selectedThematicId
                // (case-insensitive), the event is dropped and selectedThematic stays null. For
                // example, with selectedThematicId "A", selecting page "A" first is not forwarded,
                // while selecting "B" is forwarded and stores "B". Selecting the same instance
                // again is never forwarded.
                state.selectedIndex = position;
                state.selectedThematic = thematic;
            }

        }
    };

    /** Triggered when a search query state changes */
    private void setSearchFilter(CharSequence query)
    {
        // query must be non-null. The stored query is lower-cased. A query that is empty or only
        // spaces, for example "   ", is reset to null, so the filter then receives null, as it
        // does with setSearchFilter(false).
        searchQuery = query.toString().toLowerCase();

        if (searchQuery != null && StringUtils.equalsIgnoreCaseSafe(searchQuery.toString().trim(),""))
        {
            clearSearchFilter();
        }

        setSearchFilter(true);
    }

    /** Triggered when a search query state changes */
    private void setSearchFilter(boolean value)
    {
        if (value)
        {
            // searchQuery may be null here, for example after a blank query.
            channelsAdapter.filterChannels(searchQuery);
        }
        else
        {
            channelsAdapter.filterChannels((CharSequence) null);
        }
    }

    private void clearSearchFilter()
    {
        this.searchQuery = null;
    }

    public void refreshChannelProgram(SFRChannel channel, SFREpgProgram program)
    {
        channelActionListener.onProgramClicked(channel, program);
    }

    /**
     * Applique le centrage sur l'item selectionnee. Si aucune recherche n'est en cours
     * la liste ne doit pas etre scrollee.
     */
    private void scrollToSelectedChannel()
    {
        // Scroll live/tv list to make selected channel visible
        if (!TextUtils.isEmpty(currentSearch))
        {
            int position = channelsAdapter.findChannelPosition(currentSearch);
            channelsRecyclerView.scrollToPosition(position);
        }
    }

    public void scrollToChannel(String channelId)
    {
        if (!TextUtils.isEmpty(channelId))
        {
            int position = channelsAdapter.findChannelPosition(channelId);
            channelsRecyclerView.scrollToPosition(position);
        }
    }

    private void updateThematicSpinner(List<SFRChannelThematic> thematics)
    {
        if (thematics != null)
        {
            spinnerAdapter.clear();
            for (SFRChannelThematic thematic : thematics)
            {
                spinnerAdapter.add(thematic.getLabel());
            }
            spinnerAdapter.notifyDataSetChanged();
        }
    }

    /** Current search value */
    private String currentSearch;

    public void applyChannelSearch(String search)
    {
        currentSearch = search;

        // An empty adapter means channels have not arrived yet. Clearing the flag makes the next
        // onChannelsLoaded apply this search again.
        if (channelsAdapter.getItemCount() == 0)
        {
            channelsLoaded = false;
        }
        
        state.query = search;
        // Apply search parameters
        channelsAdapter.selectChannel(search);
        scrollToSelectedChannel();
    }

    /**
     * Selects the given thematic page if it is not already the selected one
     *
     * @param matchAvAndReplay
     */
    public void selectThematic(SFRChannelThematic matchAvAndReplay)
    {
        // This is a reference comparison, so only a different instance moves the pager.
        if (state.selectedThematic != matchAvAndReplay)
        {
            state.selectedThematic = matchAvAndReplay;
            setPagePosition(matchAvAndReplay);
        }
    }

    /**
     * Applique les donnees des channels sur l'adapter associe
     *
     * @param thematic Thematic des channels...
     * @param channels channel list result...
     */
    public void onChannelsLoaded(SFRChannelThematic thematic, List<SFRChannel> channels)
    {
        // Memorise le resultat des channels pour la thematic
        state.channelCache.put(thematic.getLabel(), channels);

        // On evite le cas ou le user a deja change de thematic et que les donnees charges ne sont pas les bonnes
        if (state.selectedThematic == null || thematic.equals(state.selectedThematic))
        {
            // Results for every thematic go into channelCache, which keeps the 3 most recently
            // used labels. Only results for the selected thematic, or any thematic while none is
            // selected, reach the adapter and the search controller.
            channelsAdapter.setChannels(thematic, channels);
            searchController.setThematicChannels(thematic, channels);
            // onPageReady ends the page's loading state. The error path calls it too, so the page
            // does not stay in loading mode.
            thematicPagerAdapter.onPageReady(thematic);

        }

        // The search is applied on the first load only, unless applyChannelSearch resets the flag
        // again.
        if (!channelsLoaded)
        {
            // Appliquer la recherche au premier affichage des thematiques uniquement
            applyChannelSearch(currentSearch);
            channelsLoaded = true;
        }
    }

    /** Shows a loading error message for the thematic and ends its loading state */
    public void showThematicLoadError(SFRChannelThematic thematic)
    {
        channelActionListener.onSearchChanged(getResources().getString(R.string.tv_thematic_channels_loading_error, thematic.getLabel()), Snackbar.LENGTH_LONG);
        thematicPagerAdapter.onPageReady(thematic);
    }

    /**
     * Assigne les donnees EPG au widget selector afin d'afficher la liste de channels ayant un programme en cours de diffusion
     * @param channelSource
     * @param epgData
     */
    public void setEpgData(EpgService.ProgramTimeSlot channelSource, List<EpgChannelPrograms> epgData)
    {
        state.channelSource = channelSource;
        state.epgPrograms = epgData;
        // The EPG data is kept so a program click without a program can still be resolved through
        // findProgramForChannel.
        channelsAdapter.setPrograms(channelSource, epgData);
    }

    /**
     * Not handled by this widget.
     *
     * @param channelSource
     * @param channelList
     */
    public void onChannelSourceUpdated(EpgService.ProgramTimeSlot channelSource, List<SFRChannel> channelList)
    {

    }

    /**
     *
     * @param selectedThematic Selected thematic that was clicked on
     * @param thematics List of thematics
     */
    public void onThematicsLoaded(SFRChannelThematic selectedThematic, List<SFRChannelThematic> thematics)
    {
        // Memorise le thematic selectionne parmi les onglets
        state.selectedThematicId = selectedThematic.getLabel();
        // Conserve la liste des thematics
        state.thematicList = thematics;
        // Load thematics to create appropriate pages
        switch (filterNavigationType)
        {
            // Both navigation modes feed the pager. Spinner mode also replaces the labels the
            // spinner holds.
            case 0:
                thematicPagerAdapter.setThematics(thematics);
                break;
            case 1:
                thematicPagerAdapter.setThematics(thematics);
                updateThematicSpinner(thematics);
                break;
            default:
                break;
        }
        // Select current thematic tab
        setPagePosition(selectedThematic);
    }

    public void onResumeNoop()
    {
    }

    public void refreshScroll()
    {
        scrollToSelectedChannel();
    }

    public void onSearchTextChanged(String text)
    {
        scrollToChannel(text);
    }

    /**
     * Set page change action on ViewPager
     *
     * @param pageChangeListener
     */
    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener)
    {
        if (tabLayout != null)
        {
            tabLayout.setOnPageChangeListener(pageChangeListener);
        }
    }

    public RecyclerView getChannelsRecyclerView()
    {
        return channelsRecyclerView;
    }

    /**
     * Change the behavior when displaying program details
     *
     * @param screenModeBehavior
     */
    public void setScreenModeDependantBehavior(ScreenModeBehavior screenModeBehavior)
    {
        this.screenModeBehavior = screenModeBehavior;
    }

    public ScreenModeBehavior getScreenModeDependantBehavior()
    {
        return this.screenModeBehavior;
    }

    /**
     * Refreshes the channel list and restores the search query
     */
    public void refreshLayout()
    {
        channelsRecyclerView.invalidate();
        // The recycler is redrawn, then the saved search query is restored.
        searchController.restoreQuery();
    }

    public void setPagerAdapter(PagerAdapter viewPagerAdapter, int position)
    {
        viewPager.setAdapter(viewPagerAdapter);
        if (tabLayout != null)
        {
            tabLayout.setViewPager(viewPager);
            // A negative position uses defaultPosition. Nothing is positioned when there is no tab
            // layout.
            setPagePosition(position < 0 ? defaultPosition : position );
        }
    }

    /**
     * Selects the page of the given thematic, or the default one if it is not found
     */
    private void setPagePosition(SFRChannelThematic thematic)
    {
        int position = 0;
        if (state.thematicList != null)
        {
            for (position = 0; position < state.thematicList.size(); position++)
            {
                if (state.thematicList.get(position).equals(thematic))
                {
                    setPagePosition(position);
                    return;
                }
            }
        }
        else
        {
            for (; position < allThematics.length; position++)
            {
                if (allThematics[position].equals(thematic))
                {
                    setPagePosition(position);
                    return;
                }
            }
        }
        // No page holds the thematic, so -1 is passed on and both the tab layout and the spinner
        // fall back to defaultPosition. The lookup uses state.thematicList once thematics have
        // been loaded, and the static allThematics before that.
        position = -1;
        setPagePosition(position);
    }

    private void setPagePosition(int position)
    {
        // A negative position falls back to defaultPosition, which can itself be -1 when the
        // default thematic was not found.
        tabLayout.setCurrentItem(position >= 0 ? position : defaultPosition);
        bundleSpinner.setSelection(position < 0 ? defaultPosition : position);
    }

    public class ThematicPageView extends RelativeLayout
    {
        private final Logger logger = LoggerFactory.getLogger(ThematicPageView.class);
        /**
         * Position of ThematicPage in ViewPager
         */
        private int pagePosition;

        /**
         * Container receiving the shared {@link #channelsRecyclerView}
         */
        private ViewGroup channelsContainer;
        private View loadingProgressBar;

        public ThematicPageView(Context context, int position)
        {
            super(context);
            pagePosition = position;
            inflate(getContext(), R.layout.tv_widget_generic_channel_selector_loading, this);
            loadingProgressBar = findViewById(R.id.channels_loading_progressbar);
            channelsContainer = (ViewGroup) findViewById(R.id.channels_recycler_container);

            // All views are loading by default;
            setLoadingMode(true);
        }

        public int getPagePosition()
        {
            return pagePosition;
        }

        /**
         * Shows the loading progress bar when true, the channels container otherwise.
         *
         * @param isLoading On/Off loading layout
         */
        public void setLoadingMode(boolean isLoading)
        {
            if (isLoading)
            {
                loadingProgressBar.setVisibility(View.VISIBLE);
                channelsContainer.setVisibility(View.GONE);
            }
            else
            {
                loadingProgressBar.setVisibility(View.GONE);
                channelsContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Attach RecyclerView {@link #channelsRecyclerView} (Shared accross all pages) in the
         * ThematicView VIew.
         */
        public void attachChannelsRecycler()
        {
            // The single channelsRecyclerView is shared by every ThematicPageView. A view can have
            // only one parent, and addView throws if the child is still attached elsewhere. So the
            // recycler is moved only when it sits outside this page's container, and it is
            // detached from its old parent first.
            RecyclerView recyclerView = TvGenericChannelSelectorView.this.getChannelsRecyclerView();

            //--- Removal
            if (recyclerView.getParent() != channelsContainer)
            {
                // Put the previous page back in loading mode, logging unexpected parent hierarchies
                if (recyclerView.getParent() instanceof ViewGroup)
                {
                    // The recycler is expected to sit at FrameLayout > RelativeLayout >
                    // ThematicPageView. When that chain matches, the page losing the recycler goes
                    // back to loading mode. Any other chain is only logged, and the recycler is
                    // still removed from its parent below.
                    if (recyclerView.getParent() instanceof FrameLayout)
                    {
                        FrameLayout parent = (FrameLayout) recyclerView.getParent();
                        if (parent.getParent() instanceof RelativeLayout)
                        {
                            RelativeLayout parentParent = (RelativeLayout) parent.getParent();
                            if (parentParent.getParent() instanceof ThematicPageView)
                            {
                                ThematicPageView page = (ThematicPageView) parentParent.getParent();
                                page.setLoadingMode(true);
                            }
                            else
                            {
                                AppLogger.error(logger, "attachRecyclerView() => Remove channelsRecycler from parent but parent>parent>parent"
                                        + " is not a " + ThematicPageView.class.getSimpleName() + " but a "
                                        + parentParent.getParent().getClass().getSimpleName());
                            }
                        }
                        else
                        {
                            AppLogger.error(logger, "attachRecyclerView() => Remove channelsRecycler from parent but parent>parent"
                                    + " is not a " + RelativeLayout.class.getSimpleName() + " but a "
                                    + parent.getParent().getClass().getSimpleName());
                        }
                    }
                    else
                    {
                        AppLogger.error(logger, "attachRecyclerView() => Remove channelsRecycler from parent but parent"
                                + " is not a " + FrameLayout.class.getSimpleName() + " but a " + recyclerView.getParent().getClass().getSimpleName());
                    }
                    // Detaching happens whatever the parent type was, so the addView that follows
                    // does not fail.
                    ViewGroup group = (ViewGroup) recyclerView.getParent();
                    group.removeView(recyclerView);
                }
                // After the move, this page's container holds the recycler. Whether the container
                // is shown still depends on setLoadingMode.
                channelsContainer.addView(recyclerView);
            }
        }
    }

    /**
     * Stores current search, programs and channels list
     */
    class SelectorState
    {
        /**
         * Current search parameters
         */
        public String query;
        /**
         * Currently displayed program Time Slot.
         */
        public EpgService.ProgramTimeSlot channelSource;
        /**
         * Currently loaded EPG data.
         */
        public List<EpgChannelPrograms> epgPrograms;
        /**
         * Current SFRChannelThematic list of the pager. Used to guess pagePosition.
         */
        public List<SFRChannelThematic> thematicList;
        /**
         * Currently selected thematic index in the thematicList SFRChannelThematic selector
         */
        public int selectedIndex = -1;
        /**
         * Currently selected thematic in the thematicList SFRChannelThematic selector
         */
        public SFRChannelThematic selectedThematic = null;
        /**
         * List of channels available in the model. Uses LRU pattern to limit amount of data in memory
         */
        public LruCache<String, List<SFRChannel>> channelCache = new LruCache<>(3);
        /**
         * Should select this identifier in the sorted thematic list displayed on {@link #tabLayout}
         */
        public String selectedThematicId = null;

        private SelectorState()
        {
        }

        /**
         * Find specified channel program in epg data
         *
         * @param channelId
         * @return
         */
        public SFREpgProgram findProgramForChannel(String channelId)
        {
            if (epgPrograms != null)
            {
                for (EpgChannelPrograms channelPrograms : epgPrograms)
                {
                    if (StringUtils.equalsIgnoreCaseSafe(channelPrograms.getChannel().getId(), channelId))
                    {
                        // Channel ids are compared ignoring case. The first program of the channel
                        // is returned, or UNAVAILABLE if its list is empty. Null means there is no
                        // EPG data or no matching channel.
                        return channelPrograms.getPrograms().size() > 0 ? channelPrograms.getPrograms().get(0) : SFREpgProgram.UNAVAILABLE;
                    }
                }
            }
            return null;
        }
    }
}
