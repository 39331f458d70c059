/*
 * Builds the home screen's content cards in one background task. It restores the persisted
 * HomeCache (or seeds a new one), then queries the TV service step by step for edito, now, tonight
 * and, depending on offer type, live, VOD, replay and my-video cards, and finally persists the
 * cache. Each step writes into the shared HomeCache, records in `loaded` whether the UI should be
 * notified, and publishes its LoadStep. onLoadStep then pushes the edito list or the merged card
 * list to the callback on the UI thread. Only one load can run at a time: load throws while
 * loadTask is set, and loadTask is cleared on finish or cancel.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.AppSettings;
import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.model.BaseContentWrapper;
import com.welvelia.android.tv.root.data.model.ContentType;
import com.welvelia.android.tv.root.data.source.ContentLoader;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.util.executor.Executors2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeContentLoader implements ContentLoader {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(HomeContentLoader.class);

    // Custom types //

    private class LiveState {
        SFREpgProgram program;
        List<BaseContentWrapper> items;
    }

    /**
     * Steps are published in declaration order. START and END trigger nothing, CACHE_LOADED and
     * EDITO have dedicated callback handling, and every other step sends the merged card list.
     */
    private enum LoadStep {
        START,
        CACHE_LOADED,
        EDITO,
        NOW,
        TONIGHT,
        ZIVE,
        VOD,
        REPLAY,
        MY_VOD,
        END;
    }

    /**
     * Stored and restored through SettingsStore. Each list holds one home section; null means that
     * section has not been built yet or is disabled for the offer.
     */
    public static class HomeCache implements Serializable {
        List<Edito> editoItems;
        List<BaseContentWrapper> nowItems;
        /**
         * Millisecond time of the last tonight build; the default 0 is not today, so the first run
         * counts as stale.
         */
        long lastRefresh;
        List<BaseContentWrapper> tonightItems;
        List<BaseContentWrapper> liveItems;
        List<BaseContentWrapper> vodItems;
        List<BaseContentWrapper> replayItems;
        List<BaseContentWrapper> myVodItems;
        String channelName;
        /**
         * EPG id of the live program when the now cards were last built; -1 means they never were,
         * which forces a refresh.
         */
        int cacheVersion = -1;
    }


    // used SFR services //
    private final TvService repository;

    // Application
    private final SFRTvApplication application;

    // local cache
    private HomeCache cache;

    // loading task
    private AsyncTask<Void, LoadStep, Boolean> loadTask = null;

    // Default VOD item if content not loaded
    private final VodNCItem defaultItem;

    /**
     * defaultItem is the fallback card for buildVodClubItems when the NC VOD lookup fails.
     */
    public HomeContentLoader(SFRTvApplication app) {
        super();
        this.application = app;
        this.repository = application.getServiceProvider().getTvService();
        // Init default NC VOD item if not loaded from persistence or server
        defaultItem = VodNCItem.newBuilder()
                .setTitle(application.getResources().getString(R.string.tv_menu_vod_by_nc))
                .setImageInfo(SFRImageInfo.builder().setUri("http://images.example/supervod/shop/mosaic/ESTFRA0001.png").build())
                .build();
    }

    /**
     * Throws ContentLoadException while a previous load is still held, so callers must wait for it
     * or call cancel first.
     */
    @Override
    public void load(final ContentCount count, final SingleContentType type, final ContentCallback callback)
    throws ContentLoadException {

        if (this.loadTask != null) {
            throw new ContentLoadException();
        }

        this.loadTask = new AsyncTask<Void, LoadStep, Boolean>() {

            // After loadCache this refers to the same object as the outer cache field, so every
            // step's write is visible in memory immediately, even before saveCache.
            HomeCache homeCache;
            long startTime = 0;

            // Each step's flag is put before its publishProgress so that onLoadStep can find it; a
            // missing key is read as false.
            Map<LoadStep, Boolean> loaded = new HashMap<>();

            @Override
            protected Boolean doInBackground(final Void... params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onLoadFinished(result);
            }

            @Override
            protected void onProgressUpdate(LoadStep[] values) {
                onLoadStep(values);
            }

            protected Boolean loadInBackground(final Void... params) {
                startTime = DateUtils.now();
                publishProgress(LoadStep.START);

                // Loads home cache
                loadCache();
                // Always true, so the callback gets the cached edito and card lists before any
                // network call returns.
                loaded.put(LoadStep.CACHE_LOADED, true);
                publishProgress(LoadStep.CACHE_LOADED);

                AppSettings settings = application.getServiceProvider().getChannelService().getDefaultChannelPage();
                // check if channel package changed
                boolean accountChanged = false;
                if (settings != null) {
                    String channelName = settings.getOfferId();
                    // Set only when both the stored and the new offer ids are known and differ
                    // ignoring case. On a first run the stored name is null, so this stays false,
                    // but the new name is saved for the next load.
                    accountChanged = (channelName != null) && (homeCache.channelName != null) && (!homeCache.channelName.equalsIgnoreCase(channelName));
                    homeCache.channelName = channelName;
                }

                // check tuner type to load content items //
                boolean live = true;
                boolean vod = true;
                boolean replay = true;
                boolean myVod = true;
                // For MOBILE_SRR the four later sections are skipped and their cached lists
                // cleared, so getAllContents leaves them out.
                switch (application.getServiceProvider().getOfferType()) {
                    case MOBILE_SRR:
                        live = false;
                        vod = false;
                        replay = false;
                        myVod = false;
                        homeCache.liveItems = null;
                        homeCache.vodItems = null;
                        homeCache.replayItems = null;
                        homeCache.myVodItems = null;
                        break;
                    default:
                        break;
                }


                // Now building home content items  //

                // Loads EDITO content by calling the dedicated API
                List<Edito> editos = fetchContents(count);
                // A null result (service error) keeps the cached edito list, and the false flag
                // stops the callback from being re-notified.
                if (editos != null) {
                    homeCache.editoItems = editos;
                }
                loaded.put(LoadStep.EDITO, editos != null);
                publishProgress(LoadStep.EDITO);

                // Returning false here skips saveCache, so the persisted copy is not updated even
                // though earlier steps have already changed the in-memory cache.
                if (isCancelled()) {
                    return false;
                }


                // Loads Live service, Current live program
                LiveState lives = buildLiveEntry(type);
                // Checking if refresh is needed
                boolean liveUpdated = accountChanged || isRefreshNeeded(homeCache.cacheVersion, homeCache.nowItems, lives.program);
                homeCache.nowItems = pickList(LoadStep.NOW, homeCache.nowItems, lives.items);
                if (lives.program != null) {
                    // A null program leaves the stored version unchanged.
                    homeCache.cacheVersion = lives.program.getEpgId();
                }
                loaded.put(LoadStep.NOW, liveUpdated);
                publishProgress(LoadStep.NOW);

                if (isCancelled()) {
                    return false;
                }


                // Loads Guide service / Tonight content
                boolean guideUpdated = accountChanged || isStale(homeCache.lastRefresh);
                homeCache.tonightItems = pickList(LoadStep.TONIGHT, homeCache.tonightItems, buildGuideItems(type));
                homeCache.lastRefresh = DateUtils.now();
                loaded.put(LoadStep.TONIGHT, guideUpdated);
                publishProgress(LoadStep.TONIGHT);


                // Loads Neo service
                if (live) {
                    if (isCancelled()) {
                        return false;
                    }
                    // The live, VOD, replay and my-video steps report an update only on an account
                    // change or the first fill of their list. Later refreshes change the cache
                    // silently until another step triggers a callback.
                    boolean zive = accountChanged || homeCache.liveItems == null;
                    homeCache.liveItems = pickList(LoadStep.ZIVE, homeCache.liveItems, buildNeoItems(type));
                    loaded.put(LoadStep.ZIVE, zive);
                    publishProgress(LoadStep.ZIVE);
                }

                // Loads VODCLub service
                if (vod) {
                    if (isCancelled()) {
                        return false;
                    }
                    boolean vodClub = accountChanged || homeCache.vodItems == null;
                    homeCache.vodItems = pickList(LoadStep.VOD, homeCache.vodItems, buildVodClubItems(type));
                    loaded.put(LoadStep.VOD, vodClub);
                    publishProgress(LoadStep.VOD);
                }

                // Loads Replay service
                if (replay) {
                    if (isCancelled()) {
                        return false;
                    }
                    boolean replayUpdated = accountChanged || homeCache.replayItems == null;
                    homeCache.replayItems = pickList(LoadStep.REPLAY, homeCache.replayItems, buildReplayItems(type));
                    loaded.put(LoadStep.REPLAY, replayUpdated);
                    publishProgress(LoadStep.REPLAY);
                }

                // Loads Content service
                if (myVod) {
                    if (isCancelled()) {
                        return false;
                    }
                    boolean replayUpdated = accountChanged || (homeCache.myVodItems == null);
                    homeCache.myVodItems = pickList(LoadStep.MY_VOD, homeCache.myVodItems, buildMyVideoItems(type));
                    loaded.put(LoadStep.MY_VOD, replayUpdated);
                    publishProgress(LoadStep.MY_VOD);
                }

                // Now saving local cache
                saveCache();

                // END does nothing in onLoadStep but marks the last progress event.
                publishProgress(LoadStep.END);
                return true;
            }

            // Returns true when the cache was never versioned, when the live program id differs
            // from the stored one, or when any cached EPG card has already ended. For example,
            // version 42, live id 42 and a cached program ending at 10:00 checked at 10:05 gives
            // true.
            private boolean isRefreshNeeded(int cacheVersion, List<BaseContentWrapper> items, SFREpgProgram epgProgram) {
                boolean updated = false;
                if (cacheVersion == -1) {
                    updated = true;
                } else if ((epgProgram != null) && (epgProgram.getEpgId() != cacheVersion)) {
                    updated = true;
                }

                // check now encapsulated programs
                if (items != null) {
                    for (BaseContentWrapper wrapper : items) {
                        if ((wrapper.getContent() instanceof SFREpgProgram)
                                && (((SFREpgProgram) wrapper.getContent()).getEndDateMs() < DateUtils.now())) {
                            updated = true;
                        }
                    }
                }
                return updated;
            }

            // Stale means the last refresh was on a different day than today; a value of 0 is
            // always stale.
            private boolean isStale(long lasUpdate) {
                Date current = new Date(lasUpdate);
                return !DateUtils.isToday(current);
            }

            // Returns list2 when list1 is null or empty, or when at least one list2 entry has
            // content; otherwise it returns list1. For example, list1 [A] and list2 [card with
            // null content] keeps [A]; an empty or null list2 also keeps [A]; an empty list1 with
            // a null list2 returns null.
            private List<BaseContentWrapper> pickList(final LoadStep step, List<BaseContentWrapper> list1, List<BaseContentWrapper> list2) {

                boolean cache;

                if ((list1 == null) || (list1.size() <= 0)) {
                    cache = false;
                } else {
                    Iterator<BaseContentWrapper> iterator = list1.iterator();
                    while (iterator.hasNext() && (iterator.next().getContent() == null)) {
                    }
                    cache = true;
                }
                // A non empty cache is replaced as soon as one service entry has content
                if (cache && (list2 != null) && (list2.size() > 0)) {
                    for (BaseContentWrapper wrapper : list2) {
                        if (wrapper.getContent() != null) {
                            cache = false;
                            break;
                        }
                    }
                }
                return !cache ? list2 : list1;
            }

            // Runs on the UI thread. Each publishProgress sends one step, so only values[0] is
            // read, and nothing is delivered after cancellation.
            protected void onLoadStep(LoadStep... values) {
                if (isCancelled()) {
                    return;
                }
                if ((values == null) || (values.length <= 0)) {
                    return;
                }

                final LoadStep step = values[0];
                Boolean updated = loaded.get(step);
                updated = updated != null ? updated : false;

                switch (step) {
                    case START:
                        // Loading started //
                        break;
                    // The cache step sends both the edito list and the full card list so that the
                    // screen can draw from cache at once.
                    case CACHE_LOADED:
                        if ((updated) && (callback != null)) {
                            callback.onContentsLoaded(homeCache.editoItems);
                            callback.onContentsReceived(getAllContents());
                        }
                        break;
                    case EDITO:
                        if ((updated) && (callback != null)) {
                            callback.onContentsLoaded(homeCache.editoItems);
                        }
                        break;
                    case END:
                        // Loading finished //
                        break;
                    // NOW through MY_VOD each send the full merged list of every section, not only
                    // the section that changed.
                    default:
                        // user feed back to update UI
                        if ((updated) && (callback != null)) {
                            callback.onContentsReceived(getAllContents());
                        }
                        break;
                }

            }

            // Clearing loadTask allows the next load. AsyncTask does not call onPostExecute after
            // a cancel, which is why cancel() clears the field itself.
            protected void onLoadFinished(Boolean result) {
                loadTask = null;
            }

            // The cache is read from SettingsStore only when none is held in memory. If restoring
            // throws, a new cache is seeded with edito entries from getChannelsByPage, one page
            // for ONE_CONTENT or any other count and three for THREE_CONTENT.
            private void loadCache() {
                if (cache == null) {
                    try {
                        cache = SettingsStore.getTvNewsCache(application);
                    } catch (Exception e) {
                        cache = new HomeCache();
                        // First init Edito entries depending on home zone tiles count
                        switch (count) {
                            case ONE_CONTENT:
                                cache.editoItems = repository.getChannelsByPage(1);
                                break;
                            case THREE_CONTENT:
                                cache.editoItems = repository.getChannelsByPage(3);
                                break;
                            default:
                                cache.editoItems = repository.getChannelsByPage(1);
                                break;
                        }
                    }
                }

                // Using in memory cache
                this.homeCache = cache;
            }

            private void saveCache() {
                cache = this.homeCache;
                SettingsStore.setTvNewsCache(application, cache);
            }

            // Builds a new list each call in a fixed order (now, tonight, live, VOD, replay, my
            // videos) and skips null or empty sections.
            private List<BaseContentWrapper> getAllContents() {
                List<BaseContentWrapper> contents = new ArrayList<>();

                if ((homeCache.nowItems != null )&& (homeCache.nowItems.size() > 0)) {
                    contents.addAll(homeCache.nowItems);
                }
                if ((homeCache.tonightItems != null )&& (homeCache.tonightItems.size() > 0)) {
                    contents.addAll(homeCache.tonightItems);
                }
                if ((homeCache.liveItems != null )&& (homeCache.liveItems.size() > 0)) {
                    contents.addAll(homeCache.liveItems);
                }
                if ((homeCache.vodItems != null )&& (homeCache.vodItems.size() > 0)) {
                    contents.addAll(homeCache.vodItems);
                }
                if ((homeCache.replayItems != null )&& (homeCache.replayItems.size() > 0)) {
                    contents.addAll(homeCache.replayItems);
                }
                if ((homeCache.myVodItems != null )&& (homeCache.myVodItems.size() > 0)) {
                    contents.addAll(homeCache.myVodItems);
                }

                return contents;
            }
        };

        // Executing loader on global defaultExecutor
        loadTask.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void cancel() {
        // cancel(true) interrupts the worker, and loadInBackground stops at its next isCancelled
        // check. Nulling the field lets a new load start at once, while the old task may still be
        // finishing its current call.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    // Generic calls to call proper repository services and handle errors //

    protected List<Edito> fetchContents(ContentCount count) {
        long startTime = DateUtils.now();

        // A ServiceException leaves the result null, which load treats as "keep the cached edito
        // list". ONE_CONTENT and unknown counts ask for 1 program, THREE_CONTENT asks for 3.
        List<Edito> contents = null;
        try {
            switch (count) {
                case ONE_CONTENT:
                    contents = repository.getPrograms(1);
                    break;
                case THREE_CONTENT:
                    contents = repository.getPrograms(3);
                    break;
                default:
                    contents = repository.getPrograms(1);
                    break;
            }
        } catch (ServiceException se) {
        }

        return contents;
    }

    /**
     * Always returns exactly one live card, even when the program lookup fails and the program is
     * null. The card type depends on the offer type: LIVE, LIVE_BY_SFR, or LIVE_BY_NC for any
     * other offer.
     */
    protected LiveState buildLiveEntry(SingleContentType type) {
        long startTime = DateUtils.now();

        LiveState state = new LiveState();
        state.items = new ArrayList<>();
        try {
            state.program = repository.getCurrentProgram();
        } catch (ServiceException se) {
        }

        // Now check box type
        switch (application.getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case DEFAULT_MB:
                state.items.add(new BaseContentWrapper.EpgLiveWrapper(ContentType.LIVE, state.program));
                break;
            case BOX_ADSL_MB:
                state.items.add(new BaseContentWrapper.EpgLiveWrapper(ContentType.LIVE_BY_SFR, state.program));
                break;
            default:
                state.items.add(new BaseContentWrapper.EpgLiveWrapper(ContentType.LIVE_BY_NC, state.program));
                break;
        }

        return state;
    }

    /**
     * Always returns exactly one guide card. It tries the NC guide item for the offer category and
     * the tablet or mobile format, then the next EPG program, then an empty EPG card.
     */
    protected List<BaseContentWrapper> buildGuideItems(SingleContentType type) {
        long startTime = DateUtils.now();

        List<BaseContentWrapper> contents = new ArrayList<>();
        // First check NC guide content
        String service = SystemBarPadding.isTablet(application) ? application.getString(R.string.tabletFormat) :
                application.getString(R.string.mobileFormat);

        // Offers not listed in the switch keep the "NC" category.
        String category = "NC";

        switch (application.getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_ADSL_MB:
                category = "SFR";
                break;
            case MOBILE_SRR:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
            case MOBILE_SFR:
                category = "SFRMobile";
                break;
            case BOX_FTTB_RED_FIBRE_SFR:
                category = "RED";
                break;
            default:
                break;
        }

        // Try to find guide NC
        try {
            VodNCItem item = repository.getVodNcItem(category, service);
            if (item != null) {
                contents.add(new BaseContentWrapper.VodNcItemWrapper(ContentType.GUIDE, item));
            }
        } catch (ServiceException se) {
        }

        if (contents.size() == 0) {
            // Now getting first content to match with EPG
            try {
                SFREpgProgram program = repository.getNextProgram();
                contents.add(new BaseContentWrapper.EpgWrapper(ContentType.GUIDE, program));
            } catch (ServiceException se) {
            }

            // Builds empty Guide card
            if (contents.size() == 0) {
                contents.add(new BaseContentWrapper.EpgWrapper(ContentType.GUIDE, null));
            }
        }

        return contents;
    }

    /**
     * Returns one NEO card: the first item of the favorite VOD category, or an empty card when
     * that category is empty or the lookup fails.
     */
    protected List<BaseContentWrapper> buildNeoItems(SingleContentType type) {
        long startTime = DateUtils.now();

        List<BaseContentWrapper> contents = new ArrayList<>();
        try {
            List<SFRVodItem> items = repository.getVodItems(application.getServiceProvider().getVodCatalogService().getFavoriteCategory(), 1);
            if ((items != null) && (items.size() > 0)) {
                SFRVodItem item = items.get(0);
                contents.add(new BaseContentWrapper.VodWrapper(ContentType.NEO, item));
            }
        } catch (ServiceException se) {

        }
        if (contents.size() == 0) {
            contents.add(new BaseContentWrapper.VodWrapper(ContentType.NEO, null));
        }

        return contents;
    }

    /**
     * Unlike the other builders, this can return an empty list when no replay category is found;
     * pickList then keeps the cached replay cards. The card type depends on the offer, with
     * REPLAY_BY_NC for any offer not listed.
     */
    protected List<BaseContentWrapper> buildReplayItems(SingleContentType type) {
        long startTime = DateUtils.now();

        List<BaseContentWrapper> contents = new ArrayList<>();
        SFRReplayCategory category = null;

        try {
            List<SFRReplayCategory> replays = repository.getReplayCategories(1);
            if ((replays != null) && (replays.size() > 0)) {
                category = replays.get(0);
            }
        } catch (ServiceException se) {

        }

        if (category != null) {

            switch (application.getServiceProvider().getOfferType()) {
                case BOX_ADSL:
                case BOX_2P_SFR:
                case BOX_2P_STARBUCK_SFR:
                case DEFAULT_MB:
                    contents.add( new BaseContentWrapper.ReplayCategoryWrapper(ContentType.REPLAY, category));
                    break;
                case BOX_ADSL_MB:
                    contents.add( new BaseContentWrapper.ReplayCategoryWrapper(ContentType.REPLAY_BY_SFR, category));
                    break;
                case MOBILE_SRR:
                case BOX_FTTB_SFR:
                case BOX_FTTB_NUMERICABLE:
                case BOX_FTTB_RED_FIBRE_SFR:
                case BOX_FTTB_MB:
                case MOBILE_SFR:
                case DEFAULT:
                default:
                    contents.add(new BaseContentWrapper.ReplayCategoryWrapper(ContentType.REPLAY_BY_NC, category));
                    break;
            }
        }

        return contents;
    }

    /**
     * Box offers get the first item of the current VOD category, or an empty VIDEO_CLUB card when
     * there is none or the lookup fails. Other offers get the NC VOD item, or defaultItem when the
     * service throws.
     */
    protected List<BaseContentWrapper> buildVodClubItems(SingleContentType type) {
        long startTime = DateUtils.now();

        List<BaseContentWrapper> contents = new ArrayList<>();

        // Check box type to load content
        switch (application.getServiceProvider().getOfferType()) {
            case BOX_ADSL:
            case BOX_2P_SFR:
            case BOX_2P_STARBUCK_SFR:
                try {
                    List<SFRVodItem> vod = repository.getVodItems(application.getServiceProvider().getVodCatalogService().getCurrentCategory(), 1);
                    if ((vod != null) && (vod.size() > 0)) {
                        SFRVodItem item = vod.get(0);
                        contents.add(new BaseContentWrapper.VodWrapper(ContentType.VIDEO_CLUB, item));
                    } else {
                        contents.add(new BaseContentWrapper.VodWrapper(ContentType.VIDEO_CLUB, null));
                    }
                } catch (ServiceException se) {
                    contents.add(new BaseContentWrapper.VodWrapper(ContentType.VIDEO_CLUB, null));
                }
                break;
            default:
                try {
                    VodNCItem item = repository.getVodNcItemByCategory((VodNCCategory)null);
                    contents.add(new BaseContentWrapper.VodNcWrapper(ContentType.VIDEO_CLUB_NC, item));
                } catch (ServiceException se) {
                    contents.add(new BaseContentWrapper.VodNcWrapper(ContentType.VIDEO_CLUB_NC, defaultItem));
                }
                break;
        }

        return contents;
    }

    /**
     * Returns one MY_VIDEOS card; it is empty only when the content lookup throws.
     */
    protected List<BaseContentWrapper> buildMyVideoItems(SingleContentType type) {
        long startTime = DateUtils.now();

        List<BaseContentWrapper> contents = new ArrayList<>();

        try {
            SFRContent content = repository.getContent(application.getServiceProvider().getOfferType());
            contents.add(new BaseContentWrapper.StreamContentWrapper(ContentType.MY_VIDEOS, content));
        } catch (ServiceException se) {
        }

        if (contents.size() == 0) {
            contents.add(new BaseContentWrapper.StreamContentWrapper(ContentType.MY_VIDEOS, null));
        }

        return contents;
    }

}
