/*
 * Serves replay categories, items and streams to callers through callback interfaces, built on the
 * application's replay and TV services. Two loaders, for categories and for items, are RxJava
 * chains. They observe the replay flag on the background executor, flat-map each emission to a
 * service observable, and deliver the results on the Android main thread; the Refreshable they
 * return cancels that chain. Every other loader runs a one-shot AsyncTask on the default executor.
 * Its doInBackground stores any ServiceException in a task field, and onPostExecute reads that
 * field on the UI thread to choose the error callback or the success callback. Three lookups first
 * enable replay when the update state is not UP_TO_DATE.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.theme.helper.SystemBarPadding;
import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.Triple;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.PlaybackAnalytics;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.TvService;
import com.welvelia.android.util.executor.Executors2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps no cached results, so each call goes back to the service provider and repeats the service
 * work.
 */
public class ReplayRepository implements ReplaySource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ReplayRepository.class);

    /**
     * Gives every loader its service provider; set once in the constructor.
     */
    private SFRTvApplication app;

    public ReplayRepository(final SFRTvApplication app) {
        this.app = app;
    }

    @Override
    public Refreshable loadCategories(final ReplayCategoryListCallback callback) {

        // Each emission of the replay flag starts a fresh categories query through flatMap. One
        // call can therefore fire the callback more than once until the subscription is cancelled,
        // and a later query does not cancel an earlier one.
        final rx.Subscription subscription = this.app.getServiceProvider().getReplayService().observeReplayFlag(false)
                .subscribeOn(rx.schedulers.Schedulers.from(com.welvelia.android.util.executor.Executors2.backgroundExecutor))
                .observeOn(rx.schedulers.Schedulers.from(com.welvelia.android.util.executor.Executors2.backgroundExecutor))
                .flatMap(new rx.functions.Func1<Boolean, rx.Observable<List<SFRReplayCategory>>>() {
                    @Override
                    public rx.Observable<List<SFRReplayCategory>> call(final Boolean replayIsLoaded) {
                        // The flag's Boolean value is ignored; only the fact that it emitted
                        // matters.
                        return ReplayRepository.this.app.getServiceProvider().getReplayService().observeCategories();
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<List<SFRReplayCategory>>() {
                    // Runs on the Android main thread because of the observeOn just before
                    // subscribe; with a null callback the categories are dropped.
                    @Override
                    public void call(final List<SFRReplayCategory> categories) {
                        if (callback != null) {
                            callback.onCategories(categories);
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    // An error from the flag or from the categories query is reported as an empty
                    // list. The chain ends after an error, so no further categories arrive.
                    @Override
                    public void call(final Throwable throwable) {
                        if (callback != null) {
                            callback.onCategoryListEmpty();
                        }
                    }
                }, new rx.functions.Action0() {
                    @Override
                    public void call() {

                    }
                });
        // refresh() only unsubscribes and starts no new load; to get fresh data the caller calls
        // loadCategories again.
        return new Refreshable() {
            @Override
            public void refresh() {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }

            }
        };
    }

    @Override
    public void loadCategory(final ReplayCategoriesCallback callback) {

        // error stays null on success; onPostExecute reads it on the UI thread to choose between
        // the two callbacks.
        final AsyncTask task = new AsyncTask<Void, Void, List<SFRReplayCategory>>() {
            private Exception error;
            @Override
            protected List<SFRReplayCategory> doInBackground(Void... params) {
                TvService tvService = app.getServiceProvider().getTvService();
                List<SFRReplayCategory> result = new ArrayList<>();
                try {
                    // Tablets call the TV service with the argument 3 and other devices with 1;
                    // the result is copied into a new list.
                    if (SystemBarPadding.isTablet(app)) {
                        result.addAll(tvService.getReplayCategories(3));
                    } else {
                        result.addAll(tvService.getReplayCategories(1));
                    }
                } catch (ServiceException e) {
                    // A null result together with a set error marks failure. onPostExecute checks
                    // error first, so this null never reaches onCategoriesLoaded.
                    result = null;
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<SFRReplayCategory> sfrReplayCategories) {
                if (error != null) {
                    if (callback != null) {
                        callback.onCategoriesEmpty();
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        callback.onCategoriesLoaded(sfrReplayCategories);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);

    }

    @Override
    public void loadCategoryByName(final String categoryId, final ReplayCategoryCallback callback) {
        final AsyncTask task = new AsyncTask<Void, Void, SFRReplayCategory>() {
            private ServiceException error;
            @Override
            protected SFRReplayCategory doInBackground(Void... params) {
                SFRReplayCategory result = null;
                // When the replay data is not UP_TO_DATE, replay is enabled before the lookup. If
                // enabling throws, the lookup is skipped and the stored error leads to
                // onCategoryEmpty.
                if (app.getServiceProvider().getReplayService().getReplayUpdateInfo().getState() != ReplayService.ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE) {
                    try {
                        app.getServiceProvider().getReplayService().setReplayEnabled(true);
                    } catch (ServiceException e) {
                        error = e;
                        return result;
                    }
                }
                try {
                    // A ServiceException here also maps to onCategoryEmpty, but a null returned
                    // without an exception is passed to onCategory as it is.
                    result = app.getServiceProvider().getReplayService().findReplayCategory(categoryId);
                } catch (ServiceException e) {
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(SFRReplayCategory sfrReplayCategory) {
                if (error != null) {
                    if (callback != null) {
                        callback.onCategoryEmpty();
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        callback.onCategory(sfrReplayCategory);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);
    }

    @Override
    public void loadSubcategories(final SFRReplayCategory parentCategory, final ReplayCategoriesCallback callback) {
        final AsyncTask task = new AsyncTask<Void,Void,List<SFRReplayCategory>>() {
            private Exception error;
            @Override
            protected List<SFRReplayCategory> doInBackground(Void... params) {
                List<SFRReplayCategory> result = null;
                // Same enable-first step as loadCategoryByName, but a failure returns an empty
                // list. Because error is set, the caller still gets onCategoriesEmpty and never
                // sees that empty list.
                if (app.getServiceProvider().getReplayService().getReplayUpdateInfo().getState() != ReplayService.ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE) {
                    try {
                        app.getServiceProvider().getReplayService().setReplayEnabled(true);
                    } catch (ServiceException e) {
                        error = e;
                        return new ArrayList<>();
                    }
                }
                try {
                    result = app.getServiceProvider().getReplayService().listSubCategories(parentCategory);
                } catch (ServiceException e) {
                    result = null;
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<SFRReplayCategory> sfrReplayCategories) {
                if (error != null) {
                    if (callback != null) {
                        callback.onCategoriesEmpty();
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        callback.onCategoriesLoaded(sfrReplayCategories);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);
    }

    @Override
    public Refreshable loadItems(final SFRReplayCategory category, final ReplayItemsCallback callback) {
        // Sorts newest broadcast first by comparing rhs's date against lhs's, which reverses
        // natural date order. For an item broadcast one hour after another, compare(later,
        // earlier) is negative, so the later item comes first. If either date fails to parse, the
        // pair counts as equal (0).
        final Comparator<SFRReplayItem> comparator = new Comparator<SFRReplayItem>() {
            // One formatter belongs to this comparator instance and is reused by every compare
            // call of the sort.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


            @Override
            public int compare(final SFRReplayItem lhs, final SFRReplayItem rhs) {
                int result = 0;

                try {
                    result = dateFormat.parse(rhs.getBroadcastDate())
                            .compareTo(dateFormat.parse(lhs.getBroadcastDate()));
                } catch (ParseException e) {

                }

                return result;
            }
        };

        // Same flag-driven chain as loadCategories. getSortedReplayItems receives the category and
        // the newest-first comparator, and the three parts of each Triple go to onItems in order.
        final rx.Subscription subscription = this.app.getServiceProvider().getReplayService().observeReplayFlag(false)
                .subscribeOn(rx.schedulers.Schedulers.from(com.welvelia.android.util.executor.Executors2.backgroundExecutor))
                .observeOn(rx.schedulers.Schedulers.from(com.welvelia.android.util.executor.Executors2.backgroundExecutor))
                .flatMap(new rx.functions.Func1<Boolean, rx.Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>>>() {
                    @Override
                    public rx.Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> call(final Boolean replayIsLoaded) {
                        return ReplayRepository.this.app.getServiceProvider().getReplayService().getSortedReplayItems(category, comparator);
                    }
                }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Triple<List<SFRReplayItem>, Boolean, Boolean>>() {
                    @Override
                    public void call(final Triple<List<SFRReplayItem>, Boolean, Boolean> replayItems) {
                        if (callback != null) {
                            callback.onItems(
                                    replayItems.getFirst(),
                                    replayItems.getSecond(),
                                    replayItems.getThird());
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    // An error ends the chain and is reported as onItemsEmpty.
                    @Override
                    public void call(final Throwable throwable) {
                        if (callback != null) {
                            callback.onItemsEmpty();
                        }
                    }
                }, new rx.functions.Action0() {
                    @Override
                    public void call() {

                    }
                });

        // Cancelling stops further onItems deliveries; nothing is reloaded.
        return new Refreshable() {
            @Override
            public void refresh() {
                if (!subscription.isUnsubscribed()) {
                    subscription.unsubscribe();
                }
            }
        };
    }

    @Override
    public void loadItem(final SFRReplayItem replayItem, final ReplayItemCallback callback) {
        final AsyncTask task = new AsyncTask<Void, Void, SFRReplayItem>() {
            private ServiceException error;
            @Override
            protected SFRReplayItem doInBackground(final Void... voids) {
                SFRReplayItem result = null;

                // Same enable-first step as loadCategoryByName; if enabling fails, onError
                // receives the exception thrown by that step.
                if (app.getServiceProvider().getReplayService().getReplayUpdateInfo().getState() != ReplayService.ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE) {
                    try {
                        app.getServiceProvider().getReplayService().setReplayEnabled(true);
                    } catch (ServiceException e) {
                        error = e;
                        return result;
                    }
                }
                try {
                    // The item returned by refreshReplayItem is the one passed to onItem, not the
                    // replayItem argument.
                    result = app.getServiceProvider().getReplayService().refreshReplayItem(replayItem);
                } catch (ServiceException e) {
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(SFRReplayItem sfrReplayItem) {
                // Unlike the category loaders, this passes the ServiceException itself to the
                // callback.
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        callback.onItem(sfrReplayItem);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);
    }

    @Override
    public void loadStream(final SFRReplayItem replayItem, final ReplayDetailCallback callback, final SFRStream.SourceType sourceType) {
        // Before any resolving, a user-action report is tracked with the item id, or the literal
        // text null when there is no item. Then the replay playback analytics session for the
        // item's category is stopped. Both calls run on the calling thread before the task starts.
        this.app.getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.USER_ACTION)
                .setKey(Report.ReportKey.USER_ACTION_CAST_CATCHUP)
                .setMessage(replayItem != null ? replayItem.getId() : "null")
                .build());
        PlaybackAnalytics.stopSession(app.getServiceProvider().getService(AppContext.class).getApplication(),
                app.getServiceProvider().getEventDispatcher(),
                SFRStream.ContentType.REPLAY,
                replayItem != null ? replayItem.getCategoryId() : null);

        final AsyncTask task = new AsyncTask<Void, Void, StreamGroup>() {
            private ServiceException error;
            @Override
            protected StreamGroup doInBackground(final Void... params) {
                StreamGroup result = null;
                try {
                    // A null sourceType falls back to DEVICE.
                    result = app.getServiceProvider().getReplayService().resolveReplayStream(
                            (sourceType != null) ? sourceType : SFRStream.SourceType.DEVICE,
                            replayItem);
                } catch (ServiceException e) {
                    error = e;
                }
                return result;
            }

            @Override
            protected void onPostExecute(StreamGroup streamGroup) {
                if (error != null) {
                    if (callback != null) {
                        callback.onStreamError(error);
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        // The replayItem argument, not a refreshed copy, is paired with the
                        // resolved StreamGroup.
                        callback.onItem(replayItem, streamGroup);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new Void[0]);
    }

    @Override
    public void loadItemsByName(final String searchTerm, final ReplayItemsCallback callback) {
        // The search term enters as the task's single String parameter and is read back as
        // queries[0].
        final AsyncTask task = new AsyncTask<String, Void, List<SFRReplayItem>>() {
            private Exception error;
            @Override
            protected List<SFRReplayItem> doInBackground(final String... queries) {
                List<SFRReplayItem> result = null;
                try {
                    // If the listing fails, null is returned and onItemsEmpty follows.
                    result = app.getServiceProvider().getReplayService().listReplayItems(queries[0], 100);
                } catch (ServiceException e) {
                    error = e;
                    return result;
                }
                // Only items the replay service holds are kept. If the category-name lookup
                // fails, the item is still kept, just without a name set here.
                List<SFRReplayItem> items = new ArrayList<>();
                for(final SFRReplayItem item : result) {
                    if (app.getServiceProvider().getReplayService().isReplayItemAvailable(item.getId())) {
                        try {
                            SFRReplayCategory cat = app.getServiceProvider().getReplayService().findReplayCategory(item.getCategoryId());
                            item.getDetails().setCategoryName(cat.getTitle());
                        } catch (Exception e) {
                            // Ignore
                        }
                        items.add(item);
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(List<SFRReplayItem> items) {
                if (error != null) {
                    if (callback != null) {
                        callback.onItemsEmpty();
                    }
                } else {
                    if (!isCancelled() && callback != null) {
                        // Search results are always passed with false and true as the two flags of
                        // onItems, whatever the service returned.
                        callback.onItems(items, false, true);
                    }
                }
            }
        };
        task.executeOnExecutor(Executors2.defaultExecutor, new String[]{searchTerm});
    }
}
