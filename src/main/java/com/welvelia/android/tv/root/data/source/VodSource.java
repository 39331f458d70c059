/*
 * Declares VOD catalogue, detail and ordering calls, all void and each answered through a callback
 * interface below: lists through content or category callbacks with an empty path, item details
 * through item callbacks, and purchase flows through VodOrderCallback.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

/**
 * VOD data source
 */
public interface VodSource {

    /**
     * Load VOD category items
     *
     * @param category category
     * @param callback result callback
     */
    void loadCategoryItems(VodCategory category, VodItemCallback callback);

    /**
     * Load vod categories for a vod section
     *
     * @param vodSection vod Section (category)
     * @param listCallback callback
     */
    void loadCategories(VodCategory vodSection, VodCategoryListCallback listCallback);

    /**
     * Uses VodContentListCallbackWithCount instead of VodContentListCallback; loadCategoryContents
     * is the variant taking the plain callback.
     */
    void loadCategoryContent(VodCategory category, VodContentListCallbackWithCount contentListCallbackWithCount);

    void loadItemDetails(String vodContentId, VodTypes.Provider provider, VodItemErrorCallback vodCallback);

    /**
     * orderItem and cancelOrder take a PurchaseReceipt with the item, while updateOrder takes only
     * the item; all three report through VodOrderCallback.
     */
    void orderItem(SFRVodItem vodContent, PurchaseReceipt receipt, VodOrderCallback vodOrderCallback);

    void subscribe(VodContentListCallback callback);

    void updateOrder(SFRVodItem vodItem, VodOrderCallback vodOrderCallback);

    void loadVodItem(SFRVodItem vodItem, VodItemErrorCallback vodItemErrorCallback);

    void cancelOrder(SFRVodItem vodItem, PurchaseReceipt receipt, VodOrderCallback vodOrderCallback);

    void loadContents(VodContentListCallback contentListCallback);

    void loadProviderItems(String category, VodTypes.Provider provider, VodContentListCallback contentListCallback);

    void unsubscribe(VodContentListCallback contentListCallback);

    void loadItemsFor(String contentType, VodTypes.Provider groupId, VodContentListCallback contentListCallback);

    void loadCategoryContents(VodCategory category, VodContentListCallback contentListCallback);

    interface VodItemCallback {
        void onItem(SFRVodItem vodItem);
        void onError(ServiceException e);
    }

    interface VodCategoryListCallback {
        void onCategories(List<VodCategory> result);
        void onVodCategoriesEmpty();
    }

    /**
     * One callback serves the whole order flow, with receipts, streams, an order result carrying
     * code, label and url, and failures.
     */
    interface VodOrderCallback {
        void onReceipt(SFRVodItem item, PurchaseReceipt receipt);
        void onStreams(SFRVodItem item, List<SFRStream> streamList);
        void onOrderResult(PurchaseReceipt receipt, boolean result, String code, String label, String url);
        void onError(VodOrderAction action, Exception cause);

        /**
         * Tags which order step failed when onError is called, so one handler can tell them apart.
         */
        enum VodOrderAction {
            PRE_ORDER, CANCEL_ORDER, ADD_COUPON, REMOVE_COUPON, PREPARE_ORDER
        }
    }

    /**
     * Unlike VodItemCallback, errors here are any Exception rather than ServiceException.
     */
    interface VodItemErrorCallback {
        void onItem(SFRVodItem vodItem);
        void onError(Exception e);
    }

    interface VodContentListCallback {
        void onContents(List<SFRContent> contentList);
        void onContentsEmpty();
    }

    /**
     * onContents has the same signature as in VodContentListCallback, so a class implementing both
     * shares one onContents method while the differently named empty methods stay separate.
     */
    interface VodContentListCallbackWithCount {
        void onContents(List<SFRContent> contentList);
        void onCountedContentsEmpty();
    }

}
