/*
 * Runs blocking SOAP work on a shared background executor and passes each outcome to a
 * ResultCallback2 through TaskExecutor. execute runs a Call and delivers its value. executeAction
 * runs an Action and delivers null. A SoapException goes to onError. Other exceptions are not
 * caught and leave the runnable on the network executor. A null callback makes the outcome be
 * dropped without notice.
 */
package com.welvelia.android.upnp;

import java.util.concurrent.Executor;

public class SoapExecutor {

    /**
     * Work that returns a value, used with execute.
     */
    public interface Call<T> {
        T call() throws SoapException;
    }

    /**
     * Work that returns no value, used with executeAction.
     */
    public interface Action {
        void run() throws SoapException;
    }

    private final Executor networkExecutor;
    private final TaskExecutor mainExecutor;
    private static SoapExecutor instance;

    /**
     * Creates the instance lazily on the first call and shares it with every later caller.
     */
    public static SoapExecutor getInstance() {
        if (instance == null) {
            instance = new SoapExecutor();
        }
        return instance;
    }

    private SoapExecutor() {
        // Work runs on ExecutorPool. Both success and error callbacks are handed to TaskExecutor
        // instead of being invoked directly.
        networkExecutor = ExecutorPool.getInstance();
        mainExecutor = TaskExecutor.getInstance();
    }

    public <T> void execute(final ResultCallback2<T> callback, final Call<T> call) {
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = call.call();
                    // Success is delivered only if call() returned without throwing.
                    deliverResult(callback, result);
                } catch (SoapException e) {
                    deliverError(callback, e);
                }
            }
        });
    }

    public <T> void executeAction(final ResultCallback2<T> callback, final Action action) {
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                    // Action has no result, so success is reported with null.
                    deliverResult(callback, null);
                } catch (SoapException e) {
                    deliverError(callback, e);
                }
            }
        });
    }

    private <T> void deliverResult(final ResultCallback2<T> callback, final T result) {
        if (callback != null) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    private void deliverError(final ResultCallback2<?> callback, final Exception error) {
        if (callback != null) {
            mainExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }
}
