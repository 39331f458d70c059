/*
 * Supplies VOD catalog data and drives the rent-and-play flow by wrapping blocking calls on the
 * application's VOD catalog service in AsyncTask instances and reporting outcomes to callbacks on
 * the main thread. Most public methods build one anonymous task. Its doInBackground calls the
 * service and stores any ServiceException in the task's own error field, and its onPostExecute
 * picks the error or success callback from that field. The category and item-detail reads first
 * ask for the catalog's status and refresh the catalog when it is out of date. The static
 * preOrderProcess picks an offer and builds a PreOrderResult, which updateOrder hands to a
 * callback and getEntitlementedStream turns into a playable stream.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.StringUtils;
import com.welvelia.android.tv.model.subscription.ServiceInfo2;
import com.welvelia.android.tv.model.vod.PurchaseReceipt;
import com.welvelia.android.tv.model.vod.VodAsset;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vod.VodTypes.OfferType;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.source.VodSource.VodOrderCallback.VodOrderAction;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.VodService;
import com.welvelia.android.tv.service.VodService.SubscriptionState;
import com.welvelia.android.tv.service.VodService.VodException;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of {@link VodSource} interface backed only by {@link VodService}.
 *
 */
public class VodRepository implements VodSource {

    /** Logger. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodRepository.class);

    /**
     * {@link SFRTvApplication} instance.
     */
    private SFRTvApplication app;

    /**
     * Constructor.
     *
     * @param app {@link SFRTvApplication} instance
     */
    public VodRepository(final SFRTvApplication app) {
        // Only the application is kept; every task calls app.getServiceProvider() again when it
        // runs in the background.
        this.app = app;
    }

    @Override
    public void loadCategoryItems(final VodCategory category,
                                final VodItemCallback callback) {

        // The background step fetches the category's rental item and may set a price id on it; all
        // other paths return the item as fetched.
        AsyncTask<Void, String, SFRVodItem> task = new AsyncTask<Void, String, SFRVodItem>() {

            // Written on the worker thread in doInBackground and read on the main thread in
            // onPostExecute, after the background step has finished.
            private ServiceException error;

            @Override
            protected SFRVodItem doInBackground(final Void... voids) {
                SFRVodItem item = null;
                try {
                    // The item is dereferenced right after this call, so the rest of the method
                    // relies on the service returning a non-null item.
                    item = app.getServiceProvider().getVodCatalogService().getRentalVodItem(category);
                    // The subscription lookup runs only when the item's id equals the catalog
                    // service's user id and the item is not flagged new; otherwise the item goes
                    // to the callback untouched.
                    if (item.getId().equals(
                            app.getServiceProvider().getVodCatalogService().getUserId())
                            && !(item.isNew())) {
                        // Without an offer of kind MOBILE on the account, the map lookup is
                        // skipped and the item is returned unchanged.
                        if (app.getServiceProvider().getAccountService().findOffer(ServiceInfo2.Kind.MOBILE) != null) {
                            // Mobile service is present for user
                            // Is user subscribed?
                            Map<SubscriptionState, String> vodOffers = app.getServiceProvider().getVodCatalogService().getErrorMessages(item);
                            // Entries are read in the map's iteration order, and the first entry
                            // whose state is one of the three handled ones ends the loop. For
                            // example, a map holding only SUBSCRIBED_NOT_ACTIVATED mapped to "p1"
                            // sets price id "p1" on the item's purchase info.
                            for (Map.Entry<SubscriptionState, String> vodOffer : vodOffers.entrySet()) {
                                SubscriptionState subscriptionState = vodOffer.getKey();
                                String priceId = vodOffer.getValue();
                                // Entries whose state is none of the three handled ones are passed
                                // over, and the loop moves on to the next entry.
                                if (subscriptionState.equals(SubscriptionState.NOT_SUBSCRIBED)) {
                                    // Not subscribed
                                    return item;
                                } else if (subscriptionState.equals(SubscriptionState.SUBSCRIBED_AND_ACTIVATED)) {
                                    // Subscribed & activated
                                    return item;
                                } else if (subscriptionState.equals(SubscriptionState.SUBSCRIBED_NOT_ACTIVATED)) {
                                    // Subscribed, but not activated => set the price id on the item
                                    item.getPurchaseInfo().setPriceId(priceId);
                                    return item;
                                }
                            }
                        }
                    }
                } catch (ServiceException e) {
                    // Any exception during theses calls stops the process immediately and sends it to callback
                    error = e;
                    // Clearing the item makes the error branch of onPostExecute the only outcome,
                    // even if the item was fetched before a later call failed.
                    item = null;
                }
                return item;
            }

            @Override
            protected void onPostExecute(SFRVodItem item) {
                // The error is checked first, so a failed fetch always produces onError and never
                // onItem.
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onItem(item);
                    }
                }
            }
        };
        // execute() queues the task on AsyncTask's default serial executor, so it runs after
        // earlier tasks started the same way; the order methods below use
        // Executors2.defaultExecutor instead.
        task.execute();

    }

    @Override
    public void loadCategories(final VodCategory category, final VodCategoryListCallback callback) {

        // Refreshes the category's catalog if needed, then reads its sub-categories; a failure in
        // either step reaches the callback as onVodCategoriesEmpty.
        AsyncTask<Void, String, List<VodCategory>> task = new AsyncTask<Void, String, List<VodCategory>> () {

            private Exception error;

            @Override
            protected List<VodCategory> doInBackground(final Void... voids) {
                List<VodCategory> subCategories = null;
                publishProgress("Init");
                // The status is read outside any try block, so only the refresh and the read below
                // have their ServiceException caught.
                VodService.VodStatus catalogStatus = app.getServiceProvider().getVodCatalogService().getVodStatus(category.getCatalog());
                publishProgress("Vod state=" + catalogStatus.getState().name());
                if (catalogStatus.getState() == VodService.VodStatus.VodState.OUT_OF_DATE) {
                    try {
                        // Catalog must be updated before accessing it
                        publishProgress("updateCategoriesSync() - start");
                        // The boolean result goes into a progress message only; a false result
                        // does not stop the sub-category read that follows.
                        boolean success = app.getServiceProvider().getVodCatalogService().hasVodContent(category.getCatalog());
                        publishProgress("updateCategoriesSync() - end, success=" + success);
                    } catch (ServiceException serviceException) {
                        publishProgress("updateCategoriesSync() - error " + serviceException.getMessage());
                        error = serviceException;
                        // A refresh failure ends the task early with an empty list, but
                        // onPostExecute sees the error and reports emptiness rather than the list.
                        return new ArrayList<>();
                    }
                }
                publishProgress("getSubCategoriesSync() - start");
                try {
                    // On failure subCategories stays null and the error is recorded, so the null
                    // list is never handed to onCategories.
                    subCategories = app.getServiceProvider().getVodCatalogService().getSubCategories(category);
                    publishProgress("getSubCategoriesSync() - done");
                } catch (ServiceException serviceException) {
                    publishProgress("getSubCategoriesSync() - error " + serviceException.getMessage());
                    error = serviceException;
                }
                return subCategories;
            }

            // Every publishProgress message lands here and is discarded; the messages act only as
            // trace points.
            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<VodCategory> subCategories) {
                // The callback learns only that nothing is available; the recorded exception
                // itself is not passed on.
                if (error != null) {
                    if (callback != null) {
                        callback.onVodCategoriesEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onCategories(subCategories);
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    public void loadCategoryContent(final VodCategory category, final VodContentListCallbackWithCount callback) {

        // Follows the same refresh-then-read steps as loadCategories, but reads the category's
        // contents and reports to a counted-contents callback.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>> () {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... voids) {
                List<SFRContent> eSpots = null;
                publishProgress("Init");
                VodService.VodStatus catalogStatus = app.getServiceProvider().getVodCatalogService().getVodStatus(category.getCatalog());
                publishProgress("Vod state=" + catalogStatus.getState().name());
                if (catalogStatus.getState() == VodService.VodStatus.VodState.OUT_OF_DATE) {
                    try {
                        // Catalog must be updated before accessing it
                        publishProgress("updateCategoriesSync() - start");
                        // As in loadCategories, the refresh result is only logged, and the read
                        // goes ahead whether it is true or false.
                        boolean success = app.getServiceProvider().getVodCatalogService().hasVodContent(category.getCatalog());
                        publishProgress("updateCategoriesSync() - end, success=" + success);
                    } catch (ServiceException serviceException) {
                        publishProgress("updateCategoriesSync() - error " + serviceException.getMessage());
                        error = serviceException;
                        return new ArrayList<>();
                    }
                }
                publishProgress("getSubCategoriesAndESpotsSync() - start");
                try {
                    // The list returned here goes to onContents unchanged; a failure leaves eSpots
                    // null with error set.
                    eSpots = app.getServiceProvider().getVodCatalogService().getContentsOfCategory(category);
                    publishProgress("getESpotsSync() - done");
                } catch (ServiceException serviceException) {
                    publishProgress("getESpotsSync() - error " + serviceException.getMessage());
                    error = serviceException;
                }
                return eSpots;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<SFRContent> eSpots) {
                if (error != null) {
                    if (callback != null) {
                        // Errors from the refresh and from the read both end here; the callback
                        // gets no exception.
                        callback.onCountedContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(eSpots);
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    public void loadCategoryContents(final VodCategory category, final VodContentListCallback callback) {

        // Same refresh-then-read steps again, except that the read is getContentsOfSection and
        // failures end in onContentsEmpty.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>> () {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... voids) {
                List<SFRContent> eSpots = null;
                publishProgress("Init");
                VodService.VodStatus catalogStatus = app.getServiceProvider().getVodCatalogService().getVodStatus(category.getCatalog());
                publishProgress("Vod state=" + catalogStatus.getState().name());
                if (catalogStatus.getState() == VodService.VodStatus.VodState.OUT_OF_DATE) {
                    try {
                        // Catalog must be updated before accessing it
                        publishProgress("updateCategoriesSync() - start");
                        boolean success = app.getServiceProvider().getVodCatalogService().hasVodContent(category.getCatalog());
                        publishProgress("updateCategoriesSync() - end, success=" + success);
                    } catch (ServiceException serviceException) {
                        publishProgress("updateCategoriesSync() - error " + serviceException.getMessage());
                        error = serviceException;
                        return new ArrayList<>();
                    }
                }
                publishProgress("getItemsSync() - start");
                try {
                    // Read only once the catalog is current or its refresh has not thrown.
                    eSpots = app.getServiceProvider().getVodCatalogService().getContentsOfSection(category);
                    publishProgress("getItemsSync() - done");
                } catch (ServiceException serviceException) {
                    publishProgress("getItemsSync() - error " + serviceException.getMessage());
                    error = serviceException;
                }
                return eSpots;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<SFRContent> eSpots) {
                if (error != null) {
                    if (callback != null) {
                        // A failure of either step ends here, with no exception passed to the
                        // callback.
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(eSpots);
                    }
                }
            }
        };
        task.execute();
    }

    @Override
    public void loadVodItem(final SFRVodItem item, final VodItemErrorCallback callback) {
        // A null item is reported at once on the calling thread, without starting a task.
        if (item == null) {
            if (callback != null) {
                callback.onError(new VodException(VodException.VodErrorType.noVodContent));
            }
        } else {
            // Only the item's id and catalog are passed on, so the details come from a fresh
            // lookup and not from the given object.
            loadItemDetails(item.getId(), item.getCatalog(), callback);
        }
    }

    @Override
    public void loadItemDetails(String parentId, VodTypes.Provider provider, final VodItemErrorCallback callback) {

        // Both values must be present; otherwise the else branch reports noVodContent
        // synchronously, with no background work.
        if (parentId != null && provider != null) {
            AsyncTask<Void, String, SFRVodItem> task = new AsyncTask<Void, String, SFRVodItem>() {

                private Exception error;

                @Override
                protected SFRVodItem doInBackground(final Void... voids) {
                    SFRVodItem item = null;
                    publishProgress("Init");

                    // The freshness check uses the given provider as the catalog to check and
                    // refresh.
                    VodService.VodStatus catalogStatus = app.getServiceProvider().getVodCatalogService().getVodStatus(provider);
                    publishProgress("Vod state=" + catalogStatus.getState().name());
                    if (catalogStatus.getState() == VodService.VodStatus.VodState.OUT_OF_DATE) {
                        try {
                            // Catalog must be updated before accessing it
                            publishProgress("updateCategoriesSync() - start");
                            boolean success = app.getServiceProvider().getVodCatalogService().hasVodContent(provider);
                            publishProgress("updateCategoriesSync() - end, success=" + success);
                        } catch (ServiceException serviceException) {
                            publishProgress("updateCategoriesSync() - error " + serviceException.getMessage());
                            error = serviceException;
                            // item is still null here, so a refresh failure ends the task with no
                            // item and the error set.
                            return item;
                        }
                    }

                    publishProgress("getItemSync() - start");

                    try {
                        // Looks the item up by parent id within the provider's catalog; on failure
                        // item stays null and the error is recorded.
                        item = app.getServiceProvider().getVodCatalogService().getVodItem(parentId, provider);
                        publishProgress("getItemSync() - done");
                    } catch (ServiceException serviceException) {
                        publishProgress("getItemSync() - error " + serviceException.getMessage());
                        error = serviceException;
                    }

                    return item;
                }

                @Override
                protected void onProgressUpdate(final String... progress) {
                    // Do nothing for the moment
                }

                @Override
                protected void onPostExecute(final SFRVodItem item) {

                    // Unlike the other tasks, this one checks cancellation before looking at the
                    // error, so a cancelled task notifies neither callback method.
                    if (!isCancelled()) {
                        if (error != null) {
                            if (callback != null) {
                                callback.onError(error);
                            }
                        } else {
                            if (callback != null) {
                                callback.onItem(item);
                            }
                        }
                    }
                }
            };
            task.execute();
        } else {
            // Runs synchronously on the caller's thread when the id or provider is missing.
            if (callback != null) {
                callback.onError(new VodException(VodException.VodErrorType.noVodContent));
            }
        }
    }

    @Override
    public void loadContents(VodContentListCallback callback) {
        // Reads the favourite contents with no catalog freshness check.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... voids) {
                publishProgress("Init");
                publishProgress("getFavoritesSync() - start");
                try {
                    // The service's list is returned directly; a ServiceException records the
                    // error and yields null.
                    return app.getServiceProvider().getVodCatalogService().getFavoriteContents();
                } catch (ServiceException e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<SFRContent> eSpots) {
                if (error != null) {
                    if (callback != null) {
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(eSpots);
                    }
                }
            }
        };

        // Runs on Executors2.defaultExecutor rather than AsyncTask's serial queue, so it does not
        // wait behind tasks started with execute().
        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void subscribe(VodContentListCallback callback) {
        // Despite the method name, the task only reads getRecentContents and reports the list;
        // nothing else is sent.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... voids) {
                List<SFRContent> eSpots = null;
                publishProgress("Init");
                publishProgress("getMesOffresSync() - start");
                try {
                    // On failure eSpots stays null and the error makes onPostExecute report
                    // onContentsEmpty.
                    eSpots = app.getServiceProvider().getVodCatalogService().getRecentContents();
                    publishProgress("getMesOffresSync() - done");
                } catch (ServiceException serviceException) {
                    error = serviceException;
                    publishProgress("getMesOffresSync() - error " + serviceException.getMessage());
                }
                return eSpots;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<SFRContent> eSpots) {
                if (error != null) {
                    if (callback != null) {
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(eSpots);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void unsubscribe(VodContentListCallback callback) {
        // The task only reads getFreeContents and reports the list to the callback.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... voids) {
                List<SFRContent> eSpots = null;
                publishProgress("Init");
                publishProgress("getRentalsSync() - start");
                try {
                    // A failure leaves eSpots null and sets error, which selects onContentsEmpty.
                    eSpots = app.getServiceProvider().getVodCatalogService().getFreeContents();
                    publishProgress("getRentalsSync() - done");
                } catch (ServiceException serviceException) {
                    error = serviceException;
                    publishProgress("getRentalsSync() - error " + serviceException.getMessage());
                }
                return eSpots;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(List<SFRContent> eSpots) {
                if (error != null) {
                    if (callback != null) {
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(eSpots);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Helper method to get a {@link SFRStream} for a VOD Item, running the pre-order and,
     * when the order has no transaction id, the prepare-order steps first.
     *
     * @param item instance of {@link SFRVodItem}, must be valid
     * @param vodService {@link VodService} valid instance
     * @param streamType Streaming type
     * @return instance of {@link SFRStream} with valid entitlements
     * @throws ServiceException in any case of failure
     */
    public static SFRStream getEntitlementedStream(SFRVodItem item, VodService vodService, SFRStream.Protocol streamType) throws ServiceException {

        // Runs synchronously on the calling thread. The sequence is pre-order, then a prepare step
        // when the order lacks a transaction id, then the stream fetch. Every failure surfaces as
        // a ServiceException.
        SFRStream stream = null;
        PreOrderResult preOrderResult;
        PurchaseReceipt order;

        // PreOrder step
        try {
            // preOrderProcess refreshes the item and picks an offer; its VodExceptions are handled
            // by the catch at the end of this block.
            preOrderResult = preOrderProcess(item, vodService);
            // A result that needs confirmation stops here, as every SVOD, PACK and rented
            // non-downloadable VOD result does.
            if (preOrderResult.isConfirmationNeeded()) {
                throw new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - User confirmation is needed to continue");
            } else {
                order = preOrderResult.getOrder();
                // A result built by one of the offer-only constructors has no order, so the
                // downloadable VOD case always ends here. For example, PreOrderResult("pack1") has
                // a null order and confirmationNeeded false.
                if (order == null) {
                    throw new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - preOrderProcessSync did not provide valid order");
                }
            }

            // PrepareOrder if needed
            if (StringUtils.isEmpty(order.getTransactionId())) {
                try {
                    // Uses the refreshed item from the pre-order result, while getStream further
                    // down receives the caller's original item.
                    order = vodService.refreshStreamInfo(preOrderResult.getItem(), order);
                    if (order == null) {
                        throw new ServiceException(ServiceException.fetchRightsError, "prepareOrderSync did not provide valid order");
                    }
                } catch (ServiceException e) {
                    // Catch ServiceException ONLY
                    throw e;
                }
            }
        } catch (ServiceException e) {
            // Only the two device-limit errors pass through unchanged. Any other ServiceException
            // in the block, including the three raised above, is rewrapped as fetchRightsError
            // with the original as cause.
            if (e.getErrorType() == ServiceException.userHas5DevicesFixe ||
                e.getErrorType() == ServiceException.userHas5DevicesMobile) {
                // Directly send back exception to caller
                throw e;
            } else {
                // Wrap into preOrder Generic exception
                throw new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - preOrderProcessSync error", e);
            }
        }

        // Finally, retrieve stream
        try {
            // Receives the prepared order when the prepare step ran, otherwise the pre-order's
            // order.
            stream = vodService.getStream(item, order, streamType);
        } catch (ServiceException e) {
            throw new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - getStreamSync error" , e);
        }

        // A null stream is turned into an exception, so callers never receive null from this
        // method.
        if (stream == null) {
            throw new ServiceException(ServiceException.fetchRightsError, "getEntitlementedStream() - Null " + SFRStream.class.getSimpleName());
        }

        return stream;
    }

    /**
     * Throws rather than returns on every path that has no usable offer. Callers therefore get
     * either a PreOrderResult or an exception, never null.
     */
    public static PreOrderResult preOrderProcess(SFRVodItem item, VodService vodService) throws ServiceException {

        SFRVodItem currentItem;
        String currentReleaseYear;
        boolean sFavorite;
        VodAsset selectedVOD = null;
        VodAsset selectedSVOD = null;
        VodAsset selectedPack = null;
        PurchaseReceipt order;

        // Refresh item to get its current offers
        currentItem = vodService.updateVodItem(item);

        // The update must return an item; everything below reads the refreshed item and not the
        // argument.
        if (currentItem == null) {
            throw new VodException(VodException.VodErrorType.noVodContent);
        }

        // Read once here and used only in the VOD branch below.
        sFavorite = currentItem.isFavorite();

        // The release year is compared with each offer's id in the scan below.
        currentReleaseYear = currentItem.getReleaseYear();

        // Seek VOD, SVOD and PACK offers
        for (VodAsset offer : currentItem.getOffers()) {
            // Offers that are null or have an empty id are skipped entirely.
            if (offer != null && !TextUtils.isEmpty(offer.getId())) {
                // Store parsed offer in appropriate slot
                if (TextUtils.equals(offer.getId(), currentReleaseYear) && offer.isRentable()) {
                    // Rentable offer matching the item's current reference
                    if (selectedVOD == null) {
                        // Each slot keeps the first offer that qualifies, in list order, whether
                        // by the release-year match or by type. For offers [rentable VOD "a", SVOD
                        // "b", rentable VOD "c"], selectedVOD is "a", selectedSVOD is "b", and "c"
                        // is ignored.
                        selectedVOD = offer;
                    }
                } else if (offer.getOfferType() == OfferType.VOD && offer.isRentable()) {
                    // Rentable VOD offer
                    if (selectedVOD == null) {
                        // A VOD offer that is not rentable falls through every branch and is never
                        // selected.
                        selectedVOD = offer;
                    }
                } else if (offer.getOfferType() == OfferType.SVOD) {
                    // SVOD offer
                    if (selectedSVOD == null) {
                        // SVOD offers are kept whether or not they are rentable.
                        selectedSVOD = offer;
                    }
                } else if (offer.getOfferType() == OfferType.PACK) {
                    if (selectedPack == null) {
                        // Pack offers are the last choice, only reached when no earlier branch
                        // matched the offer.
                        selectedPack = offer;
                    }
                }
            }
        }

        // The branch is chosen by the refreshed item's type; BONUS and any other type fall through
        // to the final noVodContent throw.
        if (currentItem.getType() == OfferType.SVOD) {

            // With no VOD offer, the first SVOD offer stands in, so an SVOD item with only an SVOD
            // offer can still be rented.
            if (selectedVOD == null && selectedSVOD != null) {
                selectedVOD = selectedSVOD;
            }


            // The new flag is checked before offers, so an already new SVOD item fails even when
            // offers exist.
            if (currentItem.isNew()) {

                // Already rented
                throw new VodException(VodException.VodErrorType.svodAlreadyRented);

            } else {
                // Both the VOD and SVOD slots were empty, so there is nothing to rent.
                if (selectedVOD == null) {
                    throw new VodException(VodException.VodErrorType.noOffer);
                } else {
                    // Rent SVOD
                    order = vodService.getStreamInfoForId(currentItem, selectedVOD.getId());
                }
            }
            // SVOD rentals always need confirmation, so getEntitlementedStream stops on this
            // result.
            return new PreOrderResult(currentItem, order, true);
        } else if (currentItem.getType() == OfferType.VOD) {

            // Checks run in this order and the first true one wins. A VOD item that is both new
            // and HD takes this branch and needs no offer at all.
            if (currentItem.isNew()) {
                // Item is rented
                order = vodService.getStreamInfoForItem(currentItem);
                // No confirmation is needed; getEntitlementedStream goes on with this order and
                // stops if it is null.
                return new PreOrderResult(currentItem, order, false);
            } else if (currentItem.isHd()) {
                // Item is payable per View
                if (selectedVOD == null) {
                    // No rentable offer => error
                    throw new VodException(VodException.VodErrorType.noOffer);
                } else {
                    // The HD and live branches both order the selected VOD offer by id and return
                    // without confirmation, so getEntitlementedStream continues straight on.
                    order = vodService.getStreamInfoForId(currentItem, selectedVOD.getId());
                    return new PreOrderResult(currentItem, order, false);
                }
            } else if (currentItem.isLive()) {
                // Item is payable per Play
                if (selectedVOD == null) {
                    // No rentable offer => error
                    throw new VodException(VodException.VodErrorType.noOffer);
                } else {
                    // Reached only for live items that are neither new nor HD.
                    order = vodService.getStreamInfoForId(currentItem, selectedVOD.getId());
                    return new PreOrderResult(currentItem, order, false);
                }
            } else if (sFavorite) {
                // Every path in this branch throws: noPassOffer when no SVOD offer exists,
                // otherwise unrentedPass.
                if (selectedSVOD == null) {
                    // No SVOD => error
                    throw new VodException(VodException.VodErrorType.noPassOffer);
                } else {
                    // There is an SVOD => error
                    if (!TextUtils.isEmpty(selectedSVOD.getTitle())) {
                        selectedSVOD.getTitle();
                    }
                    // Thrown even though an SVOD offer was found.
                    throw new VodException(VodException.VodErrorType.unrentedPass);
                }
            } else if (currentItem.isRented() && !currentItem.isDownloadable() && !sFavorite) {
                // Reached only when the item is not a favourite. Unlike the HD and live cases, the
                // order is returned with confirmation required.
                if (selectedVOD == null) {
                    // No rentable offer => error
                    throw new VodException(VodException.VodErrorType.noOffer);
                } else {
                    // Orders the first rentable VOD offer found during the scan.
                    order = vodService.getStreamInfoForId(currentItem, selectedVOD.getId());
                    return new PreOrderResult(currentItem, order, true);
                }
            } else if (currentItem.isDownloadable()) {
                // Item must be payed per pack
                // 3 cases, SVOD is hasPass, SVOD is not hasPass or SVOD does not exist
                if (selectedSVOD != null) {
                    // SVOD exists (real or pass)
                    return new PreOrderResult(currentItem, selectedSVOD.getId(), selectedSVOD.getTitle());
                } else if (selectedPack != null) {
                    // Only pack offer is available
                    return new PreOrderResult(selectedPack.getId());
                } else {
                    // No offer available => error
                    throw new VodException(VodException.VodErrorType.noOffer, " BuyableOnlyInPack but no offer available");
                }
            } else {
                // Reached by a VOD item for which none of the checked flags holds.
                throw new VodException(VodException.VodErrorType.noVodContent , "Should not happen");
            }

        } else if (currentItem.getType() == OfferType.PACK) {

            // As in the SVOD branch, the first pack offer stands in for a missing VOD offer.
            if (selectedVOD == null && selectedPack != null) {
                selectedVOD = selectedPack;
            }

            // An item already flagged new cannot be rented again as a pack.
            if (currentItem.isNew()) {
                throw new VodException(VodException.VodErrorType.packAlreadyRented);
            } else {
                // With no VOD and no pack offer there is nothing to order.
                if (selectedVOD == null) {
                    throw new VodException(VodException.VodErrorType.noOffer);
                } else {
                    // Rent
                    order = vodService.getStreamInfoForId(currentItem, selectedVOD.getId());
                }
            }
            // Pack rentals always need confirmation, so getEntitlementedStream stops on this
            // result.
            return new PreOrderResult(currentItem, order, true);
        } else if (currentItem.getType() == OfferType.BONUS) {
            // Nothing to do for bonus items
        }

        // Any other offer type is not handled
        throw new VodException(VodException.VodErrorType.noVodContent, "Should not happen");

    }

    @Override
    public void updateOrder(final SFRVodItem item, final VodOrderCallback callback) {

        // Runs preOrderProcess on a worker thread and hands the pieces of its result to the order
        // callback.
        AsyncTask<Void, String, PreOrderResult> task = new AsyncTask<Void, String, PreOrderResult>() {

            private Exception error;

            @Override
            protected PreOrderResult doInBackground(final Void... voids) {

                PreOrderResult result = null;
                
                try {
                    // Uses the application's catalog service as the VodService for both the item
                    // refresh and the stream-info calls.
                    result = preOrderProcess(item, app.getServiceProvider().getVodCatalogService());
                } catch (ServiceException serviceException) {
                    error = serviceException;
                }

                return result;
            }

            @Override
            protected void onPostExecute(PreOrderResult preOrderResult) {
                // preOrderProcess either returns a result or throws, so a null result only occurs
                // together with a recorded error.
                if (error != null || preOrderResult == null) {
                    if (callback != null) {
                        callback.onError(VodOrderAction.PRE_ORDER, error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        // Reads the fields directly. Fields the chosen constructor did not set
                        // arrive as null or false; for example, the pack-only result gives a null
                        // order and offerId with only offerCode set.
                        callback.onOrderResult(preOrderResult.order, preOrderResult.confirmationNeeded, preOrderResult.offerId, preOrderResult.offerName, preOrderResult.offerCode);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void cancelOrder(final SFRVodItem item, final PurchaseReceipt receipt, final VodOrderCallback callback) {

        // Runs two steps in order, getStreamInfo on the receipt and then a refresh of the item. It
        // reports both results together through onReceipt.
        AsyncTask<Void, String, ItemWithOrder> task = new AsyncTask<Void, String, ItemWithOrder>() {

            private Exception error;

            @Override
            protected ItemWithOrder doInBackground(final Void... voids) {

                PurchaseReceipt receiptRslt = null;
                SFRVodItem vodItem = null;

                publishProgress("Init");

                // Cancel Order
                try {
                    publishProgress("cancelOrderSync() - start");
                    // A null receipt from the service is turned into a noVodContent error, so the
                    // item refresh below never runs without a receipt.
                    receiptRslt = app.getServiceProvider().getVodCatalogService().getStreamInfo(item, receipt);
                    publishProgress("cancelOrderSync() - done => " + receiptRslt);
                    if (receiptRslt == null) {
                        throw new VodException(VodException.VodErrorType.noVodContent);
                    }
                } catch (ServiceException serviceException) {
                    publishProgress("cancelOrderSync() - error " +serviceException.getMessage());
                    error = serviceException;
                    return null;
                }

                // Then refresh VodItem
                try {
                    publishProgress("getItemSync() - start");
                    // Refreshing after the receipt step lets the callback see the item's state as
                    // it is after that step.
                    vodItem = app.getServiceProvider().getVodCatalogService().updateVodItem(item);
                    publishProgress("getItemSync() - done => item=" + vodItem);

                    if (vodItem == null) {
                        throw new VodException(VodException.VodErrorType.noVodContent);
                    }
                } catch (ServiceException serviceException) {
                    publishProgress("prepareOrderSync() - error " + serviceException.getMessage());
                    error = serviceException;
                    return null;
                }

                // Both values are known to be non-null here, since each null case above returns
                // early with an error.
                return new ItemWithOrder(vodItem, receiptRslt);
            }

            @Override
            protected void onProgressUpdate(final String... strings) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(final ItemWithOrder itemWithOrder) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(VodOrderAction.CANCEL_ORDER, error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        // Delivers the refreshed item and the receipt from the service, not the
                        // objects passed in.
                        callback.onReceipt(itemWithOrder.item, itemWithOrder.order);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void orderItem(final SFRVodItem item, final PurchaseReceipt receipt, final VodOrderCallback callback) {

        // Optionally prepares the order, refreshes the item, then fetches streams for item types
        // other than SVOD and PACK. The combined result goes to onStreams.
        AsyncTask<Void, String, ItemWithStreams> task = new AsyncTask<Void, String, ItemWithStreams>() {

            private ServiceException error;

            @Override
            protected ItemWithStreams doInBackground(final Void... voids) {

                List<SFRStream> streams = null;
                PurchaseReceipt receiptRslt = null;
                SFRVodItem vodItem = null;

                publishProgress("Init");

                // Prepare the order first when it has no transaction id
                if (StringUtils.isEmpty(receipt.getTransactionId())) {
                    publishProgress("prepareOrder.doInBackground() -> No transaction Id => prepareOrderSync()");
                    try {
                        publishProgress("prepareOrder.doInBackground() -> prepareOrderSync() - start");
                        // Runs only when the receipt has no transaction id, so the receipt
                        // argument must be non-null; a null result becomes a noVodContent error.
                        receiptRslt = app.getServiceProvider().getVodCatalogService().refreshStreamInfo(item, receipt);
                        publishProgress("prepareOrder.doInBackground() -> prepareOrderSync() - done => " + receiptRslt);
                        if (receiptRslt == null) {
                            throw new VodException(VodException.VodErrorType.noVodContent);
                        }
                    } catch (ServiceException serviceException) {
                        publishProgress("prepareOrder.doInBackground() -> prepareOrderSync() - error " + serviceException.getMessage());
                        error = serviceException;
                        return null;
                    }
                }

                // Then refresh VodItem
                try {
                    publishProgress("prepareOrder.doInBackground() -> getItemSync() - start");
                    // The refresh always runs, whether or not the prepare step did.
                    vodItem = app.getServiceProvider().getVodCatalogService().updateVodItem(item);
                    publishProgress("prepareOrder.doInBackground() -> getItemSync() - done => item=" + vodItem);

                    if (vodItem == null) {
                        throw new VodException(VodException.VodErrorType.noVodContent);
                    }
                } catch (ServiceException serviceException) {
                    publishProgress("prepareOrder.doInBackground() -> prepareOrderSync() - error " + serviceException.getMessage());
                    error = serviceException;
                    return null;
                }

                // The type is read from the caller's item, not the refreshed one. For SVOD and
                // PACK items no streams are fetched, and streams stays null.
                if (item.getType() != OfferType.SVOD && item.getType() != OfferType.PACK) {
                    // Now retrieve streams
                    try {
                        publishProgress("getStreamSync() - start");
                        // getStreams receives the receipt returned by refreshStreamInfo above
                        // when the order was prepared, else the caller's receipt.
                        streams = app.getServiceProvider().getVodCatalogService().getStreams(item, receiptRslt != null ? receiptRslt : receipt);
                        publishProgress("getStreamsSync() - done => " + streams);
                    } catch (ServiceException serviceException) {
                        publishProgress("prepareOrderSync() - error " + serviceException.getMessage());
                        error = serviceException;
                        return null;
                    }
                }

                // For SVOD and PACK items this carries a null stream list, which onStreams
                // receives as is.
                return new ItemWithStreams(vodItem, streams);
            }

            @Override
            protected void onProgressUpdate(final String... strings) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(final ItemWithStreams itemWithStreams) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(VodOrderAction.PREPARE_ORDER, error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        // Any of the three steps failing reports PREPARE_ORDER as the action,
                        // whichever step actually failed.
                        callback.onStreams(itemWithStreams.item, itemWithStreams.streams);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
    }

    @Override
    public void loadProviderItems(String word, VodTypes.Provider provider, VodContentListCallback callback) {
        // Looks up contents for the given word in the provider's catalog, reporting
        // onContentsEmpty on failure and onContents otherwise.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... params) {

                List<SFRContent> listEpg = null;
                publishProgress("getSearchResultsTask() - Init");
                try {
                    // No catalog freshness check is made before this lookup, unlike the category
                    // reads.
                    listEpg = app.getServiceProvider().getVodCatalogService().getContents(word, provider);
                    publishProgress("getSearchSync(...) - Finished ");
                } catch (ServiceException serviceException) {
                    error = serviceException;
                    publishProgress("getSearchSync(...) - Error " + serviceException.getMessage());
                }

                return listEpg;
            }

            @Override
            protected void onProgressUpdate(final String... progress) {

            }

            @Override
            protected void onPostExecute(final List<SFRContent> result) {

                if (error != null) {
                    if (callback != null) {
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(result);
                    }
                }
            }
        };
        task.execute();

    }


    @Override
    public void loadItemsFor(String word, VodTypes.Provider provider, VodContentListCallback callback) {
        // Same shape as loadProviderItems, but the lookup is getContentsByType.
        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(final Void... params) {

                List<SFRContent> listEpg = null;
                publishProgress("getSearchResultsTask() - Init");
                try {
                    // On failure listEpg stays null and the error steers onPostExecute to
                    // onContentsEmpty.
                    listEpg = app.getServiceProvider().getVodCatalogService().getContentsByType(word, provider);
                    publishProgress("getSearchSync(...) - Finished ");
                } catch (ServiceException serviceException) {
                    error = serviceException;
                    publishProgress("getSearchSync(...) - Error " + serviceException.getMessage());
                }

                return listEpg;
            }

            @Override
            protected void onProgressUpdate(final String... progress) {

            }

            @Override
            protected void onPostExecute(final List<SFRContent> result) {

                if (error != null) {
                    if (callback != null) {
                        callback.onContentsEmpty();
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(result);
                    }
                }
            }
        };
        task.execute();
    }

    /**
     * Runs one of two boolean service calls in the background; the method takes no callback.
     */
    public void setFavorite(boolean setFavorite, String value, VodTypes.Provider provider) {
        AsyncTask<Void, String, Boolean> task = new AsyncTask<Void, String, Boolean>() {

            private Exception error;

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = null;
                publishProgress("Init");
                try {
                    // The flag only chooses which service call is made; both receive the same
                    // value and provider.
                    if (setFavorite) {
                        result = app.getServiceProvider().getVodCatalogService().getBooleanFlag(value, provider);
                    } else {
                        result = app.getServiceProvider().getVodCatalogService().getBooleanFlagByKey(value, provider);
                    }
                    publishProgress("Done");
                } catch (ServiceException e) {
                    publishProgress("Error " + e.getMessage());
                    error = e;
                    return null;
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                // Do nothing for the moment
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (error != null) {
                    // Nothing to notify
                } else if (!isCancelled()) {
                    // Nothing to notify
                }
            }
        };
        task.execute();

    }

    /**
     * Bundles the two results of cancelOrder, because an AsyncTask carries a single result type
     * from doInBackground to onPostExecute.
     */
    private class ItemWithOrder {
        SFRVodItem item;
        PurchaseReceipt order;

        public ItemWithOrder(final SFRVodItem item, final PurchaseReceipt order) {
            this.item = item;
            this.order = order;
        }
    }

    /**
     * Bundles the refreshed item and its stream list for orderItem's single AsyncTask result;
     * streams may be null for SVOD and PACK items.
     */
    private class ItemWithStreams {
        SFRVodItem item;
        List<SFRStream> streams;

        public ItemWithStreams(final SFRVodItem item, final List<SFRStream> streams) {
            this.item = item;
            this.streams = streams;
        }
    }

    /**
     * Holds result of preOrder process.
     */
    public static class PreOrderResult {
        
        /**
         * The refreshed item from preOrderProcess; getEntitlementedStream passes it to
         * refreshStreamInfo. Null when only an offer code was set.
         */
        SFRVodItem item;
        
        /**
         * Set only by the order constructor; null in the offer-only results.
         */
        PurchaseReceipt order;
        
        /**
         * Defaults to false in the two offer-only constructors.
         */
        boolean confirmationNeeded;

        /**
         * Set only by the SVOD-offer constructor, from the selected SVOD offer's id.
         */
        String offerId;

        /**
         * Set together with offerId from the selected SVOD offer's title.
         */
        String offerName;

        /**
         * Set only by the single-argument constructor, from the first pack offer's id.
         */
        String offerCode;
        
        /**
         * Order shape; confirmationNeeded tells getEntitlementedStream whether it must stop.
         */
        public PreOrderResult(SFRVodItem item, PurchaseReceipt order, boolean needConfirmation) {
            this.item = item;
            this.order = order;
            this.confirmationNeeded = needConfirmation;
        }

        /**
         * Built for downloadable VOD items with an SVOD offer; order stays null, so
         * getEntitlementedStream cannot continue with this result.
         */
        public PreOrderResult(SFRVodItem item, String offerId, String offerName) {
            this.item = item;
            this.offerId = offerId;
            this.offerName = offerName;
        }

        /**
         * Built for downloadable VOD items with only a pack offer; item, order and offer id are
         * all left null.
         */
        public PreOrderResult(String offerCodePass) {
            this.offerCode = offerCodePass;
        }

        /**
         * @return the item
         */
        public SFRVodItem getItem() {
            // Null for results built from an offer code alone.
            return item;
        }

        /**
         * @return the order
         */
        public PurchaseReceipt getOrder() {
            // Null unless the three-argument order constructor was used.
            return order;
        }
        
        /**
         * @return true if need confirmation
         */
        public boolean isConfirmationNeeded() {
            // getEntitlementedStream checks this before the order and throws when it is true.
            return confirmationNeeded;
        }
    }
    
}
