/*
 * Runs a sign-on sequence against the provider's stream protection player. The first getInstance
 * call captures that player and the account service from a ServiceProvider. signOn then refreshes
 * and resumes the player on a background executor. Results come back on the Android main thread
 * through an optional ResultCallback2, and any failure reaches it as a
 * StreamPlayer.StreamException.
 */
package com.welvelia.android.mobiletv.otg;

import com.welvelia.android.tv.model.common.ResultCallback2;
import com.welvelia.android.tv.service.AccountService2;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.tv.service.ServiceProvider;
import com.welvelia.android.tv.service.StreamPlayer;
import com.welvelia.android.util.executor.Executors2;

import java.util.concurrent.Callable;

/**
 * Manage sign on requests
 * Implemented as a singleton holding an instance of session
 */
public class SignOnManager {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(SignOnManager.class);

    /**
     * SignOnManager singleton instance
     */
    private static SignOnManager instance;

    /**
     * Player returned by the provider's getStreamProtection(); signOn calls refresh() and then
     * resume() on it.
     */
    private final StreamPlayer session;

    private final AccountService2 settings;

    /**
     * Constructor
     */
    private SignOnManager(final ServiceProvider config) {
        this.session = config.getStreamProtection();
        this.settings = config.getAccountService();
    }

    /**
     * Start SignOnManager singleton
     */
    public static synchronized SignOnManager getInstance(final ServiceProvider config) {
        // The config argument is read only on the first call; later calls return the existing
        // instance and ignore the provider they pass. The method is synchronized so that two
        // concurrent first calls cannot build two instances.
        if (instance == null) {
            instance = new SignOnManager(config);
        }
        return instance;
    }

    /**
     * Refreshes then resumes the session in background and notifies the callback on the main thread.
     */
    public void signOn(final ResultCallback2<StreamPlayer.StreamException> callback) {

        rx.Observable signOnAsync = rx.Observable.fromCallable(
                new Callable<Void>() {
                    @Override
                    public Void call() throws ServiceException {
                        // refresh() runs before resume(). If refresh throws, resume is skipped and
                        // the exception goes to the error action below.
                        session.refresh();
                        session.resume();
                        return null;
                    }
                });

        // The work is subscribed on the shared background executor and observed on the main
        // thread, so both callback paths run on the UI thread. The callable returns null, which
        // RxJava 1 emits as a single item, so the success action runs once.
        signOnAsync.subscribeOn(rx.schedulers.Schedulers.from(Executors2.backgroundExecutor))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1() {
                    @Override
                    public void call(Object aVoid) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }, new rx.functions.Action1() {
                    @Override
                    public void call(Object error) {
                        Throwable throwable = (Throwable) error;
                        if (callback != null) {
                            if (throwable instanceof StreamPlayer.StreamException) {
                                callback.onError((StreamPlayer.StreamException) throwable);
                            } else {
                                // Any other throwable is wrapped with ServiceException.unknown and
                                // its message, and is kept as the cause, so the callback only ever
                                // receives a StreamException.
                                callback.onError(new StreamPlayer.StreamException(ServiceException.unknown, "signOn() - failed (exception: " + throwable.getMessage() + ")", throwable));
                            }
                        }
                    }
                });
    }
}
