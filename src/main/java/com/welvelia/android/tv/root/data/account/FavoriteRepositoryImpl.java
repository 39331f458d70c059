/*
 * Adds, removes and lists favorite and offer contents on background AsyncTasks, combining a VOD NC
 * category service and a VOD catalog service taken from the application's service provider. Each
 * public method builds an anonymous AsyncTask whose work method calls the services, stores a
 * caught failure in an error field and returns a result. On the main thread, onFinished picks the
 * callback from that field, the cancel state and, when toggling, the favorite flag. For standard
 * items and in both list methods, only the FTTB offer types reach the VOD NC service, and the VOD
 * catalog service is normally called after it.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ContentTaskSource;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Favorites and "my offers" repository. It combines two back ends: the VOD NC category service,
 * used for VodNCItem content and for the FTTB offer types, and the VOD catalog service used for
 * the rest. Every method returns the started task so the caller can cancel it.
 */
public class FavoriteRepositoryImpl implements ContentTaskSource {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(FavoriteRepositoryImpl.class);

    /**
     * The object to get a service from.
     */
    private SFRTvApplication app;

    /**
     * Create a new favorite content repository.
     *
     * @param app - the service provider dataSource.
     */
    public FavoriteRepositoryImpl(SFRTvApplication app) {
        this.app = app;
    }


    /**
     * Toggles one item's favorite state: addToFav true adds it and false removes it. A VodNCItem
     * goes only to the VOD NC services. Any other content is treated as an SFRVodItem: for FTTB
     * offer types it is mirrored to the VOD NC category service and then checked against the VOD
     * catalog service. The callback gets onContent with the possibly refreshed item when the final
     * flag is true, and onComplete otherwise, both with addToFav passed back.
     */
    @Override
    public AsyncTask loadContentAsync(final SFRContent sfrContent, final boolean addToFav, final ContentTaskCallback callback) {

        AsyncTask<Void, String, SFRContent> task = new AsyncTask<Void, String, SFRContent>() {

            // Set only from a ServiceException caught in work. While it is non-null, onFinished
            // reports onComplete and never reads favorite.
            private Exception error;
            // Boxed answer of the last service check. When work returns normally with error still
            // null, every path has assigned it, so onFinished can unbox it.
            private Boolean favorite;

            @Override
            protected SFRContent doInBackground(Void... params) {
                return work(params);
            }

            protected SFRContent work(Void... params) {

                publishProgress("Init");

                // Starts as the caller's item so that, when the reload below fails or is skipped,
                // the original object is still returned.
                SFRContent content = sfrContent;

                // VOD NC Item
                if (sfrContent instanceof VodNCItem) {
                    try {
                        publishProgress("manageFavoriteSync() - start");
                        favorite = app.getServiceProvider().getVodNcCategoryService().setItemFavorite((VodNCItem) sfrContent, addToFav);
                        publishProgress("manageFavoriteSync() - done => " + favorite);
                        // Only a true answer triggers the reload through getItemForPlayback with
                        // true. Any exception from that reload, checked or runtime, is swallowed
                        // and content stays the input item.
                        if (favorite) {
                            try {
                                content = app.getServiceProvider().getVodNcItemService().getItemForPlayback((VodNCItem) sfrContent, true);
                                publishProgress("getVodNCItemSync() - done");
                            } catch (Exception e) {
                                // Keep previous content
                            }
                        }
                    } catch (ServiceException e) {
                        publishProgress("error " + e.getMessage());
                        error = e;
                        // The null result is never passed on, because onFinished takes the error
                        // branch first.
                        content = null;
                    }
                    // Standard Item
                } else {
                    // Store on remote server (MesOffres)
                    try {
                        ServiceProvider.OfferType offerType = app.getServiceProvider().getOfferType();
                        // FTTB offer types run the mirror call and then fall through into the
                        // empty default and on to the catalog step. Every other offer type goes
                        // straight to the catalog step.
                        switch (offerType) {
                            case BOX_FTTB_NUMERICABLE:
                            case BOX_FTTB_SFR:
                            case BOX_FTTB_MB:
                            case BOX_FTTB_RED_FIBRE_SFR:
                                try {
                                    publishProgress("manageFavoriteSync() - start");
                                    // The mirrored item is a new VodNCItem carrying only the
                                    // title3 value of the catalog item. The unchecked cast
                                    // requires the input to be an SFRVodItem.
                                    favorite = app.getServiceProvider().getVodNcCategoryService().setItemFavorite(
                                            VodNCItem.newBuilder().setTitle(((SFRVodItem)sfrContent).getTitle3()).build(),addToFav);
                                    publishProgress("manageFavoriteSync() - done => " + favorite);
                                } catch (ServiceException e) {
                                    publishProgress("error " + e.getMessage());
                                    error = e;
                                    // A failed mirror returns before the VOD catalog service is
                                    // called, so neither back end is updated further.
                                    return null;
                                }
                            default:
                        }

                        // Store through the VOD catalog service
                        if (addToFav) {
                            // This answer overwrites any favorite value from the mirror above.
                            // Only the VOD catalog service decides what the caller is told.
                            favorite = app.getServiceProvider().getVodCatalogService().isDownloadable((SFRVodItem)sfrContent);
                        } else {
                            // Removal asks isRentedOrFree instead. Either answer becomes the flag
                            // that decides both the refresh below and which callback runs.
                            favorite = app.getServiceProvider().getVodCatalogService().isRentedOrFree((SFRVodItem)sfrContent);
                        }
                        publishProgress("addFavoriteSync() - done => " + favorite);
                        // When true, content is replaced by the result of updateVodItem. When
                        // false, the input item is returned, but onFinished calls onComplete, so
                        // the caller never receives it.
                        if (favorite) {
                            content = app.getServiceProvider().getVodCatalogService().updateVodItem((SFRVodItem)sfrContent);
                            publishProgress("getItemSync() - done");
                        }
                    } catch (ServiceException e) {
                        publishProgress("getItemSync() - error " + e.getMessage());
                        error = e;
                        content = null;
                    }
                }
                return content;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            protected void onPostExecute(SFRContent content) {
                onFinished(content);
            }

            // Failures are not reported through an error method. The caller gets the same
            // single-argument onComplete as for a false outcome, and this happens even when the task
            // was cancelled.
            protected void onFinished(SFRContent content) {
                if (error != null) {
                    if (callback != null) {
                        callback.onComplete(addToFav);
                    }
                } else  if (!isCancelled()) {
                    // A true flag sends onContent with whatever work returned: the refreshed item,
                    // or the input item when the reload was skipped or failed.
                    if (favorite) {
                        if (callback != null) {
                            callback.onContent(content, addToFav);
                        }
                    } else {
                        if (callback != null) {
                            callback.onComplete(addToFav);
                        }
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
        return task;
    }

    /**
     * Builds the favorites list. For FTTB offer types, VOD NC items are resolved to content. The
     * VOD catalog favorites are then appended, and the result is sorted by ascending title and
     * stripped of duplicates. The callback gets onContents with that list, or onError when error
     * is set.
     */
    @Override
    public AsyncTask loadContents(final ContentListCallback callback) {

        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(Void... params) {
                return work(params);
            }

            protected List<SFRContent> work(Void... params) {

                List<SFRContent> contents = new ArrayList<>();

                ServiceProvider.OfferType offerType = app.getServiceProvider().getOfferType();
                // Only FTTB offer types query the VOD NC service. Its failure records the error
                // but still lets the VOD catalog service run.
                switch (offerType) {
                    case BOX_FTTB_NUMERICABLE:
                    case BOX_FTTB_SFR:
                    case BOX_FTTB_MB:
                    case BOX_FTTB_RED_FIBRE_SFR:
                        try {

                            // A null list and an empty list both skip the resolve loop below.
                            List<SFRContent> items = app.getServiceProvider().getVodNcCategoryService().listOtherContents();
                            publishProgress("getFavoriteContentSync(...) - Finished _queryResults() :" + (items));

                            List<SFRContent> offers = new ArrayList<>();
                            if (items != null && items.size() > 0) {
                                for (SFRContent sfrItem : items) {
                                    // Each item is resolved for playback with false and then
                                    // mapped back to its content by the category service. An item
                                    // whose resolved id is the text "null" is dropped. A
                                    // ServiceException on any item leaves contents empty and loses
                                    // the offers resolved before it.
                                    SFRContent sfrItemResolve = app.getServiceProvider().getVodNcItemService().getItemForPlayback((VodNCItem) sfrItem, false);
                                    if (!sfrItemResolve.getId().equals("null")) {
                                        offers.add(app.getServiceProvider().getVodNcCategoryService().getContentForItem((VodNCItem)sfrItemResolve));
                                    }
                                }
                            }

                            // Resolved offers take priority over raw items. For example, three
                            // items that all resolve to the id "null" give no offers, so the three
                            // unresolved items are used.
                            if (offers.size() > 0) {
                                contents = offers;
                            } else if (items != null) {
                                contents = items;
                            }
                        } catch (ServiceException e) {
                            publishProgress("Error " + e.getMessage());
                            // This error stays set even if the catalog call succeeds, so the
                            // caller then gets onError instead of the merged list.
                            error = e;
                        }
                    default:
                        // Do nothing for now
                }

                try {
                    List<SFRContent> items = app.getServiceProvider().getVodCatalogService().getFavoriteContents();
                    publishProgress("getFavoriteContentSync(...) - Finished _queryResults() :" + (items));
                    // A null list from the catalog service would throw here, inside the try, and
                    // be handled by the catch below.
                    if (items.size() > 0) {
                        contents.addAll(items);
                    }
                } catch (Exception e) {
                    publishProgress("Error " + e.getMessage());
                    // A catalog failure counts only when nothing was collected. With two VOD NC
                    // offers already in contents, the failure goes only to progress and the two
                    // offers are still delivered.
                    if (contents.size() == 0) {
                        error = e;
                    }
                }
                if (contents != null && contents.size() > 1) {
                    // Sorting before deduplication keeps each surviving item in its title
                    // position.
                    Collections.sort(contents, SFRContent.comparatorFor(SFRContent.SortOrder.TITLE_ASCENDING));
                }
                // Repeats are removed by equals, using a linear contains scan, so n items cost up
                // to n squared comparisons. For example, sorted [A, A2, B] with A2 equal to A
                // becomes [A, B], keeping the first occurrence.
                List<SFRContent> filteredList = new ArrayList<>();
                for (SFRContent item : contents) {
                    if (!filteredList.contains(item)) {
                        filteredList.add(item);
                    }
                }
                return filteredList;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            protected void onPostExecute(List<SFRContent> contents) {
                onFinished(contents);
            }

            protected void onFinished(List<SFRContent> contents) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(contents);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
        return task;
    }

    /**
     * Builds the offers list. For FTTB offer types it takes every VOD NC category content, then
     * adds the VOD catalog recent contents, sorted by ascending title. Unlike loadContents,
     * nothing is resolved and duplicates are kept.
     */
    @Override
    public AsyncTask loadContentsAlt(final ContentListCallback callback) {

        AsyncTask<Void, String, List<SFRContent>> task = new AsyncTask<Void, String, List<SFRContent>>() {

            private Exception error;

            @Override
            protected List<SFRContent> doInBackground(Void... params) {
                return work(params);
            }

            protected List<SFRContent> work(Void... params) {

                List<SFRContent> contents = new ArrayList<>();

                ServiceProvider.OfferType offerType = app.getServiceProvider().getOfferType();
                switch (offerType) {
                    case BOX_FTTB_NUMERICABLE:
                    case BOX_FTTB_SFR:
                    case BOX_FTTB_MB:
                    case BOX_FTTB_RED_FIBRE_SFR:

                        try {
                            publishProgress("getMesOffresSync() - Init");
                            List<SFRContent> items = app.getServiceProvider().getVodNcCategoryService().listContents();
                            publishProgress("getMesOffresSync() - Finished - _queryResults=" + items.toString());

                            // listContents must return a non-null list here, because toString
                            // above has already been called on it.
                            if (items.size() > 0) {
                                contents.addAll(items);
                            }
                        } catch (ServiceException e) {
                            publishProgress("Error " + e.getMessage());
                            error = e;
                            // A VOD NC failure returns immediately, so the VOD catalog service is
                            // not queried and the caller gets onError.
                            return null;
                        }
                    default:
                }
                try {
                    publishProgress("getMesOffresSync() - Init");
                    List<SFRContent> items = app.getServiceProvider().getVodCatalogService().getRecentContents();
                    publishProgress("getMesOffresSync(...) - Finished _queryResults() :" + (items));

                    if (items.size() > 0) {
                        contents.addAll(items);
                    }
                } catch (ServiceException e) {
                    publishProgress("Error " + e.getMessage());
                    // A catalog failure always sets error, so items already collected from the VOD
                    // NC service are not delivered and onFinished sends onError.
                    error = e;
                }
                if (contents != null && contents.size() > 1) {
                    Collections.sort(contents, SFRContent.comparatorFor(SFRContent.SortOrder.TITLE_ASCENDING));
                }
                return contents;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            protected void onPostExecute(List<SFRContent> contents) {
                onFinished(contents);
            }

            protected void onFinished(List<SFRContent> contents) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(contents);
                    }
                }
            }
        };

        task.executeOnExecutor(Executors2.defaultExecutor);
        return task;
    }

}
