/*
 * Moves each call on the OTG service of the application's service provider onto a background
 * executor and reports the outcome through a callback on the main thread. getStream uses an RxJava
 * Observable built from a Callable. The other asynchronous methods use anonymous AsyncTasks on the
 * default executor, which store a failure in an error field and let onFinished or onLoaded choose
 * between onError and the success callback. Service calls differ from the method names:
 * createContent deletes, loadOtgContent enqueues, getOtgContentError resumes, loadContentPair
 * creates and performAction pauses. No method returns its task or subscription, so callers cannot
 * cancel through this class.
 */
package com.welvelia.android.tv.root.data.account;

import android.os.AsyncTask;

import com.welvelia.android.exo.drm.DrmManager;
import com.welvelia.android.tv.exoplayer.ContentSessionManager;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.SFRVodItem;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.cast.CastTokenBuilder;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.List;
import java.util.concurrent.Callable;

public class OtgRepositoryImpl implements OtgContentSource {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OtgRepositoryImpl.class);

    /**
     * The object to get a service from.
     */
    private SFRTvApplication app;

    /**
     * Create a new OTG content repository.
     *
     * @param app - the service provider dataSource.
     */
    public OtgRepositoryImpl(SFRTvApplication app) {
        this.app = app;
    }


    /**
     * Fetches a stream for known OTG content. The Callable runs only after subscribe, on a thread
     * from Executors2.backgroundExecutor. The value or error is delivered on the Android main
     * thread through the two Action1 handlers below.
     */
    @Override
    public void getStream(final OTGContent otgContent, final ValueCallback<SFRStream, OtgService.OtgException> callback) {

        // The subscription is not kept, so once started the request runs to completion and always
        // reaches one of the two handlers.
        rx.Observable.fromCallable(new Callable<SFRStream>() {
            @Override
            public SFRStream call() throws Exception {
                return load();
            }

            public SFRStream load() throws Exception {
                return app.getServiceProvider().getOtgService().getStream(otgContent);
            }
        })
                .subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(
                new rx.functions.Action1<SFRStream>() {
                public void call(SFRStream stream) {
                    onStream(stream);
                }
                public void onStream(SFRStream stream) {
                    // With a null callback the stream is still fetched, and the result is then
                    // dropped.
                    if (callback != null) {
                        callback.onValue(stream);
                    }
                }
            },

            new rx.functions.Action1<Throwable>() {
                public void call(Throwable throwable) {
                    onFailure(throwable);
                }
                public void onFailure(Throwable throwable) {
                    if (callback != null) {
                        // Errors are narrowed to OtgException. One thrown by the service passes
                        // through as it is. Anything else, such as an IOException or a runtime
                        // exception, is wrapped with ServiceException.unknown as its code and the
                        // original throwable as its cause.
                        callback.onError(throwable instanceof OtgService.OtgException ?
                                (OtgService.OtgException) throwable :
                                new OtgService.OtgException(ServiceException.unknown, throwable));
                    }
                }
            });
    }

    /**
     * Lists the stored OTG contents. On a ServiceException the list stays null and the callback
     * gets onError. Otherwise it gets onContents with the list the service returned.
     */
    @Override
    public void listContents(final OtgContentListCallback callback) {

        new AsyncTask<Void, String, List<OTGContent>>() {

            // Written by work on the background thread and read by onLoaded on the main thread.
            // Storing the failure, instead of throwing, lets it reach the callback.
            private Exception error;

            @Override
            protected List<OTGContent> doInBackground(Void... params) {
                return work(params);
            }

            protected List<OTGContent> work(Void... params) {

                publishProgress("loadDownloads.loadContentsSync() - Init");

                List<OTGContent> otgContents = null;
                try {
                    // Only ServiceException is caught here, while every other AsyncTask method in
                    // this class catches any Exception.
                    otgContents = app.getServiceProvider().getOtgService().listContents();
                    publishProgress("loadDownloads.loadContentsSync() - done - " + otgContents);
                } catch (ServiceException e) {
                    publishProgress("loadDownloads.loadContentsSync() - error " + e.getMessage());
                    error = e;
                }
                return otgContents;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            @Override
            protected void onPostExecute(List<OTGContent> result) {
                onLoaded(result);
            }

            protected void onLoaded(List<OTGContent> result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContents(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Looks up the OTG content that matches an SFRContent item. Any exception, checked or runtime,
     * becomes onError, and the null result is then ignored.
     */
    @Override
    public void getOtgContent(final SFRContent sfrContent, final OtgContentResultCallback callback) {

        new AsyncTask<Void, String, OTGContent>() {

            private Exception error;

            @Override
            protected OTGContent doInBackground(Void... params) {
                return work(params);
            }

            protected OTGContent work(Void... params) {

                OTGContent otgContent = null;
                try {
                    otgContent = app.getServiceProvider().getOtgService().getOtgContent(sfrContent);
                } catch (Exception e) {
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onPostExecute(OTGContent result) {
                onFinished(result);
            }

            protected void onFinished(OTGContent result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContent(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Prepares a download at the given quality. VOD items from the CANALPLAY or ZIVE catalogs
     * first pass an entitlement check. A download report is then tracked, and the OTG service
     * returns content for otgQuality. The protocol is used only in the entitlement request.
     */
    @Override
    public void loadStream(final SFRContent sfrContent, final OTGQuality otgQuality,
                              final SFRStream.Protocol protocol, final OtgContentLoadCallback callback) {

        new AsyncTask<Void, String, OTGContent>() {

            private Exception error;

            @Override
            protected OTGContent doInBackground(Void... params) {
                return work(params);
            }

            protected OTGContent work(Void... params) {

                OTGContent otgContent = null;
                try {
                    // Get entitlement to check account rights
                    if (sfrContent instanceof SFRVodItem) {

                        SFRVodItem vodItem = (SFRVodItem) sfrContent;

                        SFRStream sfrStream;

                        // Get stream
                        switch (vodItem.getCatalog()) {
                            case CANALPLAY:
                            case ZIVE:

                                // Check entitlement
                                try {
                                    // An entitlement failure is the only early exit. It returns
                                    // null with error set, so no report is tracked and no OTG
                                    // content is requested.
                                    sfrStream = VodRepository.getEntitlementedStream(vodItem, app.getServiceProvider().getVodCatalogService(), protocol);
                                } catch (ServiceException e) {
                                    error = e;
                                    return null;
                                }

                                // Check open content
                                try {
                                    // Casts the playback service's current item to
                                    // ContentSessionManager, opens the entitled stream and
                                    // acquires rights with a cast query built for it. Whatever
                                    // rights come back, and any exception, including a failed
                                    // cast, execution continues to the report step.
                                    ContentSessionManager contentSessionManager = (ContentSessionManager) app.getServiceProvider().getPlaybackService().getCurrentItem();
                                    DrmManager.RightsInfo rightsInfo =
                                            contentSessionManager.acquireRights(contentSessionManager.openContent(sfrStream), CastTokenBuilder.buildCastQuery(app, sfrStream,
                                            false));

                                    if (rightsInfo != null
                                            && rightsInfo.getEndDate() != null
                                            && DateUtils.isInFuture(rightsInfo.getEndDate().getTime())) {
                                        // Ok go on
                                    }
                                } catch (Exception e) {
                                     // Go on Anyway
                                }

                            // Both catalog cases fall through into this empty default, as does
                            // every other catalog.
                            default:
                                // Go on Anyway
                        }
                    }

                    // The download report is tracked before the quality lookup, so it is sent even
                    // when getOtgContentForQuality then fails. Its message is the label of the
                    // category derived from the content.
                    app.getServiceProvider().getEventDispatcher().trackEvent(
                            Report.builder()
                                    .setType(Report.ReportType.USER_ACTION)
                                    .setKey(Report.ReportKey.USER_ACTION_VOD_DOWNLOAD)
                                    .setMessage(VodTypes.VodCategory.fromContent(sfrContent).getLabel())
                                    .build());

                    otgContent = app.getServiceProvider().getOtgService().getOtgContentForQuality(sfrContent, otgQuality);
                } catch (Exception e) {
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onPostExecute(OTGContent result) {
                onFinished(result);
            }

            protected void onFinished(OTGContent result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContent(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Calls the OTG service's deleteContent for the item. On success the callback receives the
     * same input object through onContent, and any exception goes to onError.
     */
    @Override
    public void createContent(final SFRContent sfrContent, final OtgSfrContentCallback callback) {
        new AsyncTask<Void, String, SFRContent>() {

            private Exception error;

            @Override
            protected SFRContent doInBackground(Void... params) {
                return work(params);
            }

            protected SFRContent work(Void... params) {

                SFRContent otgContent = null;
                try {
                    app.getServiceProvider().getOtgService().deleteContent(sfrContent);
                    // Assigned only after deleteContent returns, so the result is null exactly
                    // when error is set.
                    otgContent = sfrContent;
                } catch (Exception e) {
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onPostExecute(SFRContent result) {
                onFinished(result);
            }

            protected void onFinished(SFRContent result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContent(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Queues a download of the item through enqueueDownload and passes the OTG content it returns
     * to onContent. Any exception goes to onError.
     */
    @Override
    public void loadOtgContent(final SFRContent sfrContent, final OtgContentCallback callback) {

        new AsyncTask<Void, String, OTGContent>() {

            private Exception error;

            @Override
            protected OTGContent doInBackground(Void... params) {
                return work(params);
            }

            protected OTGContent work(Void... params) {

                publishProgress("Init - getOtgProvider()");

                OTGContent otgContent = null;
                try {
                    otgContent = app.getServiceProvider().getOtgService().enqueueDownload(sfrContent);
                    publishProgress("pauseDownload() - done - sfrContent:" + sfrContent);
                } catch (Exception e) {
                    publishProgress("pauseDownload() - error " + e.getMessage());
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            @Override
            protected void onPostExecute(OTGContent result) {
                onFinished(result);
            }

            protected void onFinished(OTGContent result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContent(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Resumes the item's download through resumeDownload. The returned OTG content goes to
     * onContent and any exception to onError.
     */
    @Override
    public void getOtgContentError(final SFRContent sfrContent, final OtgContentErrorCallback callback) {
        new AsyncTask<Void, String, OTGContent>() {

            private Exception error;

            @Override
            protected OTGContent doInBackground(Void... params) {
                return work(params);
            }

            protected OTGContent work(Void... params) {

                publishProgress("Init - getOtgProvider()");

                OTGContent otgContent = null;
                try {
                    otgContent = app.getServiceProvider().getOtgService().resumeDownload(sfrContent);
                    publishProgress("resumeDownload() - done - sfrContent:" + sfrContent);
                } catch (Exception e) {
                    publishProgress("resumeDownload() - error " + e.getMessage());
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            @Override
            protected void onPostExecute(OTGContent result) {
                onFinished(result);
            }

            protected void onFinished(OTGContent result) {
                if (error != null) {
                    if (callback != null) {
                        callback.onError(error);
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContent(result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * This class keeps no reference to the listener; registration lives wholly in the OTG service.
     */
    @Override
    public void registerCallback(OtgService.OtgCallback<OTGContent> listener) {
        app.getServiceProvider().getOtgService().registerCallback(listener);
    }

    @Override
    public void unregisterCallback(OtgService.OtgCallback<OTGContent> listener) {
        app.getServiceProvider().getOtgService().unregisterCallback(listener);
    }

    /**
     * Creates OTG content for the item through createContent. Both callbacks receive the input
     * item beside the result or the error, so each outcome carries the request it answers.
     */
    @Override
    public void loadContentPair(final SFRContent sfrContent, final OtgContentPairCallback callback) {

        new AsyncTask<Void, String, OTGContent>() {

            private Exception error;

            @Override
            protected OTGContent doInBackground(Void... params) {
                return work(params);
            }

            protected OTGContent work(Void... params) {

                publishProgress("Init - getOtgProvider()");

                OTGContent otgContent = null;
                try {
                    otgContent = app.getServiceProvider().getOtgService().createContent(sfrContent);
                    publishProgress("loadDownload() - done - otgContent:" + otgContent);
                } catch (Exception e) {
                    publishProgress("loadDownload() - error " + e.getMessage());
                    error = e;
                }
                return otgContent;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            @Override
            protected void onPostExecute(OTGContent result) {
                onFinished(result);
            }

            protected void onFinished(OTGContent result) {
                if (error != null) {
                    // Like performAction, and unlike the other AsyncTask methods here, this drops
                    // a failure when the task was cancelled. The success path checks the same
                    // flag.
                    if (!isCancelled()) {
                        if (callback != null) {
                            callback.onError(sfrContent, error);
                        }
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onContentPair(sfrContent, result);
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Calls pauseDownloads on the OTG service. There is no value to return, so success is a bare
     * onSuccess and failure an onError.
     */
    @Override
    public void performAction(final OtgActionCallback callback) {
        new AsyncTask<Void, String, Void>() {

            private Exception error;

            @Override
            protected Void doInBackground(Void... params) {
                return work(params);
            }

            protected Void work(Void... params) {

                publishProgress("Init - getOtgProvider()");

                try {
                    app.getServiceProvider().getOtgService().pauseDownloads();
                    publishProgress("cleanup() - done");
                } catch (Exception e) {
                    publishProgress("cleanup() - error " + e.getMessage());
                    error = e;
                }
                // A Void task has to return null, so success or failure is decided only by the
                // error field.
                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                onProgress(progress);
            }

            protected void onProgress(String... progress) {

            }

            @Override
            protected void onPostExecute(Void result) {
                onFinished(result);
            }

            protected void onFinished(Void result) {
                if (error != null) {
                    if (!isCancelled()) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                } else if (!isCancelled()) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
            }
        }.executeOnExecutor(Executors2.defaultExecutor);
    }
}
