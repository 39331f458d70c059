/*
 * Serves replay catalogs, categories, items and streams by making blocking Retrofit calls to the
 * replay API, storing the results in a local SQLite-backed DAO, and then answering reads from that
 * DAO. Freshness comes from fetch timestamps in EpgPreferences, which getReplayUpdateInfo compares
 * with today's five o'clock threshold. setReplayEnabled and observeReplayFlag use that state to
 * decide whether to refetch, and both lock the repository instance. Item lookups fetch details on
 * demand when the cache holds only a light record or a category's children were never fetched.
 * Every fetch helper reports a SUCCESS or FAILURE event and turns HTTP, status and I/O failures
 * into ServiceException.
 */
package com.welvelia.android.tv.replay;

import okhttp3.ResponseBody;

import com.welvelia.android.tv.esg.ApiEndpoints;
import com.welvelia.android.tv.esg.EpgPreferences;
import com.welvelia.android.tv.esg.EsgRepositories;
import com.welvelia.android.tv.api.tv.ReplayApi;
import com.welvelia.android.tv.api.dto.Catalog;
import com.welvelia.android.tv.api.dto.CatalogResponse;
import com.welvelia.android.tv.api.dto.Category;
import com.welvelia.android.tv.api.dto.CategoryResponse;
import com.welvelia.android.tv.api.dto.DetailResponse;
import com.welvelia.android.tv.api.dto.MediaDetail;
import com.welvelia.android.tv.api.tv.response.AuthHeaders;
import com.welvelia.android.tv.api.tv.response.ErrorResponse;
import com.welvelia.android.tv.api.tv.response.StatusResponse;
import com.welvelia.android.tv.api.tv.response.StreamInfo;
import com.welvelia.android.tv.api.tv.response.StreamsResponse;
import com.welvelia.android.tv.channel.db.SqliteReplayCache;
import com.welvelia.android.tv.channel.db.ReplayDao;
import com.welvelia.android.tv.model.common.SFRCommonType;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.StreamGroup;
import com.welvelia.android.tv.model.common.Triple;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.model.report.ReportEvent;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.AppContext;
import com.welvelia.android.tv.service.AppEventListenerRegistry;
import com.welvelia.android.tv.service.ReplayService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.network.NetworkUtils;

import rx.Observable;
import rx.Subscriber;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;

public class ReplayRepository implements ReplayService {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ReplayRepository.class);

    /**
     * Receives a report event for every remote call made by the fetch helpers.
     */
    private final AppEventListenerRegistry tracker;
    /**
     * Supplies the application for preferences and network checks, and the platform type that
     * selects the stream type.
     */
    private final AppContext session;
    /**
     * Used only to build the authentication headers for the catalog and stream calls.
     */
    private final AccountService2 clientInfo;
    /**
     * Provides the API version passed as the first argument of every remote call.
     */
    private final ApiEndpoints config;

    /**
     * Every public read goes through this DAO; the fetch helpers write into it before those reads
     * happen.
     */
    private ReplayDao cache;
    private ReplayApi api;


    /**
     * Decodes a non-2xx error body into an ErrorResponse so its error code can be attached to the
     * FAILURE event.
     */
    private Converter<ResponseBody, ErrorResponse> errorConverter;


    public ReplayRepository(AppEventListenerRegistry tracker,
                            AppContext applicationService,
                            AccountService2 accountRepository,
                            ApiEndpoints apiEndpoints,
                            EsgRepositories esgRepositories) {
        this.tracker = tracker;
        this.session = applicationService;
        this.clientInfo = accountRepository;
        this.config = apiEndpoints;

        // The DAO, the Retrofit service and the error converter all come from the same
        // EsgRepositories, so cached data and API calls share its database and primary Retrofit
        // setup.
        cache = new SqliteReplayCache(esgRepositories.getDatabase());
        api = esgRepositories.getPrimaryRetrofit().create(ReplayApi.class);
        errorConverter = esgRepositories.getResponseConverter();
    }

    /**
     * Resets the replay fetch preferences before clearing the cached replay rows. Nothing is
     * refetched here; the next refresh decision reads the reset state.
     */
    @Override
    public void clearReplayCache() throws ServiceException {
        EpgPreferences.clearReplayFetch(session.getApplication());
        cache.clearReplay();
    }

    /**
     * Derives the refresh state from the two fetch timestamps and the cached category count. A
     * negative time counts as never fetched. Example: catalogs fetched at 04:00 today, with the
     * threshold at 05:00, gives OUT_OF_DATE. Catalogs fetched at 06:00 and the full fetch at 06:05
     * gives UP_TO_DATE. INVALID carries no last update date.
     */
    @Override
    public ReplayUpdateInfo getReplayUpdateInfo() {

        ReplayUpdateInfo info = new ReplayUpdateInfo();

        final long date = EpgPreferences.getLastFetchTime(session.getApplication(), EpgPreferences.FetchKey.REPLAY_CATALOGS);
        final int categories = cache.countCategories();

        // if catalogs were never fetched OR no category is cached, consider the state as invalid
        if (date < 0L || (categories == 0)) {
            info.setState(ReplayUpdateInfo.ReplayUpdateState.INVALID);
        }

        // if the last fetch is older than today's threshold OR lies in the future, consider it's out of date
        else if (date < DateUtils.fiveAmToday() || DateUtils.isInFuture(date)) {
            info.setState(ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE);
            info.setLastUpdateDate(date);
        }

        // else catalogs are recent enough
        else {
            // now check if detail info have been fetched
            final long detailDateTime = EpgPreferences.getLastFetchTime(session.getApplication(), EpgPreferences.FetchKey.REPLAY_FULL_CATALOGS_FETCH);
            // The catalogs alone are not enough: the full fetch, which includes categories, must
            // also have happened after today's threshold. Otherwise the state stays OUT_OF_DATE,
            // while the date still reports the catalog fetch.
            if (detailDateTime < 0L || (detailDateTime < DateUtils.fiveAmToday() || DateUtils.isInFuture(detailDateTime))){
                info.setState(ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE);
            }
            else {
                info.setState(ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE);
            }
            // In both branches the date reported is the catalog fetch time, not the full fetch
            // time.
            info.setLastUpdateDate(date);
        }

        return info;
    }

    @Override
    public void setReplayEnabled(boolean force) throws ServiceException {
        // Uses the same monitor as observeReplayFlag, so a full refresh and a catalog-only refresh
        // never run at the same time.
        synchronized(this){
            // With force set, the refresh ignores the stored timestamps. When data use is not
            // allowed, the method returns without error, unlike observeReplayFlag.
            ReplayService.ReplayUpdateInfo.ReplayUpdateState state = force ?
                ReplayService.ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE : getReplayUpdateInfo().getState();

            if (state != ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE
                &&  NetworkUtils.isDataAllowed(session.getApplication(),
                                           true, true, true, true, true, true)) {

                // fetch all catalogs and categories
                for (Catalog catalog : fetchCatalogs()) {
                    // Categories are fetched only for catalogs whose isDisplay is true; hidden
                    // catalogs are stored by fetchCatalogs but their categories are not.
                    if (catalog.isDisplay()) {
                        fetchCategories(catalog.getCatalogId());
                    }
                }

                // update metadata
                EpgPreferences.saveFetchTime(session.getApplication(), EpgPreferences.FetchKey.REPLAY_FULL_CATALOGS_FETCH);
            }
        }
    }

    /**
     * Does the work on each subscription, on the subscribing thread, and blocks during the network
     * call. It emits false when already up to date, or true after refreshing, then completes. It
     * refreshes only the catalogs, not their categories. The full fetch time is therefore left
     * unchanged, and getReplayUpdateInfo can still report OUT_OF_DATE afterwards.
     */
    @Override
    public Observable<Boolean> observeReplayFlag(final boolean force) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                synchronized(ReplayRepository.this){

                    ReplayUpdateInfo.ReplayUpdateState state = force ?
                            ReplayService.ReplayUpdateInfo.ReplayUpdateState.OUT_OF_DATE : getReplayUpdateInfo().getState();

                    if (state == ReplayUpdateInfo.ReplayUpdateState.UP_TO_DATE){
                        subscriber.onNext(false);
                        subscriber.onCompleted();
                    }
                    else if (NetworkUtils.isDataAllowed(session.getApplication(),
                            true, true, true, true, true, true)) {
                        try {
                            // fetch replay catalogs
                            fetchCatalogs();
                            subscriber.onNext(true);
                            subscriber.onCompleted();
                        } catch (ServiceException error) {
                            subscriber.onError(error);
                        }
                    }
                    else {
                        // When data use is not allowed, the subscriber gets a noNetwork error
                        // instead of a value.
                        subscriber.onError(new ServiceException(ServiceException.noNetwork, "updateReplayObservable() aborted: not enough bandwidth!"));
                    }
                }
            }
       });
    }

    /**
     * Reads only from the cache; nothing is fetched, so the list is empty until a refresh has
     * stored categories.
     */
    @Override
    public List<SFRReplayCategory> listCategories() throws ServiceException {
        return cache.findCategories(true, null);
    }

    @Override
    public Observable<List<SFRReplayCategory>> observeCategories() {
        // Wraps the cache read so that a ServiceException reaches onError instead of being thrown
        // to the subscriber.
        return Observable.create(new Observable.OnSubscribe<List<SFRReplayCategory>>() {
            @Override
            public void call(Subscriber<? super List<SFRReplayCategory>> subscriber) {
                try {
                    subscriber.onNext(listCategories());
                    subscriber.onCompleted();
                } catch (ServiceException error) {
                    subscriber.onError(error);
                }
            }
        });
    }

    @Override
    public SFRReplayCategory findReplayCategory(String categoryId) throws ServiceException {
        // A non-numeric id makes Integer.parseInt throw NumberFormatException, which propagates
        // unwrapped, unlike the other parsing paths here.
        return cache.findCategory(Integer.parseInt(categoryId));
    }

    @Override
    public boolean isReplayItemAvailable(String itemId) {
        return true;
    }

    @Override
    public List<SFRReplayCategory> listSubCategories(SFRReplayCategory category) throws ServiceException {
        // Reads cached sub-categories by the parent's id; no fetch is made even if the cache holds
        // none.
        return cache.findSubCategories(category.getId(), true);
    }

    /**
     * Fetches the category's detail at most until the DAO stops reporting CHILD_NOT_FETCHED, then
     * always emits the items read from the cache. The bundle id is parsed as the catalog id and
     * the category id as the content id. For example, bundle "7" and id "1234" lead to
     * fetchDetail(7, 1234).
     */
    @Override
    public Observable<Triple<List<SFRReplayItem>, Boolean, Boolean>> getSortedReplayItems(final SFRReplayCategory category,
                                                                                                   final Comparator<SFRReplayItem> sort) {
        return Observable.create(new Observable.OnSubscribe<Triple<List<SFRReplayItem>, Boolean, Boolean>>() {

            @Override
            public void call(Subscriber<? super Triple<List<SFRReplayItem>, Boolean, Boolean>> subscriber) {

                try {
                    // Any other fetch state means the children are already cached, so no network
                    // call is made.
                    switch (cache.getChildFetchState(category.getId())) {
                        case CHILD_NOT_FETCHED:
                            // parse arguments
                            int catalogId;
                            int contentId;
                            try {
                                catalogId = Integer.parseInt(category.getBundleId());
                                contentId = Integer.parseInt(category.getId());

                                // get items
                                fetchDetail(catalogId, contentId);
                            } catch (NumberFormatException e) {
                                throw new ServiceException(ServiceException.badMethodParameters,
                                        "Unable to parseIt catalogId or contentId");
                            }
                            break;
                        default:
                            // nothing to do here
                            break;
                    }

                    // read the items from the local cache
                    List<SFRReplayItem> items = cache.findItemsByCategory(category.getId());

                    subscriber.onNext(new Triple<List<SFRReplayItem>, Boolean, Boolean>(items, false, true));
                    subscriber.onCompleted();
                } catch (ServiceException error) {
                    subscriber.onError(error);
                }
            }
        });
    }

    /**
     * Returns the cached item, upgrading it first when the DAO marks it LIGHT. The item's bundle
     * id and its own id become the catalog and content ids for fetchDetail, and the item is then
     * read again so the stored detail is returned.
     */
    @Override
    public SFRReplayItem findReplayItem(String itemId) throws ServiceException {
        if (cache.getDetailLevel(itemId) == ReplayDao.DetailLevel.LIGHT) {
            try {
                int catalogId = Integer.parseInt(cache.findItem(itemId).getBundleId());
                int contentId = Integer.parseInt(itemId);
                fetchDetail(catalogId, contentId);
            } catch (NumberFormatException e) {
                throw new ServiceException(ServiceException.badMethodParameters,
                        "Unable to parseIt catalogId or contentId");
            }
        }
        return cache.findItem(itemId);
    }

    @Override
    public SFRReplayItem refreshReplayItem(SFRReplayItem item) throws ServiceException {
        // Refetches only while the cached item is still LIGHT; an item that already has detail
        // comes back from the cache unchanged.
        return findReplayItem(item.getId());
    }

    /**
     * Streams are never cached: each call makes a network request and builds a fresh StreamGroup
     * from the response.
     */
    @Override
    public StreamGroup resolveReplayStream(SFRStream.SourceType limitTo, SFRReplayItem item) throws ServiceException {

        // parse arguments
        int catalogId;
        int contentId;

        try {
            catalogId = Integer.parseInt(item.getBundleId());
            contentId = Integer.parseInt(item.getId());

            // fetch stream
            List<StreamInfo> streamInfos = fetchStreams(catalogId, contentId);

            // build response
            return buildStreamCollection(contentId, streamInfos);

        } catch (NumberFormatException e) {
            // A non-numeric bundle id or item id ends here as badMethodParameters, before any
            // network call is made.
            throw new ServiceException(ServiceException.badMethodParameters,
                    "Unable to parseIt catalogId or contentId");
        }
    }

    @Override
    public List<SFRReplayItem> listReplayItems(String categoryId, int limit) throws ServiceException {
        // Paged cache read; the DAO alone decides how limit is applied.
        return cache.findItemsByCategoryPage(categoryId, limit);
    }

    @Override
    public List<String> listReplayItemIds(String categoryId) throws ServiceException {
        return cache.findChildIds(categoryId);
    }

    /**
     * Catalogs call, the result is stored locally.
     *
     * @throws ServiceException (will be {@link ServiceException#networkGetError} if something went wrong)
     */
    private List<Catalog> fetchCatalogs() throws ServiceException {

        // Catalog calls send authentication headers. The SUCCESS event is recorded as soon as HTTP
        // succeeds, so a call whose body carries an error status also records a FAILURE event
        // afterwards.
        ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_REPLAY_CATALOG);

        Call<CatalogResponse> c = api.getCatalog(config.gaiaVersion, AuthHeaders.buildAuthHeaders(clientInfo));

        try {
            Response<CatalogResponse> response = c.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
                // A null code means the body's status is acceptable; any non-null code is turned
                // into the error that is thrown.
                StatusResponse.StatusCode code = response.body().parseStatus(true);
                if (code != null) {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(code.name()).build());
                    throw code.toApiError();
                } else {
                    // Stores the catalogs before saving the fetch time, so a failing insert leaves
                    // the timestamp untouched.
                    cache.insertCategories(response.body().getCatalogs());
                    EpgPreferences.saveFetchTime(session.getApplication(), EpgPreferences.FetchKey.REPLAY_CATALOGS);
                    return response.body().getCatalogs();
                }
            } else {
                if (response.errorBody() != null) {
                    // When the error body cannot be converted, the IOException reaches the outer
                    // catch, which records the throwable instead of an error code.
                    ErrorResponse errResponse = errorConverter.convert(response.errorBody());
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(errResponse.getErrorCode()).build());
                } else {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                throw new ServiceException(ServiceException.networkGetError);
            }
        } catch (IOException e) {
            tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            // Covers both a failed execute and a failed error-body conversion; the cause is kept
            // on the ServiceException.
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    /**
     * Categories call.
     *
     * The result of this will be stored locally for further referencing.
     */
    private List<Category> fetchCategories(int catalogId) throws ServiceException {

        // Unlike the catalog call, this request is built without authentication headers.
        ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_REPLAY_CATEGORIES);

        Call<CategoryResponse> c = api.getCategories(config.gaiaVersion, catalogId);

        try {
            Response<CategoryResponse> response = c.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
                StatusResponse.StatusCode code = response.body().parseStatus(true);
                if (code != null) {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(code.name()).build());
                    throw code.toApiError();
                } else {
                    // A null category list is returned as is, and in that case nothing is stored
                    // and no fetch time is saved.
                    if (response.body().getCategories() != null) {
                        cache.insertItems(catalogId, response.body().getCategories());
                        // Saves the catalog fetch time again, so after setReplayEnabled it
                        // reflects the last catalog whose categories were stored.
                        EpgPreferences.saveFetchTime(session.getApplication(), EpgPreferences.FetchKey.REPLAY_CATALOGS);
                    }
                    return response.body().getCategories();
                }
            } else {
                if (response.errorBody() != null) {
                    ErrorResponse errResponse = errorConverter.convert(response.errorBody());
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(errResponse.getErrorCode()).build());
                } else {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                throw new ServiceException(ServiceException.networkGetError);
            }
        } catch (IOException e) {
            tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    private MediaDetail fetchDetail(int catalogId, int contentId) throws ServiceException {

        // Fetches the detail of one piece of content and writes it into the cached category keyed
        // by catalogId. Callers re-read the cache afterwards rather than using the returned value.
        ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_REPLAY_DETAIL);

        Call<DetailResponse> c = api.getDetails(config.gaiaVersion, catalogId, contentId);

        try {
            Response<DetailResponse> response = c.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
                StatusResponse.StatusCode code = response.body().parseStatus(true);
                if (code != null) {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(code.name()).build());
                    throw code.toApiError();
                } else {
                    // A null detail is not stored, so the DAO's light or not-fetched state stays
                    // as it was.
                    if (response.body().getDetail() != null) {
                        // store the detail locally
                        cache.updateCategory(catalogId, response.body().getDetail());
                    }
                    return response.body().getDetail();
                }
            } else {
                if (response.errorBody() != null) {
                    ErrorResponse errResponse = errorConverter.convert(response.errorBody());
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(errResponse.getErrorCode()).build());
                } else {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                throw new ServiceException(ServiceException.networkGetError);
            }
        } catch (IOException e) {
            tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    private List<StreamInfo> fetchStreams(int catalogId, int contentId) throws ServiceException {

        ReportEvent.Builder event = ReportEvent.builder().setType(ReportEvent.ServiceCall.WS_GAIA_REPLAY_STREAMS);

        // convert PlatformType to streamType param
        String streamType;
        // Stream type follows the current platform: MOBILE_3G gives "3G" and MOBILE_4G gives "4G".
        // Any other platform type falls back to "WIFI".
        switch (session.getPlatformType()) {
            case MOBILE_3G:
                streamType = "3G";
                break;
            case MOBILE_4G:
                streamType = "4G";
                break;
            default:
                streamType = "WIFI";
                break;
        }

        Call<StreamsResponse> call = api.getStreams(config.gaiaVersion, catalogId,
                contentId, streamType,
                AuthHeaders.buildAuthHeaders(clientInfo));

        try {
            Response<StreamsResponse> response = call.execute();
            if (response.isSuccessful()) {
                tracker.trackEvent(event.setKey(ReportEvent.Outcome.SUCCESS).build());
                // Unlike the other calls, the status is parsed with false, and the streams list is
                // returned as received.
                StatusResponse.StatusCode code = response.body().parseStatus(false);
                if (code != null) {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(code.name()).build());
                    throw code.toApiError();
                } else {
                    return response.body().getStreams();
                }
            } else {
                if (response.errorBody() != null) {
                    ErrorResponse errResponse = errorConverter.convert(response.errorBody());
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setValue(errResponse.getErrorCode()).build());
                } else {
                    tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).build());
                }
                throw new ServiceException(ServiceException.networkGetError);
            }
        } catch (IOException e) {
            tracker.trackEvent(event.setKey(ReportEvent.Outcome.FAILURE).setThrowable(e).build());
            throw new ServiceException(ServiceException.networkGetError, e);
        }
    }

    /**
     * Builds one SFRStream per StreamInfo, adding them in the order the server returned them.
     */
    private StreamGroup buildStreamCollection(int contentId, List<StreamInfo> streams) {
        StreamGroup.Builder collectionBuilder = StreamGroup.builder();

        for (StreamInfo streamInfo : streams) {
            collectionBuilder.addStream(toStream(contentId, streamInfo));
        }
        return collectionBuilder.build();
    }

    private SFRStream toStream(int contentId, StreamInfo streamInfo) {
        SFRStream.StreamBuilder builder = SFRStream.builder();
        builder.setContentType(SFRStream.ContentType.REPLAY);
        builder.setOfferType(streamInfo.getAccessType());
        // The stream URL field holds the content id as text, for example 1234 becomes "1234",
        // while the server's URL goes into the token. The video quality is always set to SD.
        builder.setUrl(String.valueOf(contentId));
        builder.setDrmType(streamInfo.getDrmType());
        builder.setVideoQuality(SFRCommonType.VIDEO_QUALITY.SD);
        builder.setToken(streamInfo.getUrl());
        builder.setProtocol(streamInfo.getStreamType());
        return builder.build();
    }

}
