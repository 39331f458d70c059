/*
 * Lays out a scrollable grid of adapter rows. Within each row, items sit side by side at
 * horizontal pixel offsets that timeToOffset derives from their adapter ids, bounded by the
 * adapter's start and end times. onLayoutChildren hands the existing children to the recycler and
 * then, according to layoutMode, calls a fill routine that places one cell and grows outwards with
 * fillColumnsRight, fillColumnsLeft, fillRowsBackFromTime and fillRowsFromTime, all of which
 * create views through obtainChild and setupChild. Scrolling goes through scrollListBy, which
 * forwards the delta to puppet views, detaches and offsets children, and refills vertically
 * through setEmptyViewVisible and horizontally through fillHorizontally. Arrow keys reach
 * moveSelection, which combines getNextFocusPoint, getScrollDelta and findFocusTarget; the methods
 * share the inherited selectedPoint, firstVisiblePoint, anchorItemId and horizontalOffset, with
 * Point.x a column index and Point.y a row index.
 */
package com.welvelia.android.list2d.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import com.welvelia.android.list2d.adapter.Adapter2D;

/**
 * The fill routines insert children so that they run row by row from top to bottom and, within a
 * row, from left to right. getPointForY, fillHorizontally and scrollListBy rely on that order when
 * they read the first and last children as the top-left and bottom-right cells.
 */
public class AdapterView2D extends AbsListView {

    // Log ref
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AdapterView2D.class);

    /**
     * When true, onLayoutChildren and moveSelection give real focus to the selected child and
     * moveSelection consults findFocusTarget. When false, the selection is shown only through the
     * selector and setSelected.
     */
    protected boolean itemsCanFocus = false;
    /**
     * When false, adjustPoint scans along the row for an enabled column. When true, adjustPoint
     * only checks that the point is a valid position. setAdapter sets it from the adapter and
     * resets it to true when the adapter is removed.
     */
    private boolean allItemsSelectable = true;
    /**
     * Scratch rectangle reused by findFocusTarget, getOffscreenDistance, getScrollAmount and
     * onFocusChanged. Each call overwrites it, so its contents are meaningful only inside the
     * method that just filled it.
     */
    private final Rect tempRect = new Rect();

    /**
     * Single reused result object: findFocusTarget returns this instance, so a returned target is
     * overwritten by the next search.
     */
    private final FocusTarget focusTarget = new FocusTarget();
    /**
     * Reused by buildAnchor, which fills in and returns this same instance instead of allocating
     * one per layout.
     */
    protected final LayoutAnchor anchor = new LayoutAnchor();

    public AdapterView2D(Context context) {
        super(context);
    }

    public AdapterView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView2D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public Adapter2D getAdapter() {
        return adapter;
    }


    /**
     * Switches adapters. It detaches the old observer, clears recycled views and the remembered
     * previous selection, and then derives the row count, empty-view state, observer, view type
     * count and initial selection from the new adapter before requesting a layout.
     */
    @Override
    public void setAdapter(Adapter2D adapter) {
        // The old adapter must stop notifying this view before the reference is replaced, or its
        // later changes would still reach the shared observer.
        if (this.adapter != null && helper != null) {
            this.adapter.unregisterDataSetObserver(helper);
        }

        // Runs while the old adapter is still installed, before any selection state is reset.
        sendSelectionEvent();

        // Scrap views were built by the previous adapter, so they are dropped rather than offered
        // to the new one.
        viewRecycler.clear();

        this.adapter = adapter;

        // Forgets the previous selection so that the first selection made under the new adapter is
        // not compared against a point or id from the old data.
        PointUtils.invalidate(lastSelectedPoint);
        lastSelectedId = Long.MIN_VALUE;

        super.setAdapter(adapter);

        if (this.adapter != null) {
            allItemsSelectable = this.adapter.hasMoreRows();

            // The old count is kept in previousRowCount before rowCount takes the new adapter's
            // value; onLayoutChildren later checks rowCount against the adapter.
            previousRowCount = rowCount;
            rowCount = this.adapter.getRowCount();
            updateEmptyViewState();

            helper = new AdapterView2D2.AdapterDataObserver();
            this.adapter.registerDataSetObserver(helper);

            // The recycler must know how many view types exist before obtainView asks it for scrap
            // during the next layout.
            viewRecycler.setViewTypeCount(this.adapter.getViewTypeCount());

            // Starts the initial selection at row 0, column 0 and lets adjustPoint move forward to
            // the first enabled column. In touch mode, or when the cell is not a valid position,
            // adjustPoint returns an invalid point and that point is applied instead.
            Point in = new Point();
            in.x = 0;
            in.y = 0;
            Point out = adjustPoint(in, true);
            setSelectedPosition(out.y, out.x);
            setSelectedItem(out.y, out.x);

            // With zero rows onLayoutChildren returns before its own checkSelectionChanged call,
            // so the selection change is reported here.
            if (rowCount == 0) {
                checkSelectionChanged();
            }
        } else {
            // Without an adapter every item counts as selectable again, and the selection state is
            // rechecked so listeners see the cleared selection.
            allItemsSelectable = true;
            updateEmptyViewState();
            checkSelectionChanged();
        }

        // The children are rebuilt against the new adapter by the onLayoutChildren pass this
        // request triggers.
        requestLayout();
    }

    /**
     * Chooses the cell and pixel position from which the default layout mode rebuilds. It prefers
     * the selected cell, then the first visible cell (positioned by child 0), and otherwise row 0,
     * column 0 at the given padding coordinates. hasView becomes false only when the selected cell
     * is valid but has no child on screen; onLayoutChildren then centres selectedPoint instead of
     * using this anchor.
     */
    protected LayoutAnchor buildAnchor(int anchorTop, int anchorLeft) {
        LayoutAnchor anchor = this.anchor;

        View child = null;

        anchor.hasView = true;

        if (isValidPosition(selectedPoint)) {
            child = getViewAt(selectedPoint.y, selectedPoint.x);
            if (child == null) {
                anchor.hasView = false;
            }
            PointUtils.copyPoint(anchor.position, selectedPoint);
        } else if (isValidPosition(firstVisiblePoint)) {
            // firstVisiblePoint tracks child 0, so the first child's bounds give the anchor's
            // pixel position.
            child = getChildAt(0);
            PointUtils.copyPoint(anchor.position, firstVisiblePoint);
        } else {
            anchor.position.x = 0;
            anchor.position.y = 0;
        }

        // Uses the live child's current edges when one exists, so the rebuilt layout keeps the
        // scroll position. Otherwise it falls back to the caller's padding coordinates.
        if (child != null) {
            anchor.left = child.getLeft();
            anchor.top = child.getTop();
        } else {
            anchor.left = anchorLeft;
            anchor.top = anchorTop;
        }

        return anchor;
    }

    @Override
    protected void onLayoutChildren() {
        // Suppress nested layout passes
        boolean blockLayoutRequests = this.accessibilityPending;
        if (!blockLayoutRequests) {
            this.accessibilityPending = true;
        } else {
            return;
        }

        try {
            super.onLayoutChildren();
            invalidate();

            // With no adapter there is nothing to place. The early return also skips the
            // updateScrollBars call at the end of the method.
            if (adapter == null) {
                sendSelectionEvent();
                dispatchItemSelected();
                return;
            }


            // Counted before the children are detached; the default mode uses zero to tell a first
            // layout from a relayout of existing children.
            int childCount = getChildCount();

            // Compute anchors
            View positionView = null;
            LayoutAnchor layoutAnchor = null;
            // Captures what each mode needs from the current children before they are detached.
            // Modes 2 and 6 look up the view at the selected item, the default mode builds a
            // LayoutAnchor, and modes 1, 3, 4 and 5 need nothing.
            switch(layoutMode) {
                case 1:
                case 3:
                case 4:
                case 5:
                    break;

                case 2:
                    positionView = getViewAt(selectedItemPoint.y, selectedItemPoint.x);
                    break;

                case 6:
                    // Prefers selectedItemPoint when both of its coordinates are non-negative and
                    // otherwise falls back to selectedPoint.
                    if (selectedItemPoint.x >= 0 && selectedItemPoint.y >= 0) {
                        positionView = getViewAt(selectedItemPoint.y, selectedItemPoint.x);
                    } else {
                        positionView = getViewAt(selectedPoint.y, selectedPoint.x);
                    }
                    break;

                default:
                    layoutAnchor = buildAnchor(cachedContentRect.top, cachedContentRect.left);
                    break;
            }

            // Captured before handleDataChanged runs. It then decides below whether every child
            // goes to scrap and whether focus is remembered. dataChanged itself stays set until
            // the end of this pass, so obtainChild skips its positional scrap lookup throughout.
            boolean shouldRecenterMode = dataChanged;
            if (shouldRecenterMode) {
                handleDataChanged();
            }

            if (adapter.getRowCount() == 0) {
                sendSelectionEvent();
                dispatchItemSelected();
                return;
            }

            // rowCount is the count recorded through the data observer. A different live count
            // means the adapter changed without notifying, and continuing would lay out rows that
            // rowCount does not cover.
            if (rowCount != adapter.getRowCount()) {
                throw new IllegalStateException("The content of the adapter has changed but "
                        + "ListView did not receive a notification. Make sure the content of "
                        + "your adapter is not modified from a background thread, but only from "
                        + "the UI thread. [in ListView(" + getId() + ", " + getClass()
                        + ") with Adapter(" + adapter.getClass() + ")]");
            }

            // Applies selectedItemPoint as the selected position before filling, because the fill
            // routines decide which child is selected by comparing each cell with selectedPoint.
            setSelectedPosition(selectedItemPoint.y, selectedItemPoint.x);

            View selected = null;


            ViewRecycler viewRecycler = this.viewRecycler;
            View focusLayoutRestoreView = null;

            // Hand the current views to the recycler
            int currentChildCount = getChildCount();
            // After a data change, every current child becomes scrap; otherwise the recycler is
            // only told how many children there are.
            if (shouldRecenterMode) {
                for (int i = 0; i < currentChildCount; i++) {
                    viewRecycler.addScrap(getChildAt(i));
                }
            } else {
                viewRecycler.reserveScrap(currentChildCount);
            }


            View focusLayoutRestoreDirectChild = null;
            View focusedChild = getFocusedChild();
            // When a child holds focus, the deepest focused view and its direct child are
            // remembered so that focus can return to the same view after re-attachment. This is
            // skipped after a data change. The list itself requests focus so focus stays inside it
            // while its children are detached.
            if (focusedChild != null) {
                // The view has focus, so we'll temporarily detach it
                if (!shouldRecenterMode) {
                    focusLayoutRestoreView = findFocus();
                    if (focusLayoutRestoreView != null) {
                        // Marks the detach as temporary for the focused view; the matching
                        // onFinishTemporaryDetach runs after the children are rebuilt.
                        focusLayoutRestoreView.onStartTemporaryDetach();
                    }
                    focusLayoutRestoreDirectChild = focusedChild;
                }
                requestFocus();
            }

            // Every child is detached here; setupChild re-attaches reused views with
            // attachViewToParent and adds new ones with addViewInLayout.
            detachAllViewsFromParent();

            viewRecycler.commitScrap();

            // Vertical bounds of the content area in this view's coordinates. For example, a
            // height of 500 with padding 10 at the top and 20 at the bottom gives top 10 and
            // bottom 480.
            final int top = cachedContentRect.top;
            final int bottom = getBottom() - getTop() - cachedContentRect.bottom;
            // Each mode picks a fill routine and returns the child that ended up selected, or
            // null. After each mode that keeps an existing position, isTouchSelecting realigns the
            // puppet views.
            switch(layoutMode) {
                case 1:
                    // Restarts from the top-left cell and fills downwards from the selected row.
                    // initSelector then pulls the first row up to the top padding if it landed
                    // lower.
                    firstVisiblePoint.y = 0;
                    firstVisiblePoint.x = 0;
                    selected = fillFromSelectedRow(top);
                    initSelector();
                    break;

                case 2:
                    // Keeps the selected view at the top it had before the detach. If that view
                    // did not exist, the selected or pending point is centred instead.
                    if (positionView != null) {
                        selected = fillAroundAnchor(positionView.getTop(), top, bottom, cachedContentRect.left);
                    } else {
                        selected = fillFromGlobalPoint(top, bottom, cachedContentRect.left);
                    }
                    isTouchSelecting();
                    break;

                case 3:
                    // Fills upwards from the last row with its bottom at the content bottom.
                    selected = fillRowsBackFromTime(adapter.getRowCount() - 1, bottom, anchorItemId, horizontalOffset);
                    initSelector();
                    break;

                case 4: {
                    // When the clamped selected or pending point is the current selection, it is
                    // centred. Otherwise the clamped point is placed at anchorTop and anchorLeft,
                    // which hasFlag sets when paging.
                    Point selectedPointClamped = getSelectedOrPendingPoint();
                    if (selectedPointClamped.y == selectedPoint.y && selectedPointClamped.x == selectedPoint.x) {
                        selected = fillRowAtPoint(selectedPoint.y, selectedPoint.x, top, bottom, cachedContentRect.left);
                    } else {
                        selected = updatePaddingFlag(selectedPointClamped.y, selectedPointClamped.x, anchorTop, anchorLeft);
                    }
                    isTouchSelecting();
                    break;
                }

                case 5:
                    // Places anchorPoint at the stored anchorTop and anchorLeft coordinates.
                    selected = updatePaddingFlag(anchorPoint.y, anchorPoint.x, anchorTop, anchorLeft);
                    isTouchSelecting();
                    break;

                case 6:
                    // The selected cell had a view before the detach, so the row is rebuilt at
                    // that column. Otherwise the layout falls back to centring the selected or
                    // pending point.
                    if (positionView != null) {
                        selected = fillRowAtColumn(selectedPoint.y, selectedPoint.x);
                    } else {
                        selected = fillFromGlobalPoint(top, bottom, cachedContentRect.left);
                    }
                    isTouchSelecting();
                    break;

                default:
                    // On a first layout, the row after the headers is built at the column covering
                    // the current time. On a relayout, the anchor from buildAnchor is restored
                    // unless the selected cell had no view, in which case the selected cell is
                    // centred.
                    if (childCount == 0) {
                        selected = fillRowAtTime(adapter.getHeaderRowCount(), System.currentTimeMillis());
                    } else {
                        if (!layoutAnchor.hasView && PointUtils.isValid(selectedPoint)) {
                            selected = fillRowAtPoint(selectedPoint.y, selectedPoint.x, top, bottom, cachedContentRect.left);
                        } else {
                            selected = updatePaddingFlag(layoutAnchor.position.y, layoutAnchor.position.x, layoutAnchor.top, layoutAnchor.left);
                        }
                        isTouchSelecting();
                    }
                    break;
            }

            // Clear out old views
            viewRecycler.finishLayout();

            // When items can focus and the list has focus, focus goes to the selected child. The
            // previously focused descendant is preferred when it sits in the same direct child. If
            // the child takes focus, its selected state and the selector are cleared, since focus
            // shows it; if it does not, any remaining focus is cleared and the selector is drawn
            // around it instead.
            if (selected != null) {
                // The current selected item should get focus if items are focusable.
                if (this.itemsCanFocus && hasFocus() && !selected.hasFocus()) {
                    final boolean focusTaken = (selected == focusLayoutRestoreDirectChild
                            && focusLayoutRestoreView != null && focusLayoutRestoreView.requestFocus())
                            || selected.requestFocus();
                    if (!focusTaken) {
                        View focused = getFocusedChild();
                        if (focused != null) {
                            focused.clearFocus();
                        }
                        // The -1, -1 position passes no cell; only the view is given for the
                        // selector update.
                        updateSelectedItem(-1, -1, selected);
                    } else {
                        selected.setSelected(false);
                        selectorRect.setEmpty();
                    }
                } else {
                    updateSelectedItem(-1, -1, selected);
                }

                // Remembers the selected child's top and left edges after this layout.
                viewTopOffset = selected.getTop();
                viewLeftOffset = selected.getLeft();

            } else {

                // If at touch mode, restore pressed selection
                if (touchMode > 0 && touchMode < 3) {
                    // touchMode values 1 and 2 are the ones in which setupChild applies the
                    // pressed state, and the selector follows the touched cell's view if it is
                    // still laid out.
                    final View selectedView = getViewAt(touchedItemPoint.y, touchedItemPoint.x);
                    if (selectedView != null) {
                        updateSelectedItem(touchedItemPoint.y, touchedItemPoint.x, selectedView);
                    }
                } else {
                    viewTopOffset = 0;
                    selectorRect.setEmpty();
                }

                // Even if there is no selected item, a focus can be restored
                if (hasFocus() && focusLayoutRestoreView != null) {
                    focusLayoutRestoreView.requestFocus();
                }
            }

            // Pairs with the earlier onStartTemporaryDetach, but only while the view is still
            // attached to a window.
            if (focusLayoutRestoreView != null && focusLayoutRestoreView.getWindowToken() != null) {
                focusLayoutRestoreView.onFinishTemporaryDetach();
            }

            // Layout is over, compute the state to restore and widget states
            layoutMode = 0;
            dataChanged = false;

            // Posted rather than run, so that they execute after this layout pass has finished and
            // the children exist.
            if (pendingRunnable != null) {
                post(pendingRunnable);
                pendingRunnable = null;
            }

            if (pendingFinishRunnable != null) {
                post(pendingFinishRunnable);
                pendingFinishRunnable = null;
            }

            anchorValid = false;

            // Fire item selected if required
            setSelectedItem(selectedPoint.y, selectedPoint.x);
            // Selection changes are reported only when rows exist; an empty adapter was handled by
            // the early return above.
            if (rowCount > 0) {
                checkSelectionChanged();
            }
            dispatchItemSelected();

        } finally {
            // Runs even when the row-count check throws, so a failed pass does not leave later
            // layouts blocked.
            if (!blockLayoutRequests) {
                this.accessibilityPending = false;
            }
        }


        // Reached only by a full pass; the early returns inside the try block skip it.
        updateScrollBars();
    }

    /**
     * Refills rows after a vertical scroll. With true, rows are appended below the last child
     * starting at its bottom, and initView then closes any gap under the last row. With false,
     * rows are stacked above the first child ending at its top, and enableChildDrawingCache then
     * closes any gap over row 0.
     */
    @Override
    void setEmptyViewVisible(boolean fillHorizontally) {
        int anchorRow = 0;
        int childCount = getChildCount();

        if (fillHorizontally) {
            // case SCROLL_UP:

            // get the vertical start position
            int top = (viewFlags & 0x22) == 34 ? cachedContentRect.top : 0;

            if (childCount > 0) {
                View bottomView = getChildAt(childCount - 1);
                top = bottomView.getBottom();
                LayoutParams2D lp =
                        (LayoutParams2D) bottomView.getLayoutParams();
                // The last child is in the bottom row, so filling resumes at the row after it.
                anchorRow = lp.row + 1;
            }

            fillRowsFromTime(anchorRow, top, anchorItemId, this.horizontalOffset);

            initView();
        } else {
            // case SCROLL_DOWN:

            // Get bottom position
            int bottomMargin = (viewFlags & 0x22) == 34 ? cachedContentRect.bottom : 0;

            int top;
            if (childCount > 0) {
                View topView = getChildAt(0);
                top = topView.getTop();

                LayoutParams2D lp =
                        (LayoutParams2D) topView.getLayoutParams();
                anchorRow = lp.row;
            } else {
                // With no children, the rows are stacked up from the bottom edge minus the bottom
                // margin.
                top = getHeight() - bottomMargin;
            }

            // Targets the row above the first child. With no children this becomes -1, which
            // fillRowsBackFromTime wraps to the last row in circular mode and otherwise treats as
            // nothing to fill.
            anchorRow--;
            fillRowsBackFromTime(anchorRow, top, anchorItemId, this.horizontalOffset);
            enableChildDrawingCache();
        }
    }

    @Override
    void fillHorizontally(boolean left) {

        int childCount = getChildCount();

        if (left) {
            int currentRow = -1;
            for (int index = childCount - 1; index >= 0; index--) {
                View child = getChildAt(index);

                LayoutParams2D lp =
                        (LayoutParams2D) child.getLayoutParams();

                // Walking backwards, the first child met in a row is its rightmost one, so the row
                // is extended from there.
                if (currentRow != lp.row) {
                    fillColumnsRight(lp.row, lp.childIndex + 1, child, index + 1);
                }

                // Overwritten on every step, so it ends holding child 0's cell once the walk
                // reaches index 0.
                firstVisiblePoint.y = lp.row;
                firstVisiblePoint.x = lp.childIndex;

                currentRow = lp.row;
            }
            scheduleCacheDisable();
        } else {
            int currentRow = -1;
            int currentColumn = 0;

            View firstViewOfLine = null;

            for (int index = childCount - 1; index >= 0; index--) {
                View child = getChildAt(index);

                LayoutParams2D lp =
                        (LayoutParams2D) child.getLayoutParams();

                // A row change means the previous row's leftmost child sits at index + 1. New
                // columns are inserted at that index, which places them before it in left-to-right
                // order.
                if (currentRow != lp.row && currentRow != -1 && firstViewOfLine != null) {
                    fillColumnsLeft(currentRow, currentColumn - 1, firstViewOfLine, index + 1);
                }

                // Walking backwards, the last child seen in a row is its leftmost one
                currentColumn = lp.childIndex;
                currentRow = lp.row;
                firstViewOfLine = child;
            }

            // The row containing child 0 is finished after the loop, inserting at index 0.
            if (currentRow != -1) {
                fillColumnsLeft(currentRow, currentColumn - 1, firstViewOfLine, 0);
            }
            if (childCount != 0) {
                View child = getChildAt(0);
                LayoutParams2D lp = (LayoutParams2D) child.getLayoutParams();
                firstVisiblePoint.y = lp.row;
                firstVisiblePoint.x = lp.childIndex;
            }
            updateSelectorState();
        }
    }

    /**
     * Closes a gap below the last adapter row by moving every child down. The move is limited so
     * that row 0, when shown, does not go below the top padding, and rows above are then filled
     * into the freed space. For example, with a height of 500 and no padding, a last-row bottom of
     * 450 gives 50; if row 0 is first with its top at -20, the move is min(50, 20) = 20.
     */
    private void initView() {
        // Close a gap below the last row by pulling the rows down
        int childCount = getChildCount();

        // Circular lists have no last row edge, so no gap is closed.
        if (childCount > 0 && !this.circular) {

            View bottomChild = getChildAt(childCount - 1); // Bottom-most
            if (((LayoutParams2D) bottomChild.getLayoutParams()).row == adapter.getRowCount() - 1) {
                int bottomOffset = bottomChild.getBottom();
                // Find amount we can go down
                int amountToBottom = getBottom() - getTop() - cachedContentRect.bottom - bottomOffset;

                View topChild = getChildAt(0);
                int amountToTop = topChild.getTop();

                // The shift is needed only when content is hidden above, either because earlier
                // rows exist or because row 0's top sits above the padding.
                if (amountToBottom > 0 && (firstVisiblePoint.y > 0 || amountToTop < cachedContentRect.top)) {
                    if (firstVisiblePoint.y == 0) {
                        amountToBottom = Math.min(amountToBottom, cachedContentRect.top - amountToTop);
                    }

                    offsetChildren(0, amountToBottom);

                    if (firstVisiblePoint.y > 0) {
                        fillRowsBackFromTime(firstVisiblePoint.y - 1, topChild.getTop(), anchorItemId, horizontalOffset);
                        initSelector();
                    }
                }
            }
        }
    }

    /**
     * Closes a gap above row 0 by moving every child up, then fills rows below or realigns the
     * top. For example, with top padding 10, a first-child top of 40 gives an offset of 30. If the
     * last row is shown with its bottom at 520 and the limit is 500, the move becomes min(30, 20)
     * = 20.
     */
    private void enableChildDrawingCache() {
        // Close a gap above the first row by pushing the rows up
        int childCount = getChildCount();
        if (firstVisiblePoint.y == 0 && childCount > 0 && !this.circular) {

            int topOffset = getChildAt(0).getTop();
            int anchorTop = cachedContentRect.top;
            int anchorBottom = getBottom() - getTop() - cachedContentRect.bottom;
            int offset = topOffset - anchorTop;

            // Find bottom most|right most item
            View bottomView = getChildAt(childCount - 1);
            int bottomOffset = bottomView.getBottom();
            LayoutParams2D lp =
                    (LayoutParams2D) bottomView.getLayoutParams();
            int lastRow = lp.row;

            if (offset > 0) {
                int count = adapter.getRowCount();
                // The shift applies when rows remain below, or when the last row overflows the
                // bottom limit. When the last row is shown and fits, the else branch only lets
                // initSelector align the top.
                if ((lastRow < count - 1) || (bottomOffset > anchorBottom)) {

                    if (lastRow == count - 1) {
                        // Room to see the last view
                        offset = Math.min(offset, bottomOffset - anchorBottom);
                    }
                    offsetChildren(0, -offset);

                    if (lastRow < count - 1) {
                        fillRowsFromTime(lastRow + 1, bottomView.getBottom(), anchorItemId, horizontalOffset);
                        initSelector();
                    }
                } else if (lastRow == count - 1) {
                    initSelector();
                }
            }
        }
    }

    /**
     * When both getRightDistance of the end time and getLeftDistance of the start time are
     * positive, every child is moved right by the smaller of the two, and columns are then filled
     * on the left of each row.
     */
    private void scheduleCacheDisable() {
        int childCount = getChildCount();

        if (childCount > 0) {
            int rightViewEdge = getRightDistance(adapter.getEndTime());
            int leftViewEdge = getLeftDistance(adapter.getStartTime());
            if (rightViewEdge > 0 && leftViewEdge > 0) {
                offsetChildren(Math.min(rightViewEdge, leftViewEdge), 0);
                fillHorizontally(false);
            }
        }
    }

    /**
     * The counterpart for the leftmost column. When column 0 is first visible and both distances
     * are negative, children move by the smaller value, which is negative and so moves them left,
     * and columns are then filled on the right.
     */
    private void updateSelectorState() {
        int childCount = getChildCount();
        if (firstVisiblePoint.x == 0 && childCount > 0) {
            int leftViewEdge = getLeftDistance(adapter.getStartTime());
            int rightViewEdge = getRightDistance(adapter.getEndTime());

            if (leftViewEdge < 0 && rightViewEdge < 0) {
                offsetChildren(Math.min(leftViewEdge, -rightViewEdge), 0);
                fillHorizontally(true);
            }
        }
    }

    /**
     * Moves children up only: if child 0's top lies below the top padding, everything is pulled up
     * to it, and a first child above the padding is left alone. For example, padding 10 with the
     * top at 35 gives a shift of -25.
     */
    private void initSelector() {
        // Make sure first column is at the top of the view
        int childCount = getChildCount();
        if (childCount > 0) {
            View firstChild = getChildAt(0);
            int firstTop = firstChild.getTop();
            int offset = firstTop - cachedContentRect.top;
            if (offset < 0) {
                offset = 0;
            }
            if (offset != 0) {
                offsetChildren(0, -offset);
            }
        }
    }

    /**
     * Fills downwards from a first visible cell clamped towards the selection. For example, first
     * visible (x 3, y 5), selected (x 1, y 7) and 10 rows give row 5 and column min(3, 1, columns
     * in row 5 - 1). If a coordinate comes out negative, the cell resets to row 0, column 0.
     */
    private View fillFromSelectedRow(int top) {
        firstVisiblePoint.y = Math.min(Math.min(firstVisiblePoint.y, selectedPoint.y), adapter.getRowCount() - 1);

        if (firstVisiblePoint.y >= 0) {
            firstVisiblePoint.x = Math.min(
                    Math.min(firstVisiblePoint.x, selectedPoint.x),
                    adapter.getColumnCount(firstVisiblePoint.y) - 1
            );
        }

        if (firstVisiblePoint.y < 0 || firstVisiblePoint.x < 0) {
            firstVisiblePoint.y = 0;
            firstVisiblePoint.x = 0;
        }

        // When no view exists at that cell, the start is rebuilt from time instead: row 0 at the
        // column covering emptyTime, with the selection and horizontal offset moved there.
        View sel = getViewAt(firstVisiblePoint.y, firstVisiblePoint.x);
        if (sel == null) {
            long emptyTime;
            // When the current time is at or past getEndTime(), row 0 starts at
            // getStartTime(). Otherwise it starts at the current time, but never before
            // getStartTime().
            if (System.currentTimeMillis() >= adapter.getEndTime()) {
                emptyTime = adapter.getStartTime();
            } else {
                emptyTime = Math.max(adapter.getStartTime(), System.currentTimeMillis());
            }
            firstVisiblePoint.y = 0;
            firstVisiblePoint.x = adapter.getColumnIndex(0, emptyTime);

            // The selection moves only if getColumnIndex returned a valid column for row 0.
            if (PointUtils.isValid(firstVisiblePoint)) {
                Point newSelection = adjustPoint(new Point(firstVisiblePoint.x, firstVisiblePoint.y), true);
                setSelectedPosition(newSelection.y, newSelection.x);
            }

            setHorizontalOffset(emptyTime, 0);
        }


        // Filling uses the current anchorItemId and horizontalOffset, which setHorizontalOffset
        // may have just changed.
        return fillRowsFromTime(firstVisiblePoint.y, top, anchorItemId, horizontalOffset);
    }

    /**
     * Builds a layout around one row at a given time. It picks and clamps the row, converts the
     * time into a column, selects that cell, and sets the horizontal offset from the time. It then
     * places the cell, centres it vertically when it fits, and grows columns to both sides and
     * rows above and below.
     */
    private View fillRowAtTime(final int row, long time) {
        int top = cachedContentRect.top;
        int bottom = getBottom() - getTop() - cachedContentRect.bottom;
        int availableSpace = bottom - top;
        // Row -1 in circular mode is turned into a row about half a screen down. For example, a
        // height of 600 and an item height of 100 give 600 / 200 = 3. The result is then clamped
        // into 0..rowCount.
        int rowToSync = row == -1 && circular ? getHeight() / (getItemHeight() * 2) : row;
        int ancestor = Math.max(Math.min(rowToSync, rowCount), 0);

        View sel;

        long emptyTime;
        // Same rule as in fillFromSelectedRow: a time at or past getEndTime() restarts at
        // getStartTime().
        if (time >= adapter.getEndTime()) {
            emptyTime = adapter.getStartTime();
        } else {
            emptyTime = Math.max(adapter.getStartTime(), time);
        }
        int ancestorSelectionPosition = adapter.getColumnIndex(ancestor, emptyTime);
        Point newSelection = adjustPoint(new Point(ancestorSelectionPosition, ancestor), true);
        setSelectedPosition(newSelection.y, newSelection.x);

        setHorizontalOffset(emptyTime, 0);

        // Clamps the column into 0..getColumnCount of the row before the child is requested.
        ancestorSelectionPosition = Math.min(Math.max(0, ancestorSelectionPosition), adapter.getColumnCount(ancestor));

        // Placed first at index 0 with its top at the content top and its left at its time offset.
        // The right fill inserts from index 1 and the left fill inserts at 0, which keeps the row
        // in left-to-right child order.
        sel = obtainChild(ancestor, ancestorSelectionPosition, top,
                timeToOffset(adapter.getSubItemId(ancestor, ancestorSelectionPosition), anchorItemId, horizontalOffset),
                0, true, true, true
        );

        firstVisiblePoint.x = ancestorSelectionPosition;
        firstVisiblePoint.y = ancestor;

        final int selectedHeight = sel.getMeasuredHeight();
        // Centred by getCenteredTopOffset only when the row fits the content height; a taller row
        // stays at the top.
        if (selectedHeight <= availableSpace) {
            sel.offsetTopAndBottom(getCenteredTopOffset(selectedHeight));
        }

        fillColumnsRight(ancestor, ancestorSelectionPosition + 1, sel, 1);
        fillColumnsLeft(ancestor, ancestorSelectionPosition - 1, sel, 0);


        // Rows are filled above and below the placed row, and initView then closes any gap left
        // under the last row.
        fillAroundView(sel, ancestor);

        initView();

        return sel;
    }

    /**
     * Same procedure as fillRowAtTime, but the column is given directly, so no time is converted
     * and the horizontal offset is left unchanged.
     */
    private View fillRowAtColumn(final int row, final int childIndex) {
        int top = cachedContentRect.top;
        int bottom = getBottom() - getTop() - cachedContentRect.bottom;
        int availableSpace = bottom - top;
        int rowToSync = row == -1 && circular ? getHeight() / (getItemHeight() * 2) : row;
        final int ancestor = Math.max(Math.min(rowToSync, rowCount), 0);

        View sel;
        int ancestorSelectionPosition = childIndex;


        Point newSelection = adjustPoint(new Point(ancestorSelectionPosition, ancestor), true);
        setSelectedPosition(newSelection.y, newSelection.x);

        sel = obtainChild(ancestor, ancestorSelectionPosition, top,
                timeToOffset(adapter.getSubItemId(ancestor, ancestorSelectionPosition), anchorItemId, horizontalOffset),
                0, true, true, true
        );

        firstVisiblePoint.x = ancestorSelectionPosition;
        firstVisiblePoint.y = ancestor;

        final int selectedHeight = sel.getMeasuredHeight();
        if (selectedHeight <= availableSpace) {
            sel.offsetTopAndBottom(getCenteredTopOffset(selectedHeight));
        }

        fillColumnsRight(ancestor, ancestorSelectionPosition + 1, sel, 1);
        fillColumnsLeft(ancestor, ancestorSelectionPosition - 1, sel, 0);


        fillAroundView(sel, ancestor);

        initView();

        return sel;
    }

    /**
     * Places one cell with its top at anchorTop and its left at anchorLeft plus computeItemLeft,
     * then fills to the right and left, then above and below. It returns the placed child when it
     * is the selected cell. Otherwise it returns the first selected child found by the right,
     * left, above and below fills in that order, which can be null.
     */
    private View updatePaddingFlag(int row, int childIndex, final int anchorTop, final int anchorLeft) {
        View sel;
        boolean haveSelectedView = row == selectedPoint.y && childIndex == selectedPoint.x;

        sel = obtainChild(row, childIndex, anchorTop,
                anchorLeft + computeItemLeft(row, childIndex, anchorLeft),
                0, true, true, haveSelectedView
        );

        firstVisiblePoint.y = row;
        firstVisiblePoint.x = childIndex;

        View colRightSelection = fillColumnsRight(row, childIndex + 1, sel, 1);
        View colLeftToSelection = fillColumnsLeft(row, childIndex - 1, sel, 0);

        // Rows above are stacked from the placed child's top. initSelector may then shift
        // everything up, so the bottom for the rows below is read only after that shift.
        View aboveSelection = fillRowsBackFromTime(row - 1, sel.getTop(), anchorItemId, horizontalOffset);
        initSelector();
        View belowSelection = fillRowsFromTime(row + 1, sel.getBottom(), anchorItemId, horizontalOffset);

        if (getChildCount() > 0) {
            initView();
        }

        if (!haveSelectedView) {
            // If we failed to find the previously-selected position, choose the
            // first one that *is* on screen.
            // any row above or any column to the right/left
            if (colRightSelection != null) {
                sel = colRightSelection;
            } else if (colLeftToSelection != null) {
                sel = colLeftToSelection;
            } else if (aboveSelection != null) {
                sel = aboveSelection;
            } else {
                sel = belowSelection;
            }
        }


        return sel;
    }

    /**
     * Fills rows downwards from the given top until the content bottom is reached or the rows run
     * out; in circular mode the row index wraps so filling continues past the last row. Each row
     * starts at the column covering the converted start time and places children left to right at
     * their time offsets. It returns the child of the selected cell, or null if it was not placed.
     */
    private View fillRowsFromTime(int row, int top, long time, int startLeft) {
        // Converts the pixel gap between startLeft and the left padding into adapter units and
        // moves the time back by that much. It then clamps the time into [getStartTime(),
        // getEndTime()]. Example: time 1000, startLeft 60, padding 10, scale 2 give 1000 - 25 =
        // 975.
        long initialTime = time - Math.round((startLeft - cachedContentRect.left) / adapter.getScale());
        initialTime = Math.max(initialTime, adapter.getStartTime());
        initialTime = Math.min(initialTime, adapter.getEndTime());

        View sel = null;

        int end = getBottom() - getTop();
        int renderWidth = getRight() - getLeft();
        if ((viewFlags & 0x22) == 34) {
            end -= cachedContentRect.bottom;
            renderWidth -= cachedContentRect.right;
            int left = cachedContentRect.left;
        }


        final int rowCount = this.rowCount;
        final boolean circular = this.circular;

        // Wraps the start row into 0..rowCount - 1 before filling.
        if (circular)
            row = row % rowCount;

        int windowStartColumn = this.adapter.getWindowStartColumn();

        // Fill down
        int rowBottom;
        for (; top < end && row < rowCount; top = rowBottom) {
            int columnCount = this.adapter.getColumnCount(row);

            int pointerTime = this.adapter.getColumnIndex(row, initialTime);

            // The row's height comes from the bottom of its last placed child; a row that places
            // nothing leaves the next row at the same top.
            rowBottom = top;
            View leftChild = null;
            for (; pointerTime < columnCount; pointerTime++) {
                // The column at getWindowStartColumn() is placed from getWindowStart() rather
                // than from its own id.
                int left = pointerTime == windowStartColumn ? timeToOffset(adapter.getWindowStart(), time, startLeft) : timeToOffset(adapter.getSubItemId(row, pointerTime), time, startLeft);
                if (leftChild != null) {
                    // Each new left edge stretches the previous child to meet it, so a row shows
                    // no gaps between items.
                    stretchChild(leftChild, left);
                }
                // Stops at the right edge of the render area; the previous child has already been
                // stretched to this column's left.
                if (left >= renderWidth) {
                    break;
                }
                boolean selected = selectedPoint.y == row && selectedPoint.x == pointerTime;
                // Appended at the end of the child list with its top at the row top and its left
                // at the offset.
                leftChild = obtainChild(row, pointerTime, top, left, -1, true, true, selected);
                if (selected) {
                    sel = leftChild;
                }
                rowBottom = leftChild.getBottom();
            }

            // Only when every column was placed is the last child stretched to the getEndTime()
            // end.
            if (leftChild != null && pointerTime == columnCount) {
                stretchChild(leftChild, timeToOffset(adapter.getEndTime(), anchorItemId, horizontalOffset));
            }

            row++;
            if (circular)
                row = row % rowCount;
        }

        return sel;
    }

    /**
     * Extends one row to the right of parent, using parent's top. Children are inserted from child
     * index start, or appended when start is past the current children. Each new left edge
     * stretches the previous child, starting with parent. It stops at the right content edge and
     * returns the child of the selected cell, if placed.
     */
    private View fillColumnsRight(int row, int startFromColumn, View parent, int start) {
        int top = parent.getTop();

        View res = null;

        int width = getRight() - getLeft();
        int endLeft = (viewFlags & 0x22) == 34 ? width - cachedContentRect.right : width;

        int windowStartColumn = adapter.getWindowStartColumn();

        int lastColumn = this.adapter.getColumnCount(row);

        // Append at the end when the insertion index is past the current children
        boolean appendAtEnd = start >= getChildCount();
        // Incremented after each insert so that consecutive columns keep their left-to-right order
        // in the child list.
        int rightChildIndex = start;

        View lastChild = parent;

        while (startFromColumn < lastColumn) {
            int left = startFromColumn == windowStartColumn ?
                    timeToOffset(adapter.getWindowStart(), anchorItemId, horizontalOffset)
                    : timeToOffset(adapter.getSubItemId(row, startFromColumn), anchorItemId, horizontalOffset);

            if (lastChild != null) {
                // Stretch the last view
                stretchChild(lastChild, left);
            }

            if (left >= endLeft) {
                break;
            }

            boolean selected = selectedPoint.y == row && selectedPoint.x == startFromColumn;

            lastChild = obtainChild(
                    row, startFromColumn,
                    top, left,
                    appendAtEnd ? -1 : rightChildIndex,
                    true, true, selected);

            startFromColumn++;
            rightChildIndex++;

            if (selected) {
                res = lastChild;
            }
        }

        // Stretch the very last view, so we need to stretch it to fill the remaining space
        if (lastChild != null && startFromColumn == lastColumn) {
            stretchChild(lastChild, timeToOffset(adapter.getEndTime(), anchorItemId, horizontalOffset));
        }
        return res;
    }

    /**
     * Extends one row to the left of parent. It goes down from startFromColumn to 0 while the
     * leftmost placed child still starts right of the left content edge. Each child is placed at
     * its time offset and stretched to the left edge of the child on its right. Inserting each one
     * at the same index places it before the one inserted previously.
     */
    private View fillColumnsLeft(int row, int startFromColumn, View parent, int start) {
        View sel = null;

        int endRight = (viewFlags & 0x22) == 34 ? 0 + cachedContentRect.left : 0;

        int windowStartColumn = adapter.getWindowStartColumn();

        int top = parent.getTop();
        int right = parent.getLeft();

        // A negative insertion index is treated as the front of the child list.
        if (start < 0) {
            start = 0;
        }

        while (right > endRight && startFromColumn >= 0) {
            int left = startFromColumn == windowStartColumn ?
                    timeToOffset(adapter.getWindowStart(), anchorItemId, horizontalOffset)
                    : timeToOffset(adapter.getSubItemId(row, startFromColumn), anchorItemId, horizontalOffset);

            boolean haveSelected = selectedPoint.y == row && selectedPoint.x == startFromColumn;

            View newLeftChild = obtainChild(
                    row, startFromColumn, top, left,
                    start,
                    true,
                    true,
                    haveSelected
            );

            stretchChild(newLeftChild, right);

            right = newLeftChild.getLeft();

            if (haveSelected) {
                sel = newLeftChild;
            }

            // Keeps firstVisiblePoint on the leftmost column when this row is the first visible
            // row.
            if (firstVisiblePoint.y == row) {
                firstVisiblePoint.x = startFromColumn;
            }

            startFromColumn--;
        }
        return sel;
    }

    /**
     * Stacks rows upwards from the given bottom until the top padding is reached or row 0 has been
     * filled, wrapping negative rows in circular mode. Each row is placed by its bottom edge, and
     * its children are inserted at indices 0, 1, 2 and so on, so the new row lands in front of
     * everything already laid out while staying left to right.
     */
    private View fillRowsBackFromTime(int row, int bottom, long time, int startLeft) {
        View sel = null;

        final int rowCount = this.adapter.getRowCount();

        long initialTime = time - Math.round((startLeft - cachedContentRect.left) / adapter.getScale());
        initialTime = Math.max(initialTime, adapter.getStartTime());
        initialTime = Math.min(initialTime, adapter.getEndTime());

        int end = getRight() - getLeft();

        int top;
        if ((viewFlags & 0x22) == 34) {
            top = cachedContentRect.top;
            int left = cachedContentRect.left;
        } else {
            top = 0;
        }

        // Wraps a negative start row; with 8 rows, -1 becomes 7.
        if (this.circular && row < 0) {
            row = (row + rowCount) % rowCount;
        }

        int windowStartColumn = adapter.getWindowStartColumn();
        // Fill up
        int rowTop;
        for (; bottom > top && row >= 0; bottom = rowTop) {
            int columnCount = this.adapter.getColumnCount(row);

            int pointerTime = this.adapter.getColumnIndex(row, initialTime);

            // Updated for each row filled, so it ends on the topmost row. The column is the one
            // covering the start time, whether or not a child was placed for it.
            firstVisiblePoint.y = row;
            firstVisiblePoint.x = pointerTime;

            int childIndex = 0;
            // The row's top comes from its last placed child; the next row up ends there.
            rowTop = bottom;
            View leftChild = null;

            for (; pointerTime < columnCount; pointerTime++) {
                int left = pointerTime == windowStartColumn ? timeToOffset(adapter.getWindowStart(), time, startLeft) : timeToOffset(adapter.getSubItemId(row, pointerTime), time, startLeft);
                if (leftChild != null) {
                    stretchChild(leftChild, left);
                }
                if (left >= end) {
                    break;
                }
                boolean selected = selectedPoint.y == row && selectedPoint.x == pointerTime;

                leftChild = obtainChild(row, pointerTime, bottom, left, childIndex, false, true, selected);
                if (selected) {
                    sel = leftChild;
                }
                rowTop = leftChild.getTop();
                childIndex++;
            }

            if (leftChild != null && pointerTime == columnCount) {
                stretchChild(leftChild, timeToOffset(adapter.getEndTime(), anchorItemId, horizontalOffset));
            }

            row--;
            if (this.circular && row < 0) {
                row = (row + rowCount) % rowCount;
            }
        }
        return sel;
    }

    /**
     * Centres whichever of the selected or pending point getSelectedOrPendingPoint returns.
     */
    private View fillFromGlobalPoint(int top, int bottom, int anchorLeft) {
        final Point selectedPointClamped = getSelectedOrPendingPoint();
        return fillRowAtPoint(selectedPointClamped.y, selectedPointClamped.x, top, bottom, anchorLeft);
    }

    /**
     * Rebuilds around selectedPoint with its top kept at anchorViewTop. It then nudges the view
     * inside margins that leave room for fading edges, except at the first or last row or column,
     * and fills the neighbouring columns and rows. Horizontal nudges are added to horizontalOffset
     * so that the neighbours, placed through timeToOffset with that offset, line up with the moved
     * view.
     */
    private View fillAroundAnchor(int anchorViewTop, int top, int bottom, int anchorLeft) {
        final Point anchor = selectedPoint;
        final int verticalFadingEdgeLength = getVerticalFadingEdgeLength();
        final int horizontalFadingEdgeLength = getHorizontalFadingEdgeLength();

        final int topMargin = clampTopOffset(top, verticalFadingEdgeLength, anchor);
        final int bottomMargin = clampBottomOffset(bottom, verticalFadingEdgeLength, anchor);


        int anchorOffset = computeItemLeft(anchor.y, anchor.x, anchorLeft);
        int anchorColumnItemId = anchorLeft + anchorOffset;
        View anchorView = obtainChild(anchor.y, anchor.x, anchorViewTop, anchorColumnItemId, 0, true, true, true);

        int rightMargin = anchorView.getRight();
        rightMargin = clampRightOffset(rightMargin, horizontalFadingEdgeLength, anchor);

        int leftMargin = anchorView.getLeft();
        leftMargin = clampLeftOffset(leftMargin, horizontalFadingEdgeLength, anchor);

        // For example, margins 20 and 480 with the view at 450..550 move it by -min(430, 70) =
        // -70, to 380..480. The min stops the fix from pushing the other edge past its margin.
        if (anchorView.getBottom() > bottomMargin) {
            // Off screen on the bottom, fix it
            anchorView.offsetTopAndBottom(-Math.min(anchorView.getTop() - topMargin, anchorView.getBottom() - bottomMargin));
        } else if (anchorView.getTop() < topMargin) {
            // Off screen on the top, fix it
            anchorView.offsetTopAndBottom(Math.min(topMargin - anchorView.getTop(), bottomMargin - anchorView.getBottom()));
        }
        if (anchorView.getRight() > rightMargin) {
            // Off screen on the right, fix it
            int deltaRightToLeft = -Math.min(anchorView.getLeft() - leftMargin, anchorView.getRight() - rightMargin);
            anchorView.offsetLeftAndRight(deltaRightToLeft);
            horizontalOffset += deltaRightToLeft;
        } else if (anchorView.getLeft() < leftMargin) {
            // Off screen on the left, fix it
            int deltaLeftToRight = Math.min(leftMargin - anchorView.getLeft(), rightMargin - anchorView.getRight());
            anchorView.offsetLeftAndRight(deltaLeftToRight);
            horizontalOffset += deltaLeftToRight;
        }

        fillColumnsRight(anchor.y, anchor.x + 1, anchorView, 1);
        fillColumnsLeft(anchor.y, anchor.x - 1, anchorView, 0);

        fillAroundView(anchorView, anchor.y);

        initView();

        return anchorView;
    }

    private void fillAroundView(View anchorView, int anchorRow) {
        fillRowsBackFromTime(anchorRow - 1, anchorView.getTop(), anchorItemId, horizontalOffset);
        initSelector();
        fillRowsFromTime(anchorRow + 1, anchorView.getBottom(), anchorItemId, horizontalOffset);
    }

    /**
     * Pulls the bottom limit in by the fading edge unless the anchor is on the last row of a
     * non-circular list, where there is nothing further to preview.
     */
    private int clampBottomOffset(int bottom, int verticalMargin, Point anchor) {
        int bottomMargin = bottom;

        if (anchor.y != adapter.getRowCount() - 1 || circular) {
            bottomMargin -= verticalMargin;
        }
        return bottomMargin;
    }

    /**
     * Pushes the top limit down by the fading edge unless the anchor is on row 0 of a non-circular
     * list.
     */
    private int clampTopOffset(int top, int verticalMargin, Point anchor) {
        int topMargin = top;
        if (anchor.y > 0 || circular) {
            topMargin += verticalMargin;
        }
        return topMargin;
    }

    /**
     * Pulls the right limit in unless the anchor is the last column of its row.
     */
    private int clampRightOffset(int rightMargin, int horizontalMargin, Point anchor) {
        if (anchor.x != adapter.getColumnCount(anchor.y) - 1) {
            rightMargin -= horizontalMargin;
        }
        return rightMargin;
    }

    /**
     * Pushes the left limit right unless the anchor is column 0.
     */
    private int clampLeftOffset(int leftMargin, int horizontalMargin, Point anchor) {
        if (anchor.x > 0) {
            leftMargin += horizontalMargin;
        }
        return leftMargin;
    }

    /**
     * Places one cell at the top of the available space and centres it in whole-row steps. It then
     * fills columns to both sides, then rows above and below, then closes any gap under the last
     * row.
     */
    private View fillRowAtPoint(int row, int childIndex, int availableSpaceTop, int availableSpaceBottom, int anchorLeft) {
        View sel;

        int heightAvailable = availableSpaceBottom - availableSpaceTop;

        sel = obtainChild(row, childIndex, availableSpaceTop, anchorLeft + computeItemLeft(row, childIndex, anchorLeft), 0, true, true, true);

        firstVisiblePoint.x = childIndex;
        firstVisiblePoint.y = row;


        int itemHeight = sel.getMeasuredHeight();
        // The offset drops the remainder left after whole items fit. For example, 500 pixels with
        // 120-pixel items leave 20, so the offset is (500 - 20 - 120) / 2 = 180.
        if (itemHeight <= heightAvailable) {
            sel.offsetTopAndBottom((heightAvailable - heightAvailable % itemHeight - itemHeight) / 2);
        }

        fillColumnsRight(row, childIndex + 1, sel, 1);
        fillColumnsLeft(row, childIndex - 1, sel, 0);

        fillAroundView(sel, row);

        initView();

        return sel;
    }

    /**
     * Returns a child for one cell, attached and positioned through setupChild. The argument named
     * right is passed on as setupChild's rowLeft. While no data change is pending, a scrap view
     * kept for the same row and column is reused; otherwise obtainView supplies one, and
     * cachedFlagArray[0] reports whether that view was recycled.
     */
    private View obtainChild(int row, int childIndex, int top, int right, int start, boolean addToEnd, boolean clearCache, boolean isSelected) {
        View recycledChild;

        if (!dataChanged) {
            recycledChild = viewRecycler.getScrap(row, childIndex);

            if (recycledChild != null) {
                setupChild(recycledChild, row, childIndex, top, right, start, addToEnd, clearCache, isSelected, true);
                return recycledChild;
            }
        }

        View newView = obtainView(row, childIndex, cachedFlagArray);
        setupChild(newView, row, childIndex, top, right, start, addToEnd, clearCache, isSelected, cachedFlagArray[0]);
        return newView;
    }

    /**
     * Attaches, measures and positions a child. Measuring is skipped for a recycled view whose
     * selected state is unchanged and which has no layout request; such a view is moved to its new
     * spot instead of being laid out again.
     */
    private void setupChild(View child, int row, int childIndex, int top, int rowLeft, int start, boolean addToEnd, boolean clearCache, boolean isSelected, boolean isRecycled) {
        // A cell shows as selected only when hasContent() also holds.
        final boolean selected = isSelected && hasContent();
        boolean updateSelect = selected != child.isSelected();

        // The pressed state follows the touched cell while touchMode is 1 or 2.
        boolean applyPressedState = (touchMode > 0 && touchMode < 3) &&
                touchedItemPoint.y == row && touchedItemPoint.x == childIndex;

        boolean updatePressed = applyPressedState != child.isPressed();

        boolean needToMeasure = !isRecycled || updateSelect || child.isLayoutRequested();

        // Respect layout params.
        LayoutParams2D p = (LayoutParams2D) child.getLayoutParams();
        if (p == null) {
            p = createDefaultLayoutParams();
        }

        // Row, column and view type are written into the params so that later code can map any
        // child back to its cell.
        p.row = row;
        p.childIndex = childIndex;

        p.column = adapter.getItemViewType(row, childIndex);

        // A recycled view still carrying its params is re-attached with attachViewToParent.
        // Otherwise it is added in layout and the recycled flag is cleared.
        if (isRecycled && !p.recycled) {
            attachViewToParent(child, start, p);
        } else {
            p.recycled = false;
            addViewInLayout(child, start, p, true);
        }

        if (updateSelect) {
            child.setSelected(selected);
        }

        if (updatePressed) {
            child.setPressed(applyPressedState);
        }

        if (needToMeasure) {
            // A positive width stored in the params, such as the one stretchChild writes, becomes
            // an exact width spec, so stretched widths survive remeasuring.
            int childWidthSpec = getChildMeasureSpec(0,
                    cachedContentRect.left + cachedContentRect.right, p.width);
            int lpHeight = p.height;
            int childHeightSpec;
            // A positive height in the params is exact; any other value lets the child choose its
            // own height.
            if (lpHeight > 0) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            }
            child.measure(childWidthSpec, childHeightSpec);
        } else {
            cleanupLayoutState(child);
        }

        final int w = child.getMeasuredWidth();
        final int h = child.getMeasuredHeight();

        // clearCache true puts the child's left edge at rowLeft; false puts its right edge there.
        final int childLeft = (clearCache) ? rowLeft : rowLeft - w;
        // addToEnd true puts the child's top at top; false puts its bottom there, which is how
        // fillRowsBackFromTime stacks rows upward.
        final int childTop = (addToEnd) ? top : top - h;

        if (needToMeasure) {
            final int childBottom = childTop + h;
            final int childRight = childLeft + w;
            child.layout(childLeft, childTop, childRight, childBottom);
        } else {
            // The view is moved by the difference between the wanted and the current edges rather
            // than laid out again.
            child.offsetLeftAndRight(childLeft - child.getLeft());
            this.horizontalOffset += childLeft - child.getLeft();
            child.offsetTopAndBottom(childTop - child.getTop());
        }

        // When childrenCacheDrawn is set, the drawing cache is switched on for children that lack
        // it.
        if (childrenCacheDrawn && !child.isDrawingCacheEnabled()) {
            child.setDrawingCacheEnabled(true);
        }
    }

    @Override
    Point getPointForY(int y) {
        Point pt = PointUtils.newInvalidPoint();

        int childCount = getChildCount();
        if (childCount > 0) {
            View c;

            for (int i = 0; i < childCount; i++) {
                c = getChildAt(i);
                if (y <= c.getBottom()) {

                    LayoutParams2D lp = (LayoutParams2D) c.getLayoutParams();
                    pt.y = lp.row;
                    pt.x = lp.childIndex;
                    break;
                }
            }
        }

        return pt;
    }

    /**
     * Passing false also blocks descendant focus. Passing true changes only the flag and leaves
     * descendant focusability as it is.
     */
    public void setItemsCanFocus(boolean itemsCanFocus) {
        this.itemsCanFocus = itemsCanFocus;
        if (!itemsCanFocus) {
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    public boolean getItemsCanFocus() {
        return itemsCanFocus;
    }

    @Override
    protected Point adjustPoint(Point in, boolean forward) {
        Adapter2D adapter = this.adapter;

        Point out = new Point();

        // Without an adapter or in touch mode, nothing is selectable
        if (adapter == null || isInTouchMode()) {
            PointUtils.invalidate(out);
            return out;
        }

        // Scans along the row for an enabled column. For example, in a 5-column row with columns 2
        // and 3 disabled, a start at 2 gives 4 forwards and 1 backwards. If the scan leaves the
        // row, the result is invalid.
        if (!allItemsSelectable) {
            int selectableColumn;

            if (forward) {
                selectableColumn = Math.max(0, in.x);
                int totalItemCount = adapter.getColumnCount(in.y);
                while (selectableColumn < totalItemCount && !adapter.isEnabled(in.y, selectableColumn)) {
                    selectableColumn++;
                }
            } else {
                selectableColumn = Math.min(in.x, adapter.getColumnCount(in.y) - 1);

                while (selectableColumn >= 0 && !adapter.isEnabled(in.y, selectableColumn)) {
                    selectableColumn--;
                }
            }

            out.x = selectableColumn;
            out.y = in.y;
            if (!isValidPosition(out)) {
                PointUtils.invalidate(out);
            }
        } else {

            // With every item selectable, the point is copied unchanged if valid and invalidated
            // otherwise.
            if (!isValidPosition(in)) {
                PointUtils.invalidate(out);
            } else {
                out.x = in.x;
                out.y = in.y;
            }
        }
        return out;
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Dispatch in the normal way
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            // If we didn't handle it...
            View focused = getFocusedChild();
            // Only a key-down is retried through onKeyDown.
            if (focused != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                // ... and our focused child did not handle it
                // ... give it to ourselves so we can scroll if necessary
                handled = onKeyDown(event.getKeyCode(), event);
            }
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKey(keyCode, 1, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return handleKey(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With ACTION_UP, handleKey skips its key switch and passes the event to the superclass's
        // onKeyUp.
        return handleKey(keyCode, 1, event);
    }

    /**
     * Handles navigation keys for down and multiple events, trying scrollToSelectionIfNeeded
     * first. Unhandled events go to the superclass method matching the action. Nothing is handled
     * without an adapter or before attachment to a window.
     */
    private boolean handleKey(int keyCode, int count, KeyEvent event) {
        boolean handled = false;
        if (adapter != null) {
            if (attachedToWindow) {
                // A pending data change is laid out first, so that the key acts on the current
                // children.
                if (dataChanged) {
                    onLayoutChildren();
                }

                int action = event.getAction();

                if (action != KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded();
                                if (!handled) {
                                    // Moves up to count times and stops at the first failed move;
                                    // handled stays true if at least one move succeeded. For
                                    // example, a count of 3 makes at most three moves.
                                    while (count-- > 0 && moveFocusWithSound(FOCUS_UP)) {
                                        handled = true;
                                    }
                                }
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                // Alt with up or down jumps to the first or last row through
                                // setScrollState. For left and right, setScrollState handles only
                                // FOCUS_UP and FOCUS_DOWN and returns false.
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_UP);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded();
                                if (!handled) {
                                    while (count-- > 0 && moveFocusWithSound(FOCUS_DOWN)) {
                                        handled = true;
                                    }
                                }
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_DOWN);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded();
                                if (!handled) {
                                    while (count-- > 0 && moveFocusWithSound(FOCUS_LEFT)) {
                                        handled = true;
                                    }
                                }
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_LEFT);
                            }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded();
                                if (!handled) {
                                    while (count-- > 0 && moveFocusWithSound(FOCUS_RIGHT)) {
                                        handled = true;
                                    }
                                }
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_RIGHT);
                            }
                            break;

                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded();
                                // Activates only on the first press of a repeat, and only when
                                // children exist.
                                if (!handled && event.getRepeatCount() == 0 && getChildCount() > 0) {
                                    keyPressed();
                                    handled = true;
                                }
                            }
                            break;
                        case KeyEvent.KEYCODE_SPACE:
                            // Space is consumed without any action.
                            handled = true;
                            break;
                        case KeyEvent.KEYCODE_PAGE_UP:
                            if (event.hasNoModifiers()) {
                                // Page up and page down move by roughly one screen of rows through
                                // hasFlag.
                                handled = scrollToSelectionIfNeeded() || hasFlag(FOCUS_UP);
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_UP);
                            }
                            break;
                        case KeyEvent.KEYCODE_PAGE_DOWN:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded() || hasFlag(FOCUS_DOWN);
                            } else if (event.hasModifiers(KeyEvent.META_ALT_ON)) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_DOWN);
                            }
                            break;
                        case KeyEvent.KEYCODE_MOVE_HOME:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_UP);
                            }
                            break;
                        case KeyEvent.KEYCODE_MOVE_END:
                            if (event.hasNoModifiers()) {
                                handled = scrollToSelectionIfNeeded() || setScrollState(FOCUS_DOWN);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Hand the key to the parent implementation if it was not consumed here
                if (!handled) {
                    switch (action) {
                        case KeyEvent.ACTION_DOWN:
                            handled = super.onKeyDown(keyCode, event);
                            break;

                        case KeyEvent.ACTION_UP:
                            handled = super.onKeyUp(keyCode, event);
                            break;

                        case KeyEvent.ACTION_MULTIPLE:
                            handled = super.onKeyMultiple(keyCode, count, event);
                            break;
                        default: // shouldn't happen
                            break;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Pages the selection by the number of visible rows, which countRowsBetween reports for the
     * first and last visible rows. The new column is the one covering the current selection's item
     * id, clamped to the adapter's time range. For example, with 8 visible rows and row 20
     * selected, page up targets row 13. The method returns true only when adjustPoint yields a
     * valid cell.
     */
    boolean hasFlag(int direction) {
        int offscreenRowCount;
        if (getChildCount() > 0) {
            int firstRow = getFirstVisibleRow();
            int lastRow = getLastVisibleRow();

            offscreenRowCount = countRowsBetween(firstRow, lastRow);
        } else {
            offscreenRowCount = 0;
        }

        int newSelectedRow;
        boolean isFlagDown;
        if (direction == FOCUS_UP) {
            // Page up
            newSelectedRow = Math.max(0, selectedPoint.y - offscreenRowCount + 1);
            isFlagDown = false;
        } else if (direction == FOCUS_DOWN) {
            // Page down
            newSelectedRow = Math.min(adapter.getRowCount() - 1, selectedPoint.y + offscreenRowCount - 1);
            isFlagDown = true;
        } else {
            newSelectedRow = -1;
            isFlagDown = false;
        }

        if (newSelectedRow >= 0) {
            long jumpToTime = adapter.getSubItemId(selectedPoint.y, selectedPoint.x);
            jumpToTime = Math.max(jumpToTime, adapter.getStartTime());
            jumpToTime = Math.min(jumpToTime, adapter.getEndTime());

            int newSelectedColumn = adapter.getColumnIndex(newSelectedRow, jumpToTime);

            Point newSelection = adjustPoint(new Point(newSelectedColumn, newSelectedRow), isFlagDown);

            if (newSelection.x >= 0 && newSelection.y >= 0) {
                // By default the new cell is placed at the top padding plus the fading edge. Near
                // the end it switches to filling from the last row (mode 3), and near the start to
                // filling from row 0 (mode 1), so that the page does not stop short of the data
                // edge.
                layoutMode = 4;
                anchorTop = cachedContentRect.top + getVerticalFadingEdgeLength();
                anchorLeft = cachedContentRect.left + getHorizontalFadingEdgeLength();

                if (isFlagDown && newSelection.y > adapter.getRowCount() - offscreenRowCount) {
                    layoutMode = 3;
                }
                if (!isFlagDown && newSelection.y < offscreenRowCount) {
                    layoutMode = 1;
                }

                setSelectionAndLayout(newSelection.y, newSelection.x);
                dispatchItemSelected();
                return true;
            }
        }
        return false;
    }

    /**
     * Jumps to row 0 or to the last row at the column covering the current selection's time, then
     * lays out from the top (mode 1) or from the bottom (mode 3). It returns true once a jump was
     * attempted, even if adjustPoint found nothing selectable, and false for row 0 going up or for
     * directions other than up and down.
     */
    boolean setScrollState(int direction) {
        if (direction == FOCUS_UP) {
            if (selectedPoint.y != 0) {
                long jumpToTime = adapter.getSubItemId(selectedPoint.y, selectedPoint.x);
                jumpToTime = Math.max(jumpToTime, adapter.getStartTime());
                jumpToTime = Math.min(jumpToTime, adapter.getEndTime());

                int newSelectedColumn = adapter.getColumnIndex(0, jumpToTime);

                Point newSelection = adjustPoint(new Point(newSelectedColumn, 0), true);

                if (newSelection.x >= 0 && newSelection.y >= 0) {
                    layoutMode = 1;

                    setSelectionAndLayout(newSelection.y, newSelection.x);
                    dispatchItemSelected();
                }
                return true;
            }
        } else if (direction == FOCUS_DOWN && selectedPoint.y < rowCount) {
            long jumpToTime = adapter.getSubItemId(selectedPoint.y, selectedPoint.x);
            jumpToTime = Math.max(jumpToTime, adapter.getStartTime());
            jumpToTime = Math.min(jumpToTime, adapter.getEndTime());

            int newSelectedColumn = adapter.getColumnIndex(rowCount - 1, jumpToTime);

            Point newSelection = adjustPoint(new Point(newSelectedColumn, rowCount - 1), true);

            if (newSelection.x >= 0 && newSelection.y >= 0) {
                layoutMode = 3;

                setSelectionAndLayout(newSelection.y, newSelection.x);
                dispatchItemSelected();
            }
            return true;
        }

        return false;
    }

    /**
     * suppressSelection is set for the duration of the move and cleared in finally even if the
     * move throws. The focus sound plays only when the selection actually moved.
     */
    boolean moveFocusWithSound(int direction) {
        boolean retval = true;
        try {
            suppressSelection = true;
            retval = moveSelection(direction);
            if (retval) {
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
            }
        } finally {
            suppressSelection = false;
        }
        return retval;
    }

    /**
     * Moves the selection one step in a direction. It computes the grid neighbour and the scroll
     * needed to show it, lets a focusable target found by findFocusTarget override both, and then
     * applies the selection and the scroll. It returns true when the selection moved, a scroll
     * happened or a focus target was found.
     */
    protected boolean moveSelection(int direction) {
        boolean handled = false;

        if (getChildCount() > 0) {
            // Find new items and select them

            View oldSelected = getSelectedView();
            // This is the same Point object as selectedPoint, so copying nextPoint into it later
            // updates selectedPoint as well.
            Point oldSelection = selectedPoint;


            Point nextPoint = getNextFocusPoint(direction);

            // Set default wanted scrolling
            Point scrollDelta = getScrollDelta(direction, nextPoint);


            // Find focus destination
            FocusTarget focusTarget = null;
            if (itemsCanFocus) {
                focusTarget = findFocusTarget(direction);
            }
            if (focusTarget != null) {
                // A focus target replaces the grid step, and its distance replaces the scroll
                // along the axis of the direction.
                nextPoint = focusTarget.getPoint();

                switch (direction) {
                    case FOCUS_UP:
                    case FOCUS_DOWN:
                        scrollDelta.y = focusTarget.getOffset();
                        break;

                    case FOCUS_LEFT:
                    case FOCUS_RIGHT:
                        scrollDelta.x = focusTarget.getOffset();
                        break;
                }
            }

            // Has focus to scroll to
            handled = focusTarget != null;

            if (PointUtils.isValid(nextPoint)) {
                // The old selected view loses its selected state, and the new one gains it only
                // when no focus target took focus.
                updateSelection(oldSelected, nextPoint, focusTarget != null);
                setSelectedPosition(nextPoint.y, nextPoint.x);
                setSelectedItem(nextPoint.y, nextPoint.x);

                oldSelected = getSelectedView();
                PointUtils.copyPoint(oldSelection, nextPoint);
                // Without a focus target, focus would otherwise stay on a child that is no longer
                // selected.
                if (this.itemsCanFocus && focusTarget == null) {
                    View previousDirectChild = getFocusedChild();
                    if (previousDirectChild != null) {
                        previousDirectChild.clearFocus();
                    }
                }

                checkSelectionChanged();
                handled = true;
            }

            // Move the scrollbar if necessary
            if (scrollDelta.x != 0 || scrollDelta.y != 0) {

                scrollListBy(direction, scrollDelta.x, scrollDelta.y);
                handled = true;
            }

            // Drop the focus of a descendant that left the list or went off screen
            if (this.itemsCanFocus && focusTarget == null && oldSelected != null && oldSelected.hasFocus()) {
                View focused = oldSelected.findFocus();
                if (!isDescendantOf(focused, this) || getOffscreenDistance(focused, direction) > 0) {
                    focused.clearFocus();
                }
            }

            // No new cell was found and the old selected view has been removed from the list, so
            // the selector and the pending focus point are dropped.
            if (!PointUtils.isValid(nextPoint) && oldSelected != null && !isDescendantOf(oldSelected, this)) {
                hideSelector();

                PointUtils.invalidate(pendingFocusPoint);
                oldSelected = null;
            }

            if (handled) {
                if (oldSelected != null) {
                    updateSelectedItem(oldSelection.y, oldSelection.x, oldSelected);
                    viewTopOffset = oldSelected.getTop();
                }

                // Redraws directly only when awakenScrollBars did not already schedule one.
                if (!awakenScrollBars()) {
                    invalidate();
                }

                dispatchItemSelected();
            }
        }

        return handled;
    }

    /**
     * Puppet views receive the original delta before the suppression flags zero an axis for this
     * view. When anything remains, children off screen are detached, the rest are offset, and rows
     * and columns are refilled.
     */
    protected void scrollListBy(int direction, int dx, int dy) {
        for (PuppetAdapterView2D proxy : puppetViews) {
            proxy.scrollListBy(direction, dx, dy);
        }

        final boolean horizontal = suppressHorizontal;
        if (horizontal)
            dx = 0;

        final boolean vertical = suppressVertical;
        if (vertical)
            dy = 0;

        if (dx != 0 || dy != 0) {

            if (getChildCount() > 0) {
                View child = getChildAt(0);
                LayoutParams2D lp = (LayoutParams2D) child.getLayoutParams();
                firstVisiblePoint.y = lp.row;
                firstVisiblePoint.x = lp.childIndex;
            }

            // The first row and its top, and the last visible row, are read before detaching,
            // because detaching may remove those children.
            View child = getChildAt(0);
            int firstRow = ((LayoutParams2D) child.getLayoutParams()).row;
            int firstRowTop = child.getTop();

            int lastVisibleRow = getLastVisibleRow();

            detachOffscreenChildren(dx, dy, dy <= 0, dx <= 0);

            if (getChildCount() > 0) {
                child = getChildAt(0);
                LayoutParams2D lp = (LayoutParams2D) child.getLayoutParams();
                firstVisiblePoint.y = lp.row;
                firstVisiblePoint.x = lp.childIndex;
            }

            offsetChildren(dx, dy);

            if (dy != 0) {
                // A negative or zero dy refills rows below the last child; a positive dy refills
                // rows above the first child.
                setEmptyViewVisible(dy <= 0);
            }

            if (dx != 0) {
                // A row can lose all its children on a horizontal scroll. Such rows are rebuilt
                // first, at the first row's top after the move, and if any were rebuilt, the side
                // opposite the scroll is filled too. The side that came into view is filled last.
                if (fillRowsWithSpace(firstRow, lastVisibleRow, firstRowTop + dy, anchorItemId, horizontalOffset)) {
                    fillHorizontally(dx > 0);
                }
                fillHorizontally(dx < 0);
            }

            updateScrollBars();
        }
    }

    /**
     * Walks the rows from firstRow for as many rows as countRowsBetween reports and rebuilds each
     * row that has no children, using the column covering the converted start time. Rows that
     * still have children only advance the insertion index and the running top. It returns whether
     * any row was rebuilt.
     */
    public boolean fillRowsWithSpace(int firstRow, int lastRow, int top, long time, int startLeft) {

        long initialTime = time - Math.round((startLeft - cachedContentRect.left) / adapter.getScale());
        initialTime = Math.max(initialTime, adapter.getStartTime());
        initialTime = Math.min(initialTime, adapter.getEndTime());

        int rowCountBetween = countRowsBetween(firstRow, lastRow);

        int childIndex = 0;
        boolean layoutDone = false;
        for (int ancerstorPosition = 0; ancerstorPosition < rowCountBetween; ancerstorPosition++) {
            // getLastColumnInRow returns a negative value here for a row without children.
            if (getLastColumnInRow(firstRow) < 0) {
                layoutDone = true;

                int selectedColumn = adapter.getColumnIndex(firstRow, initialTime);
                View child = obtainChild(firstRow, selectedColumn, top,
                        timeToOffset(adapter.getSubItemId(firstRow, selectedColumn), time, startLeft),
                        childIndex,
                        true, true, selectedPoint.y == firstRow && selectedPoint.x == selectedColumn
                );

                childIndex++;
                top = child.getBottom();
            } else {
                childIndex = getChildIndexOfRow(firstRow);

                top = getChildAt(childIndex).getBottom();

                childIndex++;
            }


            // Advances modulo rowCount, so the walk wraps past the last row.
            firstRow = (firstRow + 1) % rowCount;
        }

        return layoutDone;
    }


    /**
     * Looks for a focusable view in a direction. From a focused descendant of the selected child,
     * FocusFinder searches from that descendant; otherwise it searches from a zero-size rectangle
     * at the edge of the selected view or of the content area. The target is rejected when the
     * plain grid step lands closer. Otherwise the target receives focus and is returned with the
     * scroll it needs, capped at the maximum for its axis.
     */
    protected FocusTarget findFocusTarget(int direction) {
        View next;
        Rect selection = this.tempRect;

        View selected = getSelectedView();
        if (selected != null && selected.hasFocus()) {
            View focusedDescendant = selected.findFocus();
            next = FocusFinder.getInstance().findNextFocus(this, focusedDescendant, direction);
        } else {
            int childCount = getChildCount();
            // The last child's cell tells whether rows below or columns to the right exist, which
            // decides whether the search area leaves room for a preview.
            LayoutParams2D last = (LayoutParams2D) getChildAt(childCount - 1).getLayoutParams();

            boolean upScrollPreview = firstVisiblePoint.y > 0 || circular;
            boolean leftScrollPreview = firstVisiblePoint.x > 0;
            boolean downScrollPreview = last.row < adapter.getRowCount() - 1 || circular;
            boolean rightScrollPreview = last.childIndex < adapter.getColumnCount(last.row) - 1;

            // The search area is shrunk by the preview length on each side where more content
            // exists.
            int selectedTop = cachedContentRect.top + (upScrollPreview ? getArrowScrollVerticalPreviewLength() : 0);
            int selectedLeft = cachedContentRect.left + (leftScrollPreview ? getArrowScrollHorizontalPreviewLength() : 0);

            int selectedBottom = getHeight() - cachedContentRect.bottom - (downScrollPreview ? getArrowScrollVerticalPreviewLength() : 0);
            int selectedRight = getWidth() - cachedContentRect.right - (rightScrollPreview ? getArrowScrollHorizontalPreviewLength() : 0);

            if (direction == FOCUS_DOWN) {
                if (selected != null && selected.getLeft() > selectedLeft) {
                    selectedLeft = selected.getLeft();
                }
                if (selected != null && selected.getTop() > selectedTop) {
                    selectedTop = selected.getTop();
                }
                // For down, the rectangle sits on the selected view's top-left corner, so the
                // search finds what lies below it.
                selection.set(selectedLeft, selectedTop, selectedLeft, selectedTop);
            } else if (direction == FOCUS_UP) {
                if (selected != null && selected.getLeft() > selectedLeft) {
                    selectedLeft = selected.getLeft();
                }
                if (selected != null && selected.getBottom() < selectedBottom) {
                    selectedBottom = selected.getBottom();
                }
                // For up, the rectangle sits on the selected view's bottom-left corner.
                selection.set(selectedLeft, selectedBottom, selectedLeft, selectedBottom);
            } else if (direction == FOCUS_RIGHT) {
                if (selected != null && selected.getLeft() > selectedLeft) {
                    selectedLeft = selected.getLeft();
                }
                if (selected != null) {
                    int selectedCenterV = (selected.getTop() + selected.getBottom()) / 2;
                    if (selectedCenterV > selectedTop) {
                        selectedTop = selectedCenterV;
                    }
                }
                // For right and left, the rectangle sits on the selected view's left or right edge
                // at its vertical centre.
                selection.set(selectedLeft, selectedTop, selectedLeft, selectedTop);
            } else if (direction == FOCUS_LEFT) {
                if (selected != null && selected.getRight() < selectedRight) {
                    selectedRight = selected.getRight();
                }
                if (selected != null) {
                    int selectedCenterV = (selected.getTop() + selected.getBottom()) / 2;
                    if (selectedCenterV > selectedTop) {
                        selectedTop = selectedCenterV;
                    }
                }
                selection.set(selectedRight, selectedTop, selectedRight, selectedTop);
            }
            next = FocusFinder.getInstance().findNextFocusFromRect(this, selection, direction);
        }

        if (next != null) {
            Point nextPoint = findPositionOf(next);
            if (PointUtils.isValid(selectedPoint) && !PointUtils.equalPoints(nextPoint, selectedPoint)) {
                Point cheat = getNextFocusPoint(direction);
                if (PointUtils.isValid(cheat)) {
                    // For example, when moving down from row 4 with the grid step giving row 5 and
                    // FocusFinder giving row 7, 5 < 7, so null is returned and moveSelection takes
                    // the grid step instead of skipping rows.
                    if (direction == FOCUS_DOWN && cheat.y < nextPoint.y ||
                            direction == FOCUS_UP && cheat.y > nextPoint.y ||
                            direction == FOCUS_RIGHT && cheat.x < nextPoint.x ||
                            direction == FOCUS_LEFT && cheat.x > nextPoint.x) {
                        return null;
                    }
                }
            }
            int scrollDistance = getScrollAmount(direction, next, nextPoint);

            int maxScrollDistance;
            switch (direction) {
                case FOCUS_RIGHT:
                case FOCUS_LEFT:
                    maxScrollDistance = getHorizontalMaxScrollAmount();
                    break;

                case FOCUS_DOWN:
                case FOCUS_UP:
                default:
                    maxScrollDistance = getVerticalMaxScrollAmount();
                    break;
            }

            // A target that needs less than the maximum scroll is used with its exact distance. A
            // target further away is still used if it starts within the maximum, and the scroll is
            // capped at the maximum.
            if (scrollDistance < maxScrollDistance) {
                next.requestFocus(direction);
                focusTarget.update(nextPoint, scrollDistance);

                return focusTarget;
            } else if (getOffscreenDistance(next, direction) < maxScrollDistance) {
                next.requestFocus(direction);
                // Offset by the scroll distance
                focusTarget.update(nextPoint, maxScrollDistance);

                return focusTarget;
            }
        }
        return null;
    }

    /**
     * Returns how far the view's rectangle lies outside the content area along the axis of the
     * direction, or 0 when it overlaps the area. For example, top padding 10 with the view's
     * bottom at -30 gives 40.
     */
    protected int getOffscreenDistance(View next, int direction) {
        int offscreenDistance = 0;
        Rect selection = this.tempRect;
        next.getDrawingRect(selection);
        offsetDescendantRectToMyCoords(next, selection);

        switch (direction) {
            case FOCUS_LEFT:
            case FOCUS_RIGHT:
                final int width = getRight() - getLeft() - cachedContentRect.right;
                int selectionRight = selection.right;
                int selectionLeft = selection.left;
                if (selectionRight < cachedContentRect.left) {
                    offscreenDistance = cachedContentRect.left - selectionRight;
                } else if (selectionLeft > width) {
                    offscreenDistance = selectionLeft - width;
                }
                break;
            case FOCUS_DOWN:
            case FOCUS_UP:
            default:
                final int height = getBottom() - getTop() - cachedContentRect.bottom;
                int selectionBottom = selection.bottom;
                int selectionTop = selection.top;
                if (selectionBottom < cachedContentRect.top) {
                    offscreenDistance = cachedContentRect.top - selectionBottom;
                } else if (selectionTop > height) {
                    offscreenDistance = selectionTop - height;
                }
                break;
        }
        return offscreenDistance;
    }

    /**
     * Returns how far to scroll so that next lies fully inside the content area, plus a preview
     * length when another row or column exists beyond it. For example, going down with a bottom
     * limit of 500, a view bottom of 530 and a fading edge of 8 gives 30 + 8 = 38.
     */
    private int getScrollAmount(int direction, View next, Point nextPoint) {
        int scrollDistance = 0;

        Rect selection = this.tempRect; // Use tempRect to hold the bounds of next

        next.getDrawingRect(selection);
        offsetDescendantRectToMyCoords(next, selection);

        if (direction == FOCUS_UP) {
            if (selection.top < cachedContentRect.top) {
                scrollDistance = cachedContentRect.top - selection.top;
                if (nextPoint.y > 0 || circular) {
                    // Keep a preview of the row above
                    scrollDistance += getArrowScrollVerticalPreviewLength();
                }
            }
        } else if (direction == FOCUS_DOWN) {
            final int height = getHeight() - cachedContentRect.bottom;
            if (selection.bottom > height) {

                scrollDistance = selection.bottom - height;
                if (nextPoint.y < adapter.getRowCount() - 1 || circular) {
                    // Keep a preview of the row below
                    scrollDistance += getArrowScrollVerticalPreviewLength();
                }
            }
        } else if (direction == FOCUS_LEFT) {
            if (selection.left < cachedContentRect.left) {
                scrollDistance = cachedContentRect.left - selection.left;
                if (nextPoint.x > 0) {
                    // Keep a preview of the column on the left
                    scrollDistance += getArrowScrollHorizontalPreviewLength();
                }
            }
        } else if (direction == FOCUS_RIGHT) {
            final int width = getWidth() - cachedContentRect.right;
            if (selection.right > width) {

                scrollDistance = selection.right - width;
                // Keep a preview of the column on the right
                if (nextPoint.x < adapter.getColumnCount(nextPoint.y) - 1) {
                    scrollDistance += getArrowScrollHorizontalPreviewLength();
                }
            }
        }

        return scrollDistance;
    }

    /**
     * Maps a view to its cell through the direct child containing it and throws if no child
     * contains it. The point is built as (column, row).
     */
    private Point findPositionOf(View next) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Don't need to traverse whole tree, just on views I know
            View child = getChildAt(i);
            if (isDescendantOf(next, child)) {
                final LayoutParams2D lp = (LayoutParams2D) child.getLayoutParams();
                return new Point(lp.childIndex, lp.row);
            }
        }

        throw new IllegalArgumentException("newFocus is not a child of any of the "
                + "children of the list!");
    }

    /**
     * Walks up the parent chain; the walk ends at the first parent that is not a ViewGroup.
     */
    protected boolean isDescendantOf(View child, View ancestor) {
        if (child == ancestor) {
            return true;
        }
        final ViewParent parent = child.getParent();
        return parent instanceof ViewGroup && isDescendantOf((View) parent, ancestor);
    }

    /**
     * At least 2 pixels, or the fading edge length when that is longer.
     */
    private int getArrowScrollHorizontalPreviewLength() {
        return Math.max(2, getHorizontalFadingEdgeLength());
    }

    private int getArrowScrollVerticalPreviewLength() {
        return Math.max(2, getVerticalFadingEdgeLength());
    }

    public int getVerticalMaxScrollAmount() {
        // A third of the height; for example, 600 pixels give 198.
        return (int) (0.33F * (getBottom() - getTop()));
    }

    public int getHorizontalMaxScrollAmount() {
        // Horizontal moves have no cap, so findFocusTarget accepts any horizontal target through
        // its first check, and the clamps in getScrollDelta have no effect.
        return Integer.MAX_VALUE;
    }

    /**
     * Result of findFocusTarget: the target's cell and the scroll distance along the axis of the
     * direction.
     */
    protected static class FocusTarget {
        private Point point;
        private int offset;

        void update(Point point, int offset) {
            this.point = point;
            this.offset = offset;
        }

        public Point getPoint() {
            return point;
        }

        public int getOffset() {
            return offset;
        }
    }

    /**
     * Result of buildAnchor: the cell to rebuild from, its top and left pixels, and whether a
     * child existed at the selected cell.
     */
    protected static class LayoutAnchor {

        public final Point position = new Point();
        public boolean hasView = false;

        public int top = 0;
        public int left = 0;

        @Override
        public String toString() {
            return "";
        }
    }

    /**
     * Computes the scroll needed for a move. Vertically, it brings nextPoint's view inside the
     * content area, or reveals more rows past the edge child when nextPoint is invalid, capped at
     * a third of the height; circular lists centre the target instead. Horizontally, it brings the
     * target's time into view, or a screen further when nextPoint is invalid, limited by the
     * adapter's start and end times.
     */
    protected Point getScrollDelta(int direction, Point nextPoint) {
        Point remainingDelta = new Point(0, 0);

        int childCount = getChildCount();

        if (direction == FOCUS_DOWN) {
            if (circular && PointUtils.isValid(nextPoint)) {
                remainingDelta = getCenterScrollDelta(direction, nextPoint);
            } else {

                int listBottom = getHeight() - cachedContentRect.bottom;

                View bottomChild = getChildAt(childCount - 1);
                LayoutParams2D bottomChildLayoutParams = (LayoutParams2D) bottomChild.getLayoutParams();

                // Iterate to the selected view
                LayoutParams2D childLayoutParams;
                View viewLookedFor;
                if (!PointUtils.isValid(nextPoint)) {
                    childLayoutParams = bottomChildLayoutParams;
                    viewLookedFor = bottomChild;
                } else {
                    viewLookedFor = getViewAt(nextPoint.y, nextPoint.x);
                    childLayoutParams = (LayoutParams2D) viewLookedFor.getLayoutParams();
                }

                // Room for a preview is left unless this is the last row of a non-circular list.
                // For example, a list bottom of 480 with a preview of 8 gives 472.
                int availableSpace;
                if (childLayoutParams.row >= adapter.getRowCount() - 1 && !circular) {
                    availableSpace = listBottom;
                } else {
                    availableSpace = listBottom - getArrowScrollVerticalPreviewLength();
                }

                // With a valid target, the scroll happens only when the target's distance from the
                // limit is under the maximum scroll; without one, it happens whenever the edge
                // child overflows.
                if (viewLookedFor.getBottom() > availableSpace && (!PointUtils.isValid(nextPoint)
                        || availableSpace - viewLookedFor.getTop() < getVerticalMaxScrollAmount())) {
                    int missingSpace = viewLookedFor.getBottom() - availableSpace;
                    // When the last row is already on screen, the scroll is limited to what
                    // remains below it, so the list does not scroll past its end.
                    if (bottomChildLayoutParams.row == adapter.getRowCount() - 1 && !circular) {
                        missingSpace = Math.min(missingSpace, bottomChild.getBottom() - listBottom);
                    }

                    // For example, a view bottom of 520 against 472 misses 48; with a height of
                    // 500 the cap is 165, so the scroll is 48.
                    remainingDelta.y = Math.min(missingSpace, getVerticalMaxScrollAmount());
                }
            }

        } else if (direction == FOCUS_UP) {
            if (circular && PointUtils.isValid(nextPoint)) {
                remainingDelta = getCenterScrollDelta(direction, nextPoint);
            } else {

                int listTop = cachedContentRect.top;

                View topChild = getChildAt(0);
                LayoutParams2D topChildLayoutParams = (LayoutParams2D) topChild.getLayoutParams();

                // Iterate to the selected view
                LayoutParams2D childLayoutParams;
                View viewLookedFor;
                if (!PointUtils.isValid(nextPoint)) {
                    childLayoutParams = topChildLayoutParams;
                    viewLookedFor = topChild;
                } else {
                    viewLookedFor = getViewAt(nextPoint.y, nextPoint.x);
                    childLayoutParams = (LayoutParams2D) viewLookedFor.getLayoutParams();
                }

                int availableSpace;
                if (childLayoutParams.row <= 0 && !circular) {
                    availableSpace = listTop;
                } else {
                    availableSpace = getArrowScrollVerticalPreviewLength() + listTop;
                }

                if (viewLookedFor.getTop() < availableSpace && (!PointUtils.isValid(nextPoint)
                        || viewLookedFor.getBottom() - availableSpace < getVerticalMaxScrollAmount())) {
                    int missingSpace = availableSpace - viewLookedFor.getTop();
                    // When row 0 is on screen, the scroll is limited to what remains above it.
                    if (topChildLayoutParams.row == 0 && !circular) {
                        missingSpace = Math.min(missingSpace, listTop - topChild.getTop());
                    }

                    remainingDelta.y = Math.min(missingSpace, getVerticalMaxScrollAmount());
                }
            }
        } else if (direction == FOCUS_RIGHT) {
            long leftMostTime;
            if (PointUtils.isValid(nextPoint)) {
                // Scroll until the view appears on screen
                leftMostTime = adapter.getSubItemId(nextPoint.y, nextPoint.x);
            } else {
                leftMostTime = getScreenTimeRight();
            }
            leftMostTime = Math.max(leftMostTime, adapter.getStartTime());
            leftMostTime = Math.min(leftMostTime, adapter.getEndTime());

            int startOffset = getLeftDistance(leftMostTime);
            int endOffset = getRightDistance(adapter.getEndTime());

            // Takes the larger of the target's left distance and the end time's right distance;
            // the lower bound of -Integer.MAX_VALUE never binds.
            remainingDelta.x = Math.max(Math.max(startOffset, endOffset), -getHorizontalMaxScrollAmount());
        } else if (direction == FOCUS_LEFT) {
            long leftMostTime;
            if (PointUtils.isValid(nextPoint)) {
                leftMostTime = adapter.getSubItemId(nextPoint.y, nextPoint.x);
            } else {
                // Aims one screen width further left. For example, screen times 1000..1600 give 2
                // * 1000 - 1600 = 400.
                long leftOfLeft = 2L * getScreenTimeLeft() - getScreenTimeRight();
                leftMostTime = leftOfLeft;
            }
            leftMostTime = Math.max(leftMostTime, adapter.getStartTime());
            leftMostTime = Math.min(leftMostTime, adapter.getEndTime());

            int startOffset = getLeftDistance(leftMostTime);
            int endOffset = getLeftDistance(adapter.getStartTime());

            // Takes the smaller of the target's and the start time's left distances.
            remainingDelta.x = Math.min(Math.min(startOffset, endOffset), getHorizontalMaxScrollAmount());
        }

        return remainingDelta;
    }

    /**
     * Returns the vertical shift that centres a row inside the content height after dropping the
     * remainder of whole rows. For example, a list height of 600, row height 100 and no padding
     * give (100 + 600) / 2 - bottom; a bottom of 500 shifts by -150, leaving the row at 250..350.
     */
    protected Point getCenterScrollDelta(int direction, Point nextPoint) {
        // Vertical delta that brings the item to the middle of the list
        Point remainingDelta = new Point(0, 0);

        View view = getViewAt(nextPoint.y, nextPoint.x);

        int height = view.getHeight();

        int listHeight = getHeight();

        int availableSetupSpace = listHeight - cachedContentRect.top - cachedContentRect.bottom - listHeight % height;

        remainingDelta.y = (height + availableSetupSpace) / 2 + cachedContentRect.top - view.getBottom();

        return remainingDelta;
    }

    /**
     * Finds the grid neighbour of the selection in a direction, or an invalid point when none
     * exists. Left and right scan along the row for an enabled column. Up and down step through
     * rows at the column covering an anchor time and accept only an enabled cell whose view is
     * laid out and visible; the search is limited to the visible row count and wraps modulo
     * rowCount.
     */
    protected final Point getNextFocusPoint(int direction) {
        Point selection = selectedPoint;
        Point topLeft = firstVisiblePoint;

        Point selected = PointUtils.newInvalidPoint();

        Point tempSelected = new Point();

        Adapter2D adapter = this.adapter;

        int selectedAnchor;

        final int lastRow = getLastVisibleRow();
        int offscreenRowCount = countRowsBetween(topLeft.y, lastRow);

        switch (direction) {
            case FOCUS_LEFT:

                // Without a selection, the search starts at the last column of the first visible
                // row.
                if (PointUtils.isValid(selection)) {
                    tempSelected.x = selection.x - 1;
                    tempSelected.y = selection.y;
                } else {
                    tempSelected.x = getLastColumnInRow(topLeft.y);
                    tempSelected.y = topLeft.y;
                }

                if (tempSelected.x < 0) {
                    break;
                }

                selectedAnchor = tempSelected.x;

                for (int i = selectedAnchor; i >= 0; i--) {
                    if (adapter.isEnabled(tempSelected.y, i)) {
                        selected.y = tempSelected.y;
                        selected.x = i;
                        break;
                    }
                }
                break;


            case FOCUS_DOWN:

                long anchorTime = 0;

                if (PointUtils.isValid(selection)) {
                    tempSelected.y = selection.y + 1;
                    // The selection's item id is clamped to the visible time range; for example,
                    // 900 with screen times 1000..1600 becomes 1000.
                    anchorTime = Math.min(Math
                            .max(adapter.getSubItemId(selection.y, selection.x), getScreenTimeLeft()), getScreenTimeRight());
                } else {
                    tempSelected.y = topLeft.y;
                    anchorTime = getScreenTimeLeft();
                }

                if (tempSelected.y >= rowCount) {
                    if (circular) {
                        tempSelected.y = tempSelected.y % rowCount;
                    } else {
                        break;
                    }
                }
                // In a non-circular list, an off-screen selection above the view jumps to the
                // first visible row.
                if (!circular)
                    tempSelected.y = Math.max(tempSelected.y, topLeft.y);
                selectedAnchor = tempSelected.y;


                for (int cursor = selectedAnchor, i = 0; i < offscreenRowCount; i++) {
                    int nextColumn = adapter.getColumnIndex(cursor, anchorTime);
                    if (adapter.isEnabled(cursor, nextColumn)) {
                        View nextColumnView = getViewAt(cursor, nextColumn);
                        // Only pick an item whose view is laid out and visible
                        if (nextColumnView != null && nextColumnView.getVisibility() == View.VISIBLE) {
                            selected.y = cursor;
                            selected.x = nextColumn;
                            break;
                        }
                    }

                    cursor++;
                    // The cursor wraps even in a non-circular list; the loop count bounds the
                    // search.
                    cursor %= rowCount;
                }
                break;


            case FOCUS_RIGHT:

                if (PointUtils.isValid(selection)) {
                    tempSelected.x = selection.x + 1;
                    tempSelected.y = selection.y;
                } else {
                    // Without a selection, the search starts at the first column of the middle
                    // visible row.
                    int selectedRow = getMiddleRow(getFirstVisibleRow(), getLastVisibleRow());
                    tempSelected.y = selectedRow;
                    tempSelected.x = getFirstColumnInRow(selectedRow);
                }

                if (tempSelected.x >= adapter.getColumnCount(tempSelected.y)) {
                    break;
                }

                selectedAnchor = tempSelected.x;

                int columnCount = adapter.getColumnCount(tempSelected.y);

                for (int i = selectedAnchor; i < columnCount; i++) {
                    if (adapter.isEnabled(tempSelected.y, i)) {
                        selected.y = tempSelected.y;
                        selected.x = i;
                        break;
                    }
                }
                break;


            case FOCUS_UP:

                anchorTime = 0;

                if (PointUtils.isValid(selection)) {
                    tempSelected.y = selection.y - 1;
                    anchorTime = Math
                            .min(Math.max(adapter.getSubItemId(selection.y, selection.x), getScreenTimeLeft()), getScreenTimeRight());
                } else {
                    tempSelected.y = lastRow;
                    anchorTime = getScreenTimeLeft();
                }

                if (tempSelected.y < 0) {
                    if (circular)
                        tempSelected.y = (tempSelected.y + rowCount) % rowCount;
                    else
                        break;
                }
                // In a non-circular list, the row is capped at the last visible row.
                if (!circular)
                    tempSelected.y = Math.min(tempSelected.y, lastRow);

                selectedAnchor = tempSelected.y;

                for (int cursor = selectedAnchor, i = 0; i < offscreenRowCount; i++) {
                    // Take the column of this row at the anchor time
                    int nextColumn = adapter.getColumnIndex(cursor, anchorTime);
                    if (adapter.isEnabled(cursor, nextColumn)) {
                        View nextColumnView = getViewAt(cursor, nextColumn);
                        // Only pick an item whose view is laid out and visible
                        if (nextColumnView != null && nextColumnView.getVisibility() == View.VISIBLE) {
                            selected.y = cursor;
                            selected.x = nextColumn;
                            break;
                        }
                    }

                    cursor--;
                    cursor = (cursor + rowCount) % rowCount;
                }
                break;

            default:
                break;
        }
        return selected;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        int selectedRow = -1;
        int selectedColumn = -1;
        int selectedTop = 0, selectedLeft = 0;
        Adapter2D adapter = this.adapter;
        if (adapter != null && gainFocus && previouslyFocusedRect != null) {
            // The rectangle is moved by the scroll offsets before it is compared with the child
            // rectangles.
            previouslyFocusedRect.offset(getScrollX(), getScrollY());

            // Pending data is laid out first with mode 0, so the distances are measured against
            // current children.
            if (dataChanged) {
                layoutMode = 0;
                onLayoutChildren();
            }

            Rect otherRect = this.tempRect;
            int minDistance = Integer.MAX_VALUE;

            int childCount = getChildCount();

            for (int i = 0; i < childCount; i++) {
                View other = getChildAt(i);
                LayoutParams2D layoutParams = (LayoutParams2D) other.getLayoutParams();
                if (!adapter.isEnabled(layoutParams.row, layoutParams.childIndex)) {
                    continue;
                }

                other.getDrawingRect(otherRect);
                offsetDescendantRectToMyCoords(other, otherRect);
                int distance = getDistance(previouslyFocusedRect, otherRect, direction);

                if (distance < minDistance) {
                    minDistance = distance;
                    selectedRow = layoutParams.row;
                    selectedColumn = layoutParams.childIndex;
                    selectedTop = other.getTop();
                    selectedLeft = other.getLeft();
                }
            }
        }
        if (selectedRow >= 0 && selectedColumn >= 0) {
            setSelectionFromTop(selectedRow, selectedColumn, selectedTop, selectedLeft);
        } else {
            requestLayout();
        }
    }

    /**
     * Clears the old selected view's state and marks the new one as selected only when
     * changedSelection is false. A focus target that took focus therefore leaves the new view
     * unmarked. An invalid point throws.
     */
    protected void updateSelection(View oldSelection, Point newSelectedPoint, boolean changedSelection) {
        if (!PointUtils.isValid(newSelectedPoint)) {
            throw new IllegalArgumentException("newSelectedPoint needs to be valid");
        }

        View oldSelected = getViewAt(selectedPoint.y, selectedPoint.x);
        if (oldSelected != null) {
            oldSelected.setSelected(false);
        }


        View newSelected = getViewAt(newSelectedPoint.y, newSelectedPoint.x);
        if (newSelected != null) {
            newSelected.setSelected(!changedSelection);
        }
    }

    /**
     * For example, a child spanning 100..150 with screenRight 180 is laid out at 100..180 with
     * width 80. A null child is ignored.
     */
    private void stretchChild(View child, int screenRight) {
        if (child != null) {
            LayoutParams2D layoutParams = (LayoutParams2D) child.getLayoutParams();
            // Widens a child to screenRight. When a window start column is set, any mismatch is
            // corrected, including a child wider than screenRight. The width is stored in the
            // params so a later measure keeps it.
            if (child.getRight() < screenRight || (child.getRight() != screenRight) && adapter.getWindowStartColumn() >= 0) {
                int anchoredWidth = screenRight - child.getLeft();
                child.layout(child.getLeft(), child.getTop(), child.getLeft() + anchoredWidth, child.getBottom());
                layoutParams.width = anchoredWidth;
            }
        }
    }

    /**
     * Passes child 0's row and top, the anchor item id and the horizontal offset to every puppet
     * view; nothing happens without puppets or children.
     */
    private void isTouchSelecting() {
        // Align the puppet views on the first visible row
        if (!puppetViews.isEmpty()) {
            View globalSelection = getChildAt(0);
            if (globalSelection != null) {
                LayoutParams2D lp = (LayoutParams2D) globalSelection.getLayoutParams();
                for (PuppetAdapterView2D proxy : puppetViews) {
                    proxy.restoreSelection(lp.row, anchorItemId, globalSelection.getTop(), horizontalOffset);
                }
            }
        }
    }

}
