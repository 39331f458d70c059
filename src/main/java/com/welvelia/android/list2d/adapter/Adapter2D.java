package com.welvelia.android.list2d.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Definition of an interface based on views which display data elements by rows and columns.
 * 
 */
public interface Adapter2D {

    /**
     * Get the count of rows.
     * 
     * @return the row count
     */
    int getRowCount();

    /**
     * Get the count of columns.
     * 
     * @param row
     *            the row to inspect
     * @return the column count
     */
    int getColumnCount(int row);

    /**
     * Get the column index of an item identified by its identifier.
     * 
     * @param row
     *            the row in a table
     * @param itemId
     *            the item identifier
     * @return the column index
     */
    int getColumnIndex(int row, long itemId);

    /**
     * Check if the adapter has more items to load.
     * 
     * @return true, if successful
     */
    boolean hasMoreRows();

    /**
     * Gets a row view corresponding to the data at the specified row.
     * 
     * @param row
     *            The row position of the item within the adapter's data set of the item whose view we want.
     * @param columns
     *            The range of columns to display in the row
     * @param convertView
     *            The old view to reuse, if possible.
     * @param parent
     *            The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified row
     */
    View getView(int row, int columns, View convertView, ViewGroup parent);

    /**
     * Get the data corresponding to an cell.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * @return the item at cell
     */
    Object getItem(int row, int column);

    /**
     * Get the item identifier at the specified cell
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * @return the item identifier
     */
    long getItemId(int row, int column);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     * 
     * @param observer
     *            the observer
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     * 
     * @param observer
     *            the observer
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Indicates whether the item ids are stable across changes to the underlying data.
     * 
     * @return true if the ids are stable
     */
    boolean hasStableIds();

    /**
     * Get the type of View that will be created by {@link #getView} for the specified item.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * 
     * @return An integer representing the type of View.
     */
    int getItemViewType(int row, int column);

    /**
     * Returns the number of types of Views that will be created by {@link #getView}.
     * 
     * @see #getItemViewType
     */
    int getViewTypeCount();

    /**
     * Query if the data set represented by this Adapter is empty or not.
     * 
     * @return True if this data set contains no items. False otherwise.
     */
    boolean isEmpty();

    /**
     * Returns if the item at the supplied position is enabled and selectable.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * @return the boolean
     */
    boolean isEnabled(int row, int column);

    /**
     * Get the sub item identifier at the specified cell.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * 
     * @return the sub item identifier
     */
    long getSubItemId(int row, int column);

    /**
     * Get the scale factor.
     * 
     * @return The scale
     */
    double getScale();

    /**
     * Get the earliest time of the grid: the view never scrolls or lays out before it.
     * 
     * @return The start time
     */
    long getStartTime();

    /**
     * Get the latest time of the grid: the view never scrolls past it and stretches the last
     * column of a row to it.
     * 
     * @return the end time
     */
    long getEndTime();

    /**
     * Get the index of the column laid out from {@link #getWindowStart()} rather than from its own
     * sub item identifier, or -1 for none.
     * 
     * @return the window start column index
     */
    int getWindowStartColumn();

    /**
     * Get the time the window start column is laid out from.
     * 
     * @return the window start time
     */
    long getWindowStart();

    /**
     * Get the number of rows dedicated to the headers.
     * 
     * @return the header row count
     */
    int getHeaderRowCount();
}
