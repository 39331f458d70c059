/*
 * Declares the PVR data-source contract: the source is handed to a PvrSourceConsumer through
 * onSource, subscription, repeat types and record streams answer through ResultCallback2, and
 * record-list calls take a RecordsCallback that also supplies the RecordFilter of statuses and
 * ordering to apply.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.esg.SFRChannel;
import com.welvelia.android.tv.model.pvr.RepeatType;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.model.pvr.StreamSession;
import com.welvelia.android.tv.model.subscription.Subscription;
import com.welvelia.android.tv.service.RecordService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Data source for PVR operations
 */
public interface PvrSource {

    void setConsumer(PvrSourceConsumer consumer);

    void release();

    void cancel();

    void loadSubscription(ResultCallback2<Subscription> callback);

    void loadRepeatTypes(ResultCallback2<RepeatType[]> callback);

    Refreshable getRecordsAsync(boolean cache, RecordsCallback<List<SFRRecord>> callback);

    void createRecord(SFRChannel channel, long start, long stop, RepeatType repeatType, RecordsCallback<List<SFRRecord>> callback);

    void updateRecord(SFRRecord record, RecordsCallback<List<SFRRecord>> callback);

    void getRecordStream(String recordId, boolean forceNew, ResultCallback2<StreamSession> callback);

    interface PvrSourceConsumer {
        void onSource(PvrSource source);
    }

    /**
     * Generic result-or-error callback whose failures are always typed as
     * RecordService.RecordException; RecordsCallback builds on it.
     */
    interface ResultCallback2<T> {
        void onResult(T result);
        void onError(RecordService.RecordException error);
    }

    /**
     * getRecords returns the internal list itself, not a copy, so a caller that modifies it
     * changes the filter; the comparator stays null when no ordering was set.
     */
    static class RecordFilter {

        private List<SFRRecord.RecordStatus> records = new ArrayList<>();
        private Comparator<SFRRecord> comparator = null;

        public List<SFRRecord.RecordStatus> getRecords() {
            return records;
        }

        public Comparator<SFRRecord> getComparator() {
            return comparator;
        }

        public static RecordFilterBuilder builder() {
            return new RecordFilterBuilder();
        }

        /**
         * One builder owns one filter, and build returns that same instance every time, so setters
         * called after build still alter filters already handed out.
         */
        public static class RecordFilterBuilder {

            private RecordFilter filter = new RecordFilter();

            protected RecordFilterBuilder() {

            }

            public RecordFilter build() {
                return filter;
            }

            /**
             * Appends rather than replaces: two calls with one status each leave both statuses in
             * the filter, and a null list throws NullPointerException from addAll.
             */
            public RecordFilterBuilder setRecords(List<SFRRecord.RecordStatus> records) {
                filter.records.addAll(records);
                return this;
            }

            public RecordFilterBuilder setComparator(Comparator<SFRRecord> comparator) {
                filter.comparator = comparator;
                return this;
            }
        }
    }

    interface RecordsCallback<T> extends ResultCallback2<T> {
        RecordFilter getFilter();
    }
}
