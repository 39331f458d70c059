/*
 * A row-and-column view that lays out its own children but hands all scrolling to a second view
 * set through setMasterView. Every scroller and fling-runnable getter returns the master's field,
 * or creates that field on the master, so the puppet and the master share one set of scroll state.
 * A drag is turned into column and row deltas and passed to the master's scrollItemsBy, and
 * restoreSelection lays the children out again around a row and item given by the caller.
 * setMasterView must be called before any of these getters runs, because each one throws
 * IllegalAccessError while the master is null.
 */
package com.welvelia.android.list2d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PuppetAdapterView2D extends AdapterView2D {

    /**
     * Logger
     */
    private final static org.slf4j.Logger LOG2 = org.slf4j.LoggerFactory.getLogger(PuppetAdapterView2D.class);

    /** The view which owns the scrollers and receives the scroll requests of this view. */
    protected AdapterView2D masterView = null;

    public PuppetAdapterView2D(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public PuppetAdapterView2D(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    public PuppetAdapterView2D(Context context) {

        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // rowCount is read from the adapter again on each measure, so the parent measures with the
        // current count; with no adapter it is 0.
        rowCount = adapter == null ? 0 : adapter.getRowCount();

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected boolean moveSelection(final int direction) {

        // Always reports the move as not handled, so keys never move a selection in this view.
        boolean handled = false;

        final int childCount = getChildCount();

        return handled;
    }

    public void setMasterView(AdapterView2D master) {

        this.masterView = master;
    }

    @Override
    protected AbsListView.RowFlingRunnable getRowFlingRunnable() {

        // The puppet keeps no scroll runnables of its own, so without a master there is nothing to
        // return.
        if (masterView == null) {
            throw new IllegalAccessError();
        } else {
            return masterView.rowFlingRunnable;
        }
    }

    @Override
    protected AbsListView.RowFlingRunnable getOrCreateRowFlingRunnable() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {

            if (masterView.rowFlingRunnable == null) {
                // The enclosing instance is the master, and the object is stored on the master, so
                // later calls from either view reuse it.
                masterView.rowFlingRunnable = masterView.new RowFlingRunnable();
            }
            return masterView.rowFlingRunnable;
        }

    }

    @Override
    protected AbsListView.RowScroller getRowScroller() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {
            return masterView.rowScroller;
        }
    }

    @Override
    protected AbsListView.RowScroller getOrCreateRowScroller() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {
            if (masterView.rowScroller == null) {
                masterView.rowScroller = masterView.new RowScroller();
            }
            return masterView.rowScroller;
        }
    }

    @Override
    protected AbsListView.ColumnFlingRunnable getColumnFlingRunnable() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {
            return masterView.columnFlingRunnable;
        }
    }

    @Override
    protected AbsListView.ColumnFlingRunnable getOrCreateColumnFlingRunnable() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {

            if (masterView.columnFlingRunnable == null) {
                masterView.columnFlingRunnable = masterView.new ColumnFlingRunnable();
            }
            return masterView.columnFlingRunnable;
        }
    }

    @Override
    protected AbsListView.ColumnScroller getColumnScroller() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {
            return masterView.columnScroller;
        }
    }

    @Override
    protected AbsListView.ColumnScroller getOrCreateColumnScroller() {

        if (masterView == null) {
            throw new IllegalAccessError();
        } else {

            if (masterView.columnScroller == null) {
                masterView.columnScroller = masterView.new ColumnScroller();
            }

            return masterView.columnScroller;
        }
    }

    @Override
    protected void handleDragMove(final int dx, final int dy) {

        // Both thresholds are measured from the last touch-down point, minus the slop offset; for
        // example, down at y=100 with an offset of 8 and dy=130 gives diffY 30 and
        // rowTouchThreshold 22.
        int diffX = dx - touchDownX;
        int diffY = dy - touchDownY;

        final int rowTouchThreshold = diffY - touchSlopOffsetPoint.y;
        final int columnTouchThreshold = diffX - touchSlopOffsetPoint.x;

        final int rowDelta;
        final int columnDelta;

        // Integer.MIN_VALUE marks that no move has been seen yet, so the first move uses the
        // threshold as its delta; after that the delta is relative to the previous move, e.g. last
        // y 120 and dy 130 give rowDelta 10.
        if (this.lastMotionPoint.x != Integer.MIN_VALUE) {
            columnDelta = dx - lastMotionPoint.x;
        } else {
            columnDelta = columnTouchThreshold;
        }

        if (this.lastMotionPoint.y != Integer.MIN_VALUE) {
            rowDelta = dy - lastMotionPoint.y;
        } else {
            rowDelta = rowTouchThreshold;
        }

        // Only touch mode 3 scrolls; in any other mode the move is ignored and lastMotionPoint is
        // left unchanged.
        if (touchMode == 3) {
            if ((dy != lastMotionPoint.y) || (dx != lastMotionPoint.x)) {
                // publish new position

                // get touched view to update on scroll
                View motionView = null;

                if (touchedItemPoint.x >= 0 && touchedItemPoint.y >= 0) {
                    // if touch intercepted an item then scroll the item
                    motionView = this.getViewAt(touchedItemPoint.y, touchedItemPoint.x);
                } else if (adapter != null) {
                    // no touched item, use the middle of the visible rows
                    int firstVisibleRow = getFirstVisibleRow();
                    int lastVisibleRow = getLastVisibleRow();

                    // With no touched item, a row between the first and last visible rows is used,
                    // at half its column count; 7 columns gives column 3 through integer division.
                    int row = getMiddleRow(firstVisibleRow, lastVisibleRow);

                    motionView = this.getViewAt(row, adapter.getColumnCount(row) / 2);
                }

                // trigger scroll only if the threshold values changed
                if ((rowDelta != 0) || (columnDelta != 0)) {

                    // Only the master scrolls; without a master the drag moves nothing.
                    if (masterView != null) {
                        masterView.scrollItemsBy(columnTouchThreshold, rowTouchThreshold, columnDelta, rowDelta);
                    }
                }

                // The touch-down point moves to this position only when a view was found, so later
                // thresholds are measured from the last move that hit a view.
                if (motionView != null) {
                    // remember the position of the last move that hit a view
                    touchDownX = dx;
                    touchDownY = dy;
                }

                lastMotionPoint.x = dx;
                lastMotionPoint.y = dy;

            }
        }
    }

    public void restoreSelection(int row, long itemId, int top, int left) {
        // Case 1: select another item
        // Case 2: restore selection to previous item

        int focusRow = 0;
        int focusColumn = 0;

        boolean focusChanged = false;

        int count = getChildCount();

        // The row anchor changes only when the first child's top or row differs from the values
        // given.
        if (!suppressVertical && count > 0) {
            View listTop = getChildAt(0);

            // If the matching top item has a different top offset than the
            // new one, start from the same row
            if ((listTop.getTop() != top) || (((LayoutParams2D) listTop.getLayoutParams()).row != row)) {
                anchorTop = top;
                focusChanged = true;

                focusRow = row;
            }
        }

        // The horizontal anchor is recomputed only when the saved anchor item is the one given and
        // the offset differs; timeToOffset converts its time into the new left.
        if (!suppressHorizontal && adapter != null && anchorItemId == itemId && horizontalOffset != left) {
            focusRow = row;
            focusColumn = adapter.getColumnIndex(focusRow, itemId);

            int newLeft = timeToOffset(adapter.getSubItemId(focusRow, focusColumn), itemId, left);
            anchorLeft = newLeft;

            focusChanged = true;
        }

        // If only the row changed, focusColumn stays 0. The layout runs at once with layout mode 4
        // and the pending focus point.
        if (focusChanged) {
            pendingFocusPoint.y = focusRow;
            pendingFocusPoint.x = focusColumn;

            this.layoutMode = 4;
            onLayoutChildren();
        }

    }

    /**
     * Left empty, so selectedPoint and selectedIdValue keep their current values in this view.
     */
    @Override
    void setSelectedPosition(final int row, final int column) {

    }
}
