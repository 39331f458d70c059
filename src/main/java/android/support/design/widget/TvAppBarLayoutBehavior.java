package android.support.design.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The behavior of {@link TvAppBarLayout} in its CoordinatorLayout (the app's fork of the design
 * library's AppBarLayout behavior): keeps the bar's offset, between 0 (expanded) and minus its
 * scroll range (collapsed), takes the vertical scrolls of the content to move it, and tells its
 * listeners of each offset and of each layout.
 */
public class TvAppBarLayoutBehavior extends CoordinatorLayout.Behavior<TvAppBarLayout> {

    /** Told of the bar's offset changes and of its layouts. */
    public interface OnOffsetChangedListener {

        /** The bar moved to the offset (0 expanded, negative as it collapses). */
        void onOffsetChanged(TvAppBarLayout appBarLayout, int offset);

        /** The bar was laid out. */
        void onLaidOut(TvAppBarLayout appBarLayout);
    }

    private final List<OnOffsetChangedListener> listeners = new ArrayList<>();
    private TvAppBarLayout appBar;
    private int offset;

    public TvAppBarLayoutBehavior() {
    }

    public TvAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds a listener of the offset and layout changes. */
    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Scrolls the bar by dy before the content takes it (a positive dy collapses, a negative one
     * expands); what the bar takes is put in consumed[1].
     */
    public void scrollBy(CoordinatorLayout coordinator, TvAppBarLayout child, View target, int dx, int dy, int[] consumed) {
        appBar = child;
        int before = offset;
        setOffset(offset - dy);
        consumed[1] = before - offset;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, TvAppBarLayout child, int layoutDirection) {
        appBar = child;
        parent.onLayoutChild(child, layoutDirection);
        offset = clamp(offset, child);
        ViewCompat.offsetTopAndBottom(child, offset - child.getTop());
        for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
            listener.onLaidOut(child);
        }
        return true;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinator, TvAppBarLayout child, View directTarget, View target,
            int axes, int type) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinator, TvAppBarLayout child, View target, int dx, int dy,
            int[] consumed, int type) {
        // Scrolling the content up collapses the bar first.
        if (dy > 0) {
            scrollBy(coordinator, child, target, dx, dy, consumed);
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinator, TvAppBarLayout child, View target, int dxConsumed,
            int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        // Scrolling down past the top of the content expands the bar.
        if (dyUnconsumed < 0) {
            scrollBy(coordinator, child, target, 0, dyUnconsumed, new int[2]);
        }
    }

    /** Moves the bar to the offset, kept within its scroll range. */
    public void setOffset(int newOffset) {
        if (appBar == null) {
            offset = Math.min(0, newOffset);
            return;
        }
        newOffset = clamp(newOffset, appBar);
        if (newOffset != offset || appBar.getTop() != newOffset) {
            offset = newOffset;
            ViewCompat.offsetTopAndBottom(appBar, offset - appBar.getTop());
            for (OnOffsetChangedListener listener : new ArrayList<>(listeners)) {
                listener.onOffsetChanged(appBar, offset);
            }
        }
    }

    private static int clamp(int value, TvAppBarLayout appBar) {
        return Math.max(-appBar.getTotalScrollRange(), Math.min(0, value));
    }
}
