/*
 * Drives a screen of recorded programmes made of a progress bar, a status text and a grid
 * RecyclerView, all inflated from one layout. showRecords groups the records into date sections
 * and hands them to a new PvrRecordAdapter. It also bridges the adapter's callbacks to the
 * screen's OnRecordActionListener, mapping between the two RecordAction enums. Callers push
 * per-record state back down through applyAction, clearAction, showConfirmation, refreshRecord and
 * the playback-state methods. Every method that needs the adapter does nothing before the first
 * showRecords and after release.
 */
package com.welvelia.android.tv.root.view.screen;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.widget.SFRTextView;
import com.welvelia.android.tv.model.pvr.SFRRecord;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.GridLayoutManagerHelper;
import com.welvelia.android.tv.root.helpers.TimeFormatter;
import com.welvelia.android.tv.root.view.content.adapter.PvrRecordAdapter;
import com.welvelia.android.tv.root.view.widget.ConfirmContentActionView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class PvrRecordsScreen implements ViewProvider {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PvrRecordsScreen.class);

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE d MMMM y", Locale.getDefault());

    /**
     * Actions reported to the listener; each mirrors the PvrRecordAdapter.RecordAction of the same
     * name and is translated case by case in both directions.
     */
    public enum RecordAction {WATCH_ON_DEVICE, WATCH_ON_TV, DELETE}

    private final FrameLayout rootView;
    private final ProgressBar progressBar;
    private final RecyclerView recyclerView;

    private final SFRTextView statusText;

    /**
     * Null until showRecords runs and again after release, so every use checks for null first.
     */
    private PvrRecordAdapter recordsAdapter;
    /**
     * Only the constructor sets this, and release clears it for good; notifyListener skips the
     * callback while it is null.
     */
    private OnRecordActionListener listener;

    public interface OnRecordActionListener {
        void onAction(RecordAction action, SFRRecord record);
    }

    /**
     * The layout root must be a FrameLayout and the ids must match their cast types, or this
     * throws ClassCastException. The grid's column count is read from an integer resource.
     */
    public PvrRecordsScreen(LayoutInflater inflater, ViewGroup parent, OnRecordActionListener l) {
        rootView = (FrameLayout) inflater.inflate(R.layout.tv_pvr_records_screen, parent, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pvr_records_progress);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.pvr_records_recycler);
        statusText = (SFRTextView) rootView.findViewById(R.id.pvr_records_status);

        listener = l;

        recyclerView.setHasFixedSize(true);

        GridLayoutManagerHelper
                .setupGridWithListener(recyclerView, recyclerView.getResources().getInteger(R.integer.tv_pvr_category_column),
                        new GridLayoutManagerHelper.GridItemDecoration(inflater.getContext()));
    }

    /**
     * Unhooks the adapter callback and the screen listener and detaches the adapter. A later
     * showRecords shows records again, but their actions reach no one because the listener is
     * never set again.
     */
    public void release() {
        if (recordsAdapter != null) {
            recordsAdapter.setActionListener(null);
            recordsAdapter = null;
        }
        listener = null;
        recyclerView.setAdapter(null);
    }

    @Override
    public View getView() {
        return rootView;
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Calls the adapter's static dispatchAction on the RecyclerView, so it does not depend on
     * recordsAdapter being set.
     */
    public void applyAction(final RecordAction action, final SFRRecord record) {
        switch (action) {

            case WATCH_ON_DEVICE:
                PvrRecordAdapter.dispatchAction(recyclerView, record, PvrRecordAdapter.RecordAction.WATCH_ON_DEVICE);
                break;

            case WATCH_ON_TV:
                PvrRecordAdapter.dispatchAction(recyclerView, record, PvrRecordAdapter.RecordAction.WATCH_ON_TV);
                break;

            case DELETE:
                PvrRecordAdapter.dispatchAction(recyclerView, record, PvrRecordAdapter.RecordAction.DELETE);
                break;

            default:
                break;

        }
    }

    /**
     * Same mapping as applyAction, but resets the action for the record instead of dispatching it.
     */
    public void clearAction(final RecordAction action, final SFRRecord record) {
        switch (action) {

            case WATCH_ON_DEVICE:
                PvrRecordAdapter.resetAction(recyclerView, record, PvrRecordAdapter.RecordAction.WATCH_ON_DEVICE);
                break;

            case WATCH_ON_TV:
                PvrRecordAdapter.resetAction(recyclerView, record, PvrRecordAdapter.RecordAction.WATCH_ON_TV);
                break;

            case DELETE:
                PvrRecordAdapter.resetAction(recyclerView, record, PvrRecordAdapter.RecordAction.DELETE);
                break;

            default:
                break;

        }
    }

    /**
     * Delegated to the adapter, so it silently does nothing when no adapter is set.
     */
    public void showConfirmation(SFRRecord record, final String message, final ConfirmContentActionView.ConfirmActionListener listener) {
        if (recordsAdapter != null) {
            recordsAdapter.showConfirmation(record, message, listener);
        }
    }

    public void refreshRecord(final SFRRecord record) {
        if (recordsAdapter != null) {
            recordsAdapter.hideConfirmation(record);
        }
    }

    /**
     * Each call replaces the adapter with one built from the whole collection. Its callback goes
     * through notifyListener, which reads the listener field when an event arrives rather than
     * capturing it here.
     */
    public void showRecords(Collection<SFRRecord> records) {
        recordsAdapter = new PvrRecordAdapter(rootView.getContext(), buildSections(records));
        recyclerView.setAdapter(recordsAdapter);
        recordsAdapter.setActionListener(new PvrRecordAdapter.OnActionListener() {
            @Override
            public void onAction(final PvrRecordAdapter.RecordAction action, final SFRRecord record) {
                notifyListener(action, record);
            }
        });

        recyclerView.setVisibility(View.VISIBLE);
    }

    public void hideRecords() {
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Opens a new section whenever a record's start day differs from the day of the section being
     * filled. Records must therefore be sorted by start time for each day to form one section.
     * Example: starts on 10 Mar 20:00, 10 Mar 22:30 and 11 Mar 09:00 give sections of two and one;
     * the order 10, 11, 10 gives three sections. A null or empty collection gives an empty list.
     */
    private PvrRecordAdapter.SectionList buildSections(Collection<SFRRecord> records) {
        PvrRecordAdapter.SectionList.SectionListBuilder sectionListBuilder = PvrRecordAdapter.SectionList.builder();
        PvrRecordAdapter.Section.SectionBuilder sectionBuilder = null;

        // prev holds the current section's day and moves only when a section opens; current is
        // reused for every record.
        final Calendar prev = Calendar.getInstance();
        final Calendar current = Calendar.getInstance();

        if (records != null) {
            Iterator<SFRRecord> itRecords = records.iterator();
            while (itRecords.hasNext()) {
                SFRRecord record = itRecords.next();

                current.setTimeInMillis(record.startTime);
                // Year, month and day of month are compared in the default time zone, so the same
                // day number in another month still opens a section.
                if (sectionBuilder == null
                        || current.get(Calendar.YEAR) != prev.get(Calendar.YEAR)
                        || current.get(Calendar.MONTH) != prev.get(Calendar.MONTH)
                        || current.get(Calendar.DATE) != prev.get(Calendar.DATE)
                        ) {
                    //next item is not for same date:

                    prev.setTimeInMillis(record.startTime);

                    //finalize previous section
                    if (sectionBuilder != null) {
                        sectionListBuilder.addSection(sectionBuilder.build());
                    }

                    sectionBuilder = PvrRecordAdapter.Section.builder();
                    sectionBuilder.setTitle(TimeFormatter.formatRelativeDate(getView().getContext(), new Date(record.startTime))).addRecord(record);
                } else {
                    sectionBuilder.addRecord(record);
                }

                //verify if last item
                if (!itRecords.hasNext()) {
                    // The loop has no later date change to close the final section, so it is
                    // closed here; a single record yields one section.
                    sectionListBuilder.addSection(sectionBuilder.build());
                }

            }
        }

        return sectionListBuilder.build();
    }

    /**
     * Any adapter value other than the three handled cases falls to default and is dropped.
     */
    private void notifyListener(PvrRecordAdapter.RecordAction action, SFRRecord record) {
        if (listener != null) {
            switch (action) {
                case WATCH_ON_DEVICE:
                    listener.onAction(RecordAction.WATCH_ON_DEVICE, record);
                    break;
                case WATCH_ON_TV:
                    listener.onAction(RecordAction.WATCH_ON_TV, record);
                    break;

                case DELETE:
                    listener.onAction(RecordAction.DELETE, record);
                    break;

                default:
                    break;
            }
        }
    }

    public void showStatus(final int resId) {
        statusText.setText(rootView.getResources().getString(resId));
        statusText.setVisibility(View.VISIBLE);
    }

    public void showStatus(final String message) {
        statusText.setText(message);
        statusText.setVisibility(View.VISIBLE);
    }

    public void hideStatus() {
        statusText.setVisibility(View.GONE);
    }

    /**
     * Only the two watch actions change adapter state; DELETE does nothing.
     */
    public void showPlaybackState(final RecordAction action) {
        if (recordsAdapter != null) {
            switch (action) {
                case WATCH_ON_DEVICE:
                    recordsAdapter.enableDeviceWatch();
                    break;
                case WATCH_ON_TV:
                    recordsAdapter.enableTvWatch();
                    break;
                default:
                    break;
            }
        }
    }

    public void hidePlaybackState(final RecordAction action) {
        if (recordsAdapter != null) {
            switch (action) {
                case WATCH_ON_DEVICE:
                    recordsAdapter.disableDeviceWatch();
                    break;
                case WATCH_ON_TV:
                    recordsAdapter.disableTvWatch();
                    break;
                default:
                    break;
            }
        }
    }

}
