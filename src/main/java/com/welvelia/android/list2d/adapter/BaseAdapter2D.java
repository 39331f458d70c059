package com.welvelia.android.list2d.adapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * The BaseAdapter2D implements common functions of an interface based on views which display data elements by rows and
 * columns.
 * 
 */
public abstract class BaseAdapter2D implements Adapter2D {

    /** The observers. */
    private final DataSetObservable observers = new DataSetObservable();

    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {

        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(final DataSetObserver observer) {

        observers.unregisterObserver(observer);
    }

    /**
     * Notify that the data set has changed. This will notify the attached views that the data need to be fetched
     * again.
     */
    public void notifyDataSetChanged() {

        // Calls onChanged on every registered observer.
        observers.notifyChanged();
    }

    @Override
    public int getViewTypeCount() {

        return 1;
    }

    @Override
    public int getItemViewType(final int row, final int column) {

        return 0;
    }

    @Override
    public boolean isEmpty() {

        // Empty means zero rows, whatever the column counts.
        return getRowCount() == 0;
    }

    @Override
    public boolean hasStableIds() {

        return true;
    }

    @Override
    public boolean hasMoreRows() {

        return true;
    }

    @Override
    public boolean isEnabled(final int row, final int column) {

        return true;
    }

    @Override
    public double getScale() {

        return 1.0d;
    }

    @Override
    public long getStartTime() {

        return 0;
    }

    @Override
    public long getEndTime() {

        return 1;
    }

    @Override
    public long getSubItemId(final int row, final int column) {

        return 0L;
    }

    @Override
    public int getColumnIndex(final int row, final long subItemId) {

        return 0;
    }

    @Override
    public int getColumnCount(final int row) {

        return 0;
    }

    @Override
    public int getRowCount() {

        return 0;
    }

    @Override
    public int getHeaderRowCount() {

        return 0;
    }

    @Override
    public int getWindowStartColumn() {
        
        // Defaults to -1, the value PointUtils uses for an invalid coordinate.
        return -1;
    }

    @Override
    public long getWindowStart() {

        return 0;
    }
}
