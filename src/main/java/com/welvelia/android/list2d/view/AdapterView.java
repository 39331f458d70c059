/*
 * Base for a two-dimensional, adapter-backed view that tracks the item count, a current cell and a
 * selected cell, and keeps focus, empty-view visibility and accessibility output in step with the
 * adapter. The inner data observer handles adapter changes: on a change it either restores state
 * saved at invalidation or records an anchor cell, and on invalidation it saves state and clears
 * the positions; both paths then refresh the empty state and request layout. recordAnchor and
 * findAnchor work as a pair, so the anchored cell can be found again after new data arrives.
 * Selection changes are reported by checkSelectionChanged, either at once or deferred through a
 * posted runnable while layout is pending. Every Point here stores the column in x and the row in
 * y.
 */
package com.welvelia.android.list2d.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewDebug;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import com.welvelia.android.list2d.adapter.Adapter2D;

public abstract class AdapterView extends BaseAdapterView {

    protected AdapterDataObserver dataObserver;
    protected int childLeft;
    protected int childTop;
    /**
     * Size at the time recordAnchor last ran, copied from the height and width that onLayout
     * stores.
     */
    protected long savedHeight;
    protected long savedWidth;
    protected long firstVisibleItem;
    /**
     * 0 when the anchor came from the selected cell, 1 when it came from the first visible cell;
     * only mode 0 follows later updateCurrentPosition calls.
     */
    protected int anchorMode;
    protected BaseAdapterView.Marker clickHandler;
    protected BaseAdapterView.PositionListener itemClickListener;
    protected BaseAdapterView.Validator adapterObserver;
    protected boolean dataChanged;
    protected int itemCount;
    protected int previousItemCount;
    protected Point firstVisible = new Point(0,0);
    protected Point anchorPosition = new Point();
    /**
     * Long.MIN_VALUE serves throughout as the "no item id" value, matching what getItemIdAt
     * returns for a missing adapter or negative cell.
     */
    protected long anchorItemId = Long.MIN_VALUE;
    protected boolean hasAnchor = false;
    protected boolean suppressEvents = false;
    protected Point currentPosition = PointUtils.invalidPoint();
    protected long currentItemId = Long.MIN_VALUE;
    protected Point selectedPosition = PointUtils.invalidPoint();
    protected long selectedItemId = Long.MIN_VALUE;
    protected Point lastSelectedPosition = new Point(-1,-1);
    protected long lastSelectedItemId = Long.MIN_VALUE;
    private int height;
    private int width;
    private View emptyView;
    private LayoutCheckRunnable checkRunnable;
    private boolean focusable;
    private boolean focusableInTouchMode;
    /**
     * Together with suppressEvents, makes checkSelectionChanged defer its notifications to a
     * posted LayoutCheckRunnable instead of sending them at once.
     */
    boolean needsLayoutSync = false;

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Registered with the adapter so that count changes and invalidations update the selection,
     * anchor, empty view and layout of this view.
     */
    final class AdapterDataObserver extends DataSetObserver {

        /**
         * Holds state saved by onInvalidated until the adapter reports data again, so the view can
         * return to where it was.
         */
        private Parcelable savedState = null;

        @Override
        public final void onChanged() {
            dataChanged = true;
            previousItemCount = itemCount;
            itemCount = getAdapter().getCount();
            // Saved state is restored only when the count goes from 0 to positive, for example
            // after an invalidation followed by a reload of 5 items; any other change records an
            // anchor so the layout can keep its place.
            if (savedState != null && previousItemCount == 0 && itemCount > 0) {
                onRestoreInstanceState(savedState);
                savedState = null;
            } else {
                recordAnchor();
            }
            updateEmptyState();
            onAdapterChanged(getAdapter());
            requestLayout();
        }

        @Override
        public final void onInvalidated() {
            dataChanged = true;
            // Saved before the positions below are cleared, so the restore in onChanged sees the
            // selection as it was before invalidation.
            savedState = onSaveInstanceState();
            previousItemCount = itemCount;
            itemCount = 0;
            PointUtils.invalidate(selectedPosition);
            selectedItemId = Long.MIN_VALUE;
            PointUtils.invalidate(currentPosition);
            currentItemId = Long.MIN_VALUE;
            hasAnchor = false;
            updateEmptyState();
            requestLayout();
        }
    }

    /**
     * Deferred form of the selection notification used by checkSelectionChanged.
     */
    private final class LayoutCheckRunnable implements Runnable {

        private LayoutCheckRunnable() {
        }

        @Override
        public final void run() {
            // wait until pending data changes have been laid out
            if (dataChanged) {
                // Reposts itself on each frame while the data change is still pending; with no
                // adapter it gives up, because no layout will clear dataChanged.
                if (getAdapter() != null) {
                    post(this);
                    return;
                }
                return;
            }

            notifySelectionChanged();
            sendSelectedAccessibilityEvent();
        }
    }

    /**
     * Id of the item in a cell, or Long.MIN_VALUE when there is no adapter or either coordinate is
     * negative, so cleared positions get the sentinel id.
     */
    private long getItemIdAt(int row, int column) {
        Adapter2D adapter = getAdapter();
        if (adapter == null) {
            return Long.MIN_VALUE;
        }
        if (row < 0 || column < 0) {
            return Long.MIN_VALUE;
        }
        return adapter.getItemId(row, column);
    }

    private void notifySelectionChanged() {
        if (clickHandler != null && currentPosition.x >= 0 && currentPosition.y >= 0) {
            getSelectedView();
        }
    }

    private void sendSelectedAccessibilityEvent() {
        AccessibilityManager m = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (m.isEnabled() && currentPosition.x >= 0 && currentPosition.y >= 0) {
            sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        }
    }

    Point resolvePoint(Point point, boolean fixSpan) {
        return point;
    }

    public final void setItemClickListener(PositionListener listener) {
        itemClickListener = listener;
    }

    /**
     * Returns true only when a listener is set; the click sound and accessibility click event come
     * before the listener so they are emitted even if the listener changes the view.
     */
    public final boolean performItemClick(View view, int row, int column) {
        if (itemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            itemClickListener.onPositionChanged(row, column);
            return true;
        }
        return false;
    }

    protected void onAdapterChanged(Adapter2D adapter) {
    }

    @Override
    protected boolean canAnimate() {
        // No animation while the adapter has no items.
        return super.canAnimate() && itemCount > 0;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        View selectedView = getSelectedView();
        // Accessibility content comes only from the selected cell, and only when that cell exists
        // and is visible; otherwise the event is reported as not populated.
        return selectedView != null && selectedView.getVisibility() == View.VISIBLE && selectedView.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // Only this view's own state is restored; child cells are recreated from the adapter, so
        // their state is neither saved nor restored.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    /**
     * Updates the coordinates and the cached item id together, so the id always matches the
     * selected cell's contents as seen at call time.
     */
    void setSelectedPosition(int row, int column) {
        selectedPosition.y = row;
        selectedPosition.x = column;
        selectedItemId = getItemIdAt(row, column);
    }

    final void updateCurrentPosition(int row, int column) {
        currentPosition.y = row;
        currentPosition.x = column;
        currentItemId = getItemIdAt(row, column);

        // A selection-based anchor follows the current cell, so recordAnchor's later positioning
        // uses the latest valid cell rather than where the anchor was first taken.
        if (hasAnchor && anchorMode == 0 && row >= 0 && column >= 0) {
            anchorPosition.y = row;
            anchorPosition.x = column;
            anchorItemId = currentItemId;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops any pending selection check so it cannot run after the view has left the window.
        removeCallbacks(checkRunnable);
    }

    @Override
    @TargetApi(14)
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(AdapterView.class.getName());
        event.setScrollable(false);
        View selectedView = getSelectedView();
        if (selectedView != null) {
            event.setEnabled(selectedView.isEnabled());
        }
        event.setItemCount(itemCount);
    }

    @Override
    @TargetApi(14)
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(AdapterView.class.getName());
        info.setScrollable(false);
        View selectedView = getSelectedView();
        if (selectedView != null) {
            info.setEnabled(selectedView.isEnabled());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only caches the size; recordAnchor copies these values when an anchor is taken.
        height = getHeight();
        width = getWidth();
    }

    @Override
    @TargetApi(14)
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {
        boolean result = false;
        // When the parent allows the event, a record describing this view and filled by the child
        // is appended, so the event carries both the container and the cell.
        if (super.onRequestSendAccessibilityEvent(child, event)) {
            AccessibilityEvent record = AccessibilityEvent.obtain();
            onInitializeAccessibilityEvent(record);
            child.dispatchPopulateAccessibilityEvent(record);
            event.appendRecord(record);
            result = true;
        }
        return result;
    }

    /**
     * Returns the live field, not a copy, so a caller that changes the Point changes this view's
     * current position.
     */
    public final Point getCurrentPosition() {
        return currentPosition;
    }

    @ViewDebug.CapturedViewProperty
    public final long getCurrentItemId() {
        return currentItemId;
    }

    @Override
    public void setFocusable(boolean focusable) {
        Adapter2D adapter = getAdapter();
        // The local flag is reused: after the block below it holds the effective value, true only
        // when focus is requested and the adapter has items. For example focusable=true with 3
        // items gives true, while focusable=true with no adapter gives false.
        boolean empty = true;
        if (adapter == null || adapter.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        this.focusable = focusable;
        if (!focusable) {
            // Clearing focusability also clears the stored touch-mode flag, so updateEmptyState
            // cannot re-enable touch focus alone.
            this.focusableInTouchMode = false;
        }
        if (!focusable || empty) {
            empty = false;
        } else {
            empty = true;
        }
        super.setFocusable(empty);
    }

    @Override
    public void setFocusableInTouchMode(boolean focusableInTouchMode) {
        Adapter2D adapter = getAdapter();
        boolean empty = true;
        if (adapter == null || adapter.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        this.focusableInTouchMode = focusableInTouchMode;
        if (focusableInTouchMode) {
            // Asking for touch-mode focus also turns on the stored plain focus flag; as in
            // setFocusable, the value passed on is true only when the adapter has items.
            this.focusable = true;
        }
        if (!focusableInTouchMode || empty) {
            empty = false;
        } else {
            empty = true;
        }
        super.setFocusableInTouchMode(empty);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Item clicks go through setItemClickListener and performItemClick instead.
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. " + "You probably want setOnItemClickListener instead");
    }

    public final View getSelectedView() {
        // Returns null when there are no items or the selection was cleared; otherwise it looks up
        // the on-screen cell by row (y) and column (x).
        if (itemCount > 0 && PointUtils.isValid(selectedPosition)) {
            return getChildAtCell(selectedPosition.y, selectedPosition.x);
        }
        return null;
    }

    public final int getFirstVisible() {
        return firstVisible.y;
    }

    final void updateEmptyState() {
        boolean empty = true;
        Adapter2D adapter = getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        // Reapplies the stored focus requests, allowed only while the adapter has items, so an
        // empty view never takes focus.
        super.setFocusableInTouchMode(!empty && focusableInTouchMode);
        super.setFocusable(!empty && focusable);
        if (emptyView != null) {
            // With an empty view set, exactly one of this view and the empty view is visible,
            // depending on whether the adapter reports being empty.
            if (adapter == null || adapter.isEmpty()) {
                empty = true;
            } else {
                empty = false;
            }
            if (empty) {
                if (emptyView != null) {
                    emptyView.setVisibility(VISIBLE);
                    setVisibility(GONE);
                } else {
                    setVisibility(VISIBLE);
                }
                if (dataChanged) {
                    // When hidden after a data change, layout is run directly with the current
                    // bounds, so the stored size stays current while this view is GONE.
                    onLayout(false, getLeft(), getTop(), getRight(), getBottom());
                    return;
                }
                return;
            }
            if (emptyView != null) {
                emptyView.setVisibility(GONE);
            }
            setVisibility(VISIBLE);
        }
    }

    final void checkSelectionChanged() {
        // A change in row, column or id counts; comparing ids also catches a different item that
        // moved into the same cell.
        if (selectedPosition.y != lastSelectedPosition.y || selectedPosition.x != lastSelectedPosition.x || selectedItemId != lastSelectedItemId) {
            AccessibilityManager m = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Nothing is sent unless an item handler is set or accessibility is on, but the
            // last-seen selection below is updated in every case so the same change is not
            // reported twice.
            if (clickHandler != null || m.isEnabled()) {
                if (suppressEvents || needsLayoutSync) {
                    // A single runnable is created lazily and reused for every deferral.
                    if (checkRunnable == null) {
                        checkRunnable = new LayoutCheckRunnable();
                    }
                    post(checkRunnable);
                } else {
                    notifySelectionChanged();
                    sendSelectedAccessibilityEvent();
                }
            }
            PointUtils.copy(lastSelectedPosition, selectedPosition);
            lastSelectedItemId = selectedItemId;
        }
    }

    final Point findAnchor() {
        long col = firstVisibleItem;
        // Searches the anchor's row starting from the first visible item saved by recordAnchor.
        // For example, anchor row 4 with id 77: if the column found is 2 and (4,2) still holds id
        // 77, the result is column 2, row 4; otherwise the result is an invalid point.
        int i = adapter.findColumn(anchorPosition.y, col);
        if (i < 0 || adapter.getItemId(anchorPosition.y, i) != anchorItemId) {
            return PointUtils.invalidPoint();
        }
        return new Point(i, anchorPosition.y);
    }

    // remembers the selected cell, or else the first visible one, to restore the position after a data change
    final void recordAnchor() {
        // Does nothing without laid-out children, so hasAnchor stays as it was and no offsets are
        // recorded.
        if (getChildCount() > 0) {
            hasAnchor = true;
            savedHeight = (long) height;
            savedWidth = (long) width;
            if (PointUtils.isValid(selectedPosition)) {
                View anchorView = getChildAtCell(selectedPosition.y, selectedPosition.x);
                anchorItemId = currentItemId;
                anchorPosition.x = currentPosition.x;
                anchorPosition.y = currentPosition.y;
                if (anchorView != null) {
                    childTop = anchorView.getTop();
                    childLeft = anchorView.getLeft();
                }
                anchorMode = 0;
            } else {
                View view = getChildAt(0);
                Adapter2D adapter = this.adapter;
                if (this.adapter == null || !isValidPosition(firstVisible)) {
                    // -1 marks a first-visible anchor whose item id could not be read.
                    anchorItemId = -1;
                } else {
                    anchorItemId = adapter.getItemId(firstVisible.y, firstVisible.x);
                }
                anchorPosition.y = firstVisible.y;
                anchorPosition.x = firstVisible.x;
                if (view != null) {
                    childTop = view.getTop();
                    childLeft = view.getLeft();
                }
                anchorMode = 1;
            }

            // Saved for findAnchor, which uses it as the starting point when searching the anchor
            // row.
            firstVisibleItem = getFirstVisibleItem();
        }
    }

    /**
     * Describes the cell a context menu was opened on: its view, row, column and item id.
     */
    public static final class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public View targetView;
        public int row;
        public int column;
        public long id;

        public AdapterContextMenuInfo(View targetView, int row, int column, long id) {
            this.targetView = targetView;
            this.row = row;
            this.column = column;
            this.id = id;
        }
    }
}
