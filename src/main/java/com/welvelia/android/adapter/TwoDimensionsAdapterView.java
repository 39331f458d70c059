package com.welvelia.android.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.EventListener;

public abstract class TwoDimensionsAdapterView<T extends DataAdapter>
        extends ViewGroup {

    /**
     * Listener interface for the {@link TwoDimensionsAdapterView#setOnItemListener(OnItemListener)} method
     */
    public interface OnItemListener extends EventListener {

        public abstract void onItemSelected(TwoDimensionsAdapterView<?> parent, View view, int rowIndex, int columnIndex);
    }

    /**
     * Listener interface for the {@link TwoDimensionsAdapterView#setOnSelectionChangeListener(OnSelectionChangeListener)} method
     */
    public interface OnSelectionChangeListener extends EventListener {

        public abstract void onPositionChanged(int rowIndex, int columnIndex);
    }

    protected T adapter;

    /**
     * Index of the currently centered row. Could be -1 if unknown
     */
    protected int centeredRow = -1;

    /**
     * Index of the currently centered column. Could be -1 if unknown
     */
    protected int centeredColumn = -1;

    /**
     * Current centered row before the last move.
     */
    protected int previousCenteredRow = -1;

    /**
     * Current centered column before the last move.
     */
    protected int previousCenteredColumn = -1;

    /**
     * Index of the currently selected row. Could be -1 if unknown
     */
    protected int selectedRow = -1;

    /**
     * Index of the currently selected column. Could be -1 if unknown
     */
    protected int selectedColumn = -1;

    /**
     * Current selected row before the last move.
     */
    protected int previousSelectedRow = -1;

    /**
     * Current selected column before the last move.
     */
    protected int previousSelectedColumn = -1;

    /**
     * Total number of items reported by the adapter
     */
    protected int totalCount;
    /**
     * Number of rows reported by the adapter
     */
    protected int rowCount;
    /**
     * Number of columns reported by the adapter
     */
    protected int columnCount;
    protected OnSelectionChangeListener selectionListener;
    protected OnItemListener itemListener;

    // The observer watching adapter dataset changes
    private DataSetObserver observer;

    // True if the dataset has changed
    boolean dataSetChanged;

    public TwoDimensionsAdapterView(Context context) {
        super(context);
    }

    public TwoDimensionsAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TwoDimensionsAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setCenteredRow(0);
        this.setCenteredColumn(0);
    }

    protected abstract void onDataChanged();

    /**
     * Clear the complete view
     */
    protected abstract void clearViews();

    public abstract void centerOn(int rowIndex, int columnIndex, boolean animate);

    public void setAdapter(T adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(this.observer);
        }
        this.adapter = adapter;
        this.previousCenteredRow = -1;
        this.previousCenteredColumn = -1;
        this.previousSelectedRow = -1;
        this.previousSelectedColumn = -1;
        if (adapter != null) {
            this.totalCount = adapter.getTotalCount();
            this.rowCount = adapter.getRowCount();
            this.columnCount = adapter.getColumnCount();
            this.observer = new AdapterDataSetObserver();
            adapter.registerDataSetObserver(observer);

            if (totalCount <= 0) {
                this.centeredRow = -1;
                this.centeredColumn = -1;
                this.selectedRow = -1;
                this.selectedColumn = -1;
            }
            if (totalCount == 0) {
                this.clearViews();
            }
        } else {
            this.clearViews();
        }
    }

    public final T getAdapter() {
        return adapter;
    }

    /**
     * Register a callback to be invoked when an item is selected
     * 
     * @param listener The callback that will run
     */
    public final void setOnItemListener(OnItemListener listener) {
        this.itemListener = listener;
    }

    public final void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Return the index of the current centered row if known, -1 if unknown
     * 
     * @return The index of the current centered row
     */
    public final int getCenteredRow() {
        return centeredRow;
    }

    /**
     * @param centeredRow the centeredRow to set
     */
    protected final void setCenteredRow(int centeredRow) {
        this.previousCenteredRow = this.centeredRow;
        this.centeredRow = centeredRow;
    }

    /**
     * @param centeredColumn the centeredColumn to set
     */
    protected final void setCenteredColumn(int centeredColumn) {
        this.previousCenteredColumn = this.centeredColumn;
        this.centeredColumn = centeredColumn;
    }

    /**
     * Return the index of the current selected row if known, -1 if unknown
     * 
     * @return The index of the current selected row
     */
    public final int getSelectedRow() {
        return selectedRow;
    }

    /**
     * @param selectedRow the selectedRow to set
     */
    protected final void setSelectedRow(int selectedRow) {
        this.previousSelectedRow = this.selectedRow;
        this.selectedRow = selectedRow;
    }

    /**
     * @param selectedColumn the selectedColumn to set
     */
    protected final void setSelectedColumn(int selectedColumn) {
        this.previousSelectedColumn = this.selectedColumn;
        this.selectedColumn = selectedColumn;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (ss.centeredRow >= 0 && ss.centeredColumn >= 0) {
            this.dataSetChanged = true;
            this.setCenteredRow(ss.centeredRow);
            this.setCenteredColumn(ss.centeredColumn);
        }

        if (ss.selectedRow >= 0 && ss.selectedColumn >= 0) {
            this.setSelectedRow(ss.selectedRow);
            this.setSelectedColumn(ss.selectedColumn);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        if (this.centeredRow >= 0) {
            ss.centeredRow = this.centeredRow;
        } else {
            ss.centeredRow = -1;
        }
        if (this.centeredColumn >= 0) {
            ss.centeredColumn = this.centeredColumn;
        } else {
            ss.centeredColumn = -1;
        }
        if (this.selectedRow >= 0) {
            ss.selectedRow = this.selectedRow;
        } else {
            ss.selectedRow = -1;
        }
        if (this.selectedColumn >= 0) {
            ss.selectedColumn = this.selectedColumn;
        } else {
            ss.selectedColumn = -1;
        }
        return ss;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. "
                + "You probably want setOnItemListener instead");
    }

    // Save the view state
    static class SavedState extends BaseSavedState {

        int centeredRow;
        int centeredColumn;
        int selectedRow;
        int selectedColumn;

        /**
         * Constructor called from {@link TwoDimensionsAdapterView#onSaveInstanceState()}
         */
        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        SavedState(Parcel in) {
            super(in);
            this.centeredRow = in.readInt();
            this.centeredColumn = in.readInt();
            this.selectedRow = in.readInt();
            this.selectedColumn = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.centeredRow);
            out.writeInt(this.centeredColumn);
            out.writeInt(this.selectedRow);
            out.writeInt(this.selectedColumn);
        }

        @Override
        public String toString() {
            return "ImageAdapterView.SavedState{" + Integer.toHexString(System.identityHashCode(this))
                    + " centeredRow=" + centeredRow + " centeredColumn=" + centeredColumn + " selectedRow="
                    + selectedRow + " selectedColumn=" + selectedColumn + "}";
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    final class AdapterDataSetObserver extends DataSetObserver {

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onChanged() {
            TwoDimensionsAdapterView.this.dataSetChanged = true;
            TwoDimensionsAdapterView.this.onDataChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onInvalidated() {
            TwoDimensionsAdapterView.this.dataSetChanged = true;
            TwoDimensionsAdapterView.this.centeredRow = -1;
            TwoDimensionsAdapterView.this.centeredColumn = -1;
            TwoDimensionsAdapterView.this.selectedRow = -1;
            TwoDimensionsAdapterView.this.selectedColumn = -1;
            TwoDimensionsAdapterView.this.onDataChanged();
        }
    }
}
