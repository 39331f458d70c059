/*
 * Delivers values asynchronously through java.util.Observable and declares the OTG content
 * operations on OTGContent. ObservableValue.setValue marks itself changed and notifies its
 * observers; each OtgCallback observer then starts an AsyncTask on the shared thread pool, reads
 * the current value there and hands it to onResult, either on that background thread or, through
 * onPostExecute, on the main thread. The content methods report failures as OtgException, which
 * accepts any ErrorType, including the OtgErrorCode values declared here.
 */
package com.welvelia.android.tv.service;

import android.os.AsyncTask;

import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.otg.OTGQuality;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 *
 * Describe services required for OTG support
 *
 */
public interface OtgService {

    /**
     * As a java.util.Observer, a callback is attached with ObservableValue.addCallback or
     * addObserver, and each notification it receives starts one background task.
     */
    public abstract static class OtgCallback<T> implements Observer  {
        protected T result;
        /**
         * False runs onResult inside doInBackground on a pool thread; true delays it to
         * onPostExecute on the main thread.
         */
        protected boolean onMainThread;

        public OtgCallback(boolean onMainThread) {
            this.onMainThread = onMainThread;
        }

        public abstract void onResult(T code);

        @Override
        public void update(final Observable observable, Object o) {
            // THREAD_POOL_EXECUTOR runs tasks in parallel, so two quick notifications can finish,
            // and call onResult, in either order.
            new AsyncTask<Void, Void, T>() {

                @Override
                protected T doInBackground(Void... params) {
                    return loadValue(params);
                }

                protected T loadValue(Void... params) {
                    T code = null;
                    // The value is read when the task runs, not when the notification was sent, so
                    // a later setValue may already have replaced it. Any other Observable leaves
                    // code null: with onMainThread true onResult(null) is still called, with false
                    // onResult is not called at all.
                    if (observable instanceof ObservableValue<?>) {
                        // The cast is unchecked, so the value's type is not verified against T at
                        // this point.
                        code = ((ObservableValue<T>) observable).getValue();
                        if (! onMainThread) {
                            OtgCallback.this.onResult(code);
                        }
                    }
                    return code;
                }

                @Override
                protected void onPostExecute(T code) {
                    if (onMainThread) {
                        OtgCallback.this.onResult(code);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The value field has package access, so code in this package can change it without notifying
     * any observer.
     */
    public static class ObservableValue<T> extends Observable {
        T value;

        public ObservableValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return this.value;
        }

        public void setValue(T value) {
            this.value = value;
            // Observable.notifyObservers does nothing unless the changed flag is set, and it
            // clears the flag again, so every setValue notifies, even when the value is the same.
            this.setChanged();
            // Observers run synchronously on the calling thread with a null argument; OtgCallback
            // ignores that argument and reads getValue itself.
            this.notifyObservers();
        }

        /**
         * Observable.addObserver skips an observer already registered, so adding the same callback
         * twice still gives one notification per change.
         */
        public void addCallback(OtgCallback<T> callback) {
            this.addObserver(callback);
        }

        @Override
        public String toString() {
            // With a null value, the result falls back to Observable's default class-and-hash
            // string.
            return this.value != null?this.value.toString():super.toString();
        }
    }


    /**
     * Initialize the OTG service
     */
    void init();

    void registerCallback(OtgCallback<OTGContent> p);

    void unregisterCallback(OtgCallback<OTGContent> p);
    /**
     * Release the OTG service
     */
    void release();

    List<OTGContent> listContents() throws OtgException;

    OTGContent createContent(SFRContent c) throws OtgException;

    void deleteContent(SFRContent c) throws OtgException;

    OTGContent enqueueDownload(SFRContent c) throws OtgException;

    void pauseDownloads() throws OtgException;

    OTGContent resumeDownload(SFRContent c) throws OtgException;

    SFRStream getStream(OTGContent f) throws OtgException;

    OTGContent getOtgContent(SFRContent content) throws OtgException;

    OTGContent getOtgContentForQuality(SFRContent c, OTGQuality initialQuality) throws OtgException;

    OTGContent getOtgContentForStream(SFRStream stream) throws OtgException;

    /**
     * Every constructor takes a plain ServiceException.ErrorType, so codes from other services are
     * accepted as well as OtgErrorCode.
     */
    public static class OtgException extends ServiceException {

        private static final long serialVersionUID = 5100960405101883601L;

        public static class OtgErrorCode extends ErrorType {
            /**
             * Every code string here carries an OTG_ prefix except CONCURRENT_DOWNLOAD_SYSTEM.
             */
            public static final OtgErrorCode DELETE_EXCEPTION = new OtgErrorCode("OTG_DELETE_EXCEPTION");
            public static final OtgErrorCode PAUSE_EXCEPTION = new OtgErrorCode("OTG_PAUSE_EXCEPTION");
            public static final OtgErrorCode RESUME_EXCEPTION = new OtgErrorCode("OTG_RESUME_EXCEPTION");
            public static final OtgErrorCode CONTENT_NOT_FOUND_EXCEPTION = new OtgErrorCode("OTG_CONTENT_NOT_FOUND_EXCEPTION");
            public static final OtgErrorCode CONTENT_NOT_SUPPORTED_EXCEPTION = new OtgErrorCode("OTG_CONTENT_NOT_SUPPORTED_EXCEPTION");
            public static final OtgErrorCode CREATE_CONTENT_EXCEPTION = new OtgErrorCode("OTG_CREATE_CONTENT_EXCEPTION");
            public static final OtgErrorCode ENQUEUE_DOWNLOAD_EXCEPTION = new OtgErrorCode("OTG_ENQUEUE_DOWNLOAD_EXCEPTION");
            public static final OtgErrorCode CONCURRENT_DOWNLOAD_SYSTEM = new OtgErrorCode("CONCURRENT_DOWNLOAD_SYSTEM");

            public OtgErrorCode(String code) {
                super(code);
            }
        };

        public OtgException(ServiceException.ErrorType errorType, String message, Throwable cause) {
            super(errorType, message, cause);
        }

        public OtgException(ServiceException.ErrorType errorType, String message) {
            super(errorType, message);
        }

        public OtgException(ServiceException.ErrorType errorType, Throwable cause) {
            super(errorType, cause);
        }

        public OtgException(ServiceException.ErrorType errorType) {
            super(errorType);
        }
    }
}
