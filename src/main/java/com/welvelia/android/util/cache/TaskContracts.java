/*
 * Contracts for scheduler tasks: a progress source and listener, start/stop hooks, and
 * finish/error callbacks. ParameterizedTask combines them with an execute that takes arguments,
 * and BooleanTask combines them with an execute that takes none. Both report success through
 * execute's boolean result.
 */
package com.welvelia.android.util.cache;

public interface TaskContracts {

    interface ProgressSource<T> {
        void setProgressListener(ProgressListener<T> listener);
    }
    
    interface Lifecycle {
        void onStart();
        void onStop();
    }
    
    interface ErrorListener {
        void onError(Throwable t);
        void onFinish();
    }

    interface ProgressListener<T> {
        void onProgress(T... progress) throws Exception;
    }

    interface ParameterizedTask<ParameterType, Progress> extends ProgressSource<Progress>, ProgressListener<Progress>, Lifecycle, ErrorListener {
        boolean execute(ParameterType... params) throws Exception;
    }

    interface BooleanTask extends ProgressSource<Integer>, Lifecycle, ErrorListener {
        boolean execute() throws Exception;
    }
}
