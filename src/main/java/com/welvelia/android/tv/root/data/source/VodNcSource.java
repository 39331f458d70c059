/*
 * Declares VOD NC operations on categories and items; every one of the five returns the AsyncTask
 * carrying out the request, and results come back through a callback pairing a result method with
 * an empty or status one.
 */
package com.welvelia.android.tv.root.data.source;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;

import java.util.List;

/**
 * VOD NC data source
 */
public interface VodNcSource {

    AsyncTask loadCategories(VodNCCategory category, VodNcCategoryCallback callback);

    AsyncTask loadCategoryItems(VodNCCategory category, VodNcItemListCallback callback);

    AsyncTask setItemFavorite(VodNCItem item, boolean favorite, VodNcItemCallback callback);

    AsyncTask searchItems(String query, VodNcItemListCallback callback);

    AsyncTask performItemAction(VodNCItem item, VodNcItemActionCallback callback);

    interface VodNcCategoryCallback {
        void onCategories(List<VodNCCategory> result);
        void onVodNcCategoriesEmpty();
    }

    /**
     * Favorite changes answer with the item and a favorite flag through onFavorite, alongside a
     * plain boolean through onSuccess.
     */
    interface VodNcItemCallback {
        void onFavorite(VodNCItem item, boolean favorite);
        void onSuccess(boolean success);
    }

    interface VodNcItemActionCallback {
        void onItem(VodNCItem item);
        void onItemEmpty();
    }

    interface VodNcItemListCallback {
        void onItems(List<VodNCItem> result);
        void onVodNcItemsEmpty();
    }
}
