/*
 * Serves the video-on-demand catalog to the app by combining remote calls made through
 * VodWebService, a local VodDatabase and freshness and version markers kept in CatalogCache.
 * Remote calls report their results through VodListener callbacks, and most of them feed the
 * shared itemListener, which collects categories and items in two fixed arrays and writes them to
 * the database in one transaction per batch. A map of rental states, keyed by a category's parent
 * id, decides whether later calls use the fixed or the mobile access kind. Whenever that kind
 * changes, the web service cache is cleared. Stream helpers at the end pick a playable asset and
 * an adaptive stream for it.
 */
package com.welvelia.android.tv.vod.data;

import android.text.TextUtils;

import com.welvelia.android.tv.model.common.EventLogger;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodAsset;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodSelection;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.pims.PimsServicesHolder;
import com.welvelia.android.tv.R;
import com.welvelia.android.tv.pims.client.PimsClient;
import com.welvelia.android.tv.pims.client.PimsException;
import com.welvelia.android.tv.vod.cache.VodDatabase;
import com.welvelia.android.tv.vod.cache2.CatalogCache;
import com.welvelia.android.tv.vod.cache2.VodStoreInfo;
import com.welvelia.android.tv.vod.listener.VodListener;
import com.welvelia.android.tv.vod.parse.VodWebService;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Implements the Catalog Service and other entry points towards cache and databases.
 *
 */
public class VodCatalogRepository implements VodService {

    /**
     * Used by selectStream to report stream attributes that differ from the expected values.
     */
    private static final Logger LOG = LoggerFactory.getLogger(VodCatalogRepository.class);

    /**
     * Which of HSS or HLS is preferred when an asset offers both.
     */
    private static StreamPriority streamPriority = StreamPriority.SS_FIRST;

    /**
     * Account lookups used to learn whether the user has a fixed offer, a mobile offer or both;
     * most remote calls below also receive it.
     */
    private AccountService2 accounts;
    /**
     * Passed through to every VodWebService call and to the PimsClient.
     */
    private AppEventListenerRegistry settings;
    /**
     * Supplies the application context for strings and the database, the stream info copied into
     * PimsServicesHolder, and the key for every CatalogCache lookup.
     */
    private AppContext session;

    /**
     * Local store that receives the buffered categories and items and answers the cached queries.
     */
    private VodDatabase database;

    /**
     * Asked after order calls whether feedback should be sent, and asked for the mobile
     * subscription status in getErrorMessages.
     */
    private PimsClient drmManager;
    /**
     * Access kind of the most recent call routed through updateAccessType. It stays null until the
     * first such call, and each later change clears the web service cache.
     */
    private ServiceInfo2.Kind lastAccessType;

    /**
     * Searches only the local database by title and makes no network call.
     */
    @Override
    public List getIds(String title) throws ServiceException {
        return queryIds(title);
    }

    /**
     * Order of preference that selectStream uses when an asset has both an SS stream and an HLS
     * stream.
     */
    private enum StreamPriority {
        SS_FIRST,
        HLS_FIRST
    }

    /**
     * Monitor shared by getVodStatus and hasVodContent, so a status read cannot interleave with a
     * catalog refresh running on another thread.
     */
    private Object lock = new Object();

    /**
     * One flag shared by every provider. markRefreshPending sets it, and only clearState clears
     * it.
     */
    public boolean refreshPending = false;
    /** buffers catalog callbacks and writes them to the database in batches */
    private VodListener itemListener = new VodListener() {
        // Stores the category in the next free slot. When the count reaches 400, flushCategories
        // writes the whole batch and resets the count, so the index stays between 0 and 399.
        @Override
        public void onCatalogItem(VodCategory category) {
            synchronized (categoryBuffer) {
                categoryBuffer[categoryCount] = category;
                categoryCount++;
                if (categoryCount == CATEGORY_BUFFER_SIZE) {
                    flushCategories();
                }
            }
        }

        // Same batching as for categories, with its own 400-slot array. Items still in the buffer
        // reach the database only when it fills or when a caller runs flushItems.
        @Override
        public void onVodItem(SFRVodItem item) {
            synchronized (itemBuffer) {
                itemBuffer[itemCount] = item;
                itemCount++;
                if (itemCount == ITEM_BUFFER_SIZE) {
                    flushItems();
                }
            }
        }
    };

    /**
     * Maximum number of categories held before a forced write. It is also the length of the
     * category array.
     */
    private final static int CATEGORY_BUFFER_SIZE = 400;
    /**
     * Slots from 0 to categoryCount - 1 hold categories that have not been written yet. Slots past
     * that count are null after a flush.
     */
    private final VodCategory[] categoryBuffer = new VodCategory[CATEGORY_BUFFER_SIZE];
    private int categoryCount = 0;

    /**
     * Maximum number of items held before a forced write.
     */
    private final static int ITEM_BUFFER_SIZE = 400;
    /**
     * Holds items that have not been written yet, up to itemCount.
     */
    private final SFRVodItem[] itemBuffer = new SFRVodItem[ITEM_BUFFER_SIZE];
    private int itemCount = 0;

    /**
     * Publishes the session's stream info in the static PimsServicesHolder.services. The category
     * getters and checks below read their ids from it, so this constructor must run before any of
     * them.
     */
    public VodCatalogRepository(AppEventListenerRegistry settings, AppContext session,
                                AccountService2 accounts) {
        this.settings = settings;
        this.session = session;
        this.accounts = accounts;

        PimsServicesHolder.services = session.getStreamInfo();

        database = new VodDatabase(session.getApplication());
        drmManager = new PimsClient(session, settings, accounts);
    }

    /**
     * Resolves a string resource through the application held by the session.
     */
    private String getLocalizedString(int aStringId) {
        return session.getApplication().getString(aStringId);
    }

    /**
     * Builds a new category each time with a fixed id, order 0, room for up to 10000 items, the
     * SFR provider and no parent id.
     */
    @Override
    public VodCategory getCurrentCategory() {
        return VodCategory.newBuilder().withId("00000")
                .withTitle(getLocalizedString(R.string.vod_category_club_video))
                .withLast(false)
                .withPack(false)
                .withOrder(0)
                .withMaxItems(10000)
                .withCatalog(VodTypes.Provider.SFR)
                .build();
    }

    /**
     * Category for the CANALPLAY provider. Its parent id is the key under which getRentalVodItem
     * records the rental state, and getAccessTypeOrThrow reads that key back for this provider.
     */
    @Override
    public VodCategory getRootCategory() {
        return VodCategory.newBuilder()
                .withId(PimsServicesHolder.services.infinityCatalogId)
                .withTitle(getLocalizedString(R.string.vod_category_canalplay))
                .withLast(false)
                .withPack(false)
                .withParentId(PimsServicesHolder.services.infinityStoreId)
                .withCatalog(VodTypes.Provider.CANALPLAY)
                .build();
    }

    /**
     * Category for the ZIVE provider, built like getRootCategory from the neo ids.
     * resolveAccessType uses it to learn the rental state for ZIVE.
     */
    @Override
    public VodCategory getFavoriteCategory() {
        return VodCategory.newBuilder()
                .withId(PimsServicesHolder.services.neoCatalogId)
                .withTitle(getLocalizedString(R.string.vod_category_zive))
                .withLast(false)
                .withPack(false)
                .withParentId(PimsServicesHolder.services.neoStoreId)
                .withCatalog(VodTypes.Provider.ZIVE)
                .build();
    }

    /**
     * SFR category built from the main ids. getCategoryByKey and getCategoryByName fall back to it
     * for SFR.
     */
    @Override
    public VodCategory getRecentCategory() {
        return VodCategory.newBuilder()
                .withId(PimsServicesHolder.services.mainCatalogId)
                .withTitle(getLocalizedString(R.string.vod_category_pass_cinema))
                .withLast(false)
                .withPack(false)
                .withParentId(PimsServicesHolder.services.mainStoreId)
                .withCatalog(VodTypes.Provider.SFR)
                .build();
    }

    /**
     * Second SFR category, built from the extra ids. It is returned for SFR only when the given
     * key or name matches it.
     */
    @Override
    public VodCategory getPurchasedCategory() {
        return VodCategory.newBuilder()
                .withId(PimsServicesHolder.services.extraCatalogId)
                .withTitle(getLocalizedString(R.string.vod_category_pass_kids))
                .withLast(false)
                .withPack(false)
                .withParentId(PimsServicesHolder.services.extraStoreId)
                .withCatalog(VodTypes.Provider.SFR)
                .build();
    }

    /**
     * The only category built here with the pack flag set to true. getSubCategories drops its id
     * from every database listing.
     */
    @Override
    public VodCategory getDefaultCategory() {
        return VodCategory.newBuilder()
                .withId(PimsServicesHolder.services.pack3VodCategoryId)
                .withTitle(getLocalizedString(R.string.vod_category_pack_3_vod))
                .withLast(false)
                .withPack(true)
                .withParentId(PimsServicesHolder.services.pack3VodParentId)
                .withCatalog(VodTypes.Provider.SFR)
                .build();
    }

    /**
     * A null category gives false. Otherwise the result is true only when the category id equals
     * the pack3 category id.
     */
    @Override
    public boolean isPassCategory(VodCategory cat) {
        return cat != null && TextUtils.equals(cat.getId(), PimsServicesHolder.services.pack3VodCategoryId);
    }

    /**
     * Compares the item id with the pack3 parent id. A null item gives false.
     */
    @Override
    public boolean isRented(SFRVodItem vodItem) {
        return vodItem != null && TextUtils.equals(vodItem.getId(), PimsServicesHolder.services.pack3VodParentId);
    }

    /**
     * Returns the pack3 parent id held by PimsServicesHolder.services.
     */
    @Override
    public String getUserId() {
        return PimsServicesHolder.services.pack3VodParentId;
    }

    /**
     * Maps a provider and a store key to one of the built-in categories. A null provider throws
     * NullPointerException at the switch.
     */
    @Override
    public VodCategory getCategoryByKey(VodTypes.Provider catalog, String storeKey) {

        VodCategory m;

        switch (catalog) {

            case SFR:
                // For SFR, only a key equal to the purchased category's parent id selects that
                // category. A null or empty key, or any other key, gives getRecentCategory.
                if (TextUtils.isEmpty(storeKey) || !storeKey.equals(getPurchasedCategory().getParentId())) {
                    m = getRecentCategory();
                } else {
                    // sub category
                    m = getPurchasedCategory();
                }
                break;

            // The default label shares the ZIVE branch, so any provider without its own case maps
            // to the favorite category.
            default:
            case ZIVE:
                m = getFavoriteCategory();
                break;

            case CANALPLAY:
                m = getRootCategory();
                break;
        }

        return m;
    }


    /**
     * Works like getCategoryByKey, except that for SFR it compares the name with the purchased
     * category's id instead of its parent id.
     */
    @Override
    public VodCategory getCategoryByName(VodTypes.Provider catalog, String storeName) {

        VodCategory m;

        switch (catalog) {

            case SFR:

                if (TextUtils.isEmpty(storeName) || !storeName.equals(getPurchasedCategory().getId())) {
                    m = getRecentCategory();
                } else {
                    // sub category
                    m = getPurchasedCategory();
                }
                break;

            default:
            case ZIVE:
                m = getFavoriteCategory();
                break;

            case CANALPLAY:
                m = getRootCategory();
                break;
        }

        return m;

    }
    /**
     * Reports UP_TO_DATE or OUT_OF_DATE from CatalogCache freshness together with the last update
     * date. It holds the lock so it does not run in the middle of hasVodContent.
     */
    @Override
    public VodStatus getVodStatus(VodTypes.Provider aCatalog) {

        synchronized (lock)
        {
            VodStatus status = new VodStatus();
            if (CatalogCache.isFresh(session, aCatalog) == true) {
                status.setState(VodStatus.VodState.UP_TO_DATE);
            } else {
                status.setState(VodStatus.VodState.OUT_OF_DATE);
            }
            status.setLastUpdateDate(CatalogCache.getDate(session, aCatalog));
            return status;
        }
    }

    /**
     * Resets every layer in turn: web service memory and rental states, then the database tables,
     * then the CatalogCache markers for every provider and for espots. Clearing the rental states
     * makes the next resolveAccessType fetch the rentals again.
     */
    @Override
    public void clearState() {
        // memory
        VodWebService.clearCache();
        resetRentalStates();

        // database
        database.beginTransaction();
        // The non-short-circuit & makes both clear calls run even when the first one returns
        // false.
        boolean dbClean = database.clearCategories() & database.clearItems();
        database.commitTransaction();

        // catalog state
        for (VodTypes.Provider provider : VodTypes.Provider.values()) {
            CatalogCache.clearCatalog(session, provider);
        }
        CatalogCache.clearEspots(session.getApplication());

        refreshPending = false;
    }

    /**
     * Refreshes one provider's catalog when CatalogCache says it is stale. It returns true only
     * when the remote fetch succeeded. It returns false when the catalog was still fresh or when
     * the fetch threw.
     */
    @Override
    public boolean hasVodContent(VodTypes.Provider aCatalog)
    {
        synchronized (lock)
        {
            boolean hasChanged = false;

            if (CatalogCache.isFresh(session, aCatalog) == false)
            {
                try
                {
                    String storedVersion = CatalogCache.getVersion(session, aCatalog);

                    // The stored version is sent with the request. Categories arrive through
                    // itemListener and may already be partly flushed in batches of 400, and the
                    // next line writes the rest.
                    String newVersion = VodWebService.getCatalog(settings, session, itemListener, aCatalog, storedVersion);
                    flushCategories();

                    // Removes the stored items for this provider, by enum name, after every
                    // successful fetch, whatever version comes back.
                    database.deleteItemsByStore(aCatalog.name());

                    // Marks the catalog fresh only on success. After a failure the date is left
                    // unchanged, so the next call tries the fetch again.
                    CatalogCache.refreshDate(session, aCatalog);
                    hasChanged = true;

                    // A version change is handled only when the new version is non-empty. For
                    // example, stored "v1" and returned "v1" skips this block but still returns
                    // true. A null version enters the block but stores nothing and deletes
                    // nothing.
                    if ((newVersion == null) || !TextUtils.equals(newVersion, storedVersion))
                    {
                        if (!TextUtils.isEmpty(newVersion))
                        {
                            CatalogCache.setVersion(session, aCatalog, newVersion);

                            // new version stored: drop outdated categories
                            database.deleteExpiredCategories(aCatalog, DateUtils.fiveAmToday());
                        }
                    }
                }
                catch (ServiceException exception)
                {
                    // fetch failed: drop old categories
                    database.deleteCategoriesOlderThan(aCatalog, DateUtils.fiveAmToday());
                }
            }

            return hasChanged;
        }
    }


    /**
     * Ignores its argument and returns the single shared flag.
     */
    @Override
    public boolean isRefreshPending(VodTypes.Provider storeName)
    {
        return refreshPending;
    }

    /**
     * Sets the shared flag for every provider at once. Only clearState turns it off.
     */
    @Override
    public void markRefreshPending(VodTypes.Provider storeName)
    {
        refreshPending = true;
    }

    /**
     * Fetches the pack item for the category's parent id, records which access kind holds a new
     * rental under that parent id, and returns the chosen pack. The fixed offer is tried first. A
     * returned id that differs from the parent id throws noVodContent.
     */
    @Override
    public SFRVodItem getRentalVodItem(VodCategory category) throws ServiceException {
        Boolean newFixRental = null;
        SFRVodItem fixPack = null;
        if (accounts.findOffer(ServiceInfo2.Kind.FIXE) != null) {
            // Routed through updateAccessType with FIXE, so this call can clear the web service
            // cache when the previous access kind was MOBILE.
            fixPack = VodWebService.getProductItem(settings, session, accounts, updateAccessType(ServiceInfo2.Kind.FIXE), category.getParentId(), category.getCatalog());
            if (!fixPack.getId().equals(category.getParentId())) {
                throw new VodException(VodException.VodErrorType.noVodContent);
            }
            newFixRental = fixPack.isNew();
        }

        Boolean newMobileRental = null;
        SFRVodItem mobilePack = null;
        // The mobile lookup runs only when the fixed pack is absent or not new, only for CANALPLAY
        // or ZIVE, and only when a mobile offer exists.
        if ((newFixRental == null) || newFixRental == false) {
            Subscription mobile = accounts.findOffer(ServiceInfo2.Kind.MOBILE);
            if (((category.getCatalog() == VodTypes.Provider.CANALPLAY) || (category.getCatalog() == VodTypes.Provider.ZIVE)) && (mobile != null)) {
                mobilePack = VodWebService.getProductItem(settings, session, accounts, updateAccessType(ServiceInfo2.Kind.MOBILE), category.getParentId(), category.getCatalog());
                if (!mobilePack.getId().equals(category.getParentId())) {
                    throw new VodException(VodException.VodErrorType.noVodContent);
                }
                newMobileRental = mobilePack.isNew();
            }
        }

        // Result order: a new fixed pack gives FIX_RENTED, then a new mobile pack gives
        // MOBILE_RENTED. Anything else records NONE_RENTED and returns the fixed pack, the mobile
        // pack, or a last fetch with a null access kind that does not go through updateAccessType.
        SFRVodItem result;
        if ((newFixRental != null) && newFixRental == true) {
            setRentalState(category.getParentId(), RentalState.FIX_RENTED);
            result = fixPack;
        } else {
            if ((newMobileRental != null) && newMobileRental == true) {
                setRentalState(category.getParentId(), RentalState.MOBILE_RENTED);
                result = mobilePack;
            } else {
                setRentalState(category.getParentId(), RentalState.NONE_RENTED);
                if (fixPack != null) {
                    result = fixPack;
                } else {
                    if (mobilePack != null) {
                        result = mobilePack;
                    } else {
                        result = VodWebService.getProductItem(settings, session, accounts, null, category.getParentId(), category.getCatalog());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the child categories of the given category from the database only, drops the pack3
     * category, and sorts the rest by ascending order value. A null database answer gives an empty
     * list.
     */
    @Override
    public List<VodCategory> getSubCategories(final VodCategory category) throws ServiceException {
        List<VodCategory> result = new ArrayList<VodCategory>();

        // here we fetch the contents of the database
        List<VodCategory> categories = database.getCategories(category);
        if (categories != null)
        {
            for (VodCategory aCategory : categories) {
                if (!TextUtils.equals(aCategory.getId(), PimsServicesHolder.services.pack3VodCategoryId)) {
                    result.add(aCategory);
                }
            }
        }

        Collections.sort(result, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareOrder((VodCategory) o1, (VodCategory) o2);
            }

            public int compareOrder(VodCategory h1, VodCategory h2) {
                // Subtracting the orders sorts them ascending. For example, orders 5 and 2 give 3,
                // so the category with order 2 comes first.
                return h1.getOrder() - h2.getOrder();
            }
        });

        return result;
    }

    /**
     * Returns the items of one category, taken from the database when the espot marker is fresh
     * and the cache is non-empty, and fetched remotely otherwise. A null category or an empty id
     * returns an empty list without any lookup.
     */
    @Override
    public List<SFRContent> getContentsOfCategory(final VodCategory category) throws ServiceException {
        DateUtils.now();

        // answer
        final List<SFRContent> result = new ArrayList<SFRContent>();

        // sanity check
        if ((category == null) || TextUtils.isEmpty(category.getId())) {
            return result;
        }

        // query DB
        List<SFRContent> cached = database.queryItems(true, category.getId(), false);

        // conditions to attempt a remote call
        if (!CatalogCache.isEspotFresh(session, category.getId()) || cached == null || cached.isEmpty()) {

            // collects the items fetched for this category
            VodListener subscriber = new VodListener() {

                @Override
                public void onCatalogItem(VodCategory aCategory) {
                    // ignore
                }

                // Each fetched item goes both into the answer and into the shared buffer that
                // flushItems writes below.
                @Override
                public void onVodItem(SFRVodItem item) {
                    result.add(item);
                    itemListener.onVodItem(item);
                }
            };

            try {
                // the page size depends on the category flag
                if (category.isLast()) {
                    VodWebService.getEspots(settings, session, category.getId(), 2000, subscriber, category.getCatalog());
                } else {
                    VodWebService.getEspots(settings, session, category.getId(), 32, subscriber, category.getCatalog());
                }

                // The category's stored rows are deleted before the buffered items are written, so
                // the rows written by flushItems remain after this step.
                database.deleteItemsByType(true, category.getId());
                flushItems();

                // flag the category as loaded
                CatalogCache.markEspot(session, category.getId());

            } catch (ServiceException exception) {
                // use cached
                result.addAll(database.queryItems(true, category.getId(), true));
            }
        } else {
            result.addAll(cached);
        }

        return result;
    }

    /**
     * Always asks with the FIXE kind, whatever offers the user holds. Items are buffered for the
     * database but not flushed here.
     */
    @Override
    public List<SFRContent> getFreeContents() throws ServiceException {
        final List<SFRContent> result = new ArrayList<SFRContent>();

        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory category) {
                // ignore
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                result.add(item);
                itemListener.onVodItem(item);
            }
        };

        VodWebService.getLocations(settings, session, accounts, ServiceInfo2.Kind.FIXE, true, subscriber);
        return result;
    }

    /**
     * Queries the fixed offer and then the mobile offer, each only when the account has it. Items
     * whose equals matches an entry already in the list are skipped, so an item returned by both
     * appears once, in the place of its first arrival.
     */
    @Override
    public List<SFRContent> getRecentContents() throws ServiceException {
        final List<SFRContent> result = new ArrayList();

        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory category) {
                // ignore
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                if (!result.contains(item)) {
                    result.add(item);
                }
                itemListener.onVodItem(item);
            }
        };

        Subscription fix = accounts.findOffer(ServiceInfo2.Kind.FIXE);
        Subscription mobile = accounts.findOffer(ServiceInfo2.Kind.MOBILE);

        if (fix != null) {
            VodWebService.getOffers(settings, session, accounts, ServiceInfo2.Kind.FIXE, true, subscriber);
        }
        if (mobile != null) {
            VodWebService.getOffers(settings, session, accounts, ServiceInfo2.Kind.MOBILE, true, subscriber);
        }

        return result;
    }

    /**
     * Runs a remote title search whose results are neither buffered nor stored. The store name is
     * resolved only for a non-null catalog.
     */
    @Override
    public List<SFRContent> getContents(String query, VodTypes.Provider catalog) throws ServiceException {
        String store = null;
        if (catalog != null) {
            store = VodStoreInfo.getStoreName(catalog);
        }
        final List<SFRContent> result = new ArrayList<>();
        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory category) {
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                result.add(item);
            }
        };

        // catalog.name() is evaluated inside the try block, so a null catalog ends in the same
        // wsError exception. Any failure, including a ServiceException from the search, is
        // replaced by that exception.
        try {
            VodWebService.searchVod(settings, session, query, store, catalog.name(), subscriber);
        } catch (Exception ex) {
            throw new VodException(VodException.VodErrorType.wsError);
        }

        return result;
    }

    /**
     * Same flow as getContents, but sends the raw content type through searchVodRaw. Its results
     * are not stored either.
     */
    @Override
    public List<SFRContent> getContentsByType(String contentType, VodTypes.Provider catalog) throws ServiceException {
        String store = null;
        if (catalog != null) {
            store = VodStoreInfo.getStoreName(catalog);
        }
        final List<SFRContent> result = new ArrayList<>();
        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory category) {
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                result.add(item);
            }
        };

        try {
            VodWebService.searchVodRaw(settings, session, contentType, store, catalog.name(), subscriber);
        } catch (Exception ex) {
            throw new VodException(VodException.VodErrorType.wsError);
        }

        return result;
    }

    /**
     * Returns a section's items sorted by ascending rank. It uses the database rows when there are
     * any and otherwise fetches the products, which are also stored.
     */
    @Override
    public List<SFRContent> getContentsOfSection(final VodCategory category) throws ServiceException {
        Comparator rankCompare = new Comparator() {
            public int compare(Object o1, Object o2) {
                // Casts each element to SFRVodItem, so every entry of the list being sorted has to
                // be an SFRVodItem.
                return compareRank((SFRVodItem) o1, (SFRVodItem) o2);
            }

            public int compareRank(SFRVodItem v1, SFRVodItem v2) {
                return v1.getRank() - v2.getRank();
            }
        };

        List<SFRContent> result = database.queryItems(false, category.getId(), true);
        if (result == null || result.isEmpty()) {

            final List<SFRContent> products = new ArrayList<>();
            VodListener localizationListener = new VodListener() {

                @Override
                public void onCatalogItem(VodCategory cat) {
                    // ignore
                }

                @Override
                public void onVodItem(SFRVodItem item) {
                    products.add(item);
                    itemListener.onVodItem(item);
                }
            };

            // The access kind comes from the rental state of the category's provider, and working
            // it out may itself fetch a rental pack first.
            VodWebService.getProducts(settings, session, accounts, resolveAccessType(category.getCatalog()), category.getId(), category.getCatalog(), localizationListener);
            // Writes the fetched products, together with anything else still buffered, before the
            // list is sorted and returned.
            flushItems();

            Collections.sort(products, rankCompare);
            result = products;
        } else {
            Collections.sort(result, rankCompare);
        }

        return result;
    }

    /**
     * Fetches a fresh copy of the item remotely by its id and catalog and returns it in place of
     * the given one.
     */
    @Override
    public SFRVodItem updateVodItem(SFRVodItem vodItem) throws ServiceException {
        return getVodItem(vodItem.getId(), vodItem.getCatalog());
    }

    /**
     * Fetches the details of one item and returns the first delivered item whose id matches. Every
     * delivered item, matching or not, is buffered and then flushed.
     */
    @Override
    public SFRVodItem getVodItem(final String itemId, VodTypes.Provider catalog) throws ServiceException {
        final List<SFRVodItem> results = new ArrayList<>();

        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory aCategory) {
                // ignore
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                if (TextUtils.equals(itemId, item.getId())) {
                    results.add(item);
                }
                itemListener.onVodItem(item);
            }
        };

        // The empty-id check runs before any network call, so an empty or null id throws at once
        // with an explanatory message.
        if (StringUtils.isEmpty(itemId)) {
            throw new VodException(VodException.VodErrorType.noVodContent, "Bad parameters (no itemId)");
        }

        VodWebService.getProductDetails(settings, session, accounts, resolveAccessType(catalog), itemId, catalog, subscriber);
        flushItems();

        // noVodContent is thrown when no delivered item had the requested id, even if the service
        // delivered other items.
        if (results.isEmpty()) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        return results.get(0);
    }

    /**
     * Collects favorites from the fixed offer and then the mobile offer, each only when the
     * account has it. Unlike getRecentContents it keeps duplicates, so an item in both lists
     * appears twice.
     */
    @Override
    public List<SFRContent> getFavoriteContents() throws ServiceException {
        final List<SFRContent> result = new ArrayList<SFRContent>();

        VodListener subscriber = new VodListener() {

            @Override
            public void onCatalogItem(VodCategory category) {
                // ignore
            }

            @Override
            public void onVodItem(SFRVodItem item) {
                result.add(item);
                itemListener.onVodItem(item);
            }
        };

        Subscription fix = accounts.findOffer(ServiceInfo2.Kind.FIXE);
        Subscription mobile = accounts.findOffer(ServiceInfo2.Kind.MOBILE);

        if (fix != null) {
            VodWebService.getFavorites(settings, session, accounts, ServiceInfo2.Kind.FIXE, null, subscriber);
        }
        if (mobile != null) {
            VodWebService.getFavorites(settings, session, accounts, ServiceInfo2.Kind.MOBILE, null, subscriber);
        }

        return result;
    }

    /**
     * Despite its name, it calls addFavorite for the item on every offer kind the account holds.
     * It returns true for any non-null item, even when neither offer exists and no call is made.
     */
    @Override
    public boolean isDownloadable(SFRVodItem vodItem) throws ServiceException {
        if (vodItem == null) {
            return false;
        }
        Subscription fix = accounts.findOffer(ServiceInfo2.Kind.FIXE);
        Subscription mobile = accounts.findOffer(ServiceInfo2.Kind.MOBILE);
        if (fix != null) {
            VodWebService.addFavorite(settings, session, accounts, ServiceInfo2.Kind.FIXE, vodItem.getId(), vodItem.getCatalog());
        }
        if (mobile != null) {
            VodWebService.addFavorite(settings, session, accounts, ServiceInfo2.Kind.MOBILE, vodItem.getId(), vodItem.getCatalog());
        }

        return true;
    }

    /**
     * Calls removeFavorite for the item on each offer kind the account holds. It returns true for
     * any non-null item and false only for null.
     */
    @Override
    public boolean isRentedOrFree(SFRVodItem vodItem) throws ServiceException {
        if (vodItem == null) {
            return false;
        }
        Subscription fix = accounts.findOffer(ServiceInfo2.Kind.FIXE);
        Subscription mobile = accounts.findOffer(ServiceInfo2.Kind.MOBILE);
        if (fix != null) {
            VodWebService.removeFavorite(settings, session, accounts, ServiceInfo2.Kind.FIXE, vodItem.getId(), vodItem.getCatalog());
        }
        if (mobile != null) {
            VodWebService.removeFavorite(settings, session, accounts, ServiceInfo2.Kind.MOBILE, vodItem.getId(), vodItem.getCatalog());
        }

        return true;
    }

    /**
     * Places an order with the given order id under the access kind resolved for the item's
     * provider. PIMS feedback is sent only when the client says the access kind and provider are
     * eligible.
     */
    @Override
    public PurchaseReceipt getStreamInfoForId(final SFRVodItem vodItem, String orderId) throws ServiceException {
        if (vodItem == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // resolve the access type
        VodTypes.Provider category = vodItem.getCatalog();
        ServiceInfo2.Kind access = resolveAccessType(category);

        PurchaseReceipt result = VodWebService.addOrder(settings, session, accounts, access, orderId, category);

        // notify the PIMS client
        if (drmManager.isPimsEligible(access, category)) {
            // A PimsException from the feedback is swallowed, so the order result is returned even
            // when the feedback fails.
            try {
                drmManager.sendPimsFeedback(access, category);
            } catch (PimsException exception) {
                // ignore at this point
            }
        }
        return result;
    }

    /**
     * Same flow as getStreamInfoForId, but calls reOrder with the item's own id instead of an
     * order id.
     */
    @Override
    public PurchaseReceipt getStreamInfoForItem(final SFRVodItem vodItem) throws ServiceException {
        if (vodItem == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // resolve the access type
        VodTypes.Provider category = vodItem.getCatalog();
        ServiceInfo2.Kind access = resolveAccessType(category);

        PurchaseReceipt result = VodWebService.reOrder(settings, session, accounts, access, vodItem.getId(), category);

        // notify the PIMS client
        if (drmManager.isPimsEligible(access, category)) {
            try {
                drmManager.sendPimsFeedback(access, category);
            } catch (PimsException exception) {
                // ignore at this point
            }
        }
        return result;
    }

    /**
     * Cancels the order named by the receipt id. It needs both the item and the receipt to be
     * non-null, and sends no PIMS feedback.
     */
    @Override
    public PurchaseReceipt getStreamInfo(final SFRVodItem vodItem, PurchaseReceipt info) throws ServiceException {
        if (vodItem == null || info == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // resolve the access type
        VodTypes.Provider category = vodItem.getCatalog();
        ServiceInfo2.Kind access = resolveAccessType(category);

        PurchaseReceipt cancel = VodWebService.cancelOrder(settings, session, accounts, access, info.getId(), vodItem.getCatalog());
        return cancel;
    }

    /**
     * Calls prepareOrder with the receipt id under the resolved access kind and returns the
     * receipt the service gives back.
     */
    @Override
    public PurchaseReceipt refreshStreamInfo(final SFRVodItem vodItem, PurchaseReceipt receipt) throws ServiceException {
        if (vodItem == null || receipt == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // resolve the access type
        VodTypes.Provider category = vodItem.getCatalog();
        ServiceInfo2.Kind access = resolveAccessType(category);

        PurchaseReceipt news = VodWebService.prepareOrder(settings, session, accounts, access, receipt.getId(), vodItem.getCatalog());
        return news;
    }

    /**
     * Requests one stream for the item and receipt under the profile name matching the protocol. A
     * null protocol throws NullPointerException at the switch.
     */
    @Override
    public SFRStream getStream(final SFRVodItem vodItem, PurchaseReceipt receipt, SFRStream.Protocol protocol) throws ServiceException {

        if (vodItem == null || receipt == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // map the protocol to the service's profile name
        String profile;
        switch (protocol) {
            case HLS:
                profile = "hls";
                break;

            case SS:
                profile = "hss";
                break;

            case DASH:
                profile = "dash";
                break;

            // UNKNOWN, and any protocol without its own case, throws unknownStreamingProtocol
            // before any network call.
            default:
            case UNKNOWN:
                throw new VodException(VodException.VodErrorType.unknownStreamingProtocol);
        }


        SFRStream stream = VodWebService.getStream(settings, session, accounts, resolveAccessType(vodItem.getCatalog()), vodItem.getId(), receipt.getId(), profile, vodItem.getCatalog());

        // attach the CSA label through a new builder
        if (!StringUtils.isEmpty(vodItem.getCsaLabel())) {
            // SFRStream.toBuilder creates a new stream with the item's CSA label stored under the
            // otgUrlKey extra. Without a label the stream is returned as received.
            stream = SFRStream.toBuilder(stream).putExtra(SFRStream.StreamParams.otgUrlKey, vodItem.getCsaLabel()).build();
        }

        return stream;
    }

    /**
     * Same as getStream without choosing a protocol. When the item has a CSA label, each stream is
     * rebuilt with that label into a new list that keeps the original order.
     */
    @Override
    public List<SFRStream> getStreams(final SFRVodItem vodItem, PurchaseReceipt info) throws ServiceException {
        if (vodItem == null || info == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        List<SFRStream> streams = VodWebService.getStreams(settings, session, accounts, resolveAccessType(vodItem.getCatalog()), vodItem.getId(), info.getId(), vodItem.getCatalog());

        // attach the CSA label through a new builder
        if (!StringUtils.isEmpty(vodItem.getCsaLabel())) {
            List<SFRStream> melted = new ArrayList<>();
            for (SFRStream builder : streams) {
                melted.add(SFRStream.toBuilder(builder).putExtra(SFRStream.StreamParams.otgUrlKey, vodItem.getCsaLabel()).build());
            }

            streams = melted;
        }

        return streams;
    }

    /**
     * Both checks run before the network call, so an empty id or a null catalog throws
     * noVodContent. The Boolean from startPlay is returned unchanged and may be null.
     */
    @Override
    public Boolean getBooleanFlag(String videoId, VodTypes.Provider catalog) throws ServiceException {
        if (TextUtils.isEmpty(videoId) || (catalog == null)) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        Boolean res = VodWebService.startPlay(settings, session, accounts, resolveAccessType(catalog), videoId, catalog);

        return res;
    }

    /**
     * Mirror of getBooleanFlag that calls stopPlay instead of startPlay.
     */
    @Override
    public Boolean getBooleanFlagByKey(String videoId, VodTypes.Provider catalog) throws ServiceException {
        if (TextUtils.isEmpty(videoId) || (catalog == null)) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        Boolean res = VodWebService.stopPlay(settings, session, accounts, resolveAccessType(catalog), videoId, catalog);

        return res;
    }

    /**
     * Public entry point for the database title search, also used by getIds.
     */
    public ArrayList<String> queryIds(String title) throws ServiceException {
        return database.searchItemTitles(title);
    }

    /**
     * Always asks the PIMS client about the MOBILE kind, whatever offers the account holds. A
     * PimsException gives null instead of a map. A null item throws NullPointerException, because
     * only PimsException is caught.
     */
    @Override
    public Map<SubscriptionState, String> getErrorMessages(SFRVodItem vodItem) throws ServiceException {
        Map<SubscriptionState, String> errors = null;
        try {
            VodTypes.Provider catalog = vodItem.getCatalog();
            errors = drmManager.getSubscriptionStatus(ServiceInfo2.Kind.MOBILE, catalog);
        } catch (PimsException exception) {
        }
        return errors;
    }

    /**
     * Returns the access kind that the other calls would use for this item's provider. Working it
     * out may fetch a rental pack, and a change of kind clears the web service cache.
     */
    @Override
    public ServiceInfo2.Kind getRightsKey(SFRVodItem vodItem) throws ServiceException {
        return resolveAccessType(vodItem.getCatalog());
    }

    /**
     * Synchronized on this repository. It writes every buffered category in one database
     * transaction, nulls each slot and resets the count. When the count is 0 it does nothing.
     */
    private synchronized void flushCategories() {
        if (Thread.currentThread().getName().equals("main")) {
        }

        if (categoryCount > 0) {
            database.beginTransaction();
            for (int i = 0; i < categoryCount; i++) {
                database.saveCategory(categoryBuffer[i]);
                categoryBuffer[i] = null;
            }
            database.commitTransaction();
            categoryCount = 0;
        }
    }

    /**
     * Item counterpart of flushCategories. It calls saveContent for each buffered item inside one
     * transaction, then empties the buffer.
     */
    private synchronized void flushItems() {
        if (Thread.currentThread().getName().equals("main")) {
        }

        if (itemCount > 0) {
            database.beginTransaction();
            for (int i = 0; i < itemCount; i++) {
                database.saveContent(itemBuffer[i]);
                itemBuffer[i] = null;
            }
            database.commitTransaction();
            itemCount = 0;
        }
    }


    /**
     * Thrown by getAccessTypeOrThrow when no rental state is known for a provider.
     * resolveAccessType catches it to fetch the rentals and try again.
     */
    class RentalStateException extends Exception {
        public VodTypes.Provider vodType;

        public RentalStateException(VodTypes.Provider category) {
            vodType = category;
        }
    }

    /**
     * UNDETERMINED is never stored by the calls shown. getRentalState returns it for absent keys,
     * and getRentalVodItem records one of the other three values.
     */
    private enum RentalState {
        UNDETERMINED, FIX_RENTED, MOBILE_RENTED, NONE_RENTED
    }

    /**
     * Rental state per category parent id, written by getRentalVodItem and read for the infinity
     * and neo store ids.
     */
    TreeMap<String, RentalState> rentalStates = new TreeMap<>();

    /**
     * Replaces the map with an empty one instead of clearing it in place.
     */
    private void resetRentalStates() {
        rentalStates = new TreeMap<>();
    }

    /**
     * A null state is ignored. A repeated parent id overwrites the earlier state.
     */
    private void setRentalState(String parentId, RentalState state) {
        if (state != null) {
            rentalStates.put(parentId, state);
        }
    }

    /**
     * Chooses FIXE or MOBILE for a provider. When no state is known yet for CANALPLAY or ZIVE, it
     * fetches the matching rental pack, which records the state, and asks again. For example,
     * CANALPLAY with an empty map throws, then getRentalVodItem(getRootCategory()) stores
     * MOBILE_RENTED and the retry gives MOBILE.
     */
    private ServiceInfo2.Kind resolveAccessType(VodTypes.Provider category) {
        ServiceInfo2.Kind result;

        // mobile or fix ?
        try {
            // A null provider never reaches the switch below, because getAccessTypeOrThrow returns
            // FIXE for null without throwing.
            result = getAccessTypeOrThrow(category);
        } catch (RentalStateException exception) {
            // fetch & retry
            switch (category) {
                case CANALPLAY:
                    try {
                        getRentalVodItem(getRootCategory());
                        result = getAccessTypeOrThrow(category);
                    } catch (ServiceException | RentalStateException ex) {
                        // If the fetch fails or the state is still unknown, the kind falls back to
                        // FIXE.
                        result = ServiceInfo2.Kind.FIXE;
                    }
                    break;

                case ZIVE:
                    try {
                        getRentalVodItem(getFavoriteCategory());
                        result = getAccessTypeOrThrow(category);
                    } catch (ServiceException | RentalStateException ex) {
                        result = ServiceInfo2.Kind.FIXE;
                    }
                    break;

                case SFR:
                default:
                    result = ServiceInfo2.Kind.FIXE;
                    break;
            }
        }

        // Every resolved kind passes through updateAccessType, so switching between FIXE and
        // MOBILE clears the web service cache here.
        return updateAccessType(result);
    }

    /**
     * FIX_RENTED and NONE_RENTED map to FIXE, MOBILE_RENTED maps to MOBILE, and UNDETERMINED
     * throws. SFR, other providers and null always give FIXE.
     */
    private ServiceInfo2.Kind getAccessTypeOrThrow(VodTypes.Provider aCatalog) throws RentalStateException {
        ServiceInfo2.Kind result;
        if (aCatalog != null) {
            switch (aCatalog) {
                case CANALPLAY:
                    RentalState state = getRentalState(PimsServicesHolder.services.infinityStoreId);
                    switch (state) {
                        default:
                            throw new RentalStateException(aCatalog);

                        case FIX_RENTED:
                        case NONE_RENTED:
                            result = ServiceInfo2.Kind.FIXE;
                            break;

                        case MOBILE_RENTED:
                            result = ServiceInfo2.Kind.MOBILE;
                            break;
                    }
                    break;

                case ZIVE:
                    state = getRentalState(PimsServicesHolder.services.neoStoreId);
                    switch (state) {
                        default:
                            throw new RentalStateException(aCatalog);

                        case FIX_RENTED:
                        case NONE_RENTED:
                            result = ServiceInfo2.Kind.FIXE;
                            break;

                        case MOBILE_RENTED:
                            result = ServiceInfo2.Kind.MOBILE;
                            break;
                    }
                    break;

                case SFR:
                default:
                    result = ServiceInfo2.Kind.FIXE;
                    break;
            }
        } else {
            result = ServiceInfo2.Kind.FIXE;
        }
        return result;
    }


    /**
     * The null check comes first because TreeMap with natural ordering throws NullPointerException
     * on get(null). An id missing from the map also gives UNDETERMINED.
     */
    private RentalState getRentalState(String parentId) {
        RentalState result;
        if (parentId == null) {
            result = RentalState.UNDETERMINED;
        } else {
            result = rentalStates.get(parentId);
            if (result == null) {
                result = RentalState.UNDETERMINED;
            }
        }

        return result;
    }

    /**
     * Records the kind and clears the web service cache whenever it differs from the previous one.
     * For example, FIXE then MOBILE clears the cache, while FIXE then FIXE does nothing. The
     * argument is returned unchanged.
     */
    private ServiceInfo2.Kind updateAccessType(ServiceInfo2.Kind access) {
        if (lastAccessType == null) {
            lastAccessType = access;
        } else {
            if (lastAccessType != null && lastAccessType != access) {
                // access type changed: clear the service caches
                VodWebService.clearCache();
                lastAccessType = access;
            }
        }
        return access;
    }

    /**
     * Returns true when at least one offer has a non-null id equal to the item's release year
     * value, or is a PACK offer with a non-null id. Null offers are skipped, and a later offer
     * cannot turn the result back to false.
     */
    @Override
    public boolean canPlay(SFRVodItem vodItem) {
        List<VodAsset> assets = vodItem.getOffers();
        String releaseYear = vodItem.getReleaseYear();

        boolean isPackBought = false;
        for (VodAsset asset : assets) {
            if (asset == null) {
                continue;
            }

            // an asset matching the item's key
            if (asset.getId() != null && TextUtils.equals(asset.getId(), releaseYear)) {
                isPackBought = true;

                // or any pack asset with an id
            } else if (asset.getOfferType() == VodTypes.OfferType.PACK && asset.getId() != null) {
                isPackBought = true;
            }
        }

        return isPackBought;
    }

    /**
     * Picks the first offer whose stream access test passes, among offers whose id equals the
     * release year value or VOD offers with an id. Once one is found, the !hasStreams guards skip
     * every later offer. With a null or empty offer list, or no passing offer, the result holds
     * null and false.
     */
    @Override
    public VodSelection getPlaybackInfo(SFRVodItem vodItem) {
        VodAsset selectedAsset = null;
        boolean hasStreams = false;

        List<VodAsset> assets = vodItem.getOffers();
        String releaseYear = vodItem.getReleaseYear();

        if (assets != null) {

            for (VodAsset asset : assets) {

                if (asset == null) {
                    continue;
                }

                if (asset.getId() != null && TextUtils.equals(asset.getId(), releaseYear) && !hasStreams) {
                    if (selectedAsset == null) {

                        // An offer that matches the release year value but fails the stream test
                        // does not stop the search, so a later VOD offer can still be chosen.
                        hasStreams = hasStreamAccess(session, asset);

                        if (hasStreams) {
                            selectedAsset = asset;
                        }
                    }

                } else if (asset.getOfferType() == VodTypes.OfferType.VOD && asset.getId() != null && !hasStreams) {

                    // test if this asset has playable streams
                    boolean valid = hasStreamAccess(session, asset);
                    if (selectedAsset == null) {
                        if (valid) {
                            hasStreams = valid;
                            selectedAsset = asset;
                        }
                    }
                }
            }
        }

        return new VodSelection(selectedAsset, hasStreams);
    }

    /**
     * Tells whether the asset has a stream with a known protocol that can be played.
     */
    private static boolean hasStreamAccess(AppContext session, VodAsset vodAsset) {
        SFRStream.Protocol otgProtocol = null;
        SFRStream.Protocol reactiveProtocol = null;

        // protocols of the mobile stream and of the selected adaptive stream
        SFRStream streamInfo = findMobileUnknownStream(vodAsset);
        if (streamInfo != null) {
            otgProtocol = streamInfo.getProtocol();
        }
        streamInfo = selectStream(vodAsset);
        if (streamInfo != null) {
            reactiveProtocol = streamInfo.getProtocol();
        }

        // test conditions
        boolean result;
        // An adaptive HSS or HLS stream counts only when CatalogCache.isDrmProtected(session) is true
        // and selectStream found a stream with a known protocol.
        if (CatalogCache.isDrmProtected(session) && (reactiveProtocol != null) && (reactiveProtocol != SFRStream.Protocol.UNKNOWN)) {
            result = true;
        } else if ((otgProtocol != null) && (otgProtocol != SFRStream.Protocol.UNKNOWN)) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Returns the first stream whose canal diffusion extra is "mobile" and whose protocol is
     * UNKNOWN, or null when none matches.
     */
    private static SFRStream findMobileUnknownStream(VodAsset asset) {
        SFRStream result = null;

        for (SFRStream aStream : asset.getStreams()) {
            // first mobile stream with an unknown protocol
            if (TextUtils.equals(aStream.getExtra(SFRStream.StreamParams.canalDiffusionKey), "mobile")
                    && aStream.getProtocol() == SFRStream.Protocol.UNKNOWN) {
                return aStream;
            }
        }

        return result;
    }

    /**
     * Keeps the last HLS stream and the last SS stream found and ignores any other protocol,
     * including DASH. For example, streams HLS a, SS b, HLS c give hls = c and hss = b, so
     * SS_FIRST returns b.
     */
    public static SFRStream selectStream(VodAsset asset) {
        SFRStream hss = null;
        SFRStream hls = null;

        // what streams are inside ?
        for (SFRStream aStream : asset.getStreams()) {
            if ((aStream.getProtocol() == SFRStream.Protocol.HLS) || (aStream.getProtocol() == SFRStream.Protocol.SS)) {

                // store protocols
                if (aStream.getProtocol() == SFRStream.Protocol.HLS) {
                    hls = aStream;
                } else {
                    hss = aStream;
                }

                // Attribute checks only log through EventLogger. A stream whose canal diffusion,
                // DRM type or profile set differs from the expected value is still kept.
                if (!TextUtils.equals(aStream.getExtra(SFRStream.StreamParams.canalDiffusionKey), "abr")) {
                    EventLogger.report(LOG, "Unexpected value for 'canal_diffusion' " + aStream.getExtra(SFRStream.StreamParams.canalDiffusionKey));
                }
                if (aStream.getDrmType() != SFRStream.DrmType.PR_DRM) {
                    EventLogger.report(LOG, "Unexpected value for 'protectionType' " + aStream.getDrmType());
                }
                if (!TextUtils.equals(aStream.getExtra(SFRStream.StreamParams.profileSetKey), "full")) {
                    EventLogger.report(LOG, "Unexpected value for 'profileSet' " + aStream.getExtra(SFRStream.StreamParams.profileSetKey));
                }
            }
        }

        // pick according to the priority
        SFRStream result;
        // The default label shares the SS_FIRST branch. With neither stream present, both orders
        // return null.
        switch (streamPriority) {
            case SS_FIRST:
            default:
                if (hss != null) {
                    result = hss;
                } else if (hls != null) {
                    result = hls;
                } else {
                    result = null;
                }
                break;

            case HLS_FIRST:
                if (hls != null) {
                    result = hls;
                } else if (hss != null) {
                    result = hss;
                } else {
                    result = null;
                }
                break;
        }

        return result;
    }

}
