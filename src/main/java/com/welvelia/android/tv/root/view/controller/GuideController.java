/*
 * Drives a TV programme guide screen: it builds the screen and its four adapters, loads thematics
 * and channels, then loads programme data for a day-long time window and keeps the channel rows
 * filtered by thematic, genre keywords and search text. Day-page selection, back presses and
 * filter changes move windowStart and call updateWindow. That method sets the window on the grid
 * and time-line adapters, cancels earlier loads and starts a new one through epgRepository.
 * Results come back through epgCallback and the thematic listener methods, which refill the
 * adapters and rebuild visibleIndexes via filterChannels. Row-level requests from the grid go
 * through the inner PageLoader, which groups them into pages of five visible rows.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.list2d.view.AbsListView;
import com.welvelia.android.list2d.view.AbsListView2D;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.EpgChannelPrograms;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.model.favorite.SFRPassportItem;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.EpgService;
import com.welvelia.android.tv.root.data.account.ChannelDataLoader;
import com.welvelia.android.tv.root.helpers.GenreColors;
import com.welvelia.android.tv.root.helpers.ImmersiveModeHelper;
import com.welvelia.android.tv.root.view.content.adapter.ChannelGuideAdapter;
import com.welvelia.android.tv.root.view.content.adapter.EpgGridAdapter;
import com.welvelia.android.tv.root.view.content.adapter.TimeLineAdapter;
import com.welvelia.android.tv.root.view.screen.TvGuideScreen;
import com.welvelia.android.tv.root.view.widget.SearchController;
import com.welvelia.android.tv.root.view.widget.ThematicAdapter;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.EpgService.ProgramTimeSlot;
import com.welvelia.android.tv.service.ServiceProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuideController
    extends BaseTvScreen
    implements ViewPager.OnPageChangeListener, AbsListView.ScrollListener,
               AbsListView2D.OnItemClickListener, EpgService.ThematicListener, ImmersiveModeHelper.VisibilityFilter,
               EpgGridAdapter.ChannelLoadListener, TvGuideScreen.TvGuideListener, SearchController.SearchCallback
{
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger( GuideController.class );

    // Tracks which pages are loading, which were the last used ones, and how page tasks are matched
    private class PageLoader {

        /**
         * Running program loads keyed by page number; a page with an entry here is not requested
         * again until the entry is removed.
         */
        private final SparseArray<AsyncTask> pageTasks = new SparseArray<>();
        /**
         * Page numbers, most recently used first; markRecent trims it and cancels the loads of
         * pages that fall off the end.
         */
        private final ArrayList<Integer> recentPages = new ArrayList<Integer>();

        /**
         * Marks the page recent before storing, so the trimming inside markRecent can never cancel
         * the task being stored.
         */
        private void storeTask( int page, AsyncTask task ) {
            markRecent(page);
            pageTasks.put(page, task);
        }

        /**
         * The adapterPosition is a position in visible order, for example position 12 gives page
         * 2, which covers visible rows 10 to 14. A page that is already loading is only moved to
         * the front of the recent list, so repeated row requests from the grid start a single load
         * per page.
         */
        public void requestPage( SFRChannel channel, int adapterPosition, long start, long end ) {

            final int page = adapterPosition / 5;
            AsyncTask existingTask = pageTasks.get(page);

            if (existingTask == null) {

                // With no channel list yet nothing is stored, so a later request for the same page
                // will try again.
                final List<SFRChannel> channels = programAdapter.getChannels();

                if (channels != null) {

                    // Isolate the new channels
                    List<SFRChannel> pageChannels = new ArrayList<>();
                    // The last page may hold fewer than five channels; the bound on
                    // visibleIndexes.size() stops the loop at the end of the filtered list.
                    for (int i = page * 5;
                        i < (page + 1) * 5 && i < visibleIndexes.size(); ++i) {
                        pageChannels.add(channels.get(visibleIndexes.get(i)));
                    }

                    storeTask(page, epgRepository.loadChannelPrograms(pageChannels,
                                                                      start, end, epgCallback));
                }
            }
            else {
                markRecent(page);
            }
        }

        /**
         * Called when a page's programs have arrived. It locates the page through the first
         * channel of the loaded group and forgets it without cancelling, so the next row request
         * for that page issues a fresh load.
         */
        private void touchPage( final List<SFRChannel> newChannelGroup ) {

            // Find matching page
            if (!newChannelGroup.isEmpty()) {
                final List<SFRChannel> channels = programAdapter.getChannels();

                if (channels != null) {
                    int channelIndex = channels.indexOf(newChannelGroup.get(0));
                    if( channelIndex >= 0 ) {
                        // The raw index in the adapter list is mapped back to its visible
                        // position, because pages are numbered in visible order; a channel
                        // filtered out since the request yields -1 and nothing is removed.
                        int visibleIndex = visibleIndexes.indexOf(channelIndex);

                        if (visibleIndex >= 0) {
                            removePage(visibleIndex / 5);
                        }
                    }
                }
            }
        }

        /**
         * Cancels with interruption and forgets every running page load; recentPages is left as it
         * is.
         */
        private void cancelAll() {
            for (int i = 0; i < pageTasks.size(); ++i) {
                int key = pageTasks.keyAt(i);
                pageTasks.get(key).cancel(true);
            }
            pageTasks.clear();
        }

        /**
         * Forgets page tasks without cancelling them, used when the visible order changes so old
         * page numbers are not reused for other channels.
         */
        private void clearPages() {
            pageTasks.clear();
        }

        /**
         * Moves a page to the front of the recent list. For a page not yet listed, entries from
         * index 3 onward are dropped and their loads cancelled before it is added. Tracing new
         * pages 0, 1, 2, 3, 4 gives [0], [1,0], [2,1,0], [3,2,1,0], then page 4 drops page 0 and
         * gives [4,3,2,1], so at most four pages are kept.
         */
        private void markRecent( int page ) {
            final int pageIndex = recentPages.indexOf(page);

            if (pageIndex == -1) {

                int preloadPageCount = 3;

                // Cancel and drop the pages beyond the most recent ones
                if( recentPages.size() >= preloadPageCount ) {
                    for (int i = recentPages.size() - 1; i >= preloadPageCount; --i) {
                        final int oldPage = recentPages.remove(i);

                        final AsyncTask pageTore = pageTasks.get(oldPage);
                        if (pageTore != null) {
                            pageTore.cancel(true);
                            pageTasks.remove(oldPage);
                        }
                    }
                }
            }
            else {
                recentPages.remove(pageIndex);
            }

            recentPages.add(0, page);
        }

        private void removePage(int page) {
            // The cast makes this remove the Integer value rather than the element at that
            // position.
            recentPages.remove((Integer) page);
            pageTasks.remove(page);
        }
    }

    /**
     * Created lazily in createScreen and kept across screen rebuilds; callers check it for null
     * because callbacks may arrive before it exists.
     */
    private PageLoader pageLoader;

    private EpgGridAdapter programAdapter = null;
    private TimeLineAdapter programHeaderAdapter = null;
    private ChannelGuideAdapter channelAdapter = null;
    private ThematicAdapter thematicAdapter = null;
    private AsyncTask channelsTask = null;
    private AsyncTask epgTask = null;
    /**
     * Field initializers run after the superclass constructor returns, so app and activity must
     * already be set by BaseTvScreen at that point.
     */
    private final EpgService epgRepository = new ChannelDataLoader( (ConfigProvider) app );
    private final SearchController searchBar = new SearchController(activity, this);

    /**
     * Genre keywords shared by reference with the screen's filter and the grid adapter; a
     * non-empty list switches updateWindow to a zero-length window.
     */
    private final ArrayList<String> filterKeywords = new ArrayList<String>();
    /**
     * Size of filterKeywords at the last onFilterApplied, used only to detect when filtering turns
     * on or off.
     */
    private int filterCount = 0;
    /**
     * Positions in programAdapter.getChannels() of the channels that pass the current filters, in
     * display order; rebuilt by filterChannels and handed to both adapters.
     */
    private final ArrayList<Integer> visibleIndexes = new ArrayList<>();

    private long windowStart = 0;
    private long windowEnd = 0;
    /**
     * Last scroll position reported by the grid, used by updateWindow and setChannels to restore
     * the view after a reload.
     */
    private long scrollTime = Long.MIN_VALUE;

    private final GenreColors channelFilter = new GenreColors(activity);

    private SFRChannelThematic thematic = null;

    /**
     * Five in the morning of the current day, reset on each createScreen; day pages and the time
     * line are measured from it.
     */
    protected long baseTime = 0L;
    protected boolean ottMode = false;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String tag, Bundle args) {
        return createScreen(inflater, container, tag, args);
    }

    public GuideController(ActivityHost activity, Bundle params) {
        super(activity, params);
    }

    /**
     * The screen and its adapters are built only when screen is null. Adapters that already exist
     * are reused, so their data survives a rebuild after onTitleChanged. Unless args carry
     * "loading_view_back" set to true, everything is reset to baseTime, thematics are reloaded and
     * the window is recomputed.
     */
    public TvGuideScreen createScreen(LayoutInflater inflater, ViewGroup container, String tag, Bundle args) {

        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(
            Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_GUIDE_HOME).build());
        super.inflateScreen(inflater, container, tag, args);

        getToolbarController().reset();
        getToolbarController().setTitle(R.string.tv_menu_program);

        baseTime = DateUtils.fiveAmToday();

        // When the "bkkosc" key is absent, ottMode keeps the value from an earlier call.
        if( args != null && args.containsKey("bkkosc")) {
            ottMode = args.getBoolean("bkkosc", false);
        }

        if( screen == null ) {
            screen = new TvGuideScreen( activity, inflater, container,
                                        baseTime, ((SFRTvApplication)app).getServiceProvider().getEpgService().getPendingUpdateCount(),((SFRTvApplication)app).getServiceProvider().getFeatureConfig().isPinEnabled());
            ((TvGuideScreen)screen).setGenreFilter(channelFilter, filterKeywords);
            ((TvGuideScreen)screen).setChannelScrollListener(this);
            ((TvGuideScreen)screen).setChannelClickListener(this);
            ((TvGuideScreen)screen).setDayPageListener(this);
            ((TvGuideScreen)screen).setSearchController(searchBar);

            if( pageLoader == null ) {
                pageLoader = new PageLoader();
            }

            if( thematicAdapter == null ) {
                thematicAdapter = new ThematicAdapter(this.activity, R.layout.tv_guide_thematic_item);
                ((TvGuideScreen)screen).setThematicAdapter(thematicAdapter);
            }
            else {
                ((TvGuideScreen)screen).setThematicAdapter(thematicAdapter);
                // Restores the saved thematic selection when the adapter already holds thematics
                // from an earlier screen; on a first build this happens in onThematicsLoaded
                // instead.
                final SFRPassportItem itemInPassport = ((SFRTvApplication)app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC);
                ((TvGuideScreen)screen).setThematicSelection( thematicAdapter.indexOfName(itemInPassport.getId() ) );
            }

            if( programAdapter == null ) {
                programAdapter = new EpgGridAdapter( activity, channelFilter, filterKeywords);
                // The value 4 is passed both as the grid slot offset and as the time line's now
                // slots.
                programAdapter.setSlotOffset(4);

                programAdapter.setChannelListener(this);
            }

            if( programHeaderAdapter == null ) {
                programHeaderAdapter = new TimeLineAdapter(activity);
                programHeaderAdapter.setNowSlots( 4 );
                programHeaderAdapter.setCurrentTime(baseTime);
            }

            if( channelAdapter == null ) {
                channelAdapter = new ChannelGuideAdapter(activity);
                channelAdapter.setDeviceProfile( ((SFRTvApplication)app).getServiceProvider().getChannelService() );
            }

            ((TvGuideScreen)screen).setChannelAdapter( programAdapter );
            ((TvGuideScreen)screen).setTimeAdapter( programHeaderAdapter );
            ((TvGuideScreen)screen).setListAdapter( channelAdapter );

            ((TvGuideScreen)screen).setTvGuideListener(this);
        }

        // Skip reload when coming back to this view
        final boolean fromProgramShow = (args != null && args.getBoolean("loading_view_back", false));

        if( !fromProgramShow ) {
            // Cancels page loads before the adapters are reset, so no stale page result lands in
            // the cleared grid.
            pageLoader.cancelAll();
            programAdapter.resetTo(baseTime);
            programHeaderAdapter.resetTo(baseTime);
            channelAdapter.clearChannels();

            programAdapter.notifyDataSetChanged();
            programHeaderAdapter.notifyDataSetChanged();
            channelAdapter.notifyDataSetChanged();

            setStartTime(DateUtils.startOfToday());
            ((TvGuideScreen)screen).showProgress();
            // In ottMode only a single fixed thematic is offered and the thematic list is filled
            // straight away; otherwise the list is loaded and reported to onThematicsLoaded.
            if (ottMode){
                List<SFRChannelThematic> thematicList = new ArrayList<>();
                thematicList.add(SFRChannelThematic.sfrSport);
                onThematicsLoaded(thematicList);
            } else {
                epgRepository.loadThematics(this);
            }
            updateWindow();
        }

        return (TvGuideScreen)screen;
    }

    @Override
    public void onTitleChanged( String title ) {
        super.onTitleChanged(title);

        if( screen != null ) {
            ((TvGuideScreen)screen).release();
            screen = null;
        }
        if( channelsTask != null ) {
            channelsTask.cancel(true);
            channelsTask = null;
        }
        if( epgTask != null ) {
            epgTask.cancel(true);
            epgTask = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/guide" };
    }

    /**
     * Sets an empty window starting at the given time; updateWindow later extends windowEnd.
     */
    private void setStartTime( final long start ) {
        epgRepository.setRefreshInterval(start);
        windowStart = start;
        windowEnd = windowStart;
    }

    @Override
    public void onScroll( AbsListView adapter, int firstVisibleRow, int visibleRowCount,
                          int totalRowCount, long idDelta, int firstVisibleCol, int visibleColCount ) {
        // The delta reported by the grid is kept as a time value and reused when scrolling after
        // reloads.
        scrollTime = idDelta;
    }

    @Override
    public void onScrollStateChanged( AbsListView adapter, int state ) {

    }

    /**
     * Rows and columns refer to the grid adapter's current order. Empty cells and the UNAVAILABLE
     * placeholder open nothing; otherwise the program and its image info are passed to the program
     * route.
     */
    @Override
    public void onItemClick( AbsListView2D adapter, View view, int row, int col, long itemId ) {
        if( screen == null || view == null ) {
            return;
        }
        final SFREpgProgram program = programAdapter.getProgram(row, col);

        if( program != null && program != SFREpgProgram.UNAVAILABLE ) {
            final Bundle params = new Bundle();
            params.putParcelable("program", program);
            params.putParcelable("tca_bkp_bii", program.getImageInfo());
            getRouter().navigate("/guide/program", params);
        }
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
    }

    @Override
    public void onPageSelected( int position ) {

        if( position == 0 ) {
            windowStart = DateUtils.startOfToday();
        }
        else {
            windowStart = baseTime + (position * 86400000L);
        }
        updateWindow();

    }

    @Override
    public void onPageScrollStateChanged( int state ) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if( screen != null ) {

            // Never start the window before the current day
            final long minWindowStart = DateUtils.startOfToday();
            final long maxWindowStart = Math.max(windowStart, minWindowStart);

            if( maxWindowStart != windowStart ) {
                windowStart = maxWindowStart;
                programAdapter.setWindowStart(maxWindowStart);
                programHeaderAdapter.moveWindowStart(maxWindowStart);
                programAdapter.notifyDataSetChanged();
                programHeaderAdapter.notifyDataSetChanged();
            }

            updateWindow();
        }
    }

    @Override
    public void onFilterApplied() {

        if( screen != null ) {
            final int prevCount = filterCount;
            filterChannels();
            filterCount = filterKeywords.size();
            programAdapter.setChannelOrder(visibleIndexes);
            channelAdapter.setChannelIndexes(visibleIndexes);

            programAdapter.notifyDataSetChanged();
            channelAdapter.notifyDataSetChanged();

            // Entering or leaving a filter changes the loaded window
            if( (prevCount != 0 && filterCount == 0) || (prevCount == 0 && filterCount != 0) ) {

                if( filterCount == 0 ) {
                    // When filtering is turned off the scroll position is reset to the start of
                    // today.
                    scrollTime = DateUtils.startOfToday();
                }
                updateWindow();
            }
        }
    }
    @Override
    public void onThematicSelected( SFRChannelThematic thematic ) {

        if( !ottMode ) {
            ((SFRTvApplication)app).getServiceProvider().getPassportService().addThematic(thematic);
        }

        this.thematic = thematic;
        if( screen != null ) {
            ((TvGuideScreen)screen).showProgress();

            if( thematic == SFRChannelThematic.search ) {
                searchBar.showSearch();
            }
            else {
                searchBar.hideSearch(View.GONE);
            }
        }

        // Only the local parameter is replaced with a default; the field keeps the value that was
        // passed in.
        if( thematic == null ) {
            if (ottMode) {
                thematic = SFRChannelThematic.sfrSport;
            } else {
                thematic = SFRChannelThematic.all;
            }
        }

        epgRepository.loadThematic( thematic, this );
    }



    @Override
    public void onThematicChannelsFailed(SFRChannelThematic thematic){}


    /**
     * Rebuilds visibleIndexes from the grid adapter's channels and clears page bookkeeping, since
     * page numbers now map to other rows. The search text is applied only while the search
     * thematic is selected.
     */
    private void filterChannels() {

        // Null search term when not in search mode
        final String searchTerm;
        if( SFRChannelThematic.search.equals(thematic) ) {
            searchTerm = searchBar.getQuery();
        }
        else {
            searchTerm = null;
        }

        final String filterWords;
        if( searchTerm != null ) {
            // Precompute filter to quickly check whether a program should be shown
            filterWords = searchTerm.trim().toLowerCase();
        }
        else {
            filterWords = null;
        }

        visibleIndexes.clear();

        final List<SFRChannel> channels = programAdapter.getChannels();
        if( channels != null ) {

            final HashMap<SFRChannel, EpgChannelPrograms> nowNextMap = programAdapter.getNextPrograms();

            for( int chanIdx = 0; chanIdx < channels.size(); ++chanIdx ) {
                final SFRChannel channel = channels.get(chanIdx);

                boolean channelMatchesFilters = true;

                if (ottMode){
                    // In ottMode a channel is kept when its lower-cased title contains the first
                    // fixed name; the second name is also accepted unless the offer type is OTT.
                    channelMatchesFilters = channel.getTitle().toLowerCase().contains("sfr sport");
                    if (!channelMatchesFilters && !((SFRTvApplication)app).getServiceProvider().getOfferType().equals(ServiceProvider.OfferType.OTT)) {
                        channelMatchesFilters = channel.getTitle().toLowerCase().contains("bfm sport");
                    }
                } else {
                    // With keywords, a channel stays visible only if one of its loaded programs
                    // has a title equal to a keyword. The test uses exact, case-sensitive list
                    // membership, and a channel with no loaded programs is hidden.
                    if (!filterKeywords.isEmpty()) {

                        channelMatchesFilters = false;

                        final EpgChannelPrograms channelNow = nowNextMap.get(channel);
                        if (channelNow != null) {
                            final int totalPrograms = channelNow.getProgramCount();
                            for (int progIdx = 0; progIdx < totalPrograms; ++progIdx) {
                                final SFREpgProgram program = channelNow.getProgram(progIdx);

                                final String title = program.getTitle();
                                if (!TextUtils.isEmpty(title) && filterKeywords.contains(title)) {
                                    channelMatchesFilters = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // The search query narrows the result further; an empty or null query filters
                // nothing.
                if (channelMatchesFilters && !TextUtils.isEmpty(filterWords) && !channel.matchesQuery(filterWords)) {
                    channelMatchesFilters = false;
                }

                if( channelMatchesFilters ) {
                    visibleIndexes.add(chanIdx);
                }
            }
        }

        // The null check covers calls made before createScreen has created the loader.
        if( pageLoader != null ) {
            pageLoader.clearPages();
        }
    }

    @Override
    public void onThematicChannels( SFRChannelThematic thematic, List<SFRChannel> channels ) {
        if( screen != null ) {
            ((TvGuideScreen)screen).hideProgress();
            setChannels(channels);
            searchBar.setThematicChannels(thematic, channels);
        }
    }

    @Override
    public void onThematicPrograms( ProgramTimeSlot slot, List<EpgChannelPrograms> programs ) {
    }

    @Override
    public void onChannelsFiltered( ProgramTimeSlot slot, List<SFRChannel> channels ) {
    }

    @Override
    public void onThematicsLoaded(List<SFRChannelThematic> thematics) {
        if( screen != null ) {
            thematicAdapter.setThematics(thematics);
            thematicAdapter.notifyDataSetChanged();

            final SFRPassportItem itemInPassport = ((SFRTvApplication)app).getServiceProvider().getPassportService().findPassportItem(SFRPassportItem.ItemType.CHANNEL_THEMATIC);
            ((TvGuideScreen)screen).setThematicSelection( thematicAdapter.indexOfName(itemInPassport.getId() ) );
        }
    }

    @Override
    public void onDone() {
        if( screen != null ) {
            thematicAdapter.setThematics(null);
            thematicAdapter.notifyDataSetChanged();

            updateWindow();
        }
    }

    @Override
    public void onChannelLoad(SFRChannel channel, int adapterPosition, long startTime, long endTime) {
        if( pageLoader != null ) {
            pageLoader.requestPage( channel, adapterPosition, startTime, endTime );
        }
    }

    @Override
    public void onQueryChanged( String query ) {

        filterChannels();
        programAdapter.setChannelOrder(visibleIndexes);
        channelAdapter.setChannelIndexes(visibleIndexes);
        // Visual reset
        channelAdapter.setScrollOffset(-1);
        programAdapter.setCurrentSlot(-1);
        programHeaderAdapter.notifyDataSetChanged();
        channelAdapter.notifyDataSetChanged();
        programAdapter.notifyDataSetChanged();
    }

    /**
     * Recomputes windowEnd from windowStart, pushes the window to both adapters, reloads programs
     * when it changed or nothing is loaded, and scrolls to a fitting time. Running loads are
     * cancelled first so an older window's result cannot overwrite the new one.
     */
    private void updateWindow() {
        if( screen == null ) {
            return;
        }

        // Any start before five in the morning tomorrow counts as today, including midnight today.
        final boolean isToday = windowStart < DateUtils.fiveAmToday() + 86400000L;

        final long scrollOffset;
        {
            // This local shadows the windowStart field. It holds the adapter's window start,
            // and the offset is zero when the last scroll is at or after it.
            final long windowStart = programAdapter.getWindowStart();
            scrollOffset = (int)Math.max(0, windowStart - scrollTime);
        }

        // Clamp filtered window to current day
        final long maxWindowStart = Math.max(windowStart, DateUtils.startOfToday());

        if( epgTask != null ) {
            epgTask.cancel(true);
        }
        if( channelsTask != null ) {
            channelsTask.cancel(true);
        }

        boolean changed = false;

        if( filterKeywords.isEmpty() ) {
            // Without keywords the window spans a day; for example windowStart at baseTime plus
            // one day is not today, so windowEnd becomes baseTime plus two days. With keywords the
            // window has zero length.
            windowEnd = (isToday ? baseTime : windowStart) + 86400000L;
        }
        else {
            windowEnd = windowStart;
        }

        // The non-short-circuit | makes both adapters receive the window even when the first
        // reports a change.
        changed = programAdapter.setWindow(windowStart, windowEnd) | changed;
        changed = programHeaderAdapter.setWindow(windowStart, windowEnd) | changed;

        // Reloading also happens when the window is unchanged but no programs have been loaded
        // yet.
        if( changed || programAdapter.getNextPrograms().size() == 0 ) {
            ((TvGuideScreen)screen).showProgress();

            final long validStart = DateUtils.nextOccurrenceAligned(windowStart, windowStart + 86400000L,
                                                                    DateUtils.now(), true);

            programHeaderAdapter.setCurrentTime(validStart);

            // The result arrives in epgCallback.onLoadedWithPrograms, which hides the progress
            // view and calls setPrograms.
            epgTask = epgRepository.loadPrograms(validStart, ProgramTimeSlot.NNTT2,
                    ottMode ? SFRChannelThematic.sfrSport : SFRChannelThematic.all,
                    epgCallback);
            changed = true;
        }

        if( isToday ) {
            ((TvGuideScreen)screen).setDay(0);
        }

        // Visible rows are recomputed only when the window changed or a load started.
        if( changed ) {
            filterChannels();
            programAdapter.setChannelOrder(visibleIndexes);
            channelAdapter.setChannelIndexes(visibleIndexes);

            programAdapter.notifyDataSetChanged();
            programHeaderAdapter.notifyDataSetChanged();
            channelAdapter.notifyDataSetChanged();
        }

        // Scrolling only applies without keywords, since a filtered window has zero length.
        if( filterKeywords.isEmpty() ) {
            if( scrollOffset > 0 ) {
                ((TvGuideScreen)screen).scrollToTime(maxWindowStart - scrollOffset);
            }
            else {
                if( isToday ) {

                    // Finds when scrollTime next occurs between baseTime and windowEnd.
                    long scroll = DateUtils.nextOccurrence(baseTime, windowEnd, scrollTime);

                    // If the time found lies before the clamped window start, scrolling falls back
                    // to the adapter's start time.
                    if( scroll < maxWindowStart ) {
                        scroll = programAdapter.getStartTime();
                        ((TvGuideScreen)screen).scrollToTime(scroll);
                    }
                    else {
                        ((TvGuideScreen)screen).scrollToTime(scroll);
                    }
                }
                else {
                    ((TvGuideScreen)screen).scrollToTime(DateUtils.nextOccurrence(maxWindowStart, windowEnd, scrollTime));
                }
            }
        }
    }

    /**
     * Replaces the channel list in both adapters, rebuilds the visible order, resets the views and
     * scrolls back to the last time.
     */
    private void setChannels( List<SFRChannel> channels ) {

        programAdapter.setChannels(channels);
        channelAdapter.setChannels(channels);

        filterChannels();
        programAdapter.setChannelOrder(visibleIndexes);
        channelAdapter.setChannelIndexes(visibleIndexes);
        // Visual reset
        channelAdapter.setScrollOffset(-1);
        programAdapter.setCurrentSlot(-1);
        programHeaderAdapter.notifyDataSetChanged();
        channelAdapter.notifyDataSetChanged();
        programAdapter.notifyDataSetChanged();

        if( screen != null ) {
            ((TvGuideScreen)screen).scrollToTime(scrollTime);
        }
    }

    /**
     * Shared listener for full-window and page loads; the empty methods ignore those events.
     */
    EpgService.ProgramLoadListener epgCallback  = new EpgService.ProgramLoadListener() {
        @Override
        public void onLoaded(Long slot, ProgramTimeSlot slotSize, SFRChannelThematic thematic) {

        }

        @Override
        public void onChannelsLoaded(List<SFRChannel> channels, long start, long end) {

        }

        @Override
        public void onLoadedWithPrograms(Long aLong, ProgramTimeSlot programTimeSlot, SFRChannelThematic thematic, List<EpgChannelPrograms> epgChannelPrograms) {
            if (screen != null){
                ((TvGuideScreen)screen).hideProgress();
                setPrograms(epgChannelPrograms);
            }
        }

        @Override
        public void onChannelsLoadedWithPrograms(List<SFRChannel> channels, long listStartTime, long listEndTime, List<EpgChannelPrograms> epgChannelPrograms) {

            // Page results are applied only when they match the current window: start at or after
            // windowStart and end exactly at windowEnd. Results for an older window are dropped.
            if (screen != null && listStartTime >= windowStart && windowEnd == listEndTime) {
                if (programAdapter != null) {
                    programAdapter.setNowPrograms(epgChannelPrograms);
                    programAdapter.notifyDataSetChanged();
                }
                if (pageLoader != null) {
                    pageLoader.touchPage(channels);
                }
            }
        }
    };

    /**
     * The next-program map feeds filterChannels, so keyword filtering only sees programs after
     * this call.
     */
    private void setPrograms( List<EpgChannelPrograms> programLists ) {

        programAdapter.setNextPrograms(programLists);

        filterChannels();
        programAdapter.setChannelOrder(visibleIndexes);
        channelAdapter.setChannelIndexes(visibleIndexes);
        programHeaderAdapter.notifyDataSetChanged();
        channelAdapter.notifyDataSetChanged();
        programAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean accepts3(String screenTitle) {
        ((MainView)activity).setTitle(screenTitle);

        return false;
    }
}
