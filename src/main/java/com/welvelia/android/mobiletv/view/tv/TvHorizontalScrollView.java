package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view for the TV interface.
 */
public class TvHorizontalScrollView extends HorizontalScrollView {
    
    /** Listener for scroll position. */
    public interface ScrollListener {
        /** Scroll has changed. */
        void onScrolled(int newScrollX);
    }
    
    /** Modes for snap operation. */
    public final static class SnapMode {
        
        /** Snap points begin at view start. */
        public static final int FROM_START = 0x1;
        /** Snap points begin at view end. */
        public static final int FROM_END = 0x2;
        /** Values. */
        private final static int[] VALUES = {
            FROM_START,
            FROM_END };
        
        /** Prevent instantiation. */
        protected SnapMode() {
        }
        
    }
    
    /**
     * A null interval turns snapping off, and releases are then handled by the scroll view as
     * usual.
     */
    private Integer snapInterval;
    private int snapMode;
    private ScrollListener scrollListener;
    private boolean scrollToEndPending;
    private Integer pendingScrollX;
    private Runnable rightEdgeAction;
    private Runnable leftEdgeAction;
    /**
     * These wrappers read the action fields each time they run, so edge actions set after
     * construction still apply, and a null action is skipped.
     */
    private final EdgeSwipeListener edgeSwipeListener = new EdgeSwipeListener(
            new Runnable() {
				public void run() {
					if( leftEdgeAction != null ) leftEdgeAction.run();
				}
			}, new Runnable() {
				public void run() {
					if( rightEdgeAction != null ) rightEdgeAction.run();
				}
			});
    
    /** Constructor. */
    public TvHorizontalScrollView(final Context context) {
        this(context, null);
    }
    
    /** Constructor. */
    public TvHorizontalScrollView(final Context context, final AttributeSet attr) {
        super(context, attr);
        // Edge swipe detection sees every touch event first; snapping is only computed on release
        // or cancel.
        this.setOnTouchListener(
				new OnTouchListener() {
					
					@Override
					public boolean onTouch(final View v, final MotionEvent event) {
						edgeSwipeListener.onTouch(v, event);
						if (snapInterval == null
								|| !(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {
							// Returning false leaves the event to HorizontalScrollView, so
							// dragging and flinging work normally.
							return false;
						}
						final int sx = TvHorizontalScrollView.this.getScrollX();
						if (TvHorizontalScrollView.this.getChildCount() > 0) {
							final int x = TvHorizontalScrollView.this.getChildAt(0).getWidth();
							final int w = TvHorizontalScrollView.this.getWidth();
							final int maxSX = x - w;
							int smoothScrollX;
							if (TvHorizontalScrollView.this.snapMode == SnapMode.FROM_START) {
								// from start
								smoothScrollX = ((int) (sx / (float) snapInterval + 0.5)) * snapInterval;
								final boolean hasLastPage = w % snapInterval != 0;
								// Snaps to the end when the distance left to the end is smaller
								// than the overshoot past the rounded point, e.g. x=1000, w=350,
								// interval=100, sx=640: rounded 600, overshoot 40, remaining 10,
								// so it goes to 650.
								if (hasLastPage
										&& sx - smoothScrollX > 0
										&& x - sx - w < sx - smoothScrollX) {
									// nearer to the end than to the previous snap point => scroll to the end
									smoothScrollX = maxSX;
								}
							} else {
								// from end
								final int dx = maxSX - sx;
								// Snap points are counted back from the end, e.g. maxSX=650,
								// sx=400, interval=100: dx=250 rounds to 300, giving 350.
								final int smoothScrollDx = (int) (dx / (float) snapInterval + 0.5) * snapInterval;
								smoothScrollX = maxSX - smoothScrollDx;
							}
							TvHorizontalScrollView.this.smoothScrollTo(smoothScrollX, 0);
						}
						// Consuming the release keeps the scroll view's own onTouchEvent from
						// acting on it, so it does not fling away from the snap point. This also
						// holds when there is no child.
						return true;
					}
				});
    }
    
    /** Request a scroll to the end x position. */
    public final void requestScrollToEnd() {
        // This is deferred to onLayout because the end position depends on the child width, which
        // is known only after layout.
        this.scrollToEndPending = true;
    }
    
    /** Set the snap interval. */
    public final void setSnapInterval(final int interval, final int snapMode) {
        this.snapInterval = interval;
        this.snapMode = snapMode;
    }
    
    /** Set the scroll listener. */
    public final void setScrollListener(final ScrollListener listener) {
        this.scrollListener = listener;
    }
    
    /** Restore position of scroll. */
    public final void restoreScrollX(final Integer scrollX) {
        // The position is applied on the next layout. A null value cancels a pending restore.
        this.pendingScrollX = scrollX;
    }
    
    /** Set the action to perform when a swipe on right edge is detected. */
    public final void setRightEdgeAction(final Runnable action) {
        this.rightEdgeAction = action;
    }
    
    /** Set the action to perform when a swipe on left edge is detected. */
    public final void setLeftEdgeAction(final Runnable action) {
        this.leftEdgeAction = action;
    }
    
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r,
            final int b) {
        super.onLayout(changed, l, t, r, b);
        // A pending scroll to the end takes priority. A pending restore waits for a later layout
        // that has no end request.
        if (this.scrollToEndPending) {
            // Without a child, the end request stays pending until a layout where the child
            // exists.
            if (this.getChildCount() > 0) {
                final int endSX = this.getChildAt(0).getWidth() - this.getWidth();
                this.scrollTo(endSX, 0);
                this.scrollToEndPending = false;
            }
        } else if (this.pendingScrollX != null) {
            this.scrollTo(this.pendingScrollX, 0);
            this.pendingScrollX = null;
        }
    }
    
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (this.scrollListener != null) {
            // This fires for every scroll change, including snaps and layout-time scrolls.
            this.scrollListener.onScrolled(l);
        }
    }
    
    /**
     * Listener detecting intentional swipes when the pager can't be scrolled, calling the appropriate callback.
     */
    @SuppressWarnings("unused")
    public final class EdgeSwipeListener implements OnTouchListener {
        
        /** Runnable to be launched for intentional swipes from right edge. */
        private final Runnable rightEdgeAction;
        
        /** Runnable to be launched for intentional swipes from left edge. */
        private final Runnable leftEdgeAction;
        
        /** Start position for processed touch session. */
        private float downX = -1;
        
        /** Start scroll position for this touch session. */
        private Integer startScrollX = null;
        
        /** Runnable to be launched before returning from touch listener. */
        private final Runnable afterTouch = null;
        
        /** Construct a new EdgeSwipeListener. */
        public EdgeSwipeListener(final Runnable leftEdgeAction, final Runnable rightEdgeAction) {
            this.rightEdgeAction = rightEdgeAction;
            this.leftEdgeAction = leftEdgeAction;
        }
        
        /** Reset state for a new touch session. */
        private void reset() {
            this.downX = -1;
            this.startScrollX = null;
        }
        
        /**
         * Fires an edge action when a drag keeps going at scroll 0 or at the maximum while the
         * scroll position stays where it was on the first move. It never consumes events.
         */
        @Override
        public final boolean onTouch(final View v, final MotionEvent e) {
            final HorizontalScrollView pager = (HorizontalScrollView) v;
            final Integer scrollX  = pager.getScrollX();
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The start point is captured on the first qualifying move, not on the down
                    // event.
                    this.reset();
                    break;
                case MotionEvent.ACTION_UP:
                    this.reset();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // ACTION_MOVE when user scrolls to end of the pager but continue sliding => no scroll but calling action
                    if (this.startScrollX == null) {
                        this.startScrollX = scrollX;
                    }
                    // A swipe counts only while the scroll has not moved since that first move.
                    if (scrollX.equals(this.startScrollX)) {
                        final int pageWidth = pager.getWidth();
                        // This is clamped at 0, so content narrower than the view puts both edges
                        // at 0. It requires a child.
                        final int maxScrollX = Math.max(0, pager.getChildAt(0).getWidth() - pageWidth);
                        if (scrollX == 0 || scrollX == maxScrollX) {
                            if (this.downX < 0) {
                                // The oldest batched position of this move is nearer to where the
                                // finger actually started.
                                if (e.getHistorySize() > 0) {
                                    this.downX = e.getHistoricalX(0);
                                } else {
                                    this.downX = e.getX();
                                }
                            } else {
                                final float dx = (this.downX - e.getX());
                                // The threshold is a third of the width in integer division, e.g.
                                // 1000 gives 333.
                                final float threshold = pageWidth / 3;
                                // dx is negative for a rightward drag. A rightward drag at scroll
                                // 0 runs the left action, and a leftward drag at the end runs the
                                // right action.
                                if (-dx > threshold && scrollX == 0) {
                                    // Resetting before running means the next move must cross the
                                    // threshold again before the action fires again.
                                    this.reset();
                                    if (this.leftEdgeAction != null) {
                                        this.leftEdgeAction.run();
                                    }
                                } else if (dx > threshold && scrollX == maxScrollX) {
                                    this.reset();
                                    if (this.rightEdgeAction != null) {
                                        this.rightEdgeAction.run();
                                    }
                                }
                            }
                        }
                    } else {
                        // Using -1 rather than null keeps the first-move capture from running
                        // again, so edge detection stays off until ACTION_UP or the next
                        // ACTION_DOWN.
                        this.startScrollX = -1; // invalidate start scroll to prevent use for the rest of this touch session
                    }
                    break;
            }
            if (this.afterTouch != null) {
                this.afterTouch.run();
            }
            // Always returns false, so scrolling is never blocked.
            return false;
        }
    }
    
}
