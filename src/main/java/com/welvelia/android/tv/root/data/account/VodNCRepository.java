/*
 * Loads VOD sub-categories, category items, item details and search results, and applies an item's
 * favorite flag. Each operation is an AsyncTask started at once on Executors2.defaultExecutor and
 * returned to the caller. Every task has the same shape: doInBackground calls fetch, which uses
 * services from the application's service provider and, on a ServiceException, stores the error
 * and returns null. onPostExecute then hands the result to onResult, which picks the listener
 * callback. The error is checked before the result, so a failure reaches an empty or success
 * callback, never a data callback.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodNcSource;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.ArrayList;
import java.util.List;

/**
 * Repository de récupération des informations VOD
 */
public class VodNCRepository implements VodNcSource{
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodNCRepository.class);

    /**
     * Used only to reach the service provider, and always from the background threads of the tasks
     * below.
     */
    private SFRTvApplication application;

    public VodNCRepository(SFRTvApplication application) {
        this.application = application;
    }

    /**
     * Resolves the sub-categories of a category through a two-step lookup and reports them through
     * onCategories or onVodNcCategoriesEmpty.
     */
    @Override
    public AsyncTask loadCategories(final VodNCCategory vodNCCategory,final VodNcCategoryCallback listener) {
        AsyncTask taskRun = new AsyncTask<Void, String, List<VodNCCategory>>() {
            // Written by fetch on the background thread and read by onResult on the main thread;
            // AsyncTask makes the write visible there.
            private Exception error;

            @Override
            protected List<VodNCCategory> doInBackground(Void... params) {
                return fetch();
            }

            // Receives each publishProgress message on the main thread; its body is empty, so
            // these strings have no visible effect.
            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(List<VodNCCategory> vodNCSubCategories) {
                onResult(vodNCSubCategories);
            }

            protected List<VodNCCategory>  fetch(Void... params) {
                List<VodNCCategory> vodNCSubCategories = null;
                    try {
                        publishProgress("getVodNCSubCategoriesFromDBSync() - Init");

                        // First query. A non-empty list is kept as the answer and the filtered
                        // query below is skipped.
                        List<VodNCCategory> _queryResults = application.getServiceProvider().getVodNcCategoryService()
                                .listSubCategories(vodNCCategory);
                        publishProgress("getVodNCSubCategoriesFromDBSync() - Finished - _queryResults=" + _queryResults.toString());
                        vodNCSubCategories = _queryResults;
                        // Only an empty first answer triggers the filtered query with false. Its
                        // list replaces the empty one even when it is empty as well, so the
                        // listener can receive an empty list through onCategories rather than
                        // onVodNcCategoriesEmpty.
                        if (_queryResults.size() <= 0) {
                            //Aucun élement en BDD => Récupération en ligne
                            publishProgress("fetchAndStoreVodNCSubCategoriesToDBSync() - Init");
                                _queryResults = application.getServiceProvider().getVodNcCategoryService().listSubCategoriesFiltered(vodNCCategory, false);
                            publishProgress("fetchAndStoreVodNCSubCategoriesToDBSync() - Finished - _queryResults=" + _queryResults.toString());
                            vodNCSubCategories=_queryResults;
                        }
                    } catch (ServiceException e) {
                        publishProgress("Error " + e.getMessage());
                        // A ServiceException from either query leaves the result null and sends
                        // the listener to onVodNcCategoriesEmpty.
                        this.error = e;
                        vodNCSubCategories = null;
                    }
                return vodNCSubCategories;
            }

            // With a null listener the outcome is dropped; cancellation is checked only before the
            // data callback.
            protected void onResult(List<VodNCCategory> vodNCSubCategories) {
                if (this.error != null) {
                    if (listener != null) {
                        listener.onVodNcCategoriesEmpty();
                    }
                } else if (!isCancelled() && listener != null) {
                    listener.onCategories(vodNCSubCategories);
                }
            }
        };
        // Starts the task at once; the returned AsyncTask lets the caller cancel it.
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

        return taskRun;
    }

    /**
     * Resolves the items of a category, refreshing the account first for a pass category, and
     * reports through onItems or onVodNcItemsEmpty.
     */
    @Override
    public AsyncTask loadCategoryItems(final VodNCCategory vodNCCategory, final VodNcItemListCallback listener) {
        AsyncTask taskRun = new AsyncTask<Void, String, List<VodNCItem>>() {
            private Exception error;

            @Override
            protected List<VodNCItem> doInBackground(Void... params) {
                return fetch();
            }

            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(List<VodNCItem> vodNCItems) {
                onResult(vodNCItems);
            }

            protected List<VodNCItem> fetch(Void... params) {
                List<VodNCItem> vodNCItems = null;
                List<VodNCItem> _queryResults=null;
                    try {
                        // The account refresh runs before any item query. A ServiceException it
                        // throws aborts the whole load, and the listener gets onVodNcItemsEmpty.
                        if (vodNCCategory != null && vodNCCategory.isPass()) {
                            //Si collection spéciale "pass"
                            application
                                    .getServiceProvider()
                                    .getAccountService()
                                    .refresh();
                        }


                        // Otherwise the database copy is used; the cache read answers nothing for a
                        // category cached more than 15 minutes ago, and an empty database result
                        // falls back to the online fetch-and-store.
                        if (vodNCCategory==null) {
                            //Aucun élement en BDD => Récupération en ligne
                            publishProgress("fetchAndStoreVodNCItemsToDBSync() - Init");
                            // With no category there is nothing to look up first, so the filtered
                            // query is called directly with null.
                            _queryResults = application.getServiceProvider().getVodNcCategoryService().listItemsByCategoryFiltered(vodNCCategory, false);
                            publishProgress("fetchAndStoreVodNCItemsToDBSync() - Finished - _queryResults=" + _queryResults.toString());
                            vodNCItems=_queryResults;
                        } else {
                            publishProgress("getVodNCItemsFromDBSync() - Init");
                            // For a non-null category, a non-empty list from the first query
                            // returns at once. An empty list falls through to the filtered query,
                            // whose result is delivered even when it is empty.
                            _queryResults = application.getServiceProvider().getVodNcCategoryService().listItemsByCategory(vodNCCategory);
                            publishProgress("getVodNCItemsFromDBSync() - Finished - _queryResults=" + _queryResults.toString());
                            vodNCItems = _queryResults;
                            if(_queryResults.size() >0)
                                return vodNCItems;

                            //Aucun élement en BDD => Récupération en ligne
                            publishProgress("fetchAndStoreVodNCItemsToDBSync() - Init");
                            _queryResults = application.getServiceProvider().getVodNcCategoryService().listItemsByCategoryFiltered(vodNCCategory, false);
                            publishProgress("fetchAndStoreVodNCItemsToDBSync() - Finished - _queryResults=" + _queryResults.toString());
                            vodNCItems=_queryResults;
                        }

                    } catch (ServiceException e) {
                        publishProgress("Error " + e.getMessage());
                        this.error = e;
                        vodNCItems = null;
                    }
                return vodNCItems;
            }

            protected void onResult(List<VodNCItem> vodNCItems) {
                if (this.error != null) {
                    if (listener != null) {
                        listener.onVodNcItemsEmpty();
                    }
                } else if (!isCancelled() && listener != null) {
                    listener.onItems(vodNCItems);
                }
            }
        };
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

        return taskRun;
    }

    /**
     * Builds the detailed form of one item. The steps depend on the service provider's offer type
     * and the item's kind, and the result goes to onItem or onItemEmpty.
     */
    @Override
    public AsyncTask performItemAction(final VodNCItem vodNCItem, final VodNcItemActionCallback listener) {
        AsyncTask taskRun = new AsyncTask<Void, String, VodNCItem>() {
            private Exception error;

            @Override
            protected VodNCItem doInBackground(Void... params) {
                return fetch();
            }

            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(VodNCItem vodNCItemResult) {
                onResult(vodNCItemResult);
            }

            protected VodNCItem fetch(Void... params) {
                publishProgress("fetchDetailedInformationOfVodNCItem(item=" + vodNCItem + ", ...) - Init");
                VodNCItem _queryResults = null;

                    try {
                        // The four box offers listed first take the multi-step path. Every other
                        // offer type gets a single getItemForPlayback call with false.
                        switch (application.getServiceProvider().getOfferType()){
                            case BOX_FTTB_RED_FIBRE_SFR:
                            case BOX_FTTB_MB:
                            case BOX_FTTB_SFR:
                            case BOX_FTTB_NUMERICABLE:
                                // Even on those offers, film and episode replays take the single
                                // lookup with false. A null type counts as not a replay.
                                if(vodNCItem.getType()!= null
                                        && (vodNCItem.getType().equals(VodTypes.VodKind.EPISODE_REPLAY)
                                        || vodNCItem.getType().equals(VodTypes.VodKind.FILM_REPLAY))) {
                                    _queryResults = application.getServiceProvider().getVodNcItemService().getItemForPlayback(vodNCItem, false);
                                } else {
                                    // Other kinds: a lookup with true, then getContentForItem on
                                    // that result. Its return value, cast to VodNCItem, is what
                                    // the listener receives.
                                    VodNCItem  _tempResults = application.getServiceProvider().getVodNcItemService().getItemForPlayback(vodNCItem, true);
                                    publishProgress("getVodNCItemSync() - finish - _tempResults=" + _tempResults.toString());

                                    _queryResults = (VodNCItem) application.getServiceProvider().getVodNcCategoryService().getContentForItem(_tempResults);
                                    // A series with at least one child has each child of the
                                    // lookup result passed through getContentForItem, in order.
                                    // That list then replaces the children of the content item. A
                                    // series with null or no children keeps whatever children
                                    // getContentForItem returned.
                                    if(_tempResults.getType()!= null
                                            && _tempResults.getType().equals(VodTypes.VodKind.SERIE)
                                            && _tempResults.getChildren() != null
                                            && _tempResults.getChildren().size() > 0) {
                                        List<VodNCItem> _tempVeidoSerieSubItems = new ArrayList<>();
                                        for (VodNCItem vodSerieSubItem : _tempResults.getChildren()) { //recuperation local des detail
                                            // Each child is fetched on its own, so a
                                            // ServiceException on any one child aborts the whole
                                            // action with onItemEmpty.
                                            vodSerieSubItem = (VodNCItem) application.getServiceProvider().getVodNcCategoryService().getContentForItem(vodSerieSubItem);
                                            _tempVeidoSerieSubItems.add(vodSerieSubItem);
                                        }
                                        _queryResults = _queryResults.toBuilder().setChildren(_tempVeidoSerieSubItems).build();
                                    }

                                }
                                publishProgress("checkStatus() - finish - _queryResults=" + _queryResults.toString());
                                break;

                            default:
                                _queryResults = application.getServiceProvider().getVodNcItemService().getItemForPlayback(vodNCItem, false);
                                publishProgress("getVodNCItemSync() - finish - _queryResults=" + _queryResults.toString());
                                break;
                        }
                    } catch (ServiceException e) {
                        publishProgress("Error " + e.getMessage());
                        this.error = e;
                        _queryResults = null;
                    }
                return _queryResults;
            }

            protected void onResult(VodNCItem vodNCItemResult) {
                if (this.error != null) {
                    if (listener != null) {
                        listener.onItemEmpty();
                    }
                } else if (!isCancelled() && listener != null) {
                    listener.onItem(vodNCItemResult);
                }
            }
        };
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

        return taskRun;
    }

    /**
     * Runs a text search over VOD items and reports through onItems or onVodNcItemsEmpty.
     */
    @Override
    public AsyncTask searchItems(final String query, final VodNcItemListCallback listener) {
        // Unlike the other tasks, this one receives its input as an execute parameter instead of
        // reading the captured variable.
        AsyncTask taskRun = new AsyncTask<String, String, List<VodNCItem>>() {
            private Exception error;

            @Override
            protected List<VodNCItem> doInBackground(String... params) {
                return fetch(params);
            }

            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(List<VodNCItem> vodNCItems) {
                onResult(vodNCItems);
            }

            protected List<VodNCItem> fetch(String... params) {
                publishProgress("getSearchResultsTask() - Init");
                List<VodNCItem> _queryResults = null;
                    try {
                        // Only the first parameter is read. The service's list, empty or not, goes
                        // unchanged to onItems.
                        _queryResults = application.getServiceProvider().getVodNcCategoryService().searchItems(params[0]);
                        publishProgress("getSearchSync(...) - Finished ");
                    } catch (ServiceException e) {
                        publishProgress("gError " + e.getMessage());
                        this.error = e;
                        _queryResults = null;
                    }
                return _queryResults;
            }

            protected void onResult(List<VodNCItem> vodNCItems){
                if (this.error != null) {
                    if (listener != null) {
                        listener.onVodNcItemsEmpty();
                    }
                } else if (!isCancelled() && listener != null) {
                    listener.onItems(vodNCItems);
                }
            }
        };
        // Passes the query as the single execute parameter that fetch reads as params[0].
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new String[]{query});

        return taskRun;
    }

    /**
     * Applies the favorite flag to an item through the category service, then reports through
     * onFavorite or onSuccess depending on the service's answer.
     */
    @Override
    public AsyncTask setItemFavorite(final VodNCItem vodNCItem, final boolean favorite, final VodNcItemCallback listener) {
        AsyncTask taskRun = new AsyncTask<Void, String, VodNCItem>() {
            // Boxed answer of the favorite change. It stays null when setItemFavorite throws,
            // which is why onResult tests error before unboxing it.
            private Boolean added;
            private Exception error;

            @Override
            protected VodNCItem doInBackground(Void... params) {
                return fetch();
            }

            protected void onProgressMessage(String... progress) {}

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgressMessage(progress);
            }

            @Override
            protected void onPostExecute(VodNCItem result) {
                onResult(result);
            }

            protected VodNCItem fetch(Void... params){
                VodNCItem result = null;
                publishProgress("Init");
                publishProgress("addFavoriteSync() - start");
                    try {
                         // A true answer triggers a fresh getItemForPlayback with true, so the
                         // listener receives the looked-up item. A false answer keeps the item
                         // that was passed in.
                         this.added = application.getServiceProvider().getVodNcCategoryService().setItemFavorite(vodNCItem, favorite);
                        publishProgress("addFavoriteSync() - done => " + this.added);
                        if (this.added) {
                            try {
                                result = application.getServiceProvider().getVodNcItemService().getItemForPlayback(vodNCItem, true);
                                publishProgress("getVodNCItemSync() - done");
                            } catch (Exception e) {
                                result = vodNCItem;
                            }
                        } else {
                            result = vodNCItem;
                        }
                    } catch (ServiceException e) {
                        publishProgress("error " + e.getMessage());
                        this.error = e;
                        result = null;

                    }
                return result;
            }

            protected void onResult(VodNCItem result) {
                // On a ServiceException the listener still gets onSuccess(favorite), the same
                // callback as a false answer. Only a true answer reaches onFavorite, carrying the
                // looked-up or fallback item.
                if (this.error != null) {
                    if (listener != null) {
                        listener.onSuccess(favorite);
                    }
                } else if (!isCancelled()) {
                    if (this.added) {
                        if (listener != null) {
                            listener.onFavorite(result, favorite);
                        }
                    } else {
                        if (listener != null) {
                            listener.onSuccess(favorite);
                        }
                    }
                }
            }
        };
        taskRun.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

        return taskRun;


    }
}
