/*
 * Runs OtgService.init() off the main thread and reports the result on the Android main thread
 * through an optional callback. One shared instance holds the service taken from the first
 * provider it was given. Failures reach the callback as OtgException.
 */
package com.welvelia.android.mobiletv.otg;

import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.service.OtgService;
import com.welvelia.android.tv.service.OtgService.OtgException;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.util.executor.Executors2;

import java.util.concurrent.Callable;

/**
 * Helper class to call the {@link OtgService#init()} method.
 */
public class OtgInitializer {

    private static OtgInitializer instance;
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(OtgInitializer.class);

    private OtgService service;

    private OtgInitializer(ServiceProvider provider) {
        service = provider.getOtgService();
    }

    /**
     * Lazy singleton without synchronization. The provider is read only on the first call; later
     * arguments are ignored.
     */
    public static OtgInitializer getInstance(ServiceProvider provider) {
        if (instance == null) {
            instance = new OtgInitializer(provider);
        }
        return instance;
    }

    public void initialize(final ResultCallback2<OtgException> callback) {

        // init() runs on the background executor. The null Void result is still emitted, and that
        // emission is what triggers onSuccess on the main thread.
        rx.Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                service.init();
                return null;
            }
        }).subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Void>() {

            @Override
            public void call(Void empty) {

                // A null callback is allowed: init() still runs, and its result is dropped.
                if (callback != null){

                    callback.onSuccess();
                }
            }
        }, new rx.functions.Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

                if (callback != null){

                    if (throwable instanceof OtgException){

                        callback.onError((OtgException)throwable);
                    }
                    else{

                        // Any failure other than OtgException is wrapped as an OtgException
                        // with code unknown, keeping the original as cause.
                        callback.onError(new OtgException(ServiceException.unknown, "initialize() - failed (exception: " + throwable.getMessage() + ")", throwable));
                    }
                }
            }
        });
    }
}
