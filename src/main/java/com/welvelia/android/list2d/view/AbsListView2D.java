package com.welvelia.android.list2d.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.list2d.adapter.Adapter2D;

import java.util.ArrayList;

/**
 * Base of the 2-D adapter views: a view group whose children are the items of an {@link Adapter2D}, laid out in
 * rows, an item's left edge given by its time (the adapter's sub item id) at the adapter's scale. It holds the
 * adapter, the content padding, the two recyclers, the puppet views that follow this view, and the lookups of the
 * laid out children by row and column.
 */
public abstract class AbsListView2D extends ViewGroup {

    /** The adapter. */
    protected Adapter2D adapter;

    /** The content padding. */
    protected final Rect cachedContentRect = new Rect();

    /** The scrap heap of the views taken off screen by scrolling. */
    protected final RecycleBin recycler = new RecycleBin();

    /** The views of the previous layout, reused by the next one. */
    protected final ViewRecycler viewRecycler = new ViewRecycler();

    /** The views that follow the scrolling and layout of this view. */
    protected final ArrayList<PuppetAdapterView2D> puppetViews = new ArrayList<>();

    /** Set while the children are laid out. */
    protected boolean inLayout;

    /** Set while a scroll step moves the children. */
    protected boolean blockLayoutRequests;

    /** Rows wrap around when set. */
    protected boolean suppressLayoutFlag;

    /** The point and item id the selection moves to. */
    protected final Point nextSelectedPoint = PointUtils.newInvalidPoint();
    protected long nextSelectedId = Long.MIN_VALUE;

    public AbsListView2D(Context context) {
        super(context);
    }

    public AbsListView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsListView2D(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter2D getAdapter() {
        return adapter;
    }

    public abstract void setAdapter(Adapter2D adapter);

    protected abstract LayoutParams2D createDefaultLayoutParams();

    public final void addPuppetView(PuppetAdapterView2D puppet) {
        puppetViews.add(puppet);
    }

    public void setInfiniteVertical(boolean infinite) {
        suppressLayoutFlag = infinite;
        requestLayout();
    }

    /**
     * Scrolls the rows to the given time, the sub item id of the adapter.
     */
    public void setSelectionById(long time) {
        scrollToTime(time);
    }

    public abstract void scrollToTime(long time);

    /**
     * @return the laid out child of the item at the row and column, or null
     */
    public View getViewAt(int row, int column) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final LayoutParams2D params = (LayoutParams2D) child.getLayoutParams();
            if (params.row == row && params.childIndex == column) {
                return child;
            }
        }
        return null;
    }

    /**
     * @return the row of the last child, or -1 without children
     */
    public int getLastVisibleRow() {
        final int childCount = getChildCount();
        return childCount > 0 ? ((LayoutParams2D) getChildAt(childCount - 1).getLayoutParams()).row : -1;
    }

    /**
     * @return the column of the first laid out item of the row, or -1
     */
    public int getFirstColumnInRow(int row) {
        final int index = getChildIndexOfRow(row);
        return index >= 0 ? ((LayoutParams2D) getChildAt(index).getLayoutParams()).childIndex : -1;
    }

    /**
     * @return the column of the last laid out item of the row, or -1
     */
    public int getLastColumnInRow(int row) {
        int column = -1;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final LayoutParams2D params = (LayoutParams2D) getChildAt(i).getLayoutParams();
            if (params.row == row) {
                column = params.childIndex;
            } else if (column >= 0) {
                break;
            }
        }
        return column;
    }

    /**
     * @return the index of the first child of the row, or -1
     */
    protected int getChildIndexOfRow(int row) {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (((LayoutParams2D) getChildAt(i).getLayoutParams()).row == row) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the offset of {@code time} when {@code anchorTime} is at {@code anchorOffset}, in pixels
     */
    protected int timeToOffset(long time, long anchorTime, int anchorOffset) {
        return (int) Math.round((time - anchorTime) * adapter.getScale()) + anchorOffset;
    }

    /**
     * @return the time at the left edge of the content, read from the first child
     */
    public long getScreenTimeLeft() {
        if (adapter == null) {
            return 0L;
        }
        if (getChildCount() == 0) {
            return adapter.getStartTime();
        }
        final View child = getChildAt(0);
        final long childTime = ((LayoutParams2D) child.getLayoutParams()).stableId;
        return childTime + Math.round((cachedContentRect.left - child.getLeft()) / adapter.getScale());
    }

    /**
     * @return the time at the right edge of the content
     */
    public long getScreenTimeRight() {
        if (adapter == null) {
            return 0L;
        }
        final int width = getWidth() - cachedContentRect.left - cachedContentRect.right;
        return getScreenTimeLeft() + Math.round(width / adapter.getScale());
    }

    public final boolean isValidPosition(Point point) {
        return adapter != null && point != null && point.y >= 0 && point.x >= 0 && point.y < adapter.getRowCount()
                && point.x < adapter.getColumnCount(point.y);
    }

    protected boolean isPointEnabled(Point point) {
        return isValidPosition(point) && adapter.isEnabled(point.y, point.x);
    }

    /**
     * Redraws once the items on screen changed.
     */
    protected void updateVisibleRange() {
        invalidate();
    }

    protected void updateScrollBars() {
        awakenScrollBars();
    }

    /**
     * Notified with each view that goes to the scrap heap.
     */
    public interface RecycleListener {
        void recycleView(View view);
    }

    public interface OnItemClickListener {
        void onItemClick(AbsListView2D parent, View view, int row, int column, long id);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(AbsListView2D parent, View view, int row, int column, long id);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(AbsListView2D parent, View view, int row, int column, long id);

        void onNothingSelected(AbsListView2D parent);
    }

    /**
     * The scrap heap: views taken off screen, reused for the items that come on screen, one list a view type.
     */
    public class RecycleBin {

        public RecycleListener listener;
        private final ArrayList<View> scrap = new ArrayList<>();
        private final ArrayList<View> skipped = new ArrayList<>();

        /** Keeps a view for reuse; a view whose type is negative is only kept until removeSkippedScrap. */
        public void addScrapView(View view) {
            final LayoutParams2D params = (LayoutParams2D) view.getLayoutParams();
            if (params == null) {
                return;
            }
            if (params.column < 0) {
                skipped.add(view);
                return;
            }
            scrap.add(view);
            if (listener != null) {
                listener.recycleView(view);
            }
        }

        /** @return the scrap view that showed the same item, else one of the item's type, else null */
        public View getScrapView(int row, int column) {
            for (int i = 0; i < scrap.size(); i++) {
                final LayoutParams2D params = (LayoutParams2D) scrap.get(i).getLayoutParams();
                if (params.row == row && params.childIndex == column) {
                    return scrap.remove(i);
                }
            }
            final int type = viewRecycler.viewTypeCount > 1 ? adapter.getItemViewType(row, column) : -1;
            for (int i = scrap.size() - 1; i >= 0; i--) {
                if (type < 0 || ((LayoutParams2D) scrap.get(i).getLayoutParams()).column == type) {
                    return scrap.remove(i);
                }
            }
            return null;
        }

        public void removeSkippedScrap() {
            for (View view : skipped) {
                removeDetachedView(view, false);
            }
            skipped.clear();
        }

        /** Drops the scrap views, built for another size. */
        public void clearScrap() {
            clear();
        }

        public void clear() {
            for (View view : scrap) {
                removeDetachedView(view, false);
            }
            scrap.clear();
            removeSkippedScrap();
        }

        public void setCacheColorHint(int color) {
            for (View view : scrap) {
                view.setDrawingCacheBackgroundColor(color);
            }
        }
    }

    /**
     * The children of the previous layout, kept by row and column for the next layout; those it does not take go to
     * the scrap heap when it finishes.
     */
    public class ViewRecycler {

        private final ArrayList<View> active = new ArrayList<>();
        private int viewTypeCount = 1;

        public void setViewTypeCount(int count) {
            viewTypeCount = count;
        }

        /** After a data change the children go to the scrap heap. */
        public void addScrap(View child) {
            recycler.addScrapView(child);
        }

        /** Without a data change the children are kept to be taken back by row and column. */
        public void reserveScrap(int childCount) {
            active.clear();
            for (int i = 0; i < childCount; i++) {
                active.add(getChildAt(i));
            }
        }

        /** Called once the children are detached. */
        public void commitScrap() {
            recycler.removeSkippedScrap();
        }

        /** @return the kept child that showed this item, or null */
        public View getScrap(int row, int column) {
            for (int i = 0; i < active.size(); i++) {
                final LayoutParams2D params = (LayoutParams2D) active.get(i).getLayoutParams();
                if (params.row == row && params.childIndex == column) {
                    return active.remove(i);
                }
            }
            return null;
        }

        /** The kept children the layout did not take back go to the scrap heap. */
        public void finishLayout() {
            for (View view : active) {
                recycler.addScrapView(view);
            }
            active.clear();
        }

        public void clear() {
            active.clear();
            recycler.clear();
        }
    }
}
