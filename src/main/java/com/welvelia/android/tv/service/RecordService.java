package com.welvelia.android.tv.service;

import android.os.Bundle;

import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;

import java.util.List;

/**
 *
 * Describe methods to support records
 *
 */

public interface RecordService {

    /**
     * Create a Record on the given channel
     *
     * @param channel
     * @param recordId
     * @param startTime
     * @param endTime
     * @param repeatType
     * @return
     * @throws RecordException
     */
    SFRRecord createRecord(SFRChannel channel, String recordId, long startTime, long endTime, RepeatType repeatType) throws RecordException;

    SFRRecord updateRecord(SFRRecord record) throws RecordException;

    /**
     * Retrieve all the records
     *
     * @return all the records
     * @throws RecordException
     */
    List<SFRRecord> listRecords() throws RecordException;

    RepeatType[] getStorageStatuses() throws RecordException;

    void clearRecords();

    StreamSession getRecordStatus(String streamId, boolean force) throws RecordException;

    /**
     * @return true when the recorder records any channel the user picks (the schedule screen then lets the channel
     * be changed)
     */
    boolean getRecordCapabilities();


    /**
     * Storage status
     */
    static class StorageStatus {
        /// Status enumeration
        public static enum StorageState {
            NONE, HDD_FULL, HDD_QUOTA
        }

        /**
         * The -1 initializer never survives, because the only constructor overwrites
         * remainingBytes. state always starts at NONE.
         */
        public long remainingBytes = -1;
        public StorageState state = StorageState.NONE;

        public StorageStatus(final long remainingBytes) {
            this.remainingBytes = remainingBytes;
        }
    }

    /**
     *
     * Implement some record exception error codes
     *
     */
    abstract static public class RecordException extends ServiceException {
        private static final long serialVersionUID = -5755533244547335950L;

        /**
         * One static map is shared by every RecordException subclass and keyed by error type, so
         * an entry written for one subclass is seen by all of them.
         */
        protected static java.util.HashMap<ServiceException.ErrorType, Integer> errorMessages = new java.util.HashMap<ServiceException.ErrorType, Integer> ();

        /**
         * Each concrete subclass supplies its own numeric code.
         */
        public abstract int getRecordErrorCode();

        /**
         * Bundle associated to this error
         */
        private Bundle bundle;

        /**
         * Only this constructor sets bundle, and the others leave it null.
         */
        public RecordException(ServiceException.ErrorType errorType, Bundle bundle, String message) {
            super(errorType, message);
            this.bundle = bundle;
        }

        public RecordException(ServiceException.ErrorType errorType, String message) {
            super(errorType, message);
        }

        public RecordException(ServiceException.ErrorType errorType, Throwable throwable) {
            super(errorType, throwable);
        }

        public RecordException(ServiceException.ErrorType errorType) {
            super(errorType);
        }

        /**
         * With a ServiceException cause, its error type is reused and the message becomes message
         * + " / " + its detail, so "create" and "timeout" give "create / timeout". Any other cause
         * keeps the message and uses unknown. The chained cause is the given throwable itself,
         * and a null cause chains nothing.
         */
        public RecordException(Throwable cause, String message) {
            super(cause != null && cause instanceof ServiceException ? ((ServiceException) cause).errorType : unknown,
                            cause != null && cause instanceof ServiceException ? (message + " / " + ((ServiceException)cause).detail) : message,
                            cause);
        }
    }

}
