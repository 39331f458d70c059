/*
 * Provides the shared base for a ViewGroup that shows adapter cells by row and column, reading
 * each child's List2DLayoutParams for its cell. The inner RecycleBin records the children after a
 * layout pass (fillActiveViews) and hands matching ones back by cell through getActiveView. It
 * then moves the unclaimed ones to per-type scrap lists (scrapActiveViews), and getScrapView
 * serves them again, preferring a view that last showed the same cell. Rows are addressed relative
 * to the first child's row and wrap modulo the adapter's row count. The position helpers scan
 * children in child order and convert index distances to pixels through the adapter's pixels per
 * unit.
 */
package com.welvelia.android.list2d.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.list2d.adapter.Adapter2D;

import java.util.ArrayList;

/**
 * Most methods dereference adapter without a null check, so it must be set before layout or
 * position queries.
 */
public abstract class BaseAdapterView extends ViewGroup {
    public static final String EMPTY = "";
    protected Adapter2D adapter;
    protected int rowOffset = 0;
    protected int columnOffset = 0;
    protected boolean pendingChange;
    /**
     * Views registered through addPuppetView, kept in registration order; nothing in this class
     * removes them.
     */
    protected ArrayList<PuppetAdapterView2D> puppetViews = new ArrayList();
    final RecycleBin recycleBin = new RecycleBin();

    /**
     * Holds the children of the last layout pass, indexed by row slot, and detached views kept for
     * reuse, with one scrap list per view type. Views leave it through removeDetachedView(view,
     * false), that is, without animation.
     */
    protected final class RecycleBin {
        /**
         * Per row slot, the column of that row's first active view.
         */
        private int[] rowFirstColumns = new int[0];
        /**
         * Per row slot, the exclusive end index of that row's views in activeViews; the row starts
         * at the previous slot's end, or at 0 for slot 0.
         */
        private int[] rowEnds = new int[0];
        private View[] activeViews = new View[0];
        private ArrayList<View>[] scrapViews;
        private int viewTypeCount;
        private ArrayList<View> currentScrap;
        private ArrayList<View> skippedScrap;
        /**
         * Row of the first active child. Row r maps to slot (r - firstRow + rowCount) % rowCount;
         * for example firstRow 8, row 1 and rowCount 10 give slot 3.
         */
        private int firstRow;

        RecycleBin() {
        }

        /**
         * Sets up a single scrap list and makes it current. Until this runs, scrapViews and
         * currentScrap are null, so it must come before any scrap operation.
         */
        public final void initScrapViews() {
            this.scrapViews = new ArrayList[1];
            for (int i = 0; i < 1; i++) {
                this.scrapViews[i] = new ArrayList();
            }
            viewTypeCount = 1;
            currentScrap = this.scrapViews[0];
        }

        /*
         * Stores the current children as active views and records, for each row slot
         * (relative to firstRow), the row's first column and its end index in activeViews.
         */
        final void fillActiveViews(int childCount) {
            int index = 0;
            int rowCount = BaseAdapterView.this.adapter.getRowCount();
            int rowSlots;
            // Reserves enough row slots to cover the view's height measured in first-child
            // heights, wrapping past the last adapter row.
            if (childCount > 1) {
                View firstChild = BaseAdapterView.this.getChildAt(0);
                this.firstRow = ((List2DLayoutParams) firstChild.getLayoutParams()).row;
                double visibleRows = (((double) BaseAdapterView.this.getHeight()) * 1.0d) / ((double) firstChild.getHeight());
                int lastRow = ((List2DLayoutParams) BaseAdapterView.this.getChildAt(childCount - 1).getLayoutParams()).row;
                // For example firstRow 2 and lastRow 4 give 3 slots; with visibleRows 5.5 and
                // rowCount 10 the loop raises this to 13.
                if (lastRow > this.firstRow) {
                    rowSlots = (lastRow - this.firstRow) + 1;
                    while (((double) rowSlots) < visibleRows) {
                        rowSlots += rowCount;
                    }
                } else {
                    // The last row has wrapped to or before firstRow. For example firstRow 8,
                    // lastRow 1, visibleRows 3.2 and rowCount 10 give 1 + (4 * 10 - 8) + 1 = 34
                    // slots.
                    rowSlots = lastRow + ((((int) visibleRows) % rowCount + 1) * rowCount - this.firstRow) + 1;
                }
            } else {
                // With one child, firstRow is that child's row; with none it keeps its previous
                // value. Only childCount slots are reserved.
                if (childCount == 1) {
                    this.firstRow = ((List2DLayoutParams) BaseAdapterView.this.getChildAt(0).getLayoutParams()).row;
                }
                rowSlots = childCount;
            }
            // The arrays are reallocated only to grow; otherwise their existing entries are
            // overwritten in place.
            if (this.rowFirstColumns.length < rowSlots) {
                this.rowFirstColumns = new int[rowSlots];
                this.rowEnds = new int[rowSlots];
            }
            if (this.activeViews.length < childCount) {
                this.activeViews = new View[childCount];
            }
            int currentRow = this.firstRow;
            View[] views = this.activeViews;
            // Children are taken to be ordered by row, with each row's views contiguous. A change
            // of row closes the previous slot at the current index and opens the new slot with its
            // first column.
            for (int i = 0; i < childCount; i++) {
                views[i] = BaseAdapterView.this.getChildAt(i);
                List2DLayoutParams layoutParams = (List2DLayoutParams) views[i].getLayoutParams();
                int row = layoutParams.row;
                if (i == 0) {
                    this.rowFirstColumns[0] = layoutParams.column;
                }
                if (row != currentRow) {
                    this.rowEnds[((currentRow - this.firstRow) + rowCount) % rowCount] = index;
                    this.rowFirstColumns[((row - this.firstRow) + rowCount) % rowCount] = layoutParams.column;
                    currentRow = row;
                }
                index++;
            }
            // Closes the last row; with no children nothing is written.
            if (childCount != 0) {
                this.rowEnds[((currentRow - this.firstRow) + rowCount) % rowCount] = index;
            }
        }

        /**
         * Forces a new layout on every scrapped view, so each is remeasured when reused.
         */
        public final void markChildrenDirty() {
            if (this.viewTypeCount == 1) {
                ArrayList<View> scrap = this.currentScrap;
                int size = scrap.size();
                for (int i = 0; i < size; i++) {
                    scrap.get(i).forceLayout();
                }
                return;
            }
            int typeCount = this.viewTypeCount;
            for (int type = 0; type < typeCount; type++) {
                ArrayList<View> scrap = this.scrapViews[type];
                int size = scrap.size();
                for (int i = 0; i < size; i++) {
                    scrap.get(i).forceLayout();
                }
            }
        }

        /**
         * Each remove takes the current last element, so the remaining indexes never shift.
         */
        final void clear() {
            if (this.viewTypeCount == 1) {
                ArrayList<View> scrap = this.currentScrap;
                int size = scrap.size();
                for (int i = 0; i < size; i++) {
                    BaseAdapterView.this.removeDetachedView(scrap.remove(size - 1 - i), false);
                }
                return;
            }
            int typeCount = this.viewTypeCount;
            for (int type = 0; type < typeCount; type++) {
                ArrayList<View> scrap = this.scrapViews[type];
                int size = scrap.size();
                for (int i = 0; i < size; i++) {
                    BaseAdapterView.this.removeDetachedView(scrap.remove(size - 1 - i), false);
                }
            }
        }

        /**
         * Detaches the views that addScrapView set aside for negative view types, then empties
         * that list.
         */
        final void removeSkippedScrap() {
            if (this.skippedScrap != null) {
                int size = this.skippedScrap.size();
                for (int i = 0; i < size; i++) {
                    BaseAdapterView.this.removeDetachedView(this.skippedScrap.get(i), false);
                }
                this.skippedScrap.clear();
            }
        }

        /**
         * Moves each active view that getActiveView did not claim into the scrap list for its view
         * type, walking from the end and clearing each slot.
         */
        final void scrapActiveViews() {
            int multipleTypes;
            View[] views = this.activeViews;
            if (this.viewTypeCount > 1) {
                multipleTypes = 1;
            } else {
                multipleTypes = 0;
            }
            ArrayList<View> scrap = this.currentScrap;
            for (int index = views.length - 1; index >= 0; index--) {
                View view = views[index];
                if (view != null) {
                    int viewType = ((List2DLayoutParams) view.getLayoutParams()).viewType;
                    views[index] = null;
                    if (multipleTypes != 0) {
                        scrap = this.scrapViews[viewType];
                    }
                    scrap.add(view);
                }
            }
            // Trim each scrap list so it holds no more views than there are active slots
            int maxViews = this.activeViews.length;
            int typeCount = this.viewTypeCount;
            ArrayList<View>[] allScrap = this.scrapViews;
            for (int type = 0; type < typeCount; type++) {
                ArrayList<View> typeScrap = allScrap[type];
                int size = typeScrap.size();
                // When a list already fits, extras is zero or negative and the loop does nothing;
                // otherwise the surplus is detached from the tail.
                int extras = size - maxViews;
                int last = size - 1;
                int removed = 0;
                while (removed < extras) {
                    BaseAdapterView.this.removeDetachedView(typeScrap.remove(last), false);
                    removed++;
                    last--;
                }
            }
        }

        /**
         * Resets the drawing cache background colour to 0 on every scrapped view and every
         * still-active view.
         */
        final void resetDrawingCacheBackgroundColor() {
            if (this.viewTypeCount == 1) {
                ArrayList<View> scrap = this.currentScrap;
                int size = scrap.size();
                for (int i = 0; i < size; i++) {
                    scrap.get(i).setDrawingCacheBackgroundColor(0);
                }
            } else {
                int typeCount = this.viewTypeCount;
                for (int type = 0; type < typeCount; type++) {
                    ArrayList<View> scrap = this.scrapViews[type];
                    int size = scrap.size();
                    for (int i = 0; i < size; i++) {
                        scrap.get(i).setDrawingCacheBackgroundColor(0);
                    }
                }
            }
            for (View view : this.activeViews) {
                if (view != null) {
                    view.setDrawingCacheBackgroundColor(0);
                }
            }
        }

        // Views with a negative view type are not recycled and are kept apart for removal
        final void addScrapView(View view) {
            List2DLayoutParams layoutParams = (List2DLayoutParams) view.getLayoutParams();
            // A view without layout params is not stored anywhere.
            if (layoutParams != null) {
                int viewType = layoutParams.viewType;
                if (viewType >= 0) {
                    if (this.viewTypeCount == 1) {
                        this.currentScrap.add(view);
                    } else {
                        this.scrapViews[viewType].add(view);
                    }
                } else if (this.skippedScrap == null) {
                    this.skippedScrap = new ArrayList();
                    this.skippedScrap.add(view);
                } else {
                    this.skippedScrap.add(view);
                }
            }
        }

        /**
         * With several view types, only the type-0 list is searched.
         */
        final View getScrapView(int row, int column) {
            if (this.viewTypeCount == 1) {
                return BaseAdapterView.retrieveFromScrap(this.currentScrap, row, column);
            }
            if (this.scrapViews.length > 0) {
                return BaseAdapterView.retrieveFromScrap(this.scrapViews[0], row, column);
            }
            return null;
        }

        /**
         * Returns the active view at this cell and nulls its entry, so each view is handed out at
         * most once and unclaimed ones stay for scrapActiveViews. rowCount is the modulus here, so
         * it must not be zero.
         */
        final View getActiveView(int row, int column) {
            int rowCount = BaseAdapterView.this.adapter.getRowCount();
            int slot = ((row - this.firstRow) + rowCount) % rowCount;
            if (slot >= 0 && slot < this.rowFirstColumns.length) {
                // For example rowFirstColumns[1] = 3, rowEnds[0] = 4 and rowEnds[1] = 9: column 5
                // gives offset 2, inside that row's 5 views, so the index is 4 + 2 = 6.
                int offset = column - this.rowFirstColumns[slot];
                int rowStart = slot == 0 ? 0 : this.rowEnds[slot - 1];
                if (offset >= 0 && offset < this.rowEnds[slot] - rowStart) {
                    int index = rowStart + column - this.rowFirstColumns[slot];
                    View view = this.activeViews[index];
                    this.activeViews[index] = null;
                    return view;
                }
            }
            return null;
        }
    }

    public interface PositionListener {
        void onPosition(int row, int column);
    }

    public interface Marker {
    }

    public interface Validator {
        boolean isValid();
    }

    public final void addPuppetView(PuppetAdapterView2D puppetAdapterView2D) {
        this.puppetViews.add(puppetAdapterView2D);
    }

    // Prefers the scrap view that last showed the same cell, otherwise takes the last one
    static View retrieveFromScrap(ArrayList<View> scrap, int row, int column) {
        int size = scrap.size();
        if (size > 0) {
            // Linear scan, so the cost grows with the size of the scrap list.
            for (int i = 0; i < size; i++) {
                View view = (View) scrap.get(i);
                List2DLayoutParams layoutParams = (List2DLayoutParams) view.getLayoutParams();
                if (layoutParams.row == row && layoutParams.column == column) {
                    scrap.remove(i);
                    return view;
                }
            }
            return (View) scrap.remove(size - 1);
        }
        return null;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    /**
     * Gives width MATCH_PARENT and height WRAP_CONTENT; subclasses can override this to supply
     * other params.
     */
    protected List2DLayoutParams createDefaultLayoutParams() {
        return new List2DLayoutParams();
    }

    /**
     * y is the row and x the column; the column limit comes from that row's own column count.
     */
    public final boolean isValidPosition(Point point) {
        return point != null && point.y >= 0 && point.x >= 0 && point.y < this.adapter.getRowCount() && point.x < this.adapter.getColumnCount(point.y);
    }

    public final void clearPendingChange() {
        this.pendingChange = false;
    }

    public final long getFirstVisibleIndex() {
        if (this.adapter != null) {
            long max;
            if (getChildCount() > 0) {
                View childAt = getChildAt(0);
                // Takes the first child's index minus its left edge in units, clamped to the start
                // index. For example index 100, left 20 and 10 pixels per unit give 98.
                max = Math.max(this.adapter.getStartIndex(), ((List2DLayoutParams) childAt.getLayoutParams()).index - Math.round(((float) childAt.getLeft()) / this.adapter.getPixelsPerUnit()));
            } else {
                max = this.adapter.getStartIndex();
            }
            return max;
        }
        return 0;
    }

    public final long getLastVisibleIndex() {
        long round;
        if (this.adapter != null) {
            int childCount = getChildCount();
            if (childCount > 0) {
                View lastChild = getChildAt(childCount - 1);
                long lastIndex = ((List2DLayoutParams) lastChild.getLayoutParams()).index;
                // Adds to the last child's index the units between its left edge and the inner
                // right edge. For example left 800, width 1000, no padding and 10 pixels per unit
                // give index + 20.
                round = Math.round(((float) (-lastChild.getLeft() + getWidth() - getPaddingRight())) / this.adapter.getPixelsPerUnit()) + lastIndex;
            } else {
                // With no children, returns the start index plus the width, less right padding, in
                // units.
                round = this.adapter.getStartIndex() + ((long) Math.round(((float) (getWidth() - getPaddingRight())) / this.adapter.getPixelsPerUnit()));
            }
            return round;
        }
        return 0;
    }

    public final int getLastChildRow() {
        if (this.adapter != null) {
            // Reads the last child, so at least one child must exist once an adapter is set.
            List2DLayoutParams layoutParams = (List2DLayoutParams) getChildAt(getChildCount() - 1).getLayoutParams();
            if (layoutParams != null) {
                return layoutParams.row;
            }
        }
        return 0;
    }

    /**
     * Returns the column of the last child in the first contiguous run for row, or -1 when no
     * child has that row.
     */
    public final int getLastColumnInRow(int row) {
        int childCount = getChildCount();
        boolean found = false;
        int column = -1;
        for (int i = 0; i < childCount; i++) {
            List2DLayoutParams layoutParams = (List2DLayoutParams) getChildAt(i).getLayoutParams();
            if (row == layoutParams.row) {
                found = true;
                column = layoutParams.column;
            } else if (found) {
                return column;
            }
        }
        return column;
    }

    /**
     * Same scan as getLastColumnInRow, but returns the child's index instead of its column.
     */
    public final int getLastChildIndexInRow(int row) {
        int childCount = getChildCount();
        boolean found = false;
        int index = -1;
        for (int i = 0; i < childCount; i++) {
            List2DLayoutParams layoutParams = (List2DLayoutParams) getChildAt(i).getLayoutParams();
            if (row == layoutParams.row) {
                found = true;
                index = i;
            } else if (found) {
                return index;
            }
        }
        return index;
    }

    /**
     * Returns the column of the first child in row, or -1 when none matches.
     */
    public final int getFirstColumnInRow(int row) {
        int childCount = getChildCount();
        int column;
        for (int i = 0; i < childCount; i++) {
            List2DLayoutParams layoutParams = (List2DLayoutParams) getChildAt(i).getLayoutParams();
            if (row == layoutParams.row) {
                column = layoutParams.column;
                return column;
            }
        }
        column = -1;
        return column;
    }

    /**
     * Every public add and remove overload throws UnsupportedOperationException, so callers cannot
     * change the children directly.
     */
    @Override
    public void addView(View view) {
        throw new UnsupportedOperationException("addView(View) is not supported in AdapterView");
    }

    @Override
    public void addView(View view, int i) {
        throw new UnsupportedOperationException("addView(View, int) is not supported in AdapterView");
    }

    @Override
    public void addView(View view, LayoutParams layoutParams) {
        throw new UnsupportedOperationException("addView(View, LayoutParams) is not supported in AdapterView");
    }

    @Override
    public void addView(View view, int i, LayoutParams layoutParams) {
        throw new UnsupportedOperationException("addView(View, int, LayoutParams) is not supported in AdapterView");
    }

    @Override
    public void removeView(View view) {
        throw new UnsupportedOperationException("removeView(View) is not supported in AdapterView");
    }

    @Override
    public void removeViewAt(int i) {
        throw new UnsupportedOperationException("removeViewAt(int) is not supported in AdapterView");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("removeAllViews() is not supported in AdapterView");
    }

    /**
     * Linear search over children by cell; returns null when no child matches.
     */
    public final View findChild(int row, int column) {
        View childAt;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            childAt = getChildAt(i);
            List2DLayoutParams layoutParams = (List2DLayoutParams) childAt.getLayoutParams();
            if (layoutParams.row == row && layoutParams.column == column) {
                return childAt;
            }
        }
        childAt = null;
        return childAt;
    }

    /**
     * Rounds the magnitude and then restores the sign, so rounding is symmetric about zero. For
     * example a delta of -3 at 2.5 pixels per unit gives -8, where rounding -7.5 directly would
     * give -7; the offset is then added.
     */
    public final int distanceToPixels(long index, long distance, int offset) {
        long delta = index - distance;
        if (delta >= 0) {
            return ((int) Math.round(delta * this.adapter.getPixelsPerUnit())) + offset;
        }
        return ((int) (-Math.round(Math.abs(delta) * this.adapter.getPixelsPerUnit()))) + offset;
    }

    public Adapter2D getAdapter() {
        return this.adapter;
    }

    public BaseAdapterView(Context context) {
        super(context);
    }

    public BaseAdapterView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public BaseAdapterView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }
}
