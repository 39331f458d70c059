/*
 * Answers a ResultCallback2 request by asking the VOD service whether VOD is available. The call
 * runs on the shared background executor, and the Boolean or the error is handed to the given
 * ValueCallback on the Android main thread through an RxJava Observable built from a Callable.
 */
package com.welvelia.android.tv.root.data.account;

import com.welvelia.android.tv.model.common.ValueCallback;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ResultCallback2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.util.concurrent.Callable;

/**
 * ShareCast release handler.
 */
public class ShareCastReleaser implements ResultCallback2 {

    /**
     * Logger.
     */
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(ShareCastReleaser.class);

    /**
     * Application.
     */
    private SFRTvApplication application;

    /**
     * Constructor.
     * @param app The application
     */
    public ShareCastReleaser(final SFRTvApplication app) {
        application = app;
    }

    @Override
    public void onResult(final ValueCallback<Boolean, ServiceException> callback) {

        // Release in background, deliver the result on the main thread
        rx.Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return release();
            }

            // Rethrows any exception unchanged, so the Observable's error action, not this method,
            // decides how the failure is reported.
            public Boolean release() throws Exception {
                try {
                    return application.getServiceProvider().getVodService().isVodAvailable();
                } catch (Exception e) {
                    throw e;
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1() {

                    @Override
                    public void call(final Object val) {
                        // The raw Action1 receives an Object. Here it is the Boolean emitted by
                        // call, so the cast holds.
                        handleResult((Boolean) val);
                    }

                    /**
                     * Handle the result.
                     *
                     * @param val The status
                     */
                    public void handleResult(final Boolean val) {
                        // With a null callback the result is dropped, although the service call
                        // has already run.
                        if (callback != null) {
                            callback.onValue(val);
                        }
                    }
                }, new rx.functions.Action1() {

                    @Override
                    public void call(final Object error) {
                        handleError((Throwable) error);
                    }

                    /**
                     * Handle the error.
                     *
                     * @param error The exception
                     */
                    public void handleError(final Throwable error) {
                        if (callback != null) {
                            // A ServiceException is passed on as is. Any other Throwable is
                            // wrapped in a ServiceException with the unknown code and a message
                            // that starts with releaseShareCast() - failed: followed by the
                            // original message.
                            if (error instanceof ServiceException) {
                                callback.onError((ServiceException) error);
                            } else {
                                callback.onError(new ServiceException(ServiceException.unknown,
                                        String.format("releaseShareCast() - failed: %s", error.getMessage())));
                            }
                        }
                    }
                });
    }
}
