/*
 * Lays out adapter items as a two-dimensional grid of rows, each with its own columns. Rows scroll
 * vertically, and columns are placed horizontally through timeToOffset, anchorItemId and
 * horizontalOffset. Touch input runs through a touchMode state machine in onInterceptTouchEvent
 * and onTouchEvent: a press that passes the touch slop becomes a drag in handleDragMove, and a
 * fast release hands off to RowFlingRunnable or ColumnFlingRunnable, whose startScroll also serves
 * the smooth scrolls of RowScroller and ColumnScroller. Every movement ends in scrollItemsBy,
 * which moves children that leave the view to the recycler, offsets the rest and asks the subclass
 * to fill gaps. The selection, the inherited anchor fields and SavedState carry a position across
 * data changes and restores, and handleDataChanged turns them into layoutMode and anchorPoint for
 * the subclass's onLayoutChildren.
 */
package com.welvelia.android.list2d.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import com.welvelia.android.list2d.adapter.Adapter2D;

import java.util.ArrayList;

/**
 * Base for two-dimensional adapter lists. Points use y for the row and x for the column
 * throughout, and an invalid point means none. Subclasses lay out children in onLayoutChildren and
 * provide getPointForY, setEmptyViewVisible and fillHorizontally.
 */
public abstract class AbsListView extends AdapterView2D2 implements ViewTreeObserver.OnTouchModeChangeListener {
    @SuppressWarnings("UnusedDeclaration")
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(AbsListView.class);

    @SuppressWarnings("UnusedDeclaration")
    private static final org.slf4j.Logger columnScrollerLog = org.slf4j.LoggerFactory.getLogger(AbsListView.ColumnScroller.class);

    @SuppressWarnings("UnusedDeclaration")
    private static final org.slf4j.Logger columnFlingLog = org.slf4j.LoggerFactory.getLogger(AbsListView.ColumnFlingRunnable.class);

    /**
     * Posted for the tap timeout on ACTION_DOWN over an enabled item and created on first use;
     * ACTION_UP removes it if touchMode is still 0, so a quick tap never shows the delayed pressed
     * state.
     */
    private Runnable tapRunnable;
    /**
     * Posted by keyPressed for the selected item after the long-press timeout; it records the
     * window attach count first so a run after a detach and re-attach does nothing.
     */
    private LongPressCheck longPressCheck;
    /**
     * One PerformItemClick reused for every click; ACTION_UP copies the touched point into it, and
     * onDetachedFromWindow removes any pending post of it.
     */
    private PerformItemClick itemClickRunnable;
    /**
     * Replaced on each quick tap. It clears the pressed state and then runs the click after the
     * pressed-state duration. onDetachedFromWindow removes and nulls it.
     */
    private Runnable pressedResetRunnable;

    /**
     * Background colour given to item drawing caches; 0 means obtainView leaves new views alone.
     * getSolidColor also returns it.
     */
    private int cacheColorHint;
    /**
     * Mirrors the enabled state of the last view passed to updateSelectedItem; while it is false,
     * onCreateDrawableState strips the enabled state so the selector draws as disabled.
     */
    private boolean selectedViewEnabled;

    /**
     * Distance in pixels, on either axis, that a pointer must travel from touchDownX/touchDownY
     * before startDragIfNeeded turns the press into a drag.
     */
    private int touchSlop;

    /**
     * Created once by scheduleCacheDisable and reposted on every later call; onDetachedFromWindow
     * removes any pending post.
     */
    private Runnable cacheDisableRunnable;

    /**
     * Release speed in pixels per second that must be exceeded on an axis before ACTION_UP starts
     * a fling on it.
     */
    private int minimumFlingVelocity;
    /**
     * Upper bound passed to VelocityTracker.computeCurrentVelocity, so no fling starts faster than
     * this.
     */
    private int maximumFlingVelocity;

    /**
     * Set by onRestoreInstanceState. While non-null, onSaveInstanceState copies it rather than
     * reading the live layout, so a save that comes before the restored layout is applied still
     * keeps the restored values. handleDataChanged and clearAll clear it.
     */
    private SavedState pendingSavedState;

    /**
     * Taken from the adapter in setAdapter; when true, obtainView stores the adapter item id in
     * each child's LayoutParams2D.itemId.
     */
    private boolean hasStableIds;

    private Drawable selector;

    /**
     * Obtained on the first event of a gesture and recycled on ACTION_UP, ACTION_CANCEL or when a
     * child disallows interception; null between gestures.
     */
    private VelocityTracker velocityTracker;

    private boolean scrollingCacheEnabled;

    private ScrollListener onScrollListener;

    private OverscrollListener onOverscrollListener;

    /**
     * Posted by TapRunnable when the list is long-clickable; removed on ACTION_UP, ACTION_CANCEL
     * and when a drag starts.
     */
    private ItemLongPressCheck itemLongPressCheck;

    /**
     * Bit 2 mirrors clip-to-padding and starts set in initView; bit 32 is set while any padding is
     * non-zero. Code tests both together as 0x22, and clipping, padding offsets and off-screen
     * tests use the padding only when both bits are set.
     */
    protected int viewFlags;

    /**
     * True once enableChildDrawingCache has turned on child drawing caches; the posted
     * cacheDisableRunnable turns them off and clears it.
     */
    protected boolean childrenCacheDrawn;

    /**
     * Reference point for slop and drag deltas. It is set on ACTION_DOWN and moved to each new
     * drag position by handleDragMove whenever a motion view is found.
     */
    protected int touchDownX;
    protected int touchDownY;

    /**
     * The fling runnables and smooth scrollers are created on demand by the getOrCreate methods;
     * the plain getters may return null, which every caller checks.
     */
    protected RowFlingRunnable rowFlingRunnable;
    protected RowScroller rowScroller;
    protected Runnable pendingRunnable;
    protected ColumnFlingRunnable columnFlingRunnable;
    protected ColumnScroller columnScroller;
    protected Runnable pendingFinishRunnable;

    /**
     * Touch handling returns early while this is false, and onFocusChanged refreshes the row count
     * from the adapter when focus arrives before attachment.
     */
    protected boolean attachedToWindow;

    /**
     * Each flag makes scrollItemsBy zero the delta on its axis, so drags and flings cannot move
     * the content that way.
     */
    protected boolean suppressHorizontal = false;
    protected boolean suppressVertical = false;

    /**
     * Instruction to the subclass layout. In the shown code, 0 follows touch and touch-mode
     * changes, 1 means nothing selected, 2 means restore a selection after a size change, 4 means
     * a selection was just placed, and 5 accompanies a clamped anchorPoint with anchorTop and
     * anchorLeft.
     */
    protected int layoutMode = 0;

    /**
     * Starts true, but the three-argument constructor sets it to false; dispatchDraw draws the
     * selector after the children when true and before them otherwise.
     */
    private boolean drawSelectorOnTop = true;

    /**
     * Last valid row and column given to updateSelectedItem. When there is no selection or the
     * list is in touch mode, scrollItemsBy keeps the selector over this item.
     */
    private final Point anchorPoint2 = PointUtils.newInvalidPoint();

    /**
     * Bounds for the selector drawable; drawSelector draws nothing while it is empty.
     */
    protected final Rect selectorRect = new Rect();

    /**
     * Same Rect object as the inherited cachedContentRect, refreshed with the four paddings at the
     * start of every onMeasure.
     */
    protected final Rect paddingRect = cachedContentRect;

    protected final int layoutSequence = 0;

    /**
     * Row (y) and column (x) of the item under the active pointer; the fling runnables also
     * overwrite it with the edge item they track.
     */
    protected final Point touchedItemPoint = PointUtils.newInvalidPoint();

    /**
     * -1 idle; 0 down on an enabled item awaiting the tap timeout; 1 pressed after the timeout; 2
     * long-press stage passed or not long-clickable; 3 dragging; 4 fling or smooth scroll running.
     * An ACTION_DOWN in mode 6 stops all scrolling and switches to 5.
     */
    protected int touchMode = -1;

    /**
     * Integer.MIN_VALUE on either axis means no move has been seen since the last down, so
     * handleDragMove takes the whole delta from touchDown as the increment.
     */
    protected final Point lastMotionPoint = new Point(0, 0);
    /**
     * Signed slop subtracted from drag deltas so content does not jump by the slop when a drag
     * starts; for example, a rightward drag stores +touchSlop on x.
     */
    protected final Point touchSlopOffsetPoint = new Point(0, 0);

    /**
     * Parallel lists of child index ranges filled by detachOffscreenChildren and emptied at the
     * start of each call; detachStartIndices.get(i) pairs with detachCounts.get(i).
     */
    private final ArrayList<Integer> detachStartIndices = new ArrayList<>();
    private final ArrayList<Integer> detachCounts = new ArrayList<>();
    /**
     * Offsets saved with a selection in onSaveInstanceState; clearAll and hideSelector reset them
     * to 0.
     */
    protected int viewTopOffset = 0;
    protected int viewLeftOffset = 0;

    private final Rect hitRect = new Rect();
    /**
     * Item that should get the selection or focus later. hideSelector, loss of window focus and a
     * tap all write it, and scrollToFocusedItem reads it and then invalidates it.
     */
    protected final Point pendingFocusPoint = PointUtils.newInvalidPoint();

    /**
     * Built by performItemLongClick before the context menu is shown, and returned to the
     * framework by getContextMenuInfo.
     */
    private ContextMenu.ContextMenuInfo contextMenuInfo = null;

    /**
     * -1 until the first onWindowFocusChanged; afterwards 0 for touch mode and 1 otherwise, so a
     * later focus gain can tell whether the mode changed while focus was away.
     */
    private int lastFocusState = -1;
    /**
     * Last state passed to onScrollStateChanged: 1 when a drag begins, 2 when a fling or smooth
     * scroll starts and 0 when scrolling stops.
     */
    private int scrollState = 0;

    /**
     * Multiplies both release velocities before the fling thresholds are checked; 0.5 halves
     * flings, and 0 stops them.
     */
    private float velocityScale = 1.0f;

    /**
     * One-element out-parameter reused by getItemHeight when it calls obtainView; its value is
     * ignored there.
     */
    final boolean[] cachedFlagArray = new boolean[1];

    /**
     * Pointer whose coordinates drive the gesture; -1 when no gesture is active, and ACTION_MOVE
     * falls back to pointer index 0 when the id is not in the event.
     */
    private int activePointerId = -1;

    /**
     * Reference value given to timeToOffset for horizontal placement; setAdapter and
     * onAdapterChanged set it from the adapter's start time.
     */
    protected long anchorItemId = 0L;

    /**
     * Accumulated horizontal scroll in pixels passed to timeToOffset; offsetChildren adds every
     * horizontal offset, so it moves in step with the children.
     */
    protected int horizontalOffset = 0;

    /**
     * Computed in onMeasure as suppressLayoutFlag && !contentExceedsBounds. When true, vertical
     * edges do not stop scrolling, fling or smooth scroll, and row arithmetic wraps modulo
     * rowCount.
     */
    protected boolean circular = false;
    /**
     * Set in onMeasure only when the height spec is AT_MOST and the total row height is smaller
     * than the spec size; reset to false on every measure.
     */
    protected boolean contentExceedsBounds = false;

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    /**
     * Foreign params are copied into a LayoutParams2D, so every child ends up with the row and
     * column fields this class reads.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams params) {
        return toItemLayoutParams(params);
    }

    /**
     * The three-argument path turns drawSelectorOnTop off after initView, while the one-argument
     * constructor leaves it at its initial true. The repeated setScrollingCacheEnabled(true) and
     * setCacheColorHint(0) change nothing right after initView, because those fields already hold
     * those values.
     */
    public AbsListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initView();

        drawSelectorOnTop = false;

        setScrollingCacheEnabled(true);
        setCacheColorHint(0);
    }

    public AbsListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbsListView(final Context context) {
        super(context);
        initView();
    }

    /**
     * Sets bit 2 so getClipToPadding starts true, makes the view clickable and focusable in touch
     * mode, enables its own drawing for the selector, and reads slop and fling limits for this
     * display's density.
     */
    private void initView() {
        viewFlags |= 2;

        setClickable(true);

        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        setAlwaysDrawnWithCacheEnabled(false);
        setScrollingCacheEnabled(true);

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Takes effect on the next scrollItemsBy, which zeroes the delta on each suppressed axis;
     * puppet views still receive the unsuppressed deltas.
     */
    public void setScrollSuppression(final boolean horizontal, final boolean vertical) {
        suppressHorizontal = horizontal;
        suppressVertical = vertical;
    }

    @Override
    public void setAdapter(final Adapter2D adapter) {
        // Row ids and stable-id support are read from the given adapter. A null argument changes
        // nothing.
        if (adapter != null) {
            // Resetting horizontalOffset together with anchorItemId makes offsets count from the
            // new adapter's start time.
            hasStableIds = adapter.hasStableIds();
            anchorItemId = adapter.getStartTime();
            horizontalOffset = 0;
        }
    }

    public void setRecyclerListener(final RecycleListener listener) {
        recycler.listener = listener;
    }

    /**
     * Setting a listener immediately reports the current position through dispatchItemSelected.
     */
    public void setOnScrollListener(final ScrollListener l) {
        onScrollListener = l;
        dispatchItemSelected();
    }

    /**
     * Also calls dispatchItemSelected, which notifies the scroll listener only; the overscroll
     * listener is called on ACTION_UP.
     */
    public void setOnOverscrollListener(final OverscrollListener l) {
        onOverscrollListener = l;
        dispatchItemSelected();
    }

    /**
     * Notify our scroll listener (if there is one) of a change.
     */
    protected void dispatchItemSelected() {
        // Reports the first visible row and column, the first child's top (0 without children),
        // the inherited screen time, the child count and rowCount. onScrollChanged is then called
        // with zeros whether or not a listener exists.
        if(onScrollListener != null) {
            int top = 0;
            if(getChildCount() > 0) {
                top = getChildAt(0).getTop();
            }
            onScrollListener.onScroll(
                    this, firstVisiblePoint.y, top, firstVisiblePoint.x,
                    getScreenTimeLeft(), getChildCount(), rowCount);
        }
        onScrollChanged(0, 0, 0, 0);
    }

    @Override
    public void sendAccessibilityEvent(final int eventType) {
        super.sendAccessibilityEvent(eventType);
    }

    @Override
    @TargetApi(14)
    public void onInitializeAccessibilityEvent(final AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(AbsListView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }

    @Override
    public boolean performAccessibilityAction(final int action, final Bundle arguments) {
        return super.performAccessibilityAction(action, arguments);
    }

    /**
     * Turning the cache off while it is on schedules the cache removal before the flag changes.
     * Turning it on only sets the flag; enableChildDrawingCache applies it when a drag starts.
     */
    public void setScrollingCacheEnabled(final boolean enabled) {
        if(scrollingCacheEnabled && !enabled) {
            scheduleCacheDisable();
        }
        scrollingCacheEnabled = enabled;
    }

    /**
     * Enables the children's drawing cache if necessary.
     *
     * @see #scheduleCacheDisable()
     */
    private void enableChildDrawingCache() {
        // Acts only before Honeycomb or without hardware acceleration, where child drawing caches
        // apply, and only once until cacheDisableRunnable clears childrenCacheDrawn.
        if(scrollingCacheEnabled && !childrenCacheDrawn
           && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isHardwareAccelerated())) {
            setChildrenDrawnWithCacheEnabled(true);
            setChildrenDrawingCacheEnabled(true);
            childrenCacheDrawn = true;
        }
    }

    /**
     * Schedules the cancellation of the scrolling cache.
     *
     * @see #enableChildDrawingCache()
     */
    private void scheduleCacheDisable() {
        // With hardware acceleration enableChildDrawingCache never turns caches on, so there is
        // nothing to remove.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && isHardwareAccelerated()) {
            return;
        }
        // The runnable is posted rather than run directly, so the cache stays in use until the
        // current event is handled. It keeps the drawing cache when the persistent scrolling-cache
        // flag is set, and invalidates unless the view always draws with its cache.
        if(cacheDisableRunnable == null) {
            cacheDisableRunnable = new Runnable() {
                @Override
                public void run() {
                    if(childrenCacheDrawn) {
                        childrenCacheDrawn = false;
                        setChildrenDrawnWithCacheEnabled(false);
                        if((getPersistentDrawingCache() & ViewGroup.PERSISTENT_SCROLLING_CACHE) == 0) {
                            setChildrenDrawingCacheEnabled(false);
                        }
                        if(!isAlwaysDrawnWithCacheEnabled()) {
                            invalidate();
                        }
                    }
                }
            };
        }
        post(cacheDisableRunnable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        final SavedState pendingSsState = pendingSavedState;
        if(pendingSsState != null) {
            // Just keep what we last restored.
            ss.selectedId = pendingSsState.selectedId;
            ss.firstId = pendingSsState.firstId;
            ss.viewTop = pendingSsState.viewTop;
            ss.viewLeft = pendingSsState.viewLeft;
            ss.position.y = pendingSsState.position.y;
            ss.position.x = pendingSsState.position.x;
            ss.width = pendingSsState.width;
            ss.height = pendingSsState.height;
            ss.screenTimeLeft = pendingSsState.screenTimeLeft;
        } else {
            // Requires both children and rows so the first child and the clamped row below exist
            // in the adapter.
            final boolean haveChildren = (getChildCount() > 0 && rowCount > 0);
            final long selectedId = getSelectedItemId();
            ss.selectedId = selectedId;
            ss.width = getWidth();
            ss.height = getHeight();
            if(selectedId >= 0) {
                // Remember the selection
                ss.viewTop = viewTopOffset;
                ss.viewLeft = viewLeftOffset;
                PointUtils.copyPoint(ss.position, getSelectedItemPoint());
                ss.firstId = Long.MIN_VALUE;
            } else if(haveChildren && firstVisiblePoint.y >= 0 && firstVisiblePoint.x >= 0) {
                // Remember the position of the first child.
                final View child0 = getChildAt(0);

                ss.viewTop = child0.getTop();
                ss.viewLeft = child0.getLeft();

                // Clamps the first visible point into the data. Example: first visible (row 7,
                // column 3) with rowCount 5 gives row 4; if row 4 has 2 columns, the column
                // becomes 1 and firstId is the adapter id of (4, 1).
                int row = firstVisiblePoint.y;
                if(row >= rowCount) {
                    row = rowCount - 1;
                }

                int column = firstVisiblePoint.x;
                final int columnCount = adapter.getColumnCount(row);
                if(column >= columnCount) {
                    column = columnCount - 1;
                }

                ss.position.y = row;
                ss.position.x = column;
                ss.firstId = adapter.getItemId(row, column);

            } else {
                ss.viewTop = 0;
                ss.firstId = Long.MIN_VALUE;
                ss.position.y = 0;
                ss.position.x = 0;
            }
            ss.screenTimeLeft = getScreenTimeLeft();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // A Parcelable that is not a SavedState is ignored entirely, including the superclass
        // state. Otherwise the anchor fields get the saved item, its offsets and anchorType: 0
        // restores by selected id, 1 by first visible item. dataChanged and requestLayout make the
        // next layout apply them.
        if(state instanceof SavedState) {
            final SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            dataChanged = true;
            // Kept so handleDataChanged can compare the saved size with the current one; a changed
            // size makes it pick layoutMode 2 instead of 5 for a restored selection.
            savedHeight = ss.height;
            savedWidth = ss.width;
            if(ss.selectedId >= 0) {
                // According to the item ID, set the anchor point.
                anchorValid = true;
                pendingSavedState = ss;
                anchorId = ss.selectedId;
                anchorPoint.y = ss.position.y;
                anchorPoint.x = ss.position.x;
                anchorTop = ss.viewTop;
                anchorLeft = ss.viewLeft;
                anchorType = 0;
            } else if(ss.firstId >= 0) {
                // Set the top of the first view
                setSelectedPosition(-1, -1);
                setSelectedItem(-1, -1);
                PointUtils.invalidate(anchorPoint2);
                anchorValid = true;
                pendingSavedState = ss;
                anchorId = ss.firstId;
                anchorPoint.y = ss.position.y;
                anchorPoint.x = ss.position.x;
                anchorTop = ss.viewTop;
                anchorLeft = ss.viewLeft;
                anchorType = 1;
            } else {
                // Neither id is usable, so the saved row and column are applied directly with
                // layoutMode 5, without looking them up by id.
                anchorValid = true;
                pendingSavedState = ss;
                anchorType = 1;
                layoutMode = 5;
                anchorPoint.y = ss.position.y;
                anchorPoint.x = ss.position.x;
                anchorTop = ss.viewTop;
                anchorLeft = ss.viewLeft;
            }
            savedScreenTime = ss.screenTimeLeft;
            requestLayout();
        }
    }

    /**
     * Uses the selected view's focus rectangle only when that view is a direct child, because
     * offsetDescendantRectToMyCoords needs a descendant; otherwise the whole view's frame is used.
     */
    @Override
    public void getFocusedRect(final Rect r) {
        final View view = getSelectedView();
        if(view != null && view.getParent() == this) {
            // the focused rectangle of the selected view offset into the
            // coordinate space of this view.
            view.getFocusedRect(r);
            offsetDescendantRectToMyCoords(view, r);
        } else {
            // otherwise, just the default frame.
            super.getFocusedRect(r);
        }
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if(gainFocus && !PointUtils.isValid(selectedPoint) && !isInTouchMode()) {
            if(!attachedToWindow && adapter != null) {
                // Data may have changed while we were detached. Refresh.
                dataChanged = true;
                previousRowCount = rowCount;
                rowCount = adapter.getRowCount();
            }
            scrollToFocusedItem();
        }
    }

    @Override
    public void requestLayout() {
        if(!blockLayoutRequests && !inLayout) {
            super.requestLayout();
        }
    }

    /**
     * Remove all content from the list.
     */
    public void clearAll() {
        removeAllViewsInLayout();
        firstVisiblePoint.y = 0;
        firstVisiblePoint.x = 0;
        dataChanged = false;
        pendingRunnable = null;
        pendingFinishRunnable = null;
        anchorValid = false;
        pendingSavedState = null;
        PointUtils.invalidate(lastSelectedPoint);
        lastSelectedId = Long.MIN_VALUE;
        setSelectedPosition(-1, -1);
        setSelectedItem(-1, -1);
        viewTopOffset = 0;
        viewLeftOffset = 0;
        PointUtils.invalidate(anchorPoint2);
        selectorRect.setEmpty();
        invalidate();
        layoutMode = 0;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        // Proportional extent
        final int childCount = getChildCount();
        if(childCount > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // Proportional extent
        if(getChildCount() > 0) {
            return 1;
        }
        return 0;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Proportional offset
        final int index = firstVisiblePoint.x;
        if(index >= 0 && getChildCount() > 0) {
            int leftScroll;
            int rightScroll;
            final int lastColumn = getLastColumnInRow(firstVisiblePoint.y);
            final int columnCount = adapter.getColumnCount(firstVisiblePoint.y);
            int scrollRange = columnCount;
            if(index == 0) {
                leftScroll = 0;
            } else if(lastColumn == columnCount - 1) {
                leftScroll = scrollRange;
            } else {
                leftScroll = (lastColumn + 1) / 2;
            }
            rightScroll = lastColumn + 1;
            scrollRange = columnCount;
            return (int) (((float) leftScroll) / scrollRange
                          * (rightScroll - index) + index);
        }
        return 0;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // Proportional offset
        final int index = firstVisiblePoint.y;
        if(index >= 0 && getChildCount() > 0 && !circular) {
            int topScroll;
            int bottomScroll;
            final int lastVisibleRow = getLastVisibleRow();
            int scrollRange = rowCount;
            if(index == 0) {
                topScroll = 0;
            } else if(lastVisibleRow == scrollRange - 1) {
                topScroll = scrollRange;
            } else {
                topScroll = (lastVisibleRow - index + 1) / 2;
            }
            bottomScroll = lastVisibleRow + 1;
            scrollRange = rowCount;
            return (int) (((float) topScroll) / scrollRange
                          * (bottomScroll - index) + index);
        }
        return 0;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Proportional range
        return adapter != null && adapter.getRowCount() > firstVisiblePoint.y
                ? adapter.getColumnCount(firstVisiblePoint.y) : 0;
    }

    @Override
    protected int computeVerticalScrollRange() {
        // Proportional range
        return rowCount;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        final int count = getChildCount();
        final float fadeEdge = super.getTopFadingEdgeStrength();
        if(count == 0) {
            return fadeEdge;
        } else {
            if(firstVisiblePoint.y > 0 && !circular) {
                return 1.0f;
            }

            final int top = getChildAt(0).getTop();
            final int fadeLength = getVerticalFadingEdgeLength();
            final int paddingTop = getPaddingTop();

            return top < paddingTop ? -(top - paddingTop) / (float) fadeLength : fadeEdge;
        }
    }

    @Override
    protected float getLeftFadingEdgeStrength() {
        final int count = getChildCount();
        final float fadeEdge = super.getLeftFadingEdgeStrength();
        if(count == 0) {
            return fadeEdge;
        } else {
            if(firstVisiblePoint.x > 0) {
                return 1.0f;
            }

            final int left = getChildAt(0).getLeft();
            final int fadeLength = getHorizontalFadingEdgeLength();
            final int paddingLeft = getPaddingLeft();

            return left < paddingLeft ? -(left - paddingLeft) / (float) fadeLength : fadeEdge;
        }
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        final int count = getChildCount();
        final float fadeEdge = super.getBottomFadingEdgeStrength();
        if(count == 0) {
            return fadeEdge;
        } else {
            if(getLastVisibleRow() < rowCount - 1 && !circular) {
                return 1.0f;
            }

            final int bottom = getChildAt(count - 1).getBottom();
            final int paddingBottom = getPaddingBottom();
            final int bottomPosition = getHeight() - paddingBottom;
            final int fadeLength = getVerticalFadingEdgeLength();

            return bottom > bottomPosition ? (bottom - bottomPosition) / (float) fadeLength : fadeEdge;
        }
    }

    @Override
    protected float getRightFadingEdgeStrength() {
        final int count = getChildCount();
        final float fadeEdge = super.getRightFadingEdgeStrength();
        if(count == 0) {
            return fadeEdge;
        } else {
            if(getLastColumnInRow(firstVisiblePoint.y) < adapter.getColumnCount(firstVisiblePoint.y) - 1) {
                return 1.0f;
            }

            final int right = getChildAt(count - 1).getRight();
            final int paddingRight = getPaddingRight();
            final int rightPosition = getWidth() - paddingRight;
            final int fadeLength = getHorizontalFadingEdgeLength();

            return right > rightPosition ? (right - rightPosition) / (float) fadeLength : fadeEdge;
        }
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        super.setPadding(left, top, right, bottom);
        updatePaddingFlag(left, top, right, bottom);
    }

    @Override
    public void setPaddingRelative(final int start, final int top, final int end, final int bottom) {
        super.setPaddingRelative(start, top, end, bottom);
        updatePaddingFlag(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    /**
     * Flag 32 is set when any padding is not zero.
     */
    private void updatePaddingFlag(final int left, final int top, final int right, final int bottom) {
        // The OR is non-zero exactly when some value is non-zero; for example (0, 0, 4, 0) gives 4
        // and sets the bit.
        setFlag(32, (left | top | right | bottom) != 0);
    }

    @Override
    public void setClipToPadding(final boolean clipToPadding) {
        super.setClipToPadding(clipToPadding);
        if(hasFlag(2) != clipToPadding) {
            setFlag(2, clipToPadding);
            invalidate();
        }
    }

    @Override
    @ViewDebug.ExportedProperty(category = "drawing")
    public boolean getClipToPadding() {
        return hasFlag(2);
    }

    /**
     * True only when every bit of the mask is set, so a combined mask such as 0x22 needs both
     * bits.
     */
    private boolean hasFlag(final int flag) {
        return (viewFlags & flag) == flag;
    }

    private void setFlag(final int flag, final boolean add) {
        if(add) {
            viewFlags |= flag;
        } else {
            viewFlags &= ~flag;
        }
    }

    /**
     * Controls whether the selection highlight drawable should be drawn on top of the item or
     * behind it.
     *
     * @param onTop If true, the selector will be drawn on the item it is highlighting.
     */
    public void setDrawSelectorOnTop(final boolean onTop) {
        this.drawSelectorOnTop = onTop;
    }

    /**
     * Set a Drawable that should be used to highlight the currently selected item.
     *
     * @param resId A Drawable resource to use as the selection highlight.
     */
    public void setSelector(final int resId) {
        setSelector(ResourcesCompat.getDrawable(getResources(), resId, null));
    }

    /**
     * sel must not be null, since its padding is read and its callback set. The old selector's
     * callback is cleared and its scheduled frames cancelled, so it can no longer invalidate this
     * view. The new one receives the current state at once.
     */
    public void setSelector(final Drawable sel) {
        if(selector != null) {
            selector.setCallback(null);
            unscheduleDrawable(selector);
        }
        selector = sel;
        final Rect padding = new Rect();
        sel.getPadding(padding);
        sel.setCallback(this);
        updateSelectorState();
    }

    /**
     * Returns the selector {@link android.graphics.drawable.Drawable} that is used to draw the
     * selection in the list.
     *
     * @return the drawable used to display the selector
     */
    public Drawable getSelector() {
        return selector;
    }

    /**
     * Indicates whether this view is in a state where the selector should be drawn. This will
     * happen if we have focus but are not in touch mode, or we are in the middle of displaying
     * the pressed state for an item.
     *
     * @return True if the selector should be shown
     */
    protected boolean hasContent() {
        // Read as (focused and not in touch mode) or touch-selecting, so a press in touch mode
        // shows the selector even without focus.
        return hasFocus() && !isInTouchMode() || isTouchSelecting();
    }

    /**
     * Draws the selector onto the provided {@link android.graphics.Canvas}, within the region
     * specified by the {@link #selectorRect} field.
     *
     * @param canvas The canvas to draw the selector onto
     */
    private void drawSelector(final Canvas canvas) {
        // The bounds are reapplied on every draw, so changes to selectorRect by updateSelectedItem
        // appear on the next frame.
        if(!selectorRect.isEmpty() && selector != null) {
            final Drawable selector = this.selector;
            selector.setBounds(selectorRect);
            selector.draw(canvas);
        }
    }

    /**
     * Updates the selector state according to the current content state.
     *
     * @see #hasContent()
     */
    private void updateSelectorState() {
        // StateSet.NOTHING drops pressed and focused states, so the selector draws in its default
        // look when it should not show.
        if(selector != null) {
            if(hasContent()) {
                selector.setState(getDrawableState());
            } else {
                selector.setState(StateSet.NOTHING);
            }
        }
    }

    /**
     * Initializes the selector drawable if needed.
     */
    private void initSelector() {
    }

    /**
     * Indicates whether an item is being touched or tapped.
     *
     * @return True if the touch mode is a touch or tap
     */
    private boolean isTouchSelecting() {
        // Modes 1 and 2 follow the tap timeout: TapRunnable sets 1 and, when there is no long
        // press to wait for, 2.
        return touchMode == 1 || touchMode == 2;
    }

    /**
     * Updates the view according to the newly selected item.
     *
     * @param selectedRow    the row index in the adapter data set of the active item
     * @param selectedColumn the column index in the adapter data set of the active item
     * @param selectedView   the view corresponding to the active item
     */
    protected void updateSelectedItem(final int selectedRow, final int selectedColumn, final View selectedView) {
        // Passing -1 for the row or column leaves anchorPoint2 unchanged, which scrollItemsBy
        // relies on when it redraws the selector around anchorPoint2. The selector rectangle
        // copies the view's bounds, which the view may adjust through ChildBoundsAdjuster.
        if(selectedRow != -1 && selectedColumn != -1) {
            anchorPoint2.y = selectedRow;
            anchorPoint2.x = selectedColumn;
        }

        final Rect selectorRect = this.selectorRect;
        selectorRect.set(selectedView.getLeft(), selectedView.getTop(), selectedView.getRight(),
                         selectedView.getBottom());

        if(selectedView instanceof ChildBoundsAdjuster) {
            ((ChildBoundsAdjuster) selectedView).adjustBounds(selectorRect);
        }

        selectorRect.set(selectorRect.left, selectorRect.top, selectorRect.right, selectorRect.bottom);

        // When the selected view's enabled state differs from the stored one, the flag flips; the
        // drawable state is recomputed only while a selection exists, so onCreateDrawableState can
        // add or remove the enabled state.
        final boolean isChildEnabled = selectedViewEnabled;
        if(selectedView.isEnabled() != isChildEnabled) {
            selectedViewEnabled = !isChildEnabled;
            if(PointUtils.isValid(getSelectedItemPoint())) {
                refreshDrawableState();
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateSelectorState();
    }

    @Override
    public boolean verifyDrawable(final Drawable dr) {
        return selector == dr || super.verifyDrawable(dr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        rowCount = adapter == null ? 0 : adapter.getRowCount();
        contentExceedsBounds = false;

        if(selector == null) {
            initSelector();
        }

        final Rect padding = paddingRect;
        padding.left = getPaddingLeft();
        padding.top = getPaddingTop();
        padding.right = getPaddingRight();
        padding.bottom = getPaddingBottom();

        int measuredHeight = adapter != null ? getItemHeight() * adapter.getRowCount() : 0;

        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if(heightMode == MeasureSpec.EXACTLY) {
            measuredHeight = heightSize;
        } else if(heightMode == MeasureSpec.AT_MOST) {
            if(measuredHeight < heightSize) {
                contentExceedsBounds = true;
            } else {
                measuredHeight = heightSize;
            }
        }
        circular = suppressLayoutFlag && !contentExceedsBounds;
        setMeasuredDimension(widthSize, measuredHeight);
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        inLayout = true;

        if(changed) {
            final int childCount = getChildCount();
            for(int i = 0; i < childCount; ++i) {
                getChildAt(i).forceLayout();
            }
            recycler.clearScrap();
        }

        onLayoutChildren();
        inLayout = false;
    }

    /**
     * Subclasses override this method to layout their children.
     */
    protected void onLayoutChildren() {
    }

    /**
     * Obtains one view to display an item in the adapter's data set at the requested position.
     * <p/>
     * If it is possible to reuse an existing view from the scrap heap, it gets passed as the
     * {@code convertView} argument to the enclosed adapter.
     *
     * @param row              the row index of the item to obtain
     * @param column           the column index of the item to obtain
     * @param outRequiresSetup set to true when the scrap view was returned unchanged by the adapter
     * @return the generated item view
     */
    protected View obtainView(final int row, final int column, final boolean[] outRequiresSetup) {
        outRequiresSetup[0] = false;
        final View scrapView = recycler.getScrapView(row, column);
        View view;
        if(scrapView != null) {
            view = adapter.getView(row, column, scrapView, this);
            if(view != scrapView) {
                recycler.addScrapView(scrapView);
                if(cacheColorHint != 0) {
                    view.setDrawingCacheBackgroundColor(cacheColorHint);
                }
            } else {
                outRequiresSetup[0] = true;
            }
        } else {
            view = adapter.getView(row, column, null, this);
            if(cacheColorHint != 0) {
                view.setDrawingCacheBackgroundColor(cacheColorHint);
            }
        }
        final ViewGroup.LayoutParams existingParams = view.getLayoutParams();
        final LayoutParams2D params;
        if(existingParams == null) {
            params = createDefaultLayoutParams();
        } else if(!checkLayoutParams(existingParams)) {
            params = toItemLayoutParams(existingParams);
        } else {
            params = (LayoutParams2D) existingParams;
        }
        if(hasStableIds) {
            params.itemId = adapter.getItemId(row, column);
        }
        params.stableId = adapter.getSubItemId(row, column);
        view.setLayoutParams(params);
        return view;
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Clip-to-padding (2) and non-zero padding (32) flags
        final int flags = 0x22;
        final boolean clipToPadding = (viewFlags & flags) == flags;
        int saveCount = 0;
        if(clipToPadding) {
            saveCount = canvas.save();
            final int scrollX = getScrollX();
            final int scrollY = getScrollY();
            canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                            scrollX + getRight() - getLeft() - getPaddingRight(),
                            scrollY + getBottom() - getTop() - getPaddingBottom());
            viewFlags &= ~flags;
        }

        final boolean drawSelectorOnTop = this.drawSelectorOnTop;
        if(!drawSelectorOnTop) {
            drawSelector(canvas);
        }

        super.dispatchDraw(canvas);

        if(drawSelectorOnTop) {
            drawSelector(canvas);
        }

        if(clipToPadding) {
            canvas.restoreToCount(saveCount);
            viewFlags |= flags;
        }
    }

    @Override
    protected boolean isPaddingOffsetRequired() {
        return (viewFlags & 0x22) != 0x22;
    }

    @Override
    protected int getLeftPaddingOffset() {
        return (viewFlags & 0x22) == 0x22 ? 0 : -getPaddingLeft();
    }

    @Override
    protected int getTopPaddingOffset() {
        return (viewFlags & 0x22) == 0x22 ? 0 : -getPaddingTop();
    }

    @Override
    protected int getRightPaddingOffset() {
        return (viewFlags & 0x22) == 0x22 ? 0 : getPaddingRight();
    }

    @Override
    protected int getBottomPaddingOffset() {
        return (viewFlags & 0x22) == 0x22 ? 0 : getPaddingBottom();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        final int childCount = getChildCount();
        if(childCount > 0) {
            dataChanged = true;
            saveScrollState();
        }
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        if(!selectedViewEnabled) {
            final int enabledState = ENABLED_STATE_SET[0];
            final int[] state = super.onCreateDrawableState(extraSpace + 1);
            int enabledPos = -1;
            for(int i = state.length - 1; i >= 0; i--) {
                if(state[i] == enabledState) {
                    enabledPos = i;
                    break;
                }
            }
            if(enabledPos >= 0) {
                // Remove the state that indicates the enabled state
                System.arraycopy(state, enabledPos + 1, state, enabledPos, state.length - enabledPos - 1);
            }
            return state;
        }
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        final ViewTreeObserver treeObserver = getViewTreeObserver();
        treeObserver.addOnTouchModeChangeListener(this);

        if(adapter != null && helper == null) {
            helper = new AdapterView2D2.AdapterDataObserver();
            adapter.registerDataSetObserver(helper);
            dataChanged = true;
            previousRowCount = rowCount;
            rowCount = adapter.getRowCount();
        }
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        recycler.clear();

        final ViewTreeObserver treeObserver = getViewTreeObserver();
        treeObserver.removeOnTouchModeChangeListener(this);

        if(adapter != null) {
            adapter.unregisterDataSetObserver(helper);
            helper = null;
        }

        final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
        if(rowFlingRunnable != null) {
            removeCallbacks(rowFlingRunnable);
        }
        final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
        if(columnFlingRunnable != null) {
            removeCallbacks(columnFlingRunnable);
        }

        final RowScroller rowScroller = getRowScroller();
        if(rowScroller != null) {
            rowScroller.stop();
        }
        final ColumnScroller columnScroller = getColumnScroller();
        if(columnScroller != null) {
            columnScroller.stop();
        }

        if(cacheDisableRunnable != null) {
            removeCallbacks(cacheDisableRunnable);
        }

        if(itemClickRunnable != null) {
            removeCallbacks(itemClickRunnable);
        }

        if(pressedResetRunnable != null) {
            removeCallbacks(pressedResetRunnable);
            pressedResetRunnable = null;
        }

        attachedToWindow = false;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // 0 when in touch mode, 1 otherwise
        final int focusState = isInTouchMode() ? 0 : 1;
        if(!hasWindowFocus) {
            setChildrenDrawingCacheEnabled(false);
            final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
            if(rowFlingRunnable != null) {
                removeCallbacks(rowFlingRunnable);
                rowFlingRunnable.stop();
                final RowScroller rowScroller = getRowScroller();
                if(rowScroller != null) {
                    rowScroller.stop();
                }
            }
            final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
            if(columnFlingRunnable != null) {
                removeCallbacks(columnFlingRunnable);
                columnFlingRunnable.stop();
                final ColumnScroller columnScroller = getColumnScroller();
                if(columnScroller != null) {
                    columnScroller.stop();
                }
            }
            if(focusState == 1) {
                // Remember the selection to restore it when the focus comes back
                PointUtils.copyPoint(pendingFocusPoint, selectedPoint);
            }
        } else if(focusState != lastFocusState && lastFocusState != -1) {
            if(focusState == 1) {
                scrollToFocusedItem();
            } else {
                hideSelector();
                layoutMode = 0;
                onLayoutChildren();
            }
        }
        lastFocusState = focusState;
    }

    /**
     * The long-click listener gets the first chance; if it declines, context-menu info for the
     * item is built and the context menu is requested from the parent. Haptic feedback follows
     * only when one of them handled it.
     */
    private boolean performItemLongClick(final View view, final int row, final int column, final long id) {
        boolean handled;
        if(onItemLongClickListener != null) {
            handled = onItemLongClickListener.onItemLongClick(this, view, row, column, id);
        } else {
            handled = false;
        }
        if(!handled) {
            contextMenuInfo = createContextMenuInfo(view, row, column, id);
            handled = super.showContextMenuForChild(this);
        }
        if(handled) {
            performHapticFeedback(0);
        }
        return handled;
    }

    private ContextMenu.ContextMenuInfo createContextMenuInfo(final View view, final int row, final int column,
                                                              final long id) {
        return new AdapterView2D2.AdapterContextMenuInfo(view, row, column, id);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if(!isEnabled()) {
                    return true;
                }
                if(isClickable() && isPressed() && adapter != null && isPointEnabled(selectedPoint)) {
                    final View view = getViewAt(selectedPoint.y, selectedPoint.x);
                    if(view != null) {
                        performItemClick(view, selectedPoint.y, selectedPoint.x, selectedIdValue);
                        view.setPressed(false);
                    }
                    setPressed(false);
                    return true;
                }
                // fall through
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void dispatchSetPressed(final boolean pressed) {
    }

    /**
     * Presses the selected item unless it has focusable content, starts a selector transition
     * lasting the long-press timeout when long-clickable, and then posts LongPressCheck, except
     * while data is changing.
     */
    protected void keyPressed() {
        if(isEnabled() && isClickable()) {
            final View view = getViewAt(selectedPoint.y, selectedPoint.x);
            if(view != null) {
                if(view.hasFocusable()) {
                    return;
                }
                view.setPressed(true);
            }
            setPressed(true);

            final boolean longClickable = isLongClickable();
            final Drawable selector = this.selector;
            final Rect selectorRect = this.selectorRect;
            if(selector != null && !selectorRect.isEmpty()) {
                final Drawable d = selector.getCurrent();
                if(d instanceof TransitionDrawable) {
                    if(longClickable) {
                        ((TransitionDrawable) d).startTransition(ViewConfiguration.getLongPressTimeout());
                    } else {
                        ((TransitionDrawable) d).resetTransition();
                    }
                }
            }
            if(longClickable && !dataChanged) {
                if(longPressCheck == null) {
                    longPressCheck = new LongPressCheck();
                }
                longPressCheck.rememberWindowAttachCount();
                postDelayed(longPressCheck, ViewConfiguration.getLongPressTimeout());
            }
        }
    }

    /**
     * Maps a point to a position in the grid.
     *
     * @param point the point to fill, or null to create a new one
     * @param x     X in local coordinate
     * @param y     Y in local coordinate
     * @return the point holding the row and column of the item, invalid if none was found
     */
    public Point pointToPosition(Point point, final int x, final int y) {
        if(point == null) {
            point = new Point();
        }
        final Rect frame = hitRect;
        for(int i = getChildCount() - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if(child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if(frame.contains(x, y)) {
                    final LayoutParams2D params = (LayoutParams2D) child.getLayoutParams();
                    point.y = params.row;
                    point.x = params.childIndex;
                    return point;
                }
            }
        }
        PointUtils.invalidate(point);
        return point;
    }

    @Override
    public void onTouchModeChanged(final boolean isInTouchMode) {
        if(isInTouchMode) {
            // Get rid of the selection when we enter touch mode
            hideSelector();
            if(getHeight() > 0 && getChildCount() > 0) {
                onLayoutChildren();
            }
            updateSelectorState();
        } else {
            final int touchMode = this.touchMode;
            if(touchMode == 5 || touchMode == 6) {
                final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
                if(rowFlingRunnable != null) {
                    rowFlingRunnable.stop();
                }
                final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
                if(columnFlingRunnable != null) {
                    columnFlingRunnable.stop();
                }
                final RowScroller rowScroller = getRowScroller();
                if(rowScroller != null) {
                    rowScroller.stop();
                }
                final ColumnScroller columnScroller = getColumnScroller();
                if(columnScroller != null) {
                    columnScroller.stop();
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean intercept = false;
        final int action = ev.getAction();

        final RowScroller rowScroller = getRowScroller();
        if(rowScroller != null) {
            rowScroller.stop();
        }
        final ColumnScroller columnScroller = getColumnScroller();
        if(columnScroller != null) {
            columnScroller.stop();
        }

        if(attachedToWindow) {
            switch(action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    final int mode = touchMode;
                    if(mode != 6 && mode != 5) {
                        final int x = (int) ev.getX();
                        final int y = (int) ev.getY();
                        activePointerId = ev.getPointerId(0);

                        // The subclass maps y to an item; a down during a fling keeps mode 4 so
                        // onTouchEvent can turn the stopped fling into a drag.
                        final Point point = getPointForY(y);
                        if(mode != 4 && point.x >= 0 && point.y >= 0) {
                            touchDownX = x;
                            touchDownY = y;
                            touchedItemPoint.x = point.x;
                            touchedItemPoint.y = point.y;
                            touchMode = 0;
                            scheduleCacheDisable();
                        }
                        // Sentinel meaning no move has been seen yet; see handleDragMove.
                        lastMotionPoint.x = Integer.MIN_VALUE;
                        lastMotionPoint.y = Integer.MIN_VALUE;
                        initOrResetVelocityTracker();
                        velocityTracker.addMovement(ev);
                        if(mode == 4) {
                            intercept = true;
                        }
                        break;
                    }
                    touchSlopOffsetPoint.x = 0;
                    touchSlopOffsetPoint.y = 0;
                    intercept = true;
                    break;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchMode = -1;
                    activePointerId = -1;
                    recycleVelocityTracker();
                    setScrollState(0);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if(touchMode == 0) {
                        int pointerIndex = ev.findPointerIndex(activePointerId);
                        if(pointerIndex == -1) {
                            activePointerId = ev.getPointerId(0);
                            pointerIndex = 0;
                        }
                        final int x = (int) ev.getX(pointerIndex);
                        final int y = (int) ev.getY(pointerIndex);
                        initVelocityTrackerIfNotExists();
                        velocityTracker.addMovement(ev);
                        if(startDragIfNeeded(x, y)) {
                            intercept = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    onSecondaryPointerUp(ev);
                    break;

                default:
                    break;
            }
        }
        return intercept;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        if(disallowIntercept) {
            recycleVelocityTracker();
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if(!isEnabled()) {
            // A disabled view that is clickable still consumes the touch events.
            return isClickable() || isLongClickable();
        }

        final RowScroller rowScroller = getRowScroller();
        if(rowScroller != null) {
            rowScroller.stop();
        }
        final ColumnScroller columnScroller = getColumnScroller();
        if(columnScroller != null) {
            columnScroller.stop();
        }

        if(!attachedToWindow) {
            return false;
        }

        final int action = ev.getAction();
        initVelocityTrackerIfNotExists();
        velocityTracker.addMovement(ev);

        switch(action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // A down in mode 6 stops every fling and scroller, switches to mode 5 and starts a
                // fresh reference point with no slop offset.
                if(touchMode == 6) {
                    final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
                    if(rowFlingRunnable != null) {
                        rowFlingRunnable.stop();
                    }
                    final RowScroller currentRowScroller = getRowScroller();
                    if(currentRowScroller != null) {
                        currentRowScroller.stop();
                    }
                    final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
                    if(columnFlingRunnable != null) {
                        columnFlingRunnable.stop();
                    }
                    final ColumnScroller currentColumnScroller = getColumnScroller();
                    if(currentColumnScroller != null) {
                        currentColumnScroller.stop();
                    }
                    touchMode = 5;
                    touchDownX = lastMotionPoint.x = (int) ev.getX();
                    touchDownY = lastMotionPoint.y = (int) ev.getY();
                    touchSlopOffsetPoint.x = 0;
                    touchSlopOffsetPoint.y = 0;
                    activePointerId = ev.getPointerId(0);
                } else {
                    activePointerId = ev.getPointerId(0);
                    final int x = (int) ev.getX();
                    final int y = (int) ev.getY();
                    // The item under a down is taken from the actual child hit rectangles; a
                    // stopped fling replaces it with the subclass's getPointForY result.
                    Point point = pointToPosition(null, x, y);
                    if(!dataChanged) {
                        if(touchMode != 4 && point.x >= 0 && point.y >= 0
                           && getAdapter().isEnabled(point.y, point.x)) {
                            // Wait for a tap timeout before showing the pressed state
                            touchMode = 0;
                            if(tapRunnable == null) {
                                tapRunnable = new TapRunnable();
                            }
                            // The pressed state waits for the tap timeout so a quick start of a
                            // scroll does not flash the item.
                            postDelayed(tapRunnable, ViewConfiguration.getTapTimeout());
                        } else if(touchMode == 4) {
                            // Stopped a fling: the user drags from here
                            enableChildDrawingCache();
                            // Catching a fling turns it straight into a drag with no slop. The
                            // velocity checks, after 40 ms, stop each fling if the pointer is
                            // still down.
                            touchMode = 3;
                            touchSlopOffsetPoint.x = 0;
                            touchSlopOffsetPoint.y = 0;
                            point = getPointForY(y);
                            final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
                            if(rowFlingRunnable != null) {
                                rowFlingRunnable.scheduleVelocityCheck();
                            }
                            final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
                            if(columnFlingRunnable != null) {
                                columnFlingRunnable.scheduleVelocityCheck();
                            }
                        }
                    }
                    // Recorded even when the point is invalid, so ACTION_UP and the long-press
                    // checks see no item under the finger.
                    touchDownX = x;
                    touchDownY = y;
                    touchedItemPoint.x = point.x;
                    touchedItemPoint.y = point.y;
                    lastMotionPoint.x = Integer.MIN_VALUE;
                    lastMotionPoint.y = Integer.MIN_VALUE;
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                switch(touchMode) {
                    case 0:
                    case 1:
                    case 2: {
                        // Click path: the release must be on a child without focusable content and
                        // strictly inside the horizontal padding.
                        final int row = touchedItemPoint.y;
                        final int column = touchedItemPoint.x;
                        final View child = getViewAt(row, column);
                        final float x = ev.getX();
                        final boolean inList = x > paddingRect.left && x < getWidth() - paddingRect.right;
                        if(child != null && !child.hasFocusable() && inList) {
                            if(touchMode != 0) {
                                child.setPressed(false);
                            }

                            if(itemClickRunnable == null) {
                                itemClickRunnable = new PerformItemClick();
                            }

                            final PerformItemClick performClick = itemClickRunnable;
                            PointUtils.copyPoint(performClick.pressedPoint, touchedItemPoint);
                            performClick.rememberWindowAttachCount();

                            PointUtils.copyPoint(pendingFocusPoint, touchedItemPoint);

                            // A release before the tap timeout (mode 0) or before the long press
                            // (mode 1) removes that pending runnable, selects and presses the item
                            // now, and posts pressedResetRunnable for the pressed-state duration.
                            // That runnable clears the press and then clicks, so the press is
                            // visible before the click.
                            if(touchMode == 0 || touchMode == 1) {
                                final Handler handler = getHandler();
                                if(handler != null) {
                                    handler.removeCallbacks(touchMode == 0 ? tapRunnable : itemLongPressCheck);
                                }
                                layoutMode = 0;
                                if(!dataChanged && adapter.isEnabled(row, column)) {
                                    touchMode = 1;
                                    setSelectedPosition(touchedItemPoint.y, touchedItemPoint.x);
                                    onLayoutChildren();
                                    child.setPressed(true);
                                    updateSelectedItem(touchedItemPoint.y, touchedItemPoint.x, child);
                                    setPressed(true);
                                    if(selector != null) {
                                        final Drawable d = selector.getCurrent();
                                        if(d instanceof TransitionDrawable) {
                                            ((TransitionDrawable) d).resetTransition();
                                        }
                                    }
                                    if(pressedResetRunnable != null) {
                                        removeCallbacks(pressedResetRunnable);
                                    }
                                    pressedResetRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            touchMode = -1;
                                            child.setPressed(false);
                                            setPressed(false);
                                            if(!dataChanged) {
                                                performClick.run();
                                            }
                                        }
                                    };
                                    postDelayed(pressedResetRunnable, ViewConfiguration.getPressedStateDuration());
                                } else {
                                    touchMode = -1;
                                    updateSelectorState();
                                }
                                // Returns before the shared cleanup at the end of ACTION_UP, so
                                // the list stays pressed until pressedResetRunnable runs.
                                return true;
                            }
                            // Mode 2 means the long press went unhandled or was not waited for, so
                            // the click runs immediately.
                            if(!dataChanged && adapter.isEnabled(row, column)) {
                                performClick.run();
                            }
                        }
                        touchMode = -1;
                        updateSelectorState();
                        break;
                    }

                    case 3: {
                        final int childCount = getChildCount();
                        if(childCount > 0) {
                            final View firstChild = getChildAt(0);
                            final int firstChildLeft = firstChild.getLeft();
                            final int firstChildTop = firstChild.getTop();
                            final View lastChild = getChildAt(childCount - 1);
                            final int lastRow = ((LayoutParams2D) lastChild.getLayoutParams()).row;
                            final int lastColumn = ((LayoutParams2D) lastChild.getLayoutParams()).childIndex;
                            final int lastChildBottom = lastChild.getBottom();
                            final int lastChildRight = lastChild.getRight();
                            final int contentTop = paddingRect.top;
                            final int contentLeft = paddingRect.left;
                            final int contentBottom = getHeight() - paddingRect.bottom;
                            final int contentRight = getWidth() - paddingRect.right;

                            // When the whole grid already fits inside the content box on both axes
                            // there is nothing to fling, and the gesture ends idle.
                            final boolean fitsHorizontally = firstVisiblePoint.x == 0
                                    && firstChildLeft >= contentLeft
                                    && lastColumn < adapter.getColumnCount(lastRow)
                                    && lastChildRight <= contentRight;
                            final boolean fitsVertically = !circular && firstVisiblePoint.y == 0
                                    && firstChildTop >= contentTop
                                    && lastRow < rowCount
                                    && lastChildBottom <= contentBottom;
                            if(fitsVertically && fitsHorizontally) {
                                touchMode = -1;
                                setScrollState(0);
                                break;
                            }

                            // Velocity in pixels per second, capped at maximumFlingVelocity and
                            // scaled by velocityScale.
                            final VelocityTracker velocityTracker = this.velocityTracker;
                            velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                            final int initialXVelocity =
                                    (int) (velocityTracker.getXVelocity(activePointerId) * velocityScale);
                            final int absXVelocity = Math.abs(initialXVelocity);
                            final int initialYVelocity =
                                    (int) (velocityTracker.getYVelocity(activePointerId) * velocityScale);
                            final int absYVelocity = Math.abs(initialYVelocity);

                            // Overscroll callbacks fire when the release is fast along one
                            // dominant axis and the edge child sits exactly on the content edge; a
                            // row that fits on both sides reports both edges.
                            if(absXVelocity > minimumFlingVelocity && absYVelocity < absXVelocity) {
                                if(firstChildLeft == contentLeft && onOverscrollListener != null) {
                                    onOverscrollListener.onOverscrollLeft();
                                }
                                if(lastChildRight == contentRight && onOverscrollListener != null) {
                                    onOverscrollListener.onOverscrollRight();
                                }
                            }
                            if(absYVelocity > minimumFlingVelocity && absXVelocity < absYVelocity) {
                                if(firstChildTop == contentTop && onOverscrollListener != null) {
                                    onOverscrollListener.onOverscrollTop();
                                }
                                if(lastChildBottom == contentBottom && onOverscrollListener != null) {
                                    onOverscrollListener.onOverscrollBottom();
                                }
                            }

                            // A vertical fling needs speed above the minimum, at least equal to
                            // the horizontal speed, and either a circular list or edge checks on
                            // the first and last child that allow it. Vertical wins ties. The
                            // velocity is negated: a finger moving up at -3000 gives fling(3000),
                            // whose rising scroller value produces negative deltas that move
                            // children up.
                            if(absYVelocity > minimumFlingVelocity && absYVelocity >= absXVelocity
                               && (circular || (firstVisiblePoint.y != 0 || firstChildTop != contentTop)
                                               && (lastRow != rowCount || lastChildBottom != contentBottom))) {
                                final RowFlingRunnable flingRunnable = getOrCreateRowFlingRunnable();
                                setScrollState(2);
                                flingRunnable.fling(-initialYVelocity);
                                break;
                            }
                            // A horizontal fling needs strictly greater horizontal speed above the
                            // minimum, and neither the first column at the left edge nor the last
                            // column at the right edge already pinned.
                            if(absXVelocity > minimumFlingVelocity && absYVelocity < absXVelocity
                               && (firstVisiblePoint.x != 0 || firstChildLeft != contentLeft)
                               && (lastColumn != adapter.getColumnCount(lastRow) - 1 || lastChildRight != contentRight)) {
                                final ColumnFlingRunnable flingRunnable = getOrCreateColumnFlingRunnable();
                                setScrollState(2);
                                flingRunnable.fling(-initialXVelocity);
                                break;
                            }

                            // The release was too slow for a fling, so every running fling and
                            // scroller is stopped and the state returns to idle.
                            touchMode = -1;
                            setScrollState(0);
                            final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
                            if(rowFlingRunnable != null) {
                                rowFlingRunnable.stop();
                            }
                            final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
                            if(columnFlingRunnable != null) {
                                columnFlingRunnable.stop();
                            }
                            final RowScroller currentRowScroller = getRowScroller();
                            if(currentRowScroller != null) {
                                currentRowScroller.stop();
                            }
                            final ColumnScroller currentColumnScroller = getColumnScroller();
                            if(currentColumnScroller != null) {
                                currentColumnScroller.stop();
                            }
                            break;
                        }
                        touchMode = -1;
                        setScrollState(0);
                        break;
                    }

                    case 5: {
                        touchMode = -1;
                        setScrollState(0);
                        final RowFlingRunnable rowFlingRunnable = getRowFlingRunnable();
                        if(rowFlingRunnable != null) {
                            rowFlingRunnable.stop();
                        }
                        final ColumnFlingRunnable columnFlingRunnable = getColumnFlingRunnable();
                        if(columnFlingRunnable != null) {
                            columnFlingRunnable.stop();
                        }
                        final RowScroller currentRowScroller = getRowScroller();
                        if(currentRowScroller != null) {
                            currentRowScroller.stop();
                        }
                        final ColumnScroller currentColumnScroller = getColumnScroller();
                        if(currentColumnScroller != null) {
                            currentColumnScroller.stop();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Shared cleanup for every release except the quick-tap path, which returned
                // early.
                setPressed(false);
                invalidate();

                final Handler handler = getHandler();
                if(handler != null) {
                    handler.removeCallbacks(itemLongPressCheck);
                }
                recycleVelocityTracker();
                activePointerId = -1;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                int pointerIndex = ev.findPointerIndex(activePointerId);
                if(pointerIndex == -1) {
                    pointerIndex = 0;
                    activePointerId = ev.getPointerId(0);
                }
                final int x = (int) ev.getX(pointerIndex);
                final int y = (int) ev.getY(pointerIndex);

                // Relays out first so drag positions refer to children built from the current
                // data.
                if(dataChanged) {
                    // Re-sync everything if data has been changed
                    onLayoutChildren();
                }

                // Before a drag, moves only check the slop; once dragging, they scroll.
                // handleDragMove scrolls only in mode 3, so mode 5 moves change nothing.
                switch(touchMode) {
                    case 0:
                    case 1:
                    case 2:
                        startDragIfNeeded(x, y);
                        break;
                    case 3:
                    case 5:
                        handleDragMove(x, y);
                        break;
                    default:
                        break;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                // Mode 6 keeps its state across a cancel; every other mode ends the press, cancels
                // the long-press check and schedules cache removal.
                if(touchMode != 6) {
                    touchMode = -1;
                    setPressed(false);
                    final View motionView = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
                    if(motionView != null) {
                        motionView.setPressed(false);
                    }
                    scheduleCacheDisable();

                    final Handler handler = getHandler();
                    if(handler != null) {
                        handler.removeCallbacks(itemLongPressCheck);
                    }
                    recycleVelocityTracker();
                }
                activePointerId = -1;
                break;
            }

            // The new pointer becomes the reference; setting lastMotionPoint to its position makes
            // the next move's increment start from there instead of from the old pointer.
            case MotionEvent.ACTION_POINTER_DOWN: {
                // New pointers take over dragging duties
                final int index = ev.getActionIndex();
                final int id = ev.getPointerId(index);
                final int x = (int) ev.getX(index);
                final int y = (int) ev.getY(index);
                touchSlopOffsetPoint.x = 0;
                touchSlopOffsetPoint.y = 0;
                activePointerId = id;
                touchDownX = x;
                touchDownY = y;
                final Point point = pointToPosition(null, x, y);
                if(point.x >= 0 && point.y >= 0) {
                    touchedItemPoint.x = point.x;
                    touchedItemPoint.y = point.y;
                }
                lastMotionPoint.x = x;
                lastMotionPoint.y = y;
                break;
            }

            // After the active pointer is replaced, the item and last motion are re-based on the
            // new reference point so the next move does not jump.
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                final int x = touchDownX;
                final int y = touchDownY;
                final Point point = pointToPosition(null, x, y);
                if(point.x >= 0 && point.y >= 0) {
                    touchedItemPoint.x = point.x;
                    touchedItemPoint.y = point.y;
                }
                lastMotionPoint.x = x;
                lastMotionPoint.y = y;
                break;
            }

            default:
                break;
        }

        return true;
    }

    private void initVelocityTrackerIfNotExists() {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    private void initOrResetVelocityTracker() {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        } else {
            velocityTracker.clear();
        }
    }

    private void recycleVelocityTracker() {
        if(velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Starts a drag when the pointer moved further than the touch slop.
     *
     * @return true if the drag has been started
     */
    protected boolean startDragIfNeeded(final int x, final int y) {
        final int deltaX = x - touchDownX;
        final int deltaY = y - touchDownY;
        if(Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop) {
            enableChildDrawingCache();
            touchMode = 3;
            touchSlopOffsetPoint.x = Math.abs(deltaX) > touchSlop ? (deltaX > 0 ? touchSlop : -touchSlop) : 0;
            touchSlopOffsetPoint.y = Math.abs(deltaY) > touchSlop ? (deltaY > 0 ? touchSlop : -touchSlop) : 0;
            final Handler handler = getHandler();
            if(handler != null) {
                handler.removeCallbacks(itemLongPressCheck);
            }
            setPressed(false);
            final View motionView = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
            if(motionView != null) {
                motionView.setPressed(false);
            }
            setScrollState(1);
            // Time to start stealing events! Once we've stolen them, don't let anyone
            // steal from us
            final ViewParent parent = getParent();
            if(parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            handleDragMove(x, y);
            return true;
        }
        return false;
    }

    /**
     * deltaX and deltaY are the distance since touchDown minus the slop offset, and the increments
     * are the distance since the last move, or the whole delta right after a down. Example:
     * touchDown y 100, slop offset 16, last y 130, now 140 gives deltaY 24 and an increment of 10.
     */
    protected void handleDragMove(final int x, final int y) {
        final int rawDeltaX = x - touchDownX;
        final int rawDeltaY = y - touchDownY;
        final int deltaX = rawDeltaX - touchSlopOffsetPoint.x;
        final int deltaY = rawDeltaY - touchSlopOffsetPoint.y;
        final int incrementalDeltaX;
        if(lastMotionPoint.x != Integer.MIN_VALUE) {
            incrementalDeltaX = x - lastMotionPoint.x;
        } else {
            incrementalDeltaX = deltaX;
        }
        final int incrementalDeltaY;
        if(lastMotionPoint.y != Integer.MIN_VALUE) {
            incrementalDeltaY = y - lastMotionPoint.y;
        } else {
            incrementalDeltaY = deltaY;
        }

        if(touchMode == 3 && (y != lastMotionPoint.y || x != lastMotionPoint.x)) {
            View motionView = null;
            if(touchedItemPoint.x >= 0 && touchedItemPoint.y >= 0) {
                motionView = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
            } else if(adapter != null) {
                final int middleRow = getMiddleRow(getFirstVisibleRow(), getLastVisibleRow());
                motionView = getViewAt(middleRow, adapter.getColumnCount(middleRow) / 2);
            }

            if(incrementalDeltaY != 0 || incrementalDeltaX != 0) {
                scrollItemsBy(deltaX, deltaY, incrementalDeltaX, incrementalDeltaY);
            }
            // Moving touchDown to the current point whenever a motion view exists makes later
            // deltas count from this move.
            if(motionView != null) {
                touchDownX = x;
                touchDownY = y;
            }
            lastMotionPoint.x = x;
            lastMotionPoint.y = y;
        }
    }

    /**
     * The pointer index comes from the action bits. Only when the active pointer lifts does the
     * other of the first two pointers take over, with a fresh reference point and no slop.
     */
    private void onSecondaryPointerUp(final MotionEvent ev) {
        final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        if(ev.getPointerId(pointerIndex) == activePointerId) {
            // The active pointer went up: choose a new one
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchDownX = (int) ev.getX(newPointerIndex);
            touchDownY = (int) ev.getY(newPointerIndex);
            touchSlopOffsetPoint.x = 0;
            touchSlopOffsetPoint.y = 0;
            activePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    /**
     * The state is stored only when it differs and a listener is set; without a listener,
     * scrollState keeps its previous value.
     */
    private void setScrollState(final int state) {
        if(state != scrollState && onScrollListener != null) {
            scrollState = state;
            onScrollListener.onScrollStateChanged(this, state);
        }
    }

    /**
     * Creates both fling runnables if needed so the friction applies to vertical and horizontal
     * flings alike.
     */
    public void setFriction(final float friction) {
        getOrCreateRowFlingRunnable().scroller.setFriction(friction);
        getOrCreateColumnFlingRunnable().scroller.setFriction(friction);
    }

    public void setVelocityScale(final float scale) {
        this.velocityScale = scale;
    }

    /**
     * Scrolls the children by the given deltas.
     *
     * @return true when nothing could be scrolled
     */
    protected boolean scrollItemsBy(final int deltaX, final int deltaY,
                                    final int incrementalDeltaX, final int incrementalDeltaY) {
        for(final PuppetAdapterView2D puppet : puppetViews) {
            puppet.scrollItemsBy(deltaX, deltaY, incrementalDeltaX, incrementalDeltaY);
        }
        updateVisibleRange();

        final int childCount = getChildCount();
        if(childCount == 0) {
            return true;
        }

        final View firstChild = getChildAt(0);
        final int firstTop = firstChild.getTop();
        final int firstLeft = firstChild.getLeft();
        final View lastChild = getChildAt(childCount - 1);
        final LayoutParams2D lastParams = (LayoutParams2D) lastChild.getLayoutParams();
        final int lastBottom = lastChild.getBottom();
        final int lastRight = lastChild.getRight();

        final Rect listPadding = paddingRect;

        int effectivePaddingTop = 0;
        int effectivePaddingBottom = 0;
        int effectivePaddingRight = 0;
        int effectivePaddingLeft = 0;
        // Padding counts as an edge only when clipping and padding are both in effect; otherwise
        // children may scroll into the padding.
        if((viewFlags & 0x22) == 0x22) {
            effectivePaddingTop = listPadding.top;
            effectivePaddingBottom = listPadding.bottom;
            effectivePaddingLeft = listPadding.left;
            effectivePaddingRight = listPadding.right;
        }

        final int spaceAbove = effectivePaddingTop - firstTop;
        final int spaceLeft = firstLeft - effectivePaddingLeft;
        final int end = getHeight() - effectivePaddingBottom;
        final int endX = getWidth() - effectivePaddingRight;
        final int spaceBelow = lastBottom - end;
        final int spaceRight = endX - lastRight;

        final int height = getHeight() - getPaddingBottom() - getPaddingTop();
        final int width = getWidth() - getPaddingRight() - getPaddingLeft();
        final int clampedDeltaY;
        if(incrementalDeltaY < 0) {
            clampedDeltaY = Math.max(-(height - 1), incrementalDeltaY);
        } else {
            clampedDeltaY = Math.min(height - 1, incrementalDeltaY);
        }
        int clampedDeltaX;
        if(incrementalDeltaX < 0) {
            clampedDeltaX = Math.max(-(width - 1), incrementalDeltaX);
        } else {
            clampedDeltaX = Math.min(width - 1, incrementalDeltaX);
        }

        final boolean cannotScrollDown = firstVisiblePoint.y == 0 && firstTop >= listPadding.top
                && clampedDeltaY >= 0;
        final boolean cannotScrollUp = lastParams.row == rowCount - 1
                && lastBottom <= getHeight() - listPadding.bottom && clampedDeltaY <= 0;
        // The horizontal edges come from where the adapter's start and end times would sit; the
        // start counts as reached once its offset is at or right of the left content edge.
        final boolean atStart = clampedDeltaX >= 0 && getLeftDistance(adapter.getStartTime()) <= 0;
        final boolean atEnd = clampedDeltaX <= 0 && getRightDistance(adapter.getEndTime()) >= 0;

        int offsetY = !circular && (cannotScrollDown || cannotScrollUp) ? 0 : clampedDeltaY;
        if(atEnd || atStart) {
            clampedDeltaX = 0;
        }
        if(suppressHorizontal) {
            clampedDeltaX = 0;
        }
        if(suppressVertical) {
            offsetY = 0;
        }

        if(clampedDeltaX == 0 && offsetY == 0) {
            return true;
        }

        // down means content moves up and reveals rows below; right means content moves left, or
        // stays put horizontally, and reveals columns on the right.
        final boolean down = offsetY < 0;
        final boolean right = clampedDeltaX <= 0;

        final boolean inTouchMode = isInTouchMode();
        if(inTouchMode) {
            hideSelector();
        }

        // Detaching, offsetting and filling change children; blocking layout requests keeps them
        // from triggering a layout pass partway through.
        blockLayoutRequests = true;

        detachOffscreenChildren(clampedDeltaX, offsetY, down, right);

        if(!awakenScrollBars()) {
            invalidate();
        }

        offsetChildren(clampedDeltaX, offsetY);

        if(getChildCount() > 0) {
            final LayoutParams2D firstParams = (LayoutParams2D) getChildAt(0).getLayoutParams();
            firstVisiblePoint.y = firstParams.row;
            firstVisiblePoint.x = firstParams.childIndex;
        }

        final int absDeltaX = Math.abs(clampedDeltaX);
        // A new row or column is needed when the gap left at an edge is smaller than the move; the
        // subclass fills it through fillHorizontally or setEmptyViewVisible.
        if(spaceLeft < absDeltaX || spaceRight < absDeltaX) {
            fillHorizontally(right);
        }

        final int absDeltaY = Math.abs(offsetY);
        if(spaceAbove < absDeltaY || spaceBelow < absDeltaY) {
            setEmptyViewVisible(down);
        }

        updateVisibleRange();

        // Outside touch mode the selector follows the selected item. Otherwise it stays on
        // anchorPoint2, passing -1 so that point is not overwritten, and with neither point it is
        // hidden.
        if(!inTouchMode && PointUtils.isValid(selectedPoint)) {
            if(isPointEnabled(selectedPoint)) {
                final View child = getViewAt(selectedPoint.y, selectedPoint.x);
                if(child != null) {
                    updateSelectedItem(selectedPoint.y, selectedPoint.x, child);
                }
            }
        } else if(PointUtils.isValid(anchorPoint2)) {
            if(isPointEnabled(anchorPoint2)) {
                final View child = getViewAt(anchorPoint2.y, anchorPoint2.x);
                if(child != null) {
                    updateSelectedItem(-1, -1, child);
                }
            }
        } else {
            selectorRect.setEmpty();
        }

        blockLayoutRequests = false;

        dispatchItemSelected();

        return false;
    }

    /**
     * Clears the selection and remembers it to restore the focus later.
     */
    protected void hideSelector() {
        if(PointUtils.isValid(selectedPoint)) {
            if(layoutMode != 4) {
                pendingFocusPoint.x = selectedPoint.x;
                pendingFocusPoint.y = selectedPoint.y;
            }
            if(PointUtils.isValid(nextSelectedPoint) && nextSelectedPoint.x != selectedPoint.x
               && nextSelectedPoint.y != selectedPoint.y) {
                pendingFocusPoint.x = nextSelectedPoint.x;
                pendingFocusPoint.y = nextSelectedPoint.y;
            }
            setSelectedPosition(-1, -1);
            setSelectedItem(-1, -1);
            viewTopOffset = 0;
            viewLeftOffset = 0;
        }
    }

    /**
     * @return the selected point, or the pending focus point, clamped to the data set
     */
    protected Point getSelectedOrPendingPoint() {
        final Point point = new Point(selectedPoint.x, selectedPoint.y);
        if(!PointUtils.isValid(point)) {
            PointUtils.copyPoint(point, pendingFocusPoint);
        }
        point.y = Math.min(Math.max(0, point.y), rowCount - 1);
        point.x = Math.min(Math.max(0, point.x), adapter.getColumnCount(point.y) - 1);
        return point;
    }

    /**
     * Only picks an item when nothing is selected, and refreshes the selector when one was found.
     */
    boolean scrollToSelectionIfNeeded() {
        if(!PointUtils.isValid(selectedPoint) && scrollToFocusedItem()) {
            updateSelectorState();
            return true;
        }
        return false;
    }

    /**
     * Selects a visible item, preferring the one that had the focus before.
     *
     * @return true if an item has been selected
     */
    protected boolean scrollToFocusedItem() {
        if(getChildCount() <= 0) {
            return false;
        }

        final Point point = new Point();
        final int top = paddingRect.top;
        final int bottom = getBottom() - getTop() - paddingRect.bottom;
        final int left = paddingRect.left;
        final int right = getRight() - getLeft() - paddingRect.right;

        final Point pendingFocusPoint = this.pendingFocusPoint;
        final View focusedView = getViewAt(pendingFocusPoint.y, pendingFocusPoint.x);
        int selectedTop;
        int selectedLeft;
        if(focusedView != null) {
            PointUtils.copyPoint(point, pendingFocusPoint);
            selectedTop = focusedView.getTop();
            selectedLeft = focusedView.getLeft();
            final int viewBottom = focusedView.getBottom();
            final int viewRight = focusedView.getRight();

            if(selectedTop < top) {
                selectedTop = getVerticalFadingEdgeLength() + top;
            } else if(viewBottom > bottom) {
                selectedTop = bottom - focusedView.getMeasuredHeight() - getVerticalFadingEdgeLength();
            }
            if(selectedLeft < left) {
                selectedLeft = getHorizontalFadingEdgeLength() + left;
            } else if(viewRight > right) {
                selectedLeft = right - focusedView.getMeasuredWidth() - getHorizontalFadingEdgeLength();
            }
        } else {
            final int firstVisibleRow = getFirstVisibleRow();
            final int lastVisibleRow = getLastVisibleRow();
            if(pendingFocusPoint.y >= firstVisibleRow && pendingFocusPoint.y <= lastVisibleRow) {
                point.y = pendingFocusPoint.y;
            } else {
                point.y = getMiddleRow(firstVisibleRow, lastVisibleRow);
            }

            final long focusTime;
            if(PointUtils.isValid(pendingFocusPoint)) {
                focusTime = adapter.getSubItemId(pendingFocusPoint.y, pendingFocusPoint.x);
            } else {
                focusTime = 0L;
            }
            final long screenTimeLeft = getScreenTimeLeft();
            final long screenTimeRight = getScreenTimeRight();
            if(focusTime < screenTimeLeft) {
                point.x = getFirstColumnInRow(point.y);
            } else if(focusTime > screenTimeRight) {
                point.x = getLastColumnInRow(point.y);
            } else {
                point.x = adapter.getColumnIndex(point.y, focusTime);
            }

            if(PointUtils.isValid(point)) {
                final View view = getViewAt(point.y, point.x);
                selectedTop = view.getTop();
                selectedLeft = view.getLeft();
            } else {
                selectedLeft = 0;
                selectedTop = 0;
            }
        }

        // The pending point is used up, every scroll is cancelled, and the chosen offsets become
        // the anchor for the next layout.
        PointUtils.invalidate(this.pendingFocusPoint);
        removeCallbacks(getRowFlingRunnable());
        removeCallbacks(getColumnFlingRunnable());
        final RowScroller rowScroller = getRowScroller();
        if(rowScroller != null) {
            rowScroller.stop();
        }
        final ColumnScroller columnScroller = getColumnScroller();
        if(columnScroller != null) {
            columnScroller.stop();
        }
        touchMode = -1;
        scheduleCacheDisable();
        anchorTop = selectedTop;
        anchorLeft = selectedLeft;

        // adjustPoint searches forward for a selectable item; the selection is applied with
        // layoutMode 4 only when that item currently has a view, and the result reports whether a
        // valid point remained.
        final Point selectablePoint = adjustPoint(point, true);
        if(getViewAt(selectablePoint.y, selectablePoint.x) != null) {
            layoutMode = 4;
            updateSelectorState();
            setSelectionAndLayout(selectablePoint.y, selectablePoint.x);
            dispatchItemSelected();
        } else {
            PointUtils.invalidate(selectablePoint);
        }
        setScrollState(0);

        return PointUtils.isValid(selectablePoint);
    }

    /**
     * With rows and a valid anchor, it restores by anchorType. Type 0 outside touch mode finds the
     * saved item and selects it, using layoutMode 5 when the size is unchanged or 2 after a
     * resize, and falls through if not found. Otherwise the clamped anchorPoint gets layoutMode 5.
     * Outside touch mode it then selects a selectable item near the old selection, forward first;
     * failing all, nothing is selected.
     */
    protected void handleDataChanged() {
        final int rowCount = this.rowCount;
        if(rowCount > 0) {
            if(anchorValid) {
                // Restore the position saved by the anchor
                anchorValid = false;
                pendingSavedState = null;
                switch(anchorType) {
                    case 0: {
                        if(isInTouchMode()) {
                            layoutMode = 5;
                            // Clamp example: anchor (row 15, column 4) with 12 rows and 2 columns
                            // in row 11 becomes (11, 1).
                            anchorPoint.y = Math.min(Math.max(0, anchorPoint.y), rowCount - 1);
                            anchorPoint.x = Math.min(Math.max(0, anchorPoint.x),
                                                     adapter.getColumnCount(anchorPoint.y) - 1);
                            return;
                        }
                        final Point syncPoint = findAnchorPoint();
                        if(syncPoint.y >= 0 && syncPoint.x >= 0
                           && adjustPoint(syncPoint, true).equals(syncPoint)) {
                            anchorPoint.x = syncPoint.x;
                            anchorPoint.y = syncPoint.y;
                            if(savedHeight == getHeight() && savedWidth == getWidth()) {
                                layoutMode = 5;
                            } else {
                                layoutMode = 2;
                            }
                            setSelectedItem(syncPoint.y, syncPoint.x);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        layoutMode = 5;
                        anchorPoint.y = Math.min(Math.max(0, anchorPoint.y), rowCount - 1);
                        anchorPoint.x = Math.min(Math.max(0, anchorPoint.x),
                                                 adapter.getColumnCount(anchorPoint.y) - 1);
                        return;
                    }
                    default:
                        break;
                }
            }

            if(!isInTouchMode()) {
                // Try to keep the selection close to where it was
                final Point selectedItemPoint = getSelectedItemPoint();
                final Point point = new Point(selectedItemPoint.x, selectedItemPoint.y);
                point.y = Math.min(Math.max(0, point.y), rowCount - 1);
                point.x = Math.min(Math.max(0, point.x), adapter.getColumnCount(point.y) - 1);
                final Point forwardPoint = adjustPoint(point, true);
                if(forwardPoint.x >= 0 && forwardPoint.y >= 0) {
                    setSelectedItem(forwardPoint.y, forwardPoint.x);
                    return;
                }
                final Point backwardPoint = adjustPoint(point, false);
                if(backwardPoint.x >= 0 && backwardPoint.y >= 0) {
                    setSelectedItem(backwardPoint.y, backwardPoint.x);
                    return;
                }
            } else if(PointUtils.isValid(pendingFocusPoint)) {
                return;
            }
        }

        // Nothing is selected
        layoutMode = 1;
        PointUtils.invalidate(selectedPoint);
        selectedIdValue = Long.MIN_VALUE;
        PointUtils.invalidate(nextSelectedPoint);
        nextSelectedId = Long.MIN_VALUE;
        anchorValid = false;
        pendingSavedState = null;
        PointUtils.invalidate(anchorPoint2);
        checkSelectionChanged();
    }

    /**
     * @return the squared distance between the given rectangles for the focus direction
     */
    static int getDistance(final Rect source, final Rect dest, final int direction) {
        final int sX;
        final int sY;
        final int dX;
        final int dY;
        switch(direction) {
            case View.FOCUS_BACKWARD:
            case View.FOCUS_FORWARD:
                sX = source.right + source.width() / 2;
                sY = source.top + source.height() / 2;
                dX = dest.left + dest.width() / 2;
                dY = dest.top + dest.height() / 2;
                break;
            case View.FOCUS_LEFT:
                sX = source.left;
                sY = source.top + source.height() / 2;
                dX = dest.right;
                dY = dest.top + dest.height() / 2;
                break;
            case View.FOCUS_UP:
                sX = source.left + source.width() / 2;
                sY = source.top;
                dX = dest.left + dest.width() / 2;
                dY = dest.bottom;
                break;
            case View.FOCUS_RIGHT:
                sX = source.right;
                sY = source.top + source.height() / 2;
                dX = dest.left;
                dY = dest.top + dest.height() / 2;
                break;
            case View.FOCUS_DOWN:
                sX = source.left + source.width() / 2;
                sY = source.bottom;
                dX = dest.left + dest.width() / 2;
                dY = dest.top;
                break;
            default:
                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT, FOCUS_FORWARD, FOCUS_BACKWARD}.");
        }
        final int deltaX = dX - sX;
        final int deltaY = dY - sY;
        return deltaY * deltaY + deltaX * deltaX;
    }

    @Override
    protected LayoutParams2D createDefaultLayoutParams() {
        return new LayoutParams2D(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
    }

    protected LayoutParams2D toItemLayoutParams(final ViewGroup.LayoutParams params) {
        return new LayoutParams2D(params);
    }

    public LayoutParams2D createLayoutParams(final AttributeSet attrs) {
        return new LayoutParams2D(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(final ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams2D;
    }

    @Override
    public int getSolidColor() {
        return cacheColorHint;
    }

    /**
     * The new colour is pushed to every current child and to the recycler's views, so every item
     * cache uses it; an unchanged value does nothing.
     */
    public void setCacheColorHint(final int color) {
        if(color != cacheColorHint) {
            cacheColorHint = color;
            final int childCount = getChildCount();
            for(int i = 0; i < childCount; i++) {
                getChildAt(i).setDrawingCacheBackgroundColor(color);
            }
            recycler.setCacheColorHint(color);
        }
    }

    @ViewDebug.ExportedProperty(category = "drawing")
    public int getCacheColorHint() {
        return cacheColorHint;
    }

    /**
     * Horizontal moves are also added to horizontalOffset so later timeToOffset calls stay aligned
     * with where the children were moved.
     */
    public void offsetChildren(final int offsetX, final int offsetY) {
        final int childCount = getChildCount();
        if(offsetX != 0) {
            horizontalOffset += offsetX;
        }
        for(int i = 0; i < childCount; i++) {
            if(offsetX != 0) {
                getChildAt(i).offsetLeftAndRight(offsetX);
            }
            if(offsetY != 0) {
                getChildAt(i).offsetTopAndBottom(offsetY);
            }
        }
    }

    /**
     * Selects the item, cancels smooth scrolls and lays out at once, instead of waiting for a
     * requested layout.
     */
    void setSelectionAndLayout(final int row, final int column) {
        setSelectedItem(row, column);
        final RowScroller rowScroller = getRowScroller();
        if(rowScroller != null) {
            rowScroller.stop();
        }
        final ColumnScroller columnScroller = getColumnScroller();
        if(columnScroller != null) {
            columnScroller.stop();
        }
        onLayoutChildren();
    }

    /**
     * Point takes x first, so it holds (column, row). Outside touch mode it selects the nearest
     * selectable item at or after the point; in touch mode it only remembers it. anchorTop is used
     * as given, but anchorLeft adds the left padding. The anchor's point and id are refreshed only
     * if an anchor is already pending.
     */
    public void setSelectionFromTop(final int row, final int column, final int top, final int left) {
        if(adapter != null) {
            Point point = new Point(column, row);
            if(!isInTouchMode()) {
                point = adjustPoint(point, true);
                if(PointUtils.isValid(point)) {
                    setSelectedItem(point.y, point.x);
                }
            } else {
                PointUtils.copyPoint(pendingFocusPoint, point);
            }

            if(PointUtils.isValid(point)) {
                layoutMode = 4;
                anchorTop = top;
                anchorLeft = paddingRect.left + left;

                if(anchorValid) {
                    anchorPoint.x = point.x;
                    anchorPoint.y = point.y;
                    anchorId = adapter.getItemId(point.y, point.x);
                }

                final RowScroller rowScroller = getRowScroller();
                if(rowScroller != null) {
                    rowScroller.stop();
                }
                final ColumnScroller columnScroller = getColumnScroller();
                if(columnScroller != null) {
                    columnScroller.stop();
                }
                requestLayout();
            }
        }
    }

    /**
     * Positive while the given time's position lies left of the left content edge; scrollItemsBy
     * treats 0 or less for the start time as the left limit. Example: padding 10 and a time placed
     * at x 10 gives 0.
     */
    protected final int getLeftDistance(final long time) {
        return paddingRect.left - timeToOffset(time, anchorItemId, horizontalOffset);
    }

    /**
     * Positive while the given time's position lies left of the right content edge; scrollItemsBy
     * treats 0 or more for the end time as the right limit.
     */
    protected final int getRightDistance(final long time) {
        return getWidth() - paddingRect.right - timeToOffset(time, anchorItemId, horizontalOffset);
    }

    /**
     * Only children whose item the adapter enables are added themselves, but every child's own
     * touchables are added too; without an adapter nothing is added.
     */
    @Override
    public final void addTouchables(final ArrayList<View> views) {
        final int count = getChildCount();
        final Adapter2D adapter = this.adapter;
        if(adapter != null) {
            for(int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                final LayoutParams2D params = (LayoutParams2D) child.getLayoutParams();
                if(adapter.isEnabled(params.row, params.childIndex)) {
                    views.add(child);
                }
                child.addTouchables(views);
            }
        }
    }

    /**
     * Moves the children that leave the visible area after the given scroll to the recycler
     * and detaches them.
     */
    public final void detachOffscreenChildren(final int offsetX, final int offsetY,
                                              final boolean down, final boolean right) {
        final Rect listPadding = paddingRect;
        int leftEdge = -offsetX;
        int rightEdge = getWidth() - offsetX;
        if((viewFlags & 0x22) == 0x22) {
            leftEdge += listPadding.left;
            rightEdge -= listPadding.right;
        }
        detachCounts.clear();
        detachStartIndices.clear();
        if(down) {
            int top = -offsetY;
            if((viewFlags & 0x22) == 0x22) {
                top += listPadding.top;
            }
            final int childCount = getChildCount();
            int count = 0;
            int start = 0;
            for(int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                if(child.getBottom() >= top
                   && (right && child.getRight() >= leftEdge || !right && child.getLeft() <= rightEdge)) {
                    if(count > 0) {
                        detachStartIndices.add(start);
                        detachCounts.add(count);
                        count = 0;
                    }
                    start = i + 1;
                } else {
                    count++;
                    recycler.addScrapView(child);
                }
            }
            if(count > 0) {
                detachStartIndices.add(start);
                detachCounts.add(count);
            }
        } else {
            int bottom = getHeight() - offsetY;
            if((viewFlags & 0x22) == 0x22) {
                bottom -= listPadding.bottom;
            }
            int count = 0;
            for(int i = getChildCount() - 1; i >= 0; i--) {
                final View child = getChildAt(i);
                if(child.getTop() <= bottom
                   && (right && child.getRight() >= leftEdge || !right && child.getLeft() <= rightEdge)) {
                    if(count > 0) {
                        detachStartIndices.add(i + 1);
                        detachCounts.add(count);
                        count = 0;
                    }
                } else {
                    count++;
                    recycler.addScrapView(child);
                }
            }
            if(count > 0) {
                detachStartIndices.add(0);
                detachCounts.add(count);
            }
        }

        final int rangeCount = Math.min(detachStartIndices.size(), detachCounts.size());
        // Runs are detached from the highest index down so earlier start indices stay valid.
        // Example: children 0, 1 and 4 off screen give runs (0, 2) and (4, 1); (4, 1) goes first.
        // The downward scan records runs in ascending order and is replayed backwards, while the
        // upward scan already recorded them in descending order.
        if(down) {
            for(int i = rangeCount - 1; i >= 0; i--) {
                detachViewsFromParent(detachStartIndices.get(i), detachCounts.get(i));
                recycler.removeSkippedScrap();
            }
        } else {
            for(int i = 0; i < rangeCount; i++) {
                detachViewsFromParent(detachStartIndices.get(i), detachCounts.get(i));
                recycler.removeSkippedScrap();
            }
        }
    }

    protected RowFlingRunnable getRowFlingRunnable() {
        return rowFlingRunnable;
    }

    /**
     * The getOrCreate variants create the object on first use; callers that only want to stop a
     * running scroll use the plain getters and check for null.
     */
    protected RowFlingRunnable getOrCreateRowFlingRunnable() {
        if(rowFlingRunnable == null) {
            rowFlingRunnable = new RowFlingRunnable();
        }
        return rowFlingRunnable;
    }

    protected RowScroller getRowScroller() {
        return rowScroller;
    }

    protected RowScroller getOrCreateRowScroller() {
        if(rowScroller == null) {
            rowScroller = new RowScroller();
        }
        return rowScroller;
    }

    protected ColumnFlingRunnable getColumnFlingRunnable() {
        return columnFlingRunnable;
    }

    protected ColumnFlingRunnable getOrCreateColumnFlingRunnable() {
        if(columnFlingRunnable == null) {
            columnFlingRunnable = new ColumnFlingRunnable();
        }
        return columnFlingRunnable;
    }

    protected ColumnScroller getColumnScroller() {
        return columnScroller;
    }

    protected ColumnScroller getOrCreateColumnScroller() {
        if(columnScroller == null) {
            columnScroller = new ColumnScroller();
        }
        return columnScroller;
    }

    /**
     * Also changes horizontalOffset as a side effect, capping it at 0 so it never turns positive,
     * before returning the item's offset relative to left.
     */
    protected final int computeItemLeft(final int row, final int column, final int left) {
        horizontalOffset = Math.min(0, timeToOffset(anchorItemId, adapter.getSubItemId(row, column), left));
        return timeToOffset(adapter.getSubItemId(row, column), anchorItemId, horizontalOffset) - left;
    }

    protected final void setHorizontalOffset(final long time, final int left) {
        horizontalOffset = timeToOffset(anchorItemId, time, left);
    }

    /**
     * Averages plainly when the range does not wrap. Wrapped example: 10 rows, first 8, last 1
     * gives (8+1+10)/2 = 9, then 9 % 10 = 9, between rows 9 and 0.
     */
    protected final int getMiddleRow(final int firstRow, final int lastRow) {
        return firstRow < lastRow ? (firstRow + lastRow) / 2 : (firstRow + lastRow + rowCount) / 2 % rowCount;
    }

    /**
     * Top offset that puts one item in the middle of the whole items that fit. Example: a 530 px
     * content height and 100 px items give (530-30-100)/2 = 200, the third of five rows.
     */
    protected final int getCenteredTopOffset(final int itemHeight) {
        final int top = paddingRect.top;
        final int height = getBottom() - getTop() - paddingRect.bottom - top;
        return (height - height % itemHeight - itemHeight) / 2;
    }

    /**
     * Keeps anchorItemId when it lies inside the new adapter's time range. If it differs from the
     * start, it rebases the anchor to the start and recomputes horizontalOffset from the previous
     * anchor and old offset. An anchor outside the range is reset to the start with offset 0.
     */
    @Override
    protected void onAdapterChanged(final Adapter2D adapter) {
        super.onAdapterChanged(adapter);
        if(adapter != null) {
            final long start = adapter.getStartTime();
            if(this.anchorItemId >= start && this.anchorItemId <= adapter.getEndTime()) {
                if(this.anchorItemId != start) {
                    final long previous = this.anchorItemId;
                    this.anchorItemId = start;
                    setHorizontalOffset(previous, horizontalOffset);
                }
            } else {
                this.anchorItemId = start;
                horizontalOffset = 0;
            }
        }
    }

    /**
     * Uses the first child's height; with no children it builds item (0, 0) and measures it with
     * an unspecified width and an exact height when its params give a positive one. onMeasure
     * multiplies the result by the row count, so all rows are taken as this height. An adapter
     * must be set.
     */
    protected int getItemHeight() {
        final int height;
        if(getChildCount() > 0) {
            height = getChildAt(0).getHeight();
        } else if(adapter.getRowCount() > 0 && adapter.getColumnCount(0) > 0) {
            final View view = obtainView(0, 0, cachedFlagArray);
            final LayoutParams2D params = (LayoutParams2D) view.getLayoutParams();
            final int paramsHeight = (params == null ? createDefaultLayoutParams() : params).height;
            view.measure(0,
                         paramsHeight > 0 ? MeasureSpec.makeMeasureSpec(paramsHeight, MeasureSpec.EXACTLY)
                                 : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = view.getMeasuredHeight();
        } else {
            height = 0;
        }
        return height;
    }

    /**
     * Wrapped example: 10 rows from 8 to 1 give (10-8+1) % 10 + 1 = 4 rows (8, 9, 0, 1); without
     * wrapping, 3 to 7 gives 5.
     */
    protected int countRowsBetween(final int firstRow, final int lastRow) {
        return !circular ? lastRow - firstRow + 1 : (rowCount - firstRow + lastRow) % rowCount + 1;
    }

    /**
     * A range whose first row is after its last counts as wrapped only when circular; rows 8 and 1
     * in a 10-row list then cover rows 8, 9, 0 and 1.
     */
    protected boolean isRowInRange(final int row, final int firstRow, final int lastRow) {
        return row >= firstRow && row <= lastRow
               || circular && firstRow > lastRow && (row >= firstRow && row < rowCount || row <= lastRow && row >= 0);
    }

    /**
     * Anchors on the first child's row, or row 0 when it is missing or out of range, and on that
     * row's column for the time, falling back to the first child's column. The left offset of the
     * time within that item becomes anchorLeft for a layoutMode 5 relayout. Nothing happens
     * without an adapter or rows.
     */
    public void scrollToTime(final long time) {
        int row = -1;
        if(adapter != null) {
            int top;
            if(getChildCount() > 0) {
                final View child = getChildAt(0);
                row = ((LayoutParams2D) child.getLayoutParams()).row;
                top = child.getTop();
                if(row < 0 || row >= adapter.getRowCount()) {
                    row = adapter.getRowCount() > 0 ? 0 : -1;
                    top = 0;
                }
            } else {
                if(adapter.getRowCount() > 0) {
                    row = 0;
                }
                top = 0;
            }

            if(row >= 0) {
                anchorPoint.y = row;
                anchorPoint.x = adapter.getColumnIndex(row, time);
                if(!PointUtils.isValid(anchorPoint) && getChildCount() > 0) {
                    final View child = getChildAt(0);
                    anchorPoint.x = ((LayoutParams2D) child.getLayoutParams()).childIndex;
                }
                if(PointUtils.isValid(anchorPoint)) {
                    final int left = timeToOffset(adapter.getSubItemId(anchorPoint.y, anchorPoint.x), time, 0);
                    anchorValid = true;
                    anchorType = 1;
                    layoutMode = 5;
                    anchorLeft = left;
                    anchorTop = top;
                    final RowScroller rowScroller = getRowScroller();
                    if(rowScroller != null) {
                        rowScroller.stop();
                    }
                    final ColumnScroller columnScroller = getColumnScroller();
                    if(columnScroller != null) {
                        columnScroller.stop();
                    }
                    requestLayout();
                }
            }
        }
    }

    /**
     * Maps a y coordinate to a row and column; an invalid point means no item. It is used when a
     * down arrives in onInterceptTouchEvent or stops a fling.
     */
    abstract Point getPointForY(int y);

    /**
     * Called by scrollItemsBy when the vertical gap after a move is smaller than the move; down is
     * true when content moved up.
     */
    abstract void setEmptyViewVisible(boolean down);

    /**
     * Called by scrollItemsBy when a horizontal gap opens; right is true when content moved left
     * or not at all.
     */
    abstract void fillHorizontally(boolean right);

    /**
     * This manages the list's vertical fling, including updating the fling state and
     * adjusting the list's scroll offset.
     */
    protected class RowFlingRunnable implements Runnable {
        /**
         * Posted 40 ms after a down stops a fling. If the pointer is still down, it ends the
         * fling, stays in mode 3 and reports the drag state, so the finger takes over from the
         * fling.
         */
        private final Runnable velocityCheck = new Runnable() {
            @Override
            public void run() {
                final int activePointerId = AbsListView.this.activePointerId;
                final VelocityTracker velocityTracker = AbsListView.this.velocityTracker;
                if(velocityTracker != null && activePointerId != -1) {
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    RowFlingRunnable.this.stop();
                    touchMode = 3;
                    setScrollState(1);
                }
            }
        };
        private int startValue;
        private final Scroller scroller = new Scroller(getContext());

        /**
         * The Scroller runs between 0 and Integer.MAX_VALUE, so a negative velocity starts at the
         * top of that range to leave room to fall and a positive one starts at 0.
         */
        void fling(final int velocity) {
            startValue = velocity < 0 ? Integer.MAX_VALUE : 0;
            this.scroller
                    .fling(0, startValue, 0, velocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            touchMode = 4;
            post(this);
        }

        /**
         * Marks the fling idle and posts one more run, which reaches the default case and stops
         * everything.
         */
        void finishFling(final int velocity) {
            touchMode = -1;
            final RowScroller rowScroller = AbsListView.this.rowScroller;
            if(rowScroller != null) {
                rowScroller.stop();
            }
            invalidate();
            post(this);
        }

        /**
         * Uses the same start rule as fling, so a negative distance also has room to move down
         * from Integer.MAX_VALUE.
         */
        void startScroll(final int distance, final int duration, final boolean linear) {
            startValue = distance < 0 ? Integer.MAX_VALUE : 0;
            this.scroller.startScroll(0, startValue, 0, distance, duration);
            touchMode = 4;
            post(this);
        }

        /**
         * Cancels this runnable and its velocity check, reports idle, schedules cache removal and
         * aborts the Scroller.
         */
        void stop() {
            touchMode = -1;
            removeCallbacks(this);
            removeCallbacks(this.velocityCheck);
            setScrollState(0);
            scheduleCacheDisable();
            this.scroller.abortAnimation();
        }

        void scheduleVelocityCheck() {
            postDelayed(this.velocityCheck, 40L);
        }

        /**
         * In mode 3 it continues only while the Scroller is unfinished; mode 4 always continues;
         * any other mode stops. Each frame scrolls by the difference from the previous value and
         * reposts until the Scroller ends or an edge is hit. Example: start 0 and current 120 give
         * -120, moving children up 120 px.
         */
        @Override
        public void run() {
            switch(touchMode) {
                case 3:
                    // Keep going while the scroller is still moving
                    if(!this.scroller.isFinished()) {
                        break;
                    }
                    return;

                case 4:
                    break;

                default:
                    stop();
                    return;
            }

            if(dataChanged) {
                onLayoutChildren();
            }

            final int childCount = getChildCount();
            if(rowCount == 0 || childCount == 0) {
                stop();
                return;
            }

            final Scroller scroller = this.scroller;
            final boolean more = scroller.computeScrollOffset();

            final int rowOffset = scroller.getCurrY();

            int offsetDelta = this.startValue - rowOffset;

            final int height = getHeight() - getPaddingBottom() - getPaddingTop();
            // A positive delta moves content down, so the first visible item is tracked; otherwise
            // the last child is. Each frame moves less than the content height.
            if(offsetDelta > 0) {
                // Track the first visible item
                touchedItemPoint.y = firstVisiblePoint.y;
                touchedItemPoint.x = firstVisiblePoint.x;
                offsetDelta = Math.min(height - 1, offsetDelta);
            } else {
                // Track the last child
                final View lastChild = getChildAt(childCount - 1);
                final LayoutParams2D lastChildParams = (LayoutParams2D) lastChild.getLayoutParams();
                touchedItemPoint.y = lastChildParams.row;
                touchedItemPoint.x = lastChildParams.childIndex;
                offsetDelta = Math.max(-(height - 1), offsetDelta);
            }
            final View touchedChild = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
            final int oldTop = touchedChild != null ? touchedChild.getTop() : 0;

            final boolean atVerticalEdge = scrollItemsBy(0, offsetDelta, 0, offsetDelta);
            // At an edge the part of the delta that did not move the tracked child is passed to
            // overScrollBy, and a fling with frames left is finished.
            if(atVerticalEdge && offsetDelta != 0) {
                if(touchedChild != null) {
                    // Update the scroll for overshoot
                    final int overscroll = -(offsetDelta - (touchedChild.getTop() - oldTop));
                    overScrollBy(0, overscroll, 0, getScrollY(), 0, 0, 0, 0, false);
                }
                if(more) {
                    finishFling(offsetDelta);
                }
            } else if(more) {
                if(atVerticalEdge) {
                    invalidate();
                }
                startValue = rowOffset;
                post(this);
            } else {
                stop();
            }
        }
    }

    /**
     * This manages the list's horizontal fling, including updating the fling state and
     * adjusting the list's horizontal scroll offset.
     */
    protected class ColumnFlingRunnable implements Runnable {
        private int startValue;
        private final Runnable velocityCheck = new Runnable() {
            @Override
            public void run() {
                final int activePointerId = AbsListView.this.activePointerId;
                final VelocityTracker velocityTracker = AbsListView.this.velocityTracker;
                if(velocityTracker != null && activePointerId != -1) {
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    ColumnFlingRunnable.this.stop();
                    touchMode = 3;
                    setScrollState(1);
                }
            }
        };
        private final Scroller scroller = new Scroller(getContext());

        ColumnFlingRunnable() {
        }

        /**
         * Same start rule as the row fling: negative velocities start at Integer.MAX_VALUE so the
         * x value can fall within the Scroller's range.
         */
        void fling(final int velocity) {
            startValue = velocity < 0 ? Integer.MAX_VALUE : 0;
            this.scroller
                    .fling(startValue, 0, velocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            touchMode = 4;
            post(this);
        }

        void finishFling(final int velocity) {
            touchMode = -1;
            final ColumnScroller columnScroller = AbsListView.this.columnScroller;
            if(columnScroller != null) {
                columnScroller.stop();
            }
            invalidate();
            post(this);
        }

        void startScroll(final int distance, final int duration, final boolean linear) {
            startValue = distance < 0 ? Integer.MAX_VALUE : 0;
            this.scroller.startScroll(startValue, 0, distance, 0, duration);
            touchMode = 4;
            post(this);
        }

        void stop() {
            touchMode = -1;
            removeCallbacks(this);
            removeCallbacks(this.velocityCheck);
            setScrollState(0);
            scheduleCacheDisable();
            this.scroller.abortAnimation();
        }

        void scheduleVelocityCheck() {
            postDelayed(this.velocityCheck, 40L);
        }

        /**
         * Same frame loop as RowFlingRunnable.run on the x axis, with the same mode checks, edge
         * handling and reposting.
         */
        @Override
        public void run() {
            switch(touchMode) {
                case 3:
                    // Keep going while the scroller is still moving
                    if(!this.scroller.isFinished()) {
                        break;
                    }
                    return;

                case 4:
                    break;

                default:
                    stop();
                    return;
            }

            if(dataChanged) {
                onLayoutChildren();
            }

            if(rowCount == 0 || getChildCount() == 0) {
                stop();
                return;
            }

            final Scroller scroller = this.scroller;
            final boolean more = scroller.computeScrollOffset();

            final int columnOffset = scroller.getCurrX();

            int offsetDelta = this.startValue - columnOffset;

            final int width = getWidth() - getPaddingLeft() - getPaddingRight();
            if(offsetDelta > 0) {
                // Track the last child
                final View lastChild = getChildAt(getChildCount() - 1);
                final LayoutParams2D lastChildParams = (LayoutParams2D) lastChild.getLayoutParams();
                touchedItemPoint.y = lastChildParams.row;
                touchedItemPoint.x = lastChildParams.childIndex;
                offsetDelta = Math.min(width - 1, offsetDelta);
            } else {
                // Track the first visible item
                touchedItemPoint.y = firstVisiblePoint.y;
                touchedItemPoint.x = firstVisiblePoint.x;
                offsetDelta = Math.max(-(width - 1), offsetDelta);
            }
            final View touchedChild = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
            final int oldLeft = touchedChild != null ? touchedChild.getLeft() : 0;

            final boolean atHorizontalEdge = scrollItemsBy(offsetDelta, 0, offsetDelta, 0);
            if(atHorizontalEdge && offsetDelta != 0) {
                if(touchedChild != null) {
                    // Update the scroll for overshoot
                    final int overscroll = -(offsetDelta - (touchedChild.getLeft() - oldLeft));
                    overScrollBy(overscroll, 0, getScrollX(), 0, 0, 0, 0, 0, false);
                }
                if(more) {
                    finishFling(offsetDelta);
                }
            } else if(more) {
                if(atHorizontalEdge) {
                    invalidate();
                }
                startValue = columnOffset;
                post(this);
            } else {
                stop();
            }
        }
    }

    /**
     * Called on ACTION_UP of a fast drag whose dominant axis is at an edge with the edge child
     * exactly on the content edge.
     */
    public interface OverscrollListener {
        void onOverscrollLeft();

        void onOverscrollRight();

        void onOverscrollTop();

        void onOverscrollBottom();
    }

    /**
     * Receives position reports from dispatchItemSelected and state changes from setScrollState: 1
     * dragging, 2 flinging or smooth scrolling, 0 idle.
     */
    public interface ScrollListener {
        /**
         * Callback method to be invoked when the list has been scrolled.
         *
         * @param view             The view whose scroll state is being reported
         * @param firstVisibleRow  the row index of the first visible cell
         * @param firstRowTop      the vertical offset of the first child relative to the top of the view
         *                         (may be negative)
         * @param firstVisibleItem the column index of the first visible cell
         * @param screenTimeLeft   the time of the left edge of the screen
         * @param visibleCount     the number of visible cells
         * @param totalCount       the number of rows
         */
        void onScroll(final AbsListView view,
                      final int firstVisibleRow,
                      final int firstRowTop,
                      final int firstVisibleItem,
                      final long screenTimeLeft,
                      final int visibleCount, final int totalCount);

        /**
         * Callback method to be invoked when the scroll state changes.
         *
         * @param view        the view whose scroll state is being reported
         * @param scrollState the current scroll state
         */
        void onScrollStateChanged(final AbsListView view, final int scrollState);
    }

    /**
     * Steps the columns toward a target over several frames, reposting itself while
     * firstVisiblePoint has not moved since the last step. Its distances go to smoothScrollBy,
     * which starts the column fling runnable. mode selects the strategy and startPosition,
     * endPosition, targetOffset and speed are its parameters; mode 0 does nothing.
     */
    protected class ColumnScroller implements Runnable {

        private final int fadingEdgeLength =
                ViewConfiguration.get(getContext()).getScaledFadingEdgeLength();
        private int mode;
        private int startPosition;
        private int endPosition;
        private int targetOffset;
        private int speed;
        private int lastPosition;

        void stop() {
            removeCallbacks(this);
        }

        @Override
        public void run() {
            final int viewWidth = getWidth();
            final int position = firstVisiblePoint.x;

            switch(mode) {
                // Brings the first child's left edge to the padding, plus the fading edge when
                // past column 0, and repeats while the first visible column is still past
                // startPosition.
                case 1: {
                    if(position == lastPosition) {
                        // Not in a sync state.
                        post(this);
                    } else {
                        final View firstPositionView = getChildAt(0);
                        if(firstPositionView != null) {
                            final int firstViewLeft = firstPositionView.getLeft();
                            final int extraScroll = position > 0 ? Math.max(
                                    fadingEdgeLength, paddingRect.left) : paddingRect.left;

                            smoothScrollBy(
                                    firstViewLeft - extraScroll, speed,
                                    true);
                            lastPosition = position;
                            if(position > startPosition) {
                                post(this);
                            }
                        }
                    }
                    break;
                }
                // Brings the last visible column fully in view with a margin, repeating while it
                // is before startPosition.
                case 2: {

                    final int lastVisibleColumn =
                            getLastColumnInRow(firstVisiblePoint.y);
                    final View lastView =
                            getViewAt(firstVisiblePoint.y, lastVisibleColumn);

                    if(lastView != null) {
                        if(lastVisibleColumn == this.lastPosition) {
                            // Not in a sync state.
                            post(this);
                        } else {

                            final int lastViewWidth = lastView.getWidth();
                            final int lastViewLeft = lastView.getLeft();
                            final int lastViewLeftOffset = viewWidth - lastViewLeft;
                            final int extraScroll =
                                    lastVisibleColumn < adapter
                                            .getColumnCount(firstVisiblePoint.y) - 1
                                            ? Math
                                            .max(paddingRect.right, fadingEdgeLength)
                                            : paddingRect.right;

                            final int scrollBy =
                                    lastViewWidth - lastViewLeftOffset + extraScroll;

                            smoothScrollBy(scrollBy, speed, true);
                            this.lastPosition = lastVisibleColumn;

                            if(lastVisibleColumn < startPosition) {
                                post(this);
                            }
                        }
                    }

                    break;
                }
                // Uses the row's first visible column minus one as a child index. While past
                // endPosition it scrolls that child's offset backwards and repeats; otherwise it
                // only closes the gap between that child's right edge and the margin.
                case 3: {
                    final int firstColumn = getFirstColumnInRow(firstVisiblePoint.y) - 1;
                    if(firstColumn >= 0) {
                        final int newPosition = position + firstColumn;
                        if(newPosition == lastPosition) {
                            // Not in a sync state.
                            post(this);
                        } else {
                            final View firstView = getChildAt(firstColumn);
                            final int firstViewWidth = firstView.getWidth();
                            final int firstViewLeft = firstView.getLeft();
                            final int firstViewLeftOffset = viewWidth - firstViewLeft;
                            final int extraScroll =
                                    Math.max(paddingRect.left, fadingEdgeLength);

                            lastPosition = newPosition;
                            if(newPosition > endPosition) {
                                smoothScrollBy(-(firstViewLeftOffset - extraScroll), speed, true);
                                post(this);
                            } else {
                                final int edge = viewWidth - extraScroll;
                                final int firstViewRight = firstViewLeft + firstViewWidth;
                                if(edge > firstViewRight) {
                                    smoothScrollBy(-(edge - firstViewRight), speed, true);
                                }
                            }
                        }
                    }
                    break;
                }

                // Advances one column per step while more than one column is visible and one more
                // exists, stopping at endPosition with the next child aligned to the margin.
                case 4: {
                    int lastVisibleColumn =
                            getLastColumnInRow(firstVisiblePoint.y);
                    if(position != endPosition && lastVisibleColumn - position + 1 > 1) {
                        lastVisibleColumn++;
                        if(lastVisibleColumn < adapter.getColumnCount(firstVisiblePoint.y)) {
                            final int newPosition = position + 1;
                            if(newPosition == this.lastPosition) {
                                // Not in a sync state.
                                post(this);
                            } else {
                                final View positionView = getChildAt(1);
                                final int width = positionView.getWidth();
                                final int viewLeft = positionView.getLeft();
                                final int extraScroll =
                                        Math.max(paddingRect.right, fadingEdgeLength);
                                if(newPosition < endPosition) {
                                    smoothScrollBy(Math.max(0, viewLeft + width - extraScroll), speed, true);
                                    this.lastPosition = newPosition;
                                    post(this);

                                } else if(viewLeft > extraScroll) {
                                    smoothScrollBy(viewLeft - extraScroll, speed, true);
                                }
                            }
                        }
                    }

                    break;
                }

                // Scrolls toward column startPosition in screen-width steps scaled by distance.
                // Example: 6 columns away with 4 visible gives a ratio capped at 1, a full width;
                // once visible, its child is aligned to targetOffset with a duration proportional
                // to the distance.
                case 5: {
                    if(lastPosition == position) {
                        // Not in a sync state.
                        post(this);
                    } else {
                        lastPosition = position;

                        final int target = startPosition;
                        final int lastVisibleColumn =
                                getLastColumnInRow(firstVisiblePoint.y);
                        int distance = 0;
                        if(target < position) {
                            distance = position - target + 1;
                        } else if(target > lastVisibleColumn) {
                            distance = target - lastVisibleColumn;
                        }

                        final float ratio = Math.min(Math.abs((float) distance
                                                              / (lastVisibleColumn - position + 1)), 1.0f);

                        if(target < position) {
                            smoothScrollBy((int) (-getWidth() * ratio), (int) (ratio * speed), true);
                            post(this);
                        } else if(target > lastVisibleColumn) {
                            smoothScrollBy((int) (getWidth() * ratio), (int) (ratio * speed), true);
                            post(this);
                        } else {
                            // On synchronized scroll we adjust to the pixel.
                            final int scrollBy = getChildAt(target - position).getLeft() - targetOffset;
                            smoothScrollBy(scrollBy, (int) (speed * ((float) Math.abs(scrollBy) / getWidth())),
                                           true);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Smoothly scroll by distance pixels over duration milliseconds.
         *
         * @param distance Distance to scroll in pixels.
         * @param duration Duration of the scroll animation in milliseconds.
         */
        void smoothScrollBy(final int distance, final int duration, final boolean easeOut) {
            if(columnFlingRunnable == null) {
                columnFlingRunnable = new ColumnFlingRunnable();
            }
            final int firstColumn = firstVisiblePoint.x;
            final int lastColumn = getLastColumnInRow(firstVisiblePoint.y);

            final int paddingLeft = getPaddingLeft();
            final int paddingRight = getWidth() - paddingRect.right;

            // Are we already done scrolling?
            if(distance == 0 || adapter.getColumnCount(firstVisiblePoint.y) == 0 || getChildCount() == 0
               || (firstColumn == 0 && getChildAt(0).getLeft() == paddingLeft && distance < 0)
               || (lastColumn == adapter.getColumnCount(firstVisiblePoint.y) - 1
                   && getViewAt(firstVisiblePoint.y, lastColumn).getRight() == paddingRight && distance > 0)) {
                columnFlingRunnable.stop();
                if(columnScroller != null) {
                    columnScroller.stop();
                }
            } else {
                setScrollState(2);
                columnFlingRunnable.startScroll(distance, duration, easeOut);
            }
        }
    }

    /**
     * Vertical counterpart of ColumnScroller, reposting itself while the visible rows have not
     * changed since the last step and sending each distance to the row fling runnable. mode
     * chooses the strategy; mode 0 does nothing.
     */
    protected class RowScroller implements Runnable {

        private final int fadingEdgeLength =
                ViewConfiguration.get(getContext()).getScaledFadingEdgeLength();
        private int mode;
        private int startPosition;
        private int endPosition;
        private int targetOffset;
        private int speed;
        private int lastPosition;

        void stop() {
            removeCallbacks(this);
        }

        @Override
        public void run() {
            final int viewHeight = getHeight();
            final int position = firstVisiblePoint.y;

            switch(mode) {
                // Scrolls until the last visible row is fully shown with a margin (the fading edge
                // unless it is the data's last row), repeating while it is before startPosition.
                case 1: {

                    final int lastVisibleRow = getLastVisibleRow();
                    final int childCount = getChildCount();

                    if(childCount > 0) {
                        if(lastVisibleRow == this.lastPosition) {
                            // Not in a sync state.
                            post(this);
                        } else {
                            final View lastView =
                                    getChildAt(childCount - 1);

                            final int lastViewHeight = lastView.getHeight();
                            final int lastViewTop = lastView.getTop();
                            final int lastViewTopOffset = viewHeight - lastViewTop;
                            final int extraScroll =
                                    lastVisibleRow < rowCount - 1 ? Math
                                            .max(paddingRect.bottom, fadingEdgeLength)
                                            : paddingRect.bottom;

                            final int scrollBy =
                                    lastViewHeight - lastViewTopOffset + extraScroll;

                            smoothScrollBy(scrollBy, speed, true);
                            this.lastPosition = lastVisibleRow;

                            if(lastVisibleRow < startPosition) {
                                post(this);
                            }
                        }
                    }

                    break;
                }
                // Aligns the first child's top to the padding, plus the fading edge past row 0,
                // repeating while the first visible row is past startPosition.
                case 2: {
                    if(position == lastPosition) {
                        // Not in a sync state.
                        post(this);
                    } else {
                        final View firstPositionView = getChildAt(0);
                        if(firstPositionView != null) {
                            final int firstViewTop = firstPositionView.getTop();
                            final int extraScroll =
                                    position > 0 ? Math.max(fadingEdgeLength, paddingRect.top)
                                            : paddingRect.top;

                            smoothScrollBy(
                                    firstViewTop - extraScroll, speed,
                                    true);
                            lastPosition = position;
                            if(position > startPosition) {
                                post(this);
                            }
                        }
                    }
                    break;
                }

                // Steps down one row at a time while more than one row is visible and rows remain
                // below, ending with the next child aligned to the margin at endPosition.
                case 3: {
                    final int lastVisibleRow =
                            getLastVisibleRow();
                    if(position != endPosition && lastVisibleRow - position + 1 >
                            1 && getLastVisibleRow() + 1 < rowCount) {
                        final int newPosition = position + 1;
                        if(newPosition == this.lastPosition) {
                            // Not in a sync state.
                            post(this);
                        } else {
                            final View positionView = getChildAt(1);
                            final int height = positionView.getHeight();
                            final int viewTop = positionView.getTop();
                            final int extraScroll =
                                    Math.max(paddingRect.bottom, fadingEdgeLength);
                            if(newPosition < endPosition) {
                                smoothScrollBy(Math.max(0, viewTop + height - extraScroll), speed, true);
                                this.lastPosition = newPosition;
                                post(this);

                            } else if(viewTop > extraScroll) {
                                smoothScrollBy(viewTop - extraScroll, speed, true);
                            }
                        }
                    }

                    break;
                }

                // Scrolls content down one screen of rows at a time while the last visible row is
                // past endPosition, and then closes any gap below the last child.
                case 4: {
                    final int lastVisibleRow = getLastVisibleRow();
                    final int childCount = getChildCount();
                    if(childCount > 0) {
                        if(lastVisibleRow == this.lastPosition) {
                            // Not in a sync state.
                            post(this);
                        } else {
                            final View lastView =
                                    getChildAt(childCount - 1);
                            final int lastViewHeight = lastView.getHeight();
                            final int lastViewTop = lastView.getTop();
                            final int lastViewTopOffset = viewHeight - lastViewTop;
                            final int extraScroll =
                                    Math.max(paddingRect.top, fadingEdgeLength);

                            this.lastPosition = lastVisibleRow;
                            if(lastVisibleRow > endPosition) {
                                smoothScrollBy(-(lastViewTopOffset - extraScroll), speed, true);
                                post(this);

                            } else {
                                final int edge = viewHeight - extraScroll;
                                final int lastViewBottom = lastViewTop + lastViewHeight;
                                if(edge > lastViewBottom) {
                                    smoothScrollBy(-(edge - lastViewBottom), speed, true);
                                }
                            }
                        }
                    }

                    break;
                }
                // Once the target row is visible, aligns its first column's top to targetOffset.
                // Otherwise it scrolls toward it by a fraction capped at half the height; when
                // circular it picks the shorter way round. Example: 10 rows, middle 2, target 8
                // gives 4 rows up against 6 down, so it scrolls up; 4 visible rows give 4/8 = 0.5.
                case 5: {
                    if(lastPosition == position) {
                        // Not in a sync state.
                        post(this);
                    } else {
                        lastPosition = position;
                        final int lastVisibleRow =
                                getLastVisibleRow();
                        final int target = startPosition;
                        if(isRowInRange(target, position, lastVisibleRow)) {
                            // On synchronized scroll we adjust to the pixel.
                            final View targetView = getViewAt(target, getFirstColumnInRow(target));
                            final int scrollBy = targetView.getTop() - targetOffset;
                            smoothScrollBy(scrollBy, (int) (speed * ((float) Math.abs(scrollBy) / getHeight())),
                                           true);
                        } else {
                            boolean down = false;
                            int distance;
                            if(circular) {
                                final int middleRow = getMiddleRow(position, lastVisibleRow);
                                distance = (middleRow - target + rowCount) % rowCount;
                                final int downDistance =
                                        (target - middleRow + rowCount) % rowCount;
                                if(distance >= downDistance) {
                                    down = true;
                                    distance = downDistance;
                                }
                            } else if(target < position) {
                                distance = position - target;
                            } else {
                                distance = target - lastVisibleRow;
                                down = true;
                            }
                            final float ratio = Math.min(Math.abs((float) distance
                                                                  / (countRowsBetween(position, lastVisibleRow) * 2)),
                                                         0.5f);
                            final int duration = (int) (speed * ratio);
                            final int scrollDistance = (int) (ratio * getHeight());
                            smoothScrollBy(down ? scrollDistance : -scrollDistance, duration, true);
                            post(this);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }

        /**
         * Smoothly scroll by distance pixels over duration milliseconds.
         *
         * @param distance Distance to scroll in pixels.
         * @param duration Duration of the scroll animation in milliseconds.
         */
        void smoothScrollBy(final int distance, final int duration, final boolean easeOut) {
            final RowFlingRunnable flingRunnable = getOrCreateRowFlingRunnable();

            final int firstPosition = firstVisiblePoint.y;
            final int childCount = getChildCount();
            final int lastVisibleRow =
                    getLastVisibleRow();
            final int paddingTop = getPaddingTop();
            final int paddingBottom = getHeight() - getPaddingBottom();

            if(!circular) {

                // Are we already done scrolling?
                final boolean atEdge;

                if(distance == 0 || rowCount == 0 || childCount == 0 || (
                        firstPosition == 0 && getChildAt(0).getTop() == paddingTop && distance < 0)) {
                    atEdge = true;
                } else {
                    atEdge = (lastVisibleRow == rowCount - 1 &&
                            getChildAt(childCount - 1).getBottom() == paddingBottom &&
                            distance > 0);
                }

                if(atEdge) {
                    flingRunnable.stop();
                    if(rowScroller != null) {
                        rowScroller.stop();
                    }
                    return;
                }
            }

            setScrollState(2);

            flingRunnable.startScroll(distance, duration, easeOut);
        }
    }

    /**
     * Runs after the long-press timeout started by keyPressed. It acts only if the list is still
     * pressed with a selection; changed data just clears the press, and a long click in the same
     * window that is handled clears it too.
     */
    private class LongPressCheck extends WindowAttachTracker implements Runnable {
        @Override
        public void run() {
            if(isPressed() && selectedPoint.x >= 0 && selectedPoint.y >= 0) {
                final View v = getViewAt(selectedPoint.y, selectedPoint.x);

                if(!dataChanged) {
                    final boolean handled;
                    if(isAttachedToSameWindow()) {
                        handled = performItemLongClick(
                                v, selectedPoint.y, selectedPoint.x, selectedIdValue);
                    } else {
                        handled = false;
                    }
                    if(handled) {
                        setPressed(false);
                        if(v != null) {
                            v.setPressed(false);
                        }
                    }
                } else {
                    setPressed(false);
                    if(v != null) {
                        v.setPressed(false);
                    }
                }
            }
        }
    }

    /**
     * Runs after the long-press timeout started by TapRunnable. A handled long click ends the
     * gesture and clears both presses. Otherwise mode becomes 2, so the coming ACTION_UP clicks at
     * once; a detach, lost window focus or changed data counts as not handled.
     */
    private class ItemLongPressCheck extends WindowAttachTracker implements Runnable {
        @Override
        public void run() {
            final Point point = touchedItemPoint;
            final View touchedChild = getViewAt(point.y, point.x);
            if(touchedChild != null) {
                final Point touchedPoint = touchedItemPoint;
                final long id = adapter.getItemId(touchedPoint.y, touchedPoint.x);
                final boolean handled;
                if(!isAttachedToSameWindow() || dataChanged) {
                    handled = false;
                } else {
                    handled = performItemLongClick(
                            touchedChild, touchedPoint.y, touchedPoint.x, id);
                }
                if(handled) {
                    touchMode = -1;
                    setPressed(false);
                    touchedChild.setPressed(false);
                } else {
                    touchMode = 2;
                }
            }
        }
    }

    /**
     * Performs the click on the pressed item, provided the view is still attached to the
     * same window.
     */
    private class PerformItemClick extends WindowAttachTracker implements Runnable {
        /**
         * Written on every click-path ACTION_UP and copied to a local before use.
         */
        final Point pressedPoint = new Point();

        @Override
        public void run() {
            if(dataChanged) {
                return;
            }
            final Adapter2D adapter = AbsListView.this.adapter;
            final Point point = new Point();
            PointUtils.copyPoint(point, this.pressedPoint);

            // The click needs an adapter, an enabled item, the same window with focus and a
            // current view; the id comes from the adapter at click time.
            if(adapter != null && isPointEnabled(point) && isAttachedToSameWindow()) {
                final View view = getViewAt(point.y, point.x);
                if(view != null) {
                    performItemClick(view, point.y, point.x, adapter.getItemId(point.y, point.x));
                }
            }
        }
    }

    /**
     * A base class for Runnables that will check that their view is still attached to
     * the original window as when the Runnable was created.
     */
    private class WindowAttachTracker {
        /**
         * getWindowAttachCount grows on each attach, so a different count means the view was
         * detached and attached again since it was remembered.
         */
        private int attachCount;

        public void rememberWindowAttachCount() {
            this.attachCount = getWindowAttachCount();
        }

        /**
         * Window focus is also required, so losing focus cancels a pending click or long press.
         */
        public boolean isAttachedToSameWindow() {
            return hasWindowFocus() && getWindowAttachCount() == attachCount;
        }
    }

    /**
     * Runs after the tap timeout. Still in mode 0, it moves to 1 and, for a child without
     * focusable content, presses it and the list and moves the selector. It then either schedules
     * ItemLongPressCheck or, when not long-clickable, moves to mode 2; changed data skips the
     * press and goes straight to 2.
     */
    private final class TapRunnable implements Runnable {
        @Override
        public void run() {

            if(touchMode == 0) {
                touchMode = 1;
                final Point point = touchedItemPoint;
                final View child = getViewAt(point.y, point.x);
                if(child != null && !child.hasFocusable()) {
                    layoutMode = 0;

                    if(!dataChanged) {
                        child.setPressed(true);
                        setPressed(true);
                        onLayoutChildren();

                        updateSelectedItem(touchedItemPoint.y, touchedItemPoint.x, child);
                        refreshDrawableState();

                        final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
                        final boolean longClickable = isLongClickable();

                        if(selector != null) {
                            final Drawable d = selector.getCurrent();
                            if(d instanceof TransitionDrawable) {
                                if(longClickable) {
                                    ((TransitionDrawable) d).startTransition(longPressTimeout);
                                } else {
                                    ((TransitionDrawable) d).resetTransition();
                                }
                            }
                        }

                        if(longClickable) {
                            if(itemLongPressCheck == null) {
                                itemLongPressCheck = new ItemLongPressCheck();
                            }
                            itemLongPressCheck.rememberWindowAttachCount();
                            postDelayed(itemLongPressCheck, longPressTimeout);
                        } else {
                            touchMode = 2;
                        }
                    } else {
                        touchMode = 2;
                    }
                }
            }

        }
    }

    /**
     * Saves the selected or first visible item with its offsets and the view size. The Parcel
     * constructor reads fields in exactly the order writeToParcel writes them: selectedId,
     * firstId, viewTop, viewLeft, row, column, width, height.
     */
    private static class SavedState extends View.BaseSavedState {
        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public SavedState createFromParcel(final Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(final int size) {
                return new SavedState[size];
            }
        };
        public long screenTimeLeft;
        public final Point position = new Point();
        public long selectedId;
        public long firstId;
        public int viewTop;
        public int viewLeft;
        public int width;
        public int height;

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(final Parcel in) {
            super(in);
            this.selectedId = in.readLong();
            this.firstId = in.readLong();
            this.viewTop = in.readInt();
            this.viewLeft = in.readInt();
            this.position.y = in.readInt();
            this.position.x = in.readInt();
            this.width = in.readInt();
            this.height = in.readInt();
        }

        /**
         * Constructor called from {@link AbsListView#onSaveInstanceState()}
         */
        SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeLong(this.selectedId);
            out.writeLong(this.firstId);
            out.writeInt(this.viewTop);
            out.writeInt(this.viewLeft);
            out.writeInt(this.position.y);
            out.writeInt(this.position.x);
            out.writeInt(this.width);
            out.writeInt(this.height);
        }

        @Override
        public String toString() {
            return "AbsListView.SavedState{"
                           + Integer.toHexString(System.identityHashCode(this))
                           + " selectedId=" + this.selectedId
                           + " firstId=" + this.firstId
                           + " viewTop=" + this.viewTop
                           + " viewLeft=" + this.viewLeft
                           + " row=" + this.position.y
                           + " column=" + this.position.x
                           + " width=" + this.width
                           + " height=" + this.height + "}";
        }
    }

    /**
     * Implemented by item views that want the selector drawn over bounds other than their own;
     * updateSelectedItem passes the rectangle to adjust in place.
     */
    public interface ChildBoundsAdjuster {
        void adjustBounds(final Rect bounds);
    }

}
