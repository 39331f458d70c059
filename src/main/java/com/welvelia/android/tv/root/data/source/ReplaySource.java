/*
 * Declares replay-TV loading from category lists down to one item's streams, each request answered
 * through its own callback pairing a result with an empty or ServiceException path.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

/**
 * Data source for replay TV
 */
public interface ReplaySource {

    /**
     * loadCategories and loadItems are the only calls here that also return a Refreshable; every
     * other request reports solely through its callback.
     */
    Refreshable loadCategories(ReplayCategoryListCallback callback);

    void loadCategory(ReplayCategoriesCallback callback);

    void loadSubcategories(SFRReplayCategory category, ReplayCategoriesCallback callback);

    void loadCategoryByName(String categoryName, ReplayCategoryCallback callback);

    Refreshable loadItems(SFRReplayCategory category, ReplayItemsCallback callback);

    void loadItemsByName(String itemName, ReplayItemsCallback callback);

    void loadItem(SFRReplayItem item, ReplayItemCallback callback);

    /**
     * Unlike the other methods, the callback comes before the last argument, the requested stream
     * source type; results pair the item with its StreamGroup.
     */
    void loadStream(SFRReplayItem item, ReplayDetailCallback callback, SFRStream.SourceType sourceType);

    interface ReplayCategoryListCallback {
        void onCategories(List<SFRReplayCategory> itemList);
        void onCategoryListEmpty();
    }

    interface ReplayCategoriesCallback {
        void onCategoriesEmpty();
        void onCategoriesLoaded(List<SFRReplayCategory> itemList);
    }

    interface ReplayCategoryCallback {
        void onCategoryEmpty();
        void onCategory(SFRReplayCategory category);
    }

    interface ReplayItemsCallback {
        /**
         * Carries two flags, refresh and checkData, beside the list; empty results go to
         * onItemsEmpty instead.
         */
        void onItems(List<SFRReplayItem> itemList, boolean refresh, boolean checkData);
        void onItemsEmpty();
    }

    interface ReplayItemCallback {
        void onItem(SFRReplayItem item);
        void onError(ServiceException error);
    }

    interface ReplayDetailCallback {
        void onItem(SFRReplayItem item, StreamGroup streams);
        void onStreamError(ServiceException error);
    }

}
