/*
 * Screen showing a horizontal RecyclerView of items above a scrollable FlowLayout of wish tags.
 * The constructor installs an AutoScrollLayoutManger by default; setupLayoutManager can swap in
 * the coverflow manager. In the coverflow manager, items scale down with distance from the center.
 * Flings snap to a nearby card based on the last drag step. When the view shrinks, it scrolls
 * slowly to the position given by setSelectedPosition. setWishes wraps each wish in a TagItem for
 * the TagAdapter. saveState and restoreState carry the scroll state of both scrolling views
 * through one Bundle entry.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.welvelia.android.core.view.screen.InstanceStateHandler;
import com.welvelia.android.theme.config.DebugFlags;
import com.welvelia.android.util.AppLogger;
import com.welvelia.android.theme.helper.InsetHelper;
import com.welvelia.android.tv.model.common.TagItem;
import com.welvelia.android.tv.model.vod.SFRWish;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.widget.FlowLayout;
import com.welvelia.android.tv.root.view.widget.tag.TagAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TvVodWishesScreen extends BaseScreen implements InstanceStateHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TvVodWishesScreen.class);

    private final RecyclerView recyclerView;
    private final FlowLayout flowLayout;
    private final ScrollView scrollView;

    private TagAdapter<SFRWish> tagAdapter;
    /**
     * -1 means no selection; only the coverflow manager reads it, when its view shrinks.
     */
    private int selectedPosition = -1;

    public TvVodWishesScreen(LayoutInflater inflater, ViewGroup container, Activity activity) {
        super(inflater, container, activity, R.layout.tv_vod_wishes_screen);

        chrome.configure(true, false, false, false);

        if (DebugFlags.ENABLED) {
            AppLogger.info(LOG, "Building TvVodItemsScreen");
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.wishes_screen_coverflow);

        flowLayout = (FlowLayout) rootView.findViewById(R.id.wishes_screen_wishes_layout);
        scrollView = (ScrollView) rootView.findViewById(R.id.wishes_scrollview);
        flowLayout.setFillLastRow(true);
        flowLayout.setChildPadding(activity.getResources().getDimensionPixelSize(R.dimen.tv_reco_wishes_tags_spacing));
        recyclerView.setLayoutManager(new AutoScrollLayoutManger(activity, LinearLayoutManager.HORIZONTAL, false));
        // The adapter is bound to flowLayout here, and the later setTags and updateLayout calls
        // pass the same layout back in.
        tagAdapter = new TagAdapter<>(flowLayout, activity, false, false, R.layout.tv_vod_wish_tag_view);

        // Pads the bottom of the scroll view by the activity's bottom inset, so the last tag row
        // can scroll clear of it.
        scrollView.setPadding( 0, 0, 0, InsetHelper.getBottomInset( activity ) );
    }

    @Override
    public void release() {
        super.release();
        recyclerView.setAdapter(null);
        // After release, setWishes, setWishListener and refreshDisplay dereference tagAdapter, so
        // none of them may be called again.
        tagAdapter = null;
    }

    /**
     * A new manager is built on every call, so per-manager state (scroll speed, last width,
     * dragging flag) starts fresh.
     */
    public void setupLayoutManager( boolean coverflow, Context context ){
        if ( DebugFlags.ENABLED ) {
            AppLogger.info(LOG, "setupRecyclerView");
        }

        if ( coverflow  ) {
            CoverflowLayoutManager layoutManager = new CoverflowLayoutManager( context, LinearLayoutManager.HORIZONTAL, false );
            recyclerView.setLayoutManager( layoutManager );
        } else {
            AutoScrollLayoutManger layoutManager = new AutoScrollLayoutManger(context, LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setWishes(List<SFRWish> wishes) {
        if (DebugFlags.ENABLED) {
            AppLogger.info(LOG, "setWishesList");
        }

        List tags = new ArrayList<>(  );
        for (SFRWish wish : wishes) {
            // Each tag shows the wish's display text and keeps the wish itself as its payload, so
            // listeners get the SFRWish back.
            tags.add(new TagItem(wish.getDisplay(), wish));
        }
        tagAdapter.setTags(flowLayout, tags, false, true);
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setWishListener(TagAdapter.TagListener<SFRWish> listener){
        tagAdapter.setListener(listener);
    }

    public void setRecyclerAdapter( RecyclerView.Adapter recyclerAdapter ) {
        recyclerView.setAdapter(recyclerAdapter);
    }

    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public void refreshDisplay() {
        if (DebugFlags.ENABLED) {
            AppLogger.info(LOG, "Update display. view width = " + flowLayout.getWidth());
        }
        // Re-lays out the existing tags without new data.
        tagAdapter.updateLayout(flowLayout, null, 0);
    }

    @Override
    public void saveState(final Bundle outState) {
        AppLogger.info(LOG, "onSaveInstanceState outState=" + outState);

        // Both views write into one SparseArray keyed by their view ids, so a single Bundle key
        // holds the state of both.
        SparseArray<Parcelable> state = new SparseArray<>();
        recyclerView.saveHierarchyState(state);
        scrollView.saveHierarchyState(state);
        outState.putSparseParcelableArray("tvspws_srk_rec", state);
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        AppLogger.info(LOG, "onRestoreInstanceState layoutManager=" + savedInstanceState.getParcelable("tvspws_srk_rec"));

        SparseArray<Parcelable> state = savedInstanceState.getSparseParcelableArray("tvspws_srk_rec");
        // A Bundle without the key yields null, and restoring is then skipped.
        if (state != null) {
            recyclerView.restoreHierarchyState(state);
            scrollView.restoreHierarchyState(state);
        }
    }


    /**
     * Special LayoutManager that has a different behaviour :
     * - it applies cover flow effect : zooms on central item
     * - snaps a fling to the nearest item
     * - move to selected item
     */
    private class CoverflowLayoutManager extends LinearLayoutManager {

        private final float minScale = 0.2f;
        private final float maxScale = 0.8f;

        private float scrollSpeed;
        private boolean pendingScroll;

        // the last known recycler view size
        private int lastWidth;

        public CoverflowLayoutManager(Context context, int horizontal, boolean b) {
            super(context, horizontal, b);
        }

        @Override
        public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
            int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
            // The scale is 1 at the center and falls linearly to maxScale at d1 = maxScale ×
            // half-width from it. For width 1000: mid 500 and d1 400. A child centered at 700 has
            // d 200, so its scale is 1 − 0.2 × 200/400 = 0.9. Children 400 or more px off-center
            // stay at 0.8.
            float mid = getWidth() / 2.0f;
            float d1 = maxScale * mid;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float childMid = (getDecoratedRight(child) + getDecoratedLeft(child)) / 2.0f;
                float d = Math.min(d1, Math.abs(mid - childMid));
                float scale = 1f + (-1 * (1 - maxScale) * (d - 0) / (d1 - 0));
                child.setScaleX(scale);
                child.setScaleY(scale);
            }

            // store scroll speed value
            if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Only while the user drags: a 24 px step gives 0.5 and a −6 px step gives −2. The
                // smooth scroller uses its magnitude as milliseconds per pixel, and
                // onScrollStateChanged uses its inverse as a card count.
                scrollSpeed = (float) (12.0f / dx);
            }

            return scrolled;
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Delegates to the manager so the scroller uses LinearLayoutManager's
                    // direction for the target.
                    return CoverflowLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    //forward speed from outside here
                    return Math.abs(scrollSpeed);
                }

                @Override
                public int calculateDxToMakeVisible(View view, int snapPreference) {
                    // center the selected item in the list
                    int w = TvVodWishesScreen.this.recyclerView.getContext().getResources().getInteger(R.integer.tv_vod_item_ratio_h);
                    int h = TvVodWishesScreen.this.recyclerView.getContext().getResources().getInteger(R.integer.tv_vod_item_ratio_w);
                    // The local w holds the ratio_h integer and h holds ratio_w. The item width is
                    // taken as h × height / w, and half the remaining width is the offset. For
                    // example, width 1000, height 300, h 2 and w 3 give an item width of 200 and
                    // an offset of 400. The SNAP_TO_START distance from super is then shifted by
                    // this offset to center the card.
                    int offset = (TvVodWishesScreen.this.recyclerView.getMeasuredWidth() - (h * TvVodWishesScreen.this.recyclerView.getMeasuredHeight() / w)) / 2;
                    // super will move all the item so the selected item is the nearest to the left screen
                    return offset + super.calculateDxToMakeVisible(view, -1);
                }

            };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return super.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            super.onLayoutChildren(recycler, state);

            // Measured width is compared with lastWidth, which is 0 only before the first layout
            // of this manager.
            int width = recyclerView.getMeasuredWidth();

            // animate the adapter change
            if (lastWidth == 0) {
                // this is a startup, apply the initial scale to the items
                scrollHorizontallyBy(0, recycler, state);
            } else if (lastWidth > width) {
                // the view shrank: scroll slowly to the selected item
                if (selectedPosition >= 0) {
                    // 0.1 ms per pixel. pendingScroll makes the next scroll-state change clear the
                    // flag instead of snapping again.
                    scrollSpeed = 0.1f;
                    pendingScroll = true;
                    smoothScrollToPosition(recyclerView, state, selectedPosition);
                }
            } else {
                // the view grew: shift by half of the change
                scrollHorizontallyBy((lastWidth - width) / 2, recycler, state);
            }
            lastWidth = width;
        }

        @Override
        public void onScrollStateChanged(int state) {
            super.onScrollStateChanged(state);
            // Settling means a fling or programmatic scroll has begun; this replaces it with a
            // snap to a card. The settling that the shrink scroll starts is skipped once because
            // pendingScroll is set.
            if (state == RecyclerView.SCROLL_STATE_SETTLING && !pendingScroll) {
                // increment or decrement a item
                RecyclerView.State s = new RecyclerView.State();
                int base = -1;
                // Starts at index 1 so that i − 1 is always valid. If no child starts past the
                // middle, base stays −1 and the clamp below decides the target.
                for (int i = 1; i < recyclerView.getChildCount(); i++) {
                    // find the first card that is more than half on the screen
                    View view = recyclerView.getChildAt(i);
                    if (view.getX() > recyclerView.getWidth() / 2) {
                        base = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i - 1));
                        break;
                    }
                }

                // scroll to the nearest card
                int offset = (int) (1f / scrollSpeed);
                // Clamped to [0, itemCount − 1], so a base of −1 or a long fling still targets a
                // real item.
                int position = Math.max(Math.min(base + offset, getItemCount() - 1), 0);
                smoothScrollToPosition(recyclerView, s, position);
            } else if (pendingScroll) {
                // Any state change after the shrink scroll clears the flag, so later flings snap
                // again.
                pendingScroll = false;
            }
        }
    }

    /**
     * LayoutManager with a slow smooth scroll that remembers whether the user dragged the list
     */
    public class AutoScrollLayoutManger extends LinearLayoutManager {

        /**
         * Turned into milliseconds per pixel by dividing by densityDpi: at 320 dpi each pixel
         * takes 15.625 ms, so denser screens scroll faster per pixel.
         */
        private final float speed = 5000;

        private boolean dragging;

        public AutoScrollLayoutManger(Context context, int i, boolean b) {
            super(context, i, b);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            final LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    return AutoScrollLayoutManger.this.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    return speed / displayMetrics.densityDpi;
                }

            };
            linearSmoothScroller.setTargetPosition(position);
            startSmoothScroll(linearSmoothScroller);
        }

        @Override
        public void onScrollStateChanged(int state) {
            super.onScrollStateChanged(state);
            if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                // Only ever set to true here, so once the user drags, isDragging stays true for
                // the life of this manager.
                dragging = true;
            }
        }

        public boolean isDragging() {
            return dragging;
        }
    }
}
