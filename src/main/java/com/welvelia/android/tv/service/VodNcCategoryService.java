package com.welvelia.android.tv.service;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;

import java.util.List;

/**
 * Categories are identifiers to browse among items of a catalog.
 */
public interface VodNcCategoryService extends VodNcItemService {

    /*-*-----------------------------------------------------------------------------------------*-*/
    /*-*-- CATEGORY PARAMETRES                                                                    --*-*/
    /*-*-----------------------------------------------------------------------------------------*-*/

    /**
     * Enable the filter
     *
     * @param enabled
     * @return
     */
    boolean setFilterEnabled(boolean enabled);

    /*-*-----------------------------------------------------------------------------------------*-*/
    /*-*-- MANAGER CATEGORY OF ITEM AND ITEM OF CATEGORY                                            --*-*/
    /*-*-----------------------------------------------------------------------------------------*-*/

    /**
     * Return the root category
     *
     * @return
     */
    VodNCCategory getRootCategory();

    VodNCCategory getDefaultCategory();

    boolean isCategoryFavorite(VodNCCategory category);

    boolean isCategoryTop(VodNCCategory category);

    boolean isCategoryRecent(VodNCCategory category);

    boolean isCategoryHidden(VodNCCategory category);

    boolean isCategorySearch(VodNCCategory category);

    VodNCCategory getTopCategory();

    VodNCCategory getRecentCategory();

    VodNCCategory getPopularCategory();

    VodNCCategory getSearchCategory();

    /**
     * Get the current category 
     *
     * @return the current category 
     */
    VodNCCategory getCurrentCategory();

    /**
     * Get the sub categories of this category
     *
     * @param category the category
     * @return the sub categories
     */
    List<VodNCCategory> listSubCategories(VodNCCategory category);

    /**
     * The filtered variant may throw VodNcException, which the unfiltered listSubCategories does
     * not declare.
     */
    List<VodNCCategory> listSubCategoriesFiltered(VodNCCategory category, boolean filterLockDate) throws VodNcException;

    /**
     * Get all the VodItems belonging to this category
     *
     * @param category the category 
     * @return Items that belong to the category provided 
     */
    List<VodNCItem> listItemsByCategory(VodNCCategory category);

    /**
     * As with subcategories, only the filtered listing declares VodNcException.
     */
    List<VodNCItem> listItemsByCategoryFiltered(VodNCCategory category, boolean filterLockDate) throws VodNcException;

    /**
     * Search the items in the categories
     * @param text The search term
     *
     * @throws ServiceException
     */
    List<VodNCItem> searchItems(String text) throws ServiceException;

    /**
     * This narrows the search to categoryId and declares only VodNcException, while searchItems
     * declares the broader ServiceException.
     */
    List<VodNCItem> searchItemsIn(String text, String categoryId) throws VodNcException;

    /**
     * List contents
     * @throws ServiceException
     */
    List<SFRContent> listContents() throws ServiceException;


    /*-*-----------------------------------------------------------------------------------------*-*/
    /*-*-- MANAGER ITEM                                                                            --*-*/
    /*-*-----------------------------------------------------------------------------------------*-*/

    /**
     * Set favorite with VodItem
     *
     * @param item Item VOD
     * @param isFavorite true if the vodItem is favorite
     * @throws ServiceException
     */
    boolean setItemFavorite(VodNCItem item, boolean isFavorite) throws ServiceException;


    /*-----------------------------------------------------------------------------------*/
    /*-- Content: generate the content for a media                                      --*/
    /*-----------------------------------------------------------------------------------*/

    /**
     * Look for the content for this media item.
     *
     * @param item the item
     * @return a reference to SFRContent
     * @throws ServiceException
     */
    SFRContent getContentForItem(VodNCItem item) throws ServiceException;

    /**
     * Forget the cached search results and, when withItems is set, the items stored in the cache database.
     */
    void clearCache(boolean withItems);

    /**
     * Declares VodNcException, unlike listContents and listOtherContents, which declare
     * ServiceException.
     */
    List<String> listTitles(String categoryId, int maxItem) throws VodNcException;

    List<SFRContent> listOtherContents() throws ServiceException;
}
