/*
 * Serves the VOD catalogue: fixed top-level categories are built in memory with localized titles,
 * and listing and item queries go through a VodNcCacheDatabase helper, with load calls tried first
 * and refresh calls used where those come back empty. Playback details, favourites, search and
 * home tiles go through static VodNCRepository calls keyed by the id of the account's FIXE offer.
 * Home-tile results are kept for one hour in an in-memory CachedItems. Changing the filter wipes
 * stored items and categories inside one helper transaction.
 */
package com.welvelia.android.tv.vodnc.provider;

import android.text.TextUtils;

import com.welvelia.android.tv.vodnc.R;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.userdata.ProfileUserData;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodNcCategoryService;
import com.welvelia.android.tv.service.VodNcItemService.VodNcException;
import com.welvelia.android.tv.vod.VodNCRepository;
import com.welvelia.android.tv.vod.VodUrls;
import com.welvelia.android.tv.vodnc.cache.VodNcCacheDatabase;

import java.util.List;

public class VodNcRepository implements VodNcCategoryService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodNcRepository.class);

    private final AppContext config;

    private AccountService2 dataSource;

    private AppEventListenerRegistry authenticator;

    private VodNcCacheDatabase helper;

    /**
     * Each construction overwrites the static VodNcGlobals fields, so the last repository built
     * decides what they hold; the helper is created after the fields are set and receives this
     * repository.
     */
    public VodNcRepository(AppContext config, AppEventListenerRegistry auth, AccountService2 ds) {
        this.config = config;
        this.dataSource = ds;
        this.authenticator = auth;
        VodNcGlobals.clientConfig = config.getAccountProfile();
        VodNcGlobals.userConfig = config.getAssetInfo();
        config.getApplication();
        helper = new VodNcCacheDatabase(this, config, dataSource);
    }

    /**
     * clearCache replaces this holder rather than clearing it; a cachedAt of zero marks it empty.
     */
    private CachedItems cache = new CachedItems();

    @Override
    public VodNCCategory getRootCategory() {
        // Its category type "root" is what listSubCategories checks to pass false to the helper.
        return VodNCCategory.newBuilder()
                .setId("root_vodnc")
                .setCategoryType("root")
                .setCategoryId("root")
                .setParentId("")
                .setTitle(getLocalizedString(R.string.vodnc_category_root))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.fromName("portrait"))
                .setPass(false)
                .setSubscribed(false)
                .setCategoryOrder(0)
                .build();
    }

    @Override
    public VodNCCategory getCurrentCategory() {
        // Its parent id "root_vodnc" matches the root category's id, and getDefaultCategory
        // searches this category's children.
        return VodNCCategory.newBuilder()
                .setId("root_vodnc#4")
                .setCategoryId("0")
                .setCategoryType("tvodShops")
                .setParentId("root_vodnc")
                .setTitle(getLocalizedString(R.string.vodnc_category_vod_shop))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.PORTRAIT)
                .setCategoryOrder(4)
                .setPass(false)
                .setSubscribed(false)
                .build();
    }

    @Override
    public VodNCCategory getPopularCategory() {
        return VodNCCategory.newBuilder()
                .setId(VodUrls.estParentId)
                .setCategoryType("cart")
                .setCategoryId("")
                .setParentId("")
                .setTitle(getLocalizedString(R.string.vodnc_category_est_shop))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.fromName("portrait"))
                .setPass(false)
                .setSubscribed(false)
                .setCategoryOrder(0)
                .build();
    }

    @Override
    public VodNCCategory getRecentCategory() {
        return VodNCCategory.newBuilder()
                .setId(VodUrls.tvodParentId)
                .setCategoryType("rent")
                .setCategoryId("")
                .setParentId("")
                .setTitle(getLocalizedString(R.string.vodnc_category_rentals_tvod))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.fromName("portrait"))
                .setPass(false)
                .setSubscribed(false)
                .setCategoryOrder(0)
                .build();
    }

    @Override
    public VodNCCategory getTopCategory() {
        return VodNCCategory.newBuilder()
                .setId(VodUrls.svodPassParentId)
                .setCategoryType("pass")
                .setCategoryId("")
                .setParentId("")
                .setTitle(getLocalizedString(R.string.vodnc_category_pass_svod))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.fromName("portrait"))
                .setPass(true)
                .setSubscribed(false)
                .setCategoryOrder(0)
                .build();
    }

    @Override
    public VodNCCategory getDefaultCategory() {
        // Tries the helper's load first, and refreshes without a filter only when that gives null
        // or nothing; the first child titled exactly "VIDEOSTORE" is returned.
        try {
            List<VodNCCategory> rootChildren = listSubCategories(getCurrentCategory());

            if (rootChildren == null || rootChildren.size() == 0) {
                rootChildren = listSubCategoriesFiltered(getCurrentCategory(), false);
            }

            for (VodNCCategory category : rootChildren) {
                if (category.getTitle().equals("VIDEOSTORE")) {
                    return category;
                }
            }
        } catch (Exception e) {
        }

        // Reached when no child matches or when any step throws, because every exception is
        // swallowed, so callers must handle null.
        return null;
    }

    @Override
    public VodNCCategory getSearchCategory() {
        return VodNCCategory.newBuilder()
                .setId((String) null)
                .setCategoryType("search")
                .setCategoryId("")
                .setParentId("")
                .setTitle(getLocalizedString(R.string.vodnc_category_search))
                .setImageInfo(SFRImageInfo.builder().setUri("").build())
                .setImageInfo2(SFRImageInfo.builder().setUri("").build())
                .setImageOrientation(VodTypes.Orientation.fromName("portrait"))
                .setPass(false)
                .setSubscribed(false)
                .setCategoryOrder(0)
                .build();
    }

    @Override
    public boolean setFilterEnabled(boolean enabled) {
        // Switching the filter either way empties stored data; checkAvailability decides what is
        // removed.
        return checkAvailability(enabled);
    }

    @Override
    public List<VodNCCategory> listSubCategories(VodNCCategory parent) {
        // Only a parent of type "root" loads with false as the last argument; every other parent
        // passes true.
        if (parent.getCategoryType().equals(getRootCategory().getCategoryType()))
            return helper.loadCategories(config, authenticator, dataSource, parent, false);
        else
            return helper.loadCategories(config, authenticator, dataSource, parent, true);
    }

    @Override
    public List<VodNCItem> listItemsByCategory(VodNCCategory category) {
        // Reads through the helper's getItemsByCategory; the filtered variant below calls
        // refreshItems instead.
        return helper.getItemsByCategory(category, true);
    }

    @Override
    public List<SFRContent> listContents() throws ServiceException {
        List<SFRContent> ret = helper.loadContents(config, authenticator, dataSource, getTopCategory(), true);

        // A non-empty load is returned as it is; only an empty one triggers a refresh of the top
        // category's contents.
        if (ret.size() <= 0) {
            ret = helper.refreshContents(config, authenticator, dataSource, getTopCategory(), true);
        }

        return ret;
    }

    @Override
    public List<VodNCCategory> listSubCategoriesFiltered(VodNCCategory category, boolean filter) throws VodNcException {
        DateUtils.now();

        // Always takes the helper's refresh path, never the load path used by listSubCategories.
        List<VodNCCategory> ret = helper.refreshCategories(config, authenticator, dataSource, category, filter);

        DateUtils.now();

        return ret;
    }

    @Override
    public List<VodNCItem> listItemsByCategoryFiltered(VodNCCategory category, boolean filter) throws VodNcException {
        DateUtils.now();

        List<VodNCItem> ret = helper.refreshItems(authenticator, dataSource, category, filter);

        DateUtils.now();

        return ret;
    }

    @Override
    public VodNCItem getItemForPlayback(VodNCItem item, boolean episode) throws VodNcException {
        // A null item is rejected before any lookup.
        if (item == null)
            throw new VodNcException(VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);

        // If the remote lookup throws VodNcException, item still holds the argument, so the
        // fallback works from the caller's item.
        try {
            item = VodNCRepository.getItemDetails(getFixeProductId(), getFixeProductLabel(), config, authenticator,
                    item, episode);
        } catch (VodNcException e) {
            // The episode fallback needs a real id: both null and the literal string "null" skip
            // it, and the input item is returned unchanged.
            if (item.getId() != null && !item.getId().equals("null"))
                item = helper.getItemWithEpisodes(item);
        }

        return item;
    }

    public VodNCItem fetchItemDetail(VodNCItem item) throws VodNcException {
        if (item == null)
            throw new VodNcException(VodNcException.VodNcErrorCode.NO_VOD_NC_CONTENT);

        return helper.enrichItem(item);
    }

    @Override
    public SFRContent getContentForItem(VodNCItem item) throws ServiceException {
        // Same as fetchItemDetail, so a null item throws VodNcException with NO_VOD_NC_CONTENT.
        return fetchItemDetail(item);
    }

    @Override
    public List<SFRContent> listOtherContents() throws VodNcException {
        return VodNCRepository.getFavoriteContents(getFixeProductId(), config, authenticator);
    }

    @Override
    public boolean setItemFavorite(VodNCItem item, boolean favorite) {
        // A null item changes nothing and returns false.
        if (item != null) {
            if (favorite) {
                // Both directions are keyed by the FIXE offer id and the item id; the result is
                // whatever the VodNCRepository call returns.
                return VodNCRepository.addFavorite(config, authenticator, getFixeProductId(), item.getId());

            } else {
                return VodNCRepository.removeFavorite(config, authenticator, getFixeProductId(), item.getId());
            }
        }

        return false;
    }

    @Override
    public boolean isCategoryFavorite(VodNCCategory category) {
        return TextUtils.equals(category.getCategoryId(), VodUrls.categoryId2);
    }

    @Override
    public boolean isCategoryRecent(VodNCCategory category) {
        return TextUtils.equals(category.getCategoryId(), VodUrls.categoryId1);
    }

    @Override
    public boolean isCategoryTop(VodNCCategory category) {
        return TextUtils.equals(category.getCategoryType(), VodUrls.recommendationKey);
    }

    @Override
    public boolean isCategorySearch(VodNCCategory category) {
        // True for the category built by getPopularCategory, whose id is VodUrls.estParentId.
        return TextUtils.equals(category.getId(), VodUrls.estParentId);
    }

    @Override
    public boolean isCategoryHidden(VodNCCategory category) {
        // True for the category built by getRecentCategory, whose id is VodUrls.tvodParentId.
        return TextUtils.equals(category.getId(), VodUrls.tvodParentId);
    }

    @Override
    public List<VodNCItem> searchItems(String keywords) throws VodNcException {
        return VodNCRepository.searchVod(config, authenticator, getFixeProductId(), keywords);
    }

    @Override
    public List<VodNCItem> searchItemsIn(String name, String description) throws VodNcException {
        List<VodNCItem> ret;

        // Fetches again when nothing is cached, when the name differs ignoring case, or when the
        // entry is an hour (3,600,000 ms) old or more; description is not part of the key.
        // Example: after caching "Kids" at t, a call with "kids" at t+59 minutes returns the
        // cached list, and one at t+60 minutes fetches again.
        if (cache.cachedKey == null || !cache.cachedKey.equalsIgnoreCase(name) || cache.cachedAt <= 0
                || DateUtils.now() - cache.cachedAt >= 60 * 60 * 1000) {
            ret = VodNCRepository.getHomeTiles(config, authenticator, name, description, getFixeProductId());

            // Null or empty results are not cached, so the next call with the same name fetches
            // again.
            if (ret != null && ret.size() > 0) {
                cache.cachedAt = DateUtils.now();
                cache.cachedKey = name;
                cache.cachedItems = ret;
            }
        } else {
            ret = cache.cachedItems;
        }

        return ret;
    }

    @Override
    public List<String> listTitles(String s, int i) throws VodNcException {
        return helper.searchTitles(s, i);
    }

    private boolean checkAvailability(Boolean availabilityFilterEnabled) {
        // Returns true only if every delete returns true, since the results are combined with &=.
        // The enabled case removes all items and the other case only items without content;
        // categories are always removed, and the commit runs whatever the results.
        helper.beginTransaction();

        boolean ret = true;

        if (availabilityFilterEnabled)
            ret &= helper.deleteAllItems();
        else
            ret &= helper.deleteItemsWithoutContent();

        ret &= helper.deleteAllCategories();

        helper.commitTransaction();

        return ret;
    }

    private String getFixeProductId() {
        // Looks up the FIXE offer on every call instead of storing the id.
        return ProfileUserData.ProfileUserDataHelper.getNcIdOf(dataSource.findOffer(ServiceInfo2.Kind.FIXE));
    }

    private String getFixeProductLabel() {
        return ProfileUserData.ProfileUserDataHelper.getBestProfileTokenOf(dataSource.findOffer(ServiceInfo2.Kind.FIXE));
    }

    private String getLocalizedString(int stringId) {
        return config.getApplication().getString(stringId);
    }

    /**
     * Non-static inner holder used only by searchItemsIn and clearCache; all three fields start
     * empty.
     */
    private class CachedItems {
        long cachedAt = 0;
        String cachedKey = null;
        List<VodNCItem> cachedItems = null;
    }

    @Override
    public void clearCache(boolean withItems) {
        // A fresh holder drops the home-tile cache; stored items are deleted only when withItems
        // is true, and categories are left in place.
        cache = new CachedItems();
        if (withItems) {
            helper.deleteAllItems();
        }
    }
}
