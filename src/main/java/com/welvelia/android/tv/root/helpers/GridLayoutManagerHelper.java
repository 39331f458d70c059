package com.welvelia.android.tv.root.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.welvelia.android.tv.root.R;
import com.welvelia.android.theme.helper.SystemBarPadding;

import java.lang.ref.SoftReference;

/**
 * Helper class to set up a RecyclerView grid whose span count follows the measured width
 *
 */
public class GridLayoutManagerHelper {
    // Logger
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(GridLayoutManagerHelper.class);

    /**
     * Instantiate a variable grid layout manager
     * <p/>
     * That layout manager notifies the {@link GridItemDecoration} when the span count
     * computed from the measured width changes
     *
     * @param recyclerView      RecyclerView building the UI
     * @param baseSpanSizeWidth Initial span count
     */
    public static void setupGrid(RecyclerView recyclerView, int baseSpanSizeWidth) {
        Context context = recyclerView.getContext();
        GridItemDecoration offsetRunnable = new GridItemDecoration(context);
        setupGridWithListener(recyclerView, baseSpanSizeWidth, offsetRunnable);
    }

    /**
     * Wires a grid whose column count follows its measured width. The decoration gets the base
     * count before it is attached, so the first offsets already match the layout manager.
     */
    public static void setupGridWithListener(RecyclerView recyclerView, int baseSpanSizeWidth, GridItemDecoration offsetRunnable) {
        Context context = recyclerView.getContext();

        VariableGridLayoutManager layoutManager = new VariableGridLayoutManager(context, baseSpanSizeWidth);
        offsetRunnable.setColumns(baseSpanSizeWidth);
        layoutManager.setSpanListener(offsetRunnable);
        recyclerView.setLayoutManager(layoutManager);
        // The recycler view keeps the decoration in its list, which keeps the soft reference held
        // by the layout manager reachable while attached.
        recyclerView.addItemDecoration(offsetRunnable);
        SystemBarPadding.applyBottomInset(recyclerView);
    }

    public static class GridItemDecoration extends RecyclerView.ItemDecoration {

        private final int orientation;
        private final int layoutMode;
        private final int horizontalMargin;
        private final int topMargin;
        private int columns;

        public GridItemDecoration(Context context) {
            // Mode 0 when the fullscreen flag is set, otherwise 3. Any mode other than 0 takes the
            // default branch of getItemOffsets.
            this(context, GridLayoutManager.VERTICAL, context.getResources().getBoolean(R.bool.tv_gridlayout_fullscreen) ? 0 : 3);
        }

        public GridItemDecoration(Context context, int orientation) {
            this(context, orientation, context.getResources().getBoolean(R.bool.tv_gridlayout_fullscreen) ? 0 : 3);
        }

        public GridItemDecoration(Context context, int orientation, int layoutMode) {
            this(context, orientation, layoutMode, 1);
        }

        public GridItemDecoration(Context context, int orientation, int layoutMode, int columns) {
            this.orientation = orientation;
            this.layoutMode = layoutMode;
            this.columns = columns;
            horizontalMargin = context.getResources().getDimensionPixelOffset(R.dimen.tv_gridlayout_margin_w);
            // The top margin is picked once from the columns given here. Later setColumns calls do
            // not change it.
            topMargin = context.getResources().getDimensionPixelOffset(columns > 1 ? R.dimen.tv_gridlayout_margin_w : R.dimen.tv_gridlayout_item_margin_b);

        }

        /**
         * Called from onMeasure. The value must stay above zero, since offsets divide by it.
         */
        public void setColumns(int columns) {
            this.columns = columns;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int childPos = parent.getChildAdapterPosition(view);
            // Items being removed have no adapter position and get no offsets.
            if (childPos == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }
            int per = childPos % columns;

            // Worked example for margin 24 and 3 columns. Mode 0 gives left/right 0/16, 8/8 and
            // 16/0, so each item loses 16 pixels. The default mode gives 24/8, 16/16 and 8/24, so
            // each item loses 32.
            switch (layoutMode) {
                default:
                    // margins shifted by column, every item gets the top margin
                    outRect.left = horizontalMargin - horizontalMargin / columns * per;
                    outRect.right = horizontalMargin / columns * (per + 1);
                    outRect.bottom = 0;
                    outRect.top = topMargin;
                    break;
                case 0:
                    // margin split between neighbouring columns, top margin from the second row on
                    outRect.left = (horizontalMargin * per) / columns;
                    outRect.right = horizontalMargin - (horizontalMargin * (per + 1)) / columns;

                    // Only vertical grids leave the top margin off the first row.
                    if (childPos >= columns && orientation == GridLayoutManager.VERTICAL) {
                        outRect.top = topMargin;
                    }
                    break;
            }
        }
    }

    /**
     * A grid layout manager that adapts its span count to the measured width
     */
    public static class VariableGridLayoutManager extends GridLayoutManager {

        private final int baseSpanWidth;
        private SoftReference<GridItemDecoration> listenerRef;

        public VariableGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                         int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            // The span count read from the XML attributes sets the span width.
            baseSpanWidth = computeSpanCount(context, getSpanCount());
        }

        /**
         * Creates a vertical GridLayoutManager
         *
         * @param context   Current context, will be used to access resources.
         * @param spanCount The number of columns in the grid
         */
        public VariableGridLayoutManager(final Context context, final int spanCount) {
            super(context, spanCount);
            baseSpanWidth = computeSpanCount(context, spanCount);
        }

        /**
         * @param context
         * @param spanCount     The number of columns or rows in the grid
         * @param orientation   Layout orientation. Should be {@link #HORIZONTAL} or {@link #VERTICAL}.
         * @param reverseLayout When set to true, layouts from end to start.
         */
        public VariableGridLayoutManager(final Context context, final int spanCount, final int orientation, final boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            baseSpanWidth = computeSpanCount(context, spanCount);
        }

        /**
         * Sets the decoration notified when the span count changes
         *
         * @param listener Decoration instance
         */
        public void setSpanListener(GridItemDecoration listener) {
            this.listenerRef = new SoftReference<>(listener);
        }

        /**
         * Computes the width in pixels of one span on the default display
         *
         * @param displayContext Current context
         * @param baseSpanSize   The span count expected for the full display width
         * @return width of one span in pixels
         */
        private static int computeSpanCount(Context displayContext, int baseSpanSize) {
            // Uses the whole default display rather than the view's own width, so the span width
            // is fixed at construction.
            Display display = ((WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            // Returns the width of one span, not a count: display width divided by the expected
            // count, plus one. Example: 1080 pixels and 3 spans give 361.
            return dm.widthPixels / (baseSpanSize) + 1;
        }

        private int spanCountFor(int width, int spanSize) {
            // Example with a span width of 361: 1080 gives 3, 720 gives 2, and a width of 0 still
            // gives 1. The count never drops to zero.
            return width / (spanSize) + 1;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            //check if the current span count makes sense
            final int measuredWidth = View.MeasureSpec.getSize(widthSpec);
            // The size from the spec is used whatever its mode.
            int spanCount = spanCountFor(measuredWidth, baseSpanWidth);
            if (getSpanCount() != spanCount) {
                //notify listener and update the layout
                GridItemDecoration l = listenerRef != null ? listenerRef.get() : null;
                // The decoration is updated before the layout manager, so both use the new count
                // on the next layout. If the decoration has been collected, only the span count
                // changes.
                if (l != null) {
                    l.setColumns(spanCount);
                }
                setSpanCount(spanCount);
            }
        }
    }
}
