package com.welvelia.android.list2d.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Build;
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

/**
 * The AdapterView2D displays data on rows and columns.
 * 
 */
public abstract class AdapterView2D2 extends AbsListView2D {

    /** The log. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AdapterView2D2.class);

    /** The previous row count. */
    protected int previousRowCount;

    /** The row count. */
    protected int rowCount;

    /** The dataChanged. */
    protected boolean dataChanged;

    /** The helper. */
    protected AdapterDataObserver helper;

    /** The top of the anchor view. */
    protected int anchorTop;

    /** The left of the anchor view. */
    protected int anchorLeft;

    /** The anchor type: 0 for the selected item, 1 for the first visible item. */
    protected int anchorType;

    /** The first visible item point. */
    protected final Point firstVisiblePoint = new Point(0, 0);

    /** The anchor item point. */
    protected final Point anchorPoint = new Point();

    /** The anchor item identifier. */
    protected long anchorId = Long.MIN_VALUE;

    /** The anchor valid. */
    protected boolean anchorValid = false;

    /** The savedWidth. */
    protected long savedWidth;

    /** The savedHeight. */
    protected long savedHeight;

    /** The saved screen time left. */
    protected long savedScreenTime;

    /** The suppress selection. */
    protected boolean suppressSelection = false;

    /** The selected item point. */
    protected final Point selectedItemPoint = PointUtils.newInvalidPoint();

    /** The selected item identifier. */
    protected long selectedItemId = Long.MIN_VALUE;

    /** The selected point. */
    protected final Point selectedPoint = PointUtils.newInvalidPoint();

    /** The selected identifier. */
    protected long selectedIdValue = Long.MIN_VALUE;

    /** The last selected point. */
    protected final Point lastSelectedPoint = new Point(-1, -1);

    /** The last selected identifier. */
    protected long lastSelectedId = Long.MIN_VALUE;

    /** The selection runnable. */
    private SelectionPoster selectionRunnable;

    /** The empty view. */
    private View emptyView;

    /** The item click listener. */
    protected OnItemClickListener onItemClickListener;

    /** The item long click listener. */
    protected OnItemLongClickListener onItemLongClickListener;

    /** The item selected listener. */
    protected OnItemSelectedListener onItemSelectedListener;

    /** The focusable flag. */
    private boolean focusableFlag;

    /** The focusable in touch flag. */
    private boolean focusableInTouchFlag;

    /** The view width at the last layout. */
    private int width;

    /** The view height at the last layout. */
    private int height;

    /** When set, selection notifications are posted instead of dispatched immediately. */
    boolean accessibilityPending = false;

    /**
     * Instantiates a new adapter view2 d.
     * 
     * @param context
     *            the context
     */
    public AdapterView2D2(Context context) {

        super(context);
    }

    /**
     * Instantiates a new adapter view2 d.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public AdapterView2D2(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * Instantiates a new adapter view2 d.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the def style
     */
    public AdapterView2D2(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * Sets the on item click listener.
     * 
     * @param listener
     *            the new on item click listener
     */
    public void setOnItemClickListener(OnItemClickListener listener) {

        onItemClickListener = listener;
    }

    /**
     * Gets the on item click listener.
     * 
     * @return the on item click listener
     */
    public final OnItemClickListener getOnItemClickListener() {

        return onItemClickListener;
    }

    /**
     * Calls the on item click listener.
     * 
     * @param view
     *            the view
     * @param row
     *            the row
     * @param column
     *            the column
     * @param id
     *            the id
     * @return true, if successful
     */
    public boolean performItemClick(View view, int row, int column, long id) {

        boolean handled = false;

        // With no listener it returns false and plays no sound; the accessibility event is skipped
        // for a null view.
        if (onItemClickListener != null) {
            playSoundEffect(SoundEffectConstants.CLICK);
            if (view != null) {
                view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
            }
            onItemClickListener.onItemClick(this, view, row, column, id);
            handled = true;
        }

        return handled;
    }

    /**
     * Sets the on item long click listener.
     * 
     * @param listener
     *            the new on item long click listener
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {

        // An item long click listener only fires on a view that is long clickable.
        if (!isLongClickable()) {
            setLongClickable(true);
        }
        onItemLongClickListener = listener;
    }

    /**
     * Gets the on item long click listener.
     * 
     * @return the on item long click listener
     */
    public final OnItemLongClickListener getOnItemLongClickListener() {

        return onItemLongClickListener;
    }

    /**
     * Sets the on item selected listener.
     * 
     * @param listener
     *            the new on item selected listener
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {

        onItemSelectedListener = listener;
    }

    /**
     * Gets the on item selected listener.
     * 
     * @return the on item selected listener
     */
    public final OnItemSelectedListener getOnItemSelectedListener() {

        return onItemSelectedListener;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // The size is recorded for saveScrollState, which stores it as savedWidth and savedHeight.
        height = getHeight();
        width = getWidth();
    }

    /**
     * Gets the selected item point.
     * 
     * @return the selected item point
     */
    public Point getSelectedItemPoint() {

        return selectedItemPoint;
    }

    /**
     * Gets the selected item id.
     * 
     * @return the selected item id
     */
    @ViewDebug.CapturedViewProperty
    public long getSelectedItemId() {

        return selectedItemId;
    }

    /**
     * Gets the selected view.
     * 
     * @return the selected view
     */
    public View getSelectedView() {

        // Uses selectedPoint, not selectedItemPoint. Returns null when there are no rows or the
        // point is invalid.
        return rowCount > 0 && PointUtils.isValid(selectedPoint) ? getViewAt(selectedPoint.y, selectedPoint.x) : null;
    }

    /**
     * Gets the selected item.
     * 
     * @return the selected item
     */
    public Object getSelectedItem() {

        Adapter2D adapter = getAdapter();
        final Point selectionPoint = getSelectedItemPoint();

        // Uses selectedItemPoint, which can differ from the point behind getSelectedView.
        return adapter != null && isValidPosition(selectionPoint) ? adapter.getItem(selectionPoint.y, selectionPoint.x) : null;
    }

    /**
     * Gets the count.
     * 
     * @return the count
     */
    public int getAdapterRowCount() {

        return rowCount;
    }

    /**
     * Gets the first visible row.
     * 
     * @return the first visible row
     */
    public int getFirstVisibleRow() {

        return firstVisiblePoint.y;
    }

    /**
     * Sets the empty view.
     * 
     * @param emptyView
     *            the new empty view
     */
    public void setEmptyView(View emptyView) {

        this.emptyView = emptyView;

        final Adapter2D adapter = getAdapter();
        // No adapter counts as empty.
        final boolean empty = ((adapter == null) || adapter.isEmpty());

        updateEmptyStatus(empty);
    }

    /**
     * Gets the empty view.
     * 
     * @return the empty view
     */
    public View getEmptyView() {

        return emptyView;
    }

    /**
     * Should hide empty view.
     * 
     * @return true, if successful
     */
    boolean shouldHideEmptyView() {

        return false;
    }

    /**
     * Update empty status.
     * 
     * @param empty
     *            the empty
     */
    @SuppressLint("WrongCall")
    private void updateEmptyStatus(boolean empty) {

        if (!shouldHideEmptyView() && empty) {
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
                setVisibility(View.GONE);
            }
            else {
                // If the caller just removed our empty view, make sure the list view is visible
                setVisibility(View.VISIBLE);
            }

            // We are now GONE, so pending layouts will not be dispatched.
            // Force one here to make sure that the state of the list matches
            // the state of the adapter.
            if (dataChanged) {
                this.onLayout(false, getLeft(), getTop(), getRight(), getBottom());
            }
        }
        else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setFocusable(boolean focusable) {

        final Adapter2D adapter = getAdapter();
        final boolean empty = adapter == null || adapter.getRowCount() == 0;

        // The requested flags are kept so updateEmptyViewState can apply them once rows exist. The
        // view itself is focusable only while it has rows or shouldHideEmptyView is true.
        this.focusableFlag = focusable;
        // Clearing focusable also clears focusable in touch mode, as View does.
        if (!focusable) {
            focusableInTouchFlag = false;
        }
        super.setFocusable(focusable && (!empty || shouldHideEmptyView()));
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable) {

        final Adapter2D adapter = getAdapter();
        final boolean empty = adapter == null || adapter.getRowCount() == 0;

        this.focusableInTouchFlag = focusable;
        // Focusable in touch mode implies focusable.
        if (focusable) {
            focusableFlag = true;
        }
        super.setFocusableInTouchMode(focusable && (!empty || shouldHideEmptyView()));
    }

    /**
     * Update empty view state.
     */
    void updateEmptyViewState() {

        final Adapter2D adapter = getAdapter();
        final boolean empty = adapter == null || adapter.getRowCount() == 0;

        // The view can take the focus only if it has content or hides the empty view
        boolean canFocus = !empty || shouldHideEmptyView();

        // Reapplies the stored flags, since the row count may have changed since they were set.
        super.setFocusableInTouchMode(canFocus && focusableInTouchFlag);
        super.setFocusable(canFocus && focusableFlag);

        if (emptyView != null) {

            // The empty view is visible when there are no items in the list
            updateEmptyStatus(adapter == null || adapter.isEmpty());
        }
    }

    /**
     * Gets the item id at.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     * @return the item id at
     */
    public long getItemIdAt(final int row, final int column) {

        final Adapter2D adapter = getAdapter();

        // Long.MIN_VALUE stands for no item, the same value the selection ids hold when cleared.
        return adapter != null && row >= 0 && column >= 0 ? adapter.getItemId(row, column) : Long.MIN_VALUE;
    }

    /**
     * Sets the listener to be called when an item in this AdapterView has been clicked. Not supported, use
     * {@link #setOnItemClickListener(OnItemClickListener)} instead.
     * 
     * @param listener
     *            The OnClickListener that will be called when an item in this AdapterView has been clicked.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {

        // Clicks on items go through performItemClick.
        throw new RuntimeException("Don't call setOnClickListener for an AdapterView. "
                + "You probably want setOnItemClickListener instead");
    }

    /**
     * Only the state of this view is saved, not the one of its children.
     */
    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {

        dispatchFreezeSelfOnly(container);
    }

    /**
     * Only the state of this view is restored, not the one of its children.
     * 
     * @param container
     *            the container
     */
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {

        dispatchThawSelfOnly(container);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // A posted selection notification must not run after the view leaves the window.
        removeCallbacks(selectionRunnable);
    }

    /**
     * Notifies the selection listener and the accessibility services of the selection, now or later if the
     * selection is suppressed.
     */
    void notifySelectionChanged() {

        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        // Nothing is done when there is no listener and accessibility is off.
        if (onItemSelectedListener != null || manager.isEnabled()) {
            // While the selection is suppressed or accessibility is pending, the notification is
            // posted and runs later on the UI thread.
            if (!suppressSelection && !accessibilityPending) {
                dispatchItemSelected();
                sendSelectionEvent();
            }
            else {
                if (selectionRunnable == null) {
                    // One runnable is reused; posting it again before it runs queues it twice.
                    selectionRunnable = new SelectionPoster();
                }
                post(selectionRunnable);
            }
        }
    }

    /**
     * Sets the selected position.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     */
    void setSelectedPosition(final int row, final int column) {

        selectedPoint.y = row;
        selectedPoint.x = column;
        // The id follows the coordinates; negative coordinates give Long.MIN_VALUE.
        selectedIdValue = getItemIdAt(row, column);
    }

    /**
     * This function allows to override the selection position for the views.
     * 
     * @param point
     *            the position
     * @param force
     *            the force
     * @return the point
     */
    Point adjustPoint(final Point point, boolean force) {

        return point;
    }

    /**
     * Sets the selected item, and the anchor point if the anchor is the selected item.
     * 
     * @param row
     *            the row
     * @param column
     *            the column
     */
    void setSelectedItem(final int row, final int column) {

        selectedItemPoint.y = row;
        selectedItemPoint.x = column;
        selectedItemId = this.getItemIdAt(row, column);

        // The anchor follows the selection only while a saved anchor is valid and anchored on the
        // selection, and only for non-negative coordinates.
        if (anchorValid && this.anchorType == 0 && row >= 0 && column >= 0) {
            anchorPoint.y = row;
            anchorPoint.x = column;
            anchorId = selectedItemId;
        }
    }

    protected void onAdapterChanged(Adapter2D adapter) {

    }

    /**
     * Saves the anchor: the selected item if any, otherwise the first visible item.
     */
    void saveScrollState() {

        // With no children nothing is saved and anchorValid keeps its value.
        if (getChildCount() > 0) {
            anchorValid = true;
            savedHeight = this.height;
            savedWidth = this.width;

            // Anchors on the selection when there is one, taking the point from selectedItemPoint
            // and the id from selectedItemId.
            if (PointUtils.isValid(selectedPoint)) {
                View selectionView = getViewAt(selectedPoint.y, selectedPoint.x);
                anchorId = selectedItemId;
                anchorPoint.x = selectedItemPoint.x;
                anchorPoint.y = selectedItemPoint.y;

                // If the selected view is not laid out, the previous anchorTop and anchorLeft
                // stay.
                if (selectionView != null) {
                    anchorTop = selectionView.getTop();
                    anchorLeft = selectionView.getLeft();
                }

                anchorType = 0;
            }
            else {
                View firstVisibleView = getChildAt(0);
                Adapter2D adapter = this.adapter;

                if (this.adapter != null && isValidPosition(firstVisiblePoint)) {
                    anchorId = adapter.getItemId(firstVisiblePoint.y, firstVisiblePoint.x);
                }
                else {
                    // -1 marks a first visible item read with no adapter or an invalid point.
                    anchorId = -1L;
                }

                anchorPoint.y = firstVisiblePoint.y;
                anchorPoint.x = firstVisiblePoint.x;

                if (firstVisibleView != null) {
                    anchorTop = firstVisibleView.getTop();
                    anchorLeft = firstVisibleView.getLeft();
                }

                anchorType = 1;
            }
            // Saved with the anchor; findAnchorPoint reads it back.
            savedScreenTime = this.getScreenTimeLeft();
        }
    }

    private class SelectionPoster implements Runnable {

        @Override
        public void run() {

            // While data is changing, the notification re-posts itself on each run. It is dropped
            // once the adapter is removed.
            if (dataChanged) {
                if (getAdapter() != null) {
                    post(this);
                }
            }
            else {
                dispatchItemSelected();
                sendSelectionEvent();
            }
        }
    }

    class AdapterDataObserver extends DataSetObserver {

        private Parcelable savedState = null;

        public AdapterDataObserver() {

            super();
        }

        @Override
        public void onChanged() {

            dataChanged = true;
            // The old count must be captured before rowCount is refreshed.
            previousRowCount = rowCount;
            rowCount = getAdapter().getRowCount();

            // Detect stable item with saved scroll state.
            if (getAdapter().hasStableIds() && savedState != null && previousRowCount == 0 && rowCount > 0) {
                onRestoreInstanceState(savedState);
                // Cleared so the saved state is restored at most once.
                savedState = null;
            }
            else {
                saveScrollState();
            }

            updateEmptyViewState();

            onAdapterChanged(getAdapter());

            requestLayout();
        }

        @Override
        public void onInvalidated() {

            dataChanged = true;

            // State is saved before the selection is cleared below, so it still holds the
            // selection.
            if (getAdapter().hasStableIds()) {
                // Remember the current state.
                savedState = AdapterView2D2.this.onSaveInstanceState();
            }

            previousRowCount = rowCount;
            rowCount = 0;

            // Both selection points become (-1, -1) and both ids become Long.MIN_VALUE.
            PointUtils.invalidate(selectedPoint);
            selectedIdValue = Long.MIN_VALUE;
            PointUtils.invalidate(selectedItemPoint);
            selectedItemId = Long.MIN_VALUE;

            // The anchor is dropped, so setSelectedItem does not move it until saveScrollState
            // runs again.
            anchorValid = false;

            updateEmptyViewState();

            requestLayout();
        }
    }

    /**
     * Extra menu information provided to the on create context menu listener when a row is long pressed.
     * 
     */
    public static class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {

        public AdapterContextMenuInfo(View targetView, int position, int column, long id) {

            this.targetView = targetView;
            this.position = position;
            this.column = column;
            this.id = id;
        }

        public final int column;

        /** The targetView. */
        public final View targetView;

        /** The position. */
        public final int position;

        /** The item id. */
        public final long id;
    }

    /**
     * Dispatch the commit of the selected item.
     */
    private void dispatchItemSelected() {
        if (onItemSelectedListener != null) {
            final Point position = getSelectedItemPoint();
            // Negative coordinates report nothing selected.
            if (position.x >= 0 && position.y >= 0) {
                View view = getSelectedView();
                // The view may be null when the selected point has no view. The adapter must be
                // non-null here for a valid point.
                onItemSelectedListener.onItemSelected(this, view, position.y, position.x,
                        getAdapter().getItemId(position.y, position.x));
            }
            else {
                onItemSelectedListener.onNothingSelected(this);
            }
        }
    }

    /** Send the selection event to the accessibility services. */
    void sendSelectionEvent() {
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        if (manager.isEnabled()) {
            final Point position = getSelectedItemPoint();
            // The event is sent only for a valid selection.
            if (position.x >= 0 && position.y >= 0) {
                this.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
            }
        }
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        final View selectedView = getSelectedView();
        // Only a visible selected view fills the event; otherwise this returns false.
        if (selectedView != null && selectedView.getVisibility() == View.VISIBLE
                && selectedView.dispatchPopulateAccessibilityEvent(event)) {
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public boolean onRequestSendAccessibilityEvent(View child, AccessibilityEvent event) {

        // When the parent accepts the event, a record describing the child is appended to it.
        if (AdapterView2D2.super.onRequestSendAccessibilityEvent(child, event)) {
            // Add a record describing the child to the event
            final AccessibilityEvent modified = AccessibilityEvent.obtain();
            onInitializeAccessibilityEvent(modified);
            child.dispatchPopulateAccessibilityEvent(modified);
            event.appendRecord(modified);
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {

        super.onInitializeAccessibilityNodeInfo(info);

        info.setClassName(AdapterView2D2.class.getName());
        info.setScrollable(this.hasContent());

        final View selectedView = getSelectedView();
        if (selectedView != null) {
            info.setEnabled(selectedView.isEnabled());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {

        super.onInitializeAccessibilityEvent(event);
        event.setClassName(AdapterView2D2.class.getName());
        event.setScrollable(this.hasContent());
        final View selectedView = getSelectedView();
        if (selectedView != null) {
            event.setEnabled(selectedView.isEnabled());
        }

        // The item count is the row count, not the number of cells.
        final int itemCount = this.getAdapterRowCount();
        event.setItemCount(itemCount);
    }

    /**
     * Determine if there is content to scroll. Always false.
     * 
     * @return true, if successful
     */
    private boolean hasContent() {
        if (this.getAdapter() != null) {
        }
        return false;
    }

    @Override
    protected boolean canAnimate() {
        // Animation is refused when there are no rows.
        return super.canAnimate() && this.rowCount > 0;
    }

    /**
     * Notifies the selection if it changed since the last check.
     */
    void checkSelectionChanged() {
        // Compares with the last notified copy, so repeated calls without a change notify only
        // once.
        if ((selectedPoint.y != this.lastSelectedPoint.y)
                || (this.selectedPoint.x != this.lastSelectedPoint.x)
                || (this.selectedIdValue != this.lastSelectedId)) {
            this.notifySelectionChanged();
            // keep copy of the selected item
            this.lastSelectedPoint.y = this.selectedPoint.y;
            this.lastSelectedPoint.x = this.selectedPoint.x;
            this.lastSelectedId = this.selectedIdValue;
        }
    }

    /**
     * Looks for the saved anchor item in the row of the anchor point.
     * 
     * @return the anchor item point, or an invalid point if the anchor item is not found
     */
    Point findAnchorPoint() {

        final long idToMatch = this.savedScreenTime;

        final Point pickedAnchor = PointUtils.newInvalidPoint();

        // A negative column means no match, and the invalid point (-1, -1) is returned.
        int pickedAnchorColumn = this.adapter.getColumnIndex(anchorPoint.y, idToMatch);
        if (pickedAnchorColumn >= 0) {
            // The column is kept only if the item there still has the anchor id.
            if (this.adapter.getItemId(anchorPoint.y, pickedAnchorColumn) == anchorId) {
                pickedAnchor.y = anchorPoint.y;
                pickedAnchor.x = pickedAnchorColumn;
            }
        }

        return pickedAnchor;
    }
}
