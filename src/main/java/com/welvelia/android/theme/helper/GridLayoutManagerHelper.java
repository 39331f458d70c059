/*
 * Provides a GridLayoutManager whose span count follows the measured width, plus an item
 * decoration that spreads horizontal spacing across columns. The manager fixes a column width from
 * the display width and the initial span count when it is built. On each measure it recomputes the
 * span count from the available width. When the count changes, it first pushes the new value to a
 * SpacingDecoration held by soft reference, if one is still reachable, so the offsets and the
 * layout agree.
 */
package com.welvelia.android.theme.helper;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.lang.ref.SoftReference;

public class GridLayoutManagerHelper {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GridLayoutManagerHelper.class);

    public static class VariableGridLayoutManager extends GridLayoutManager {

        private final int columnWidth;

        private SoftReference<SpacingDecoration> listenerRef;

        public VariableGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            this.columnWidth = computeSpanCount(context,getSpanCount());
        }

        public VariableGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
            this.columnWidth = computeSpanCount(context,spanCount);
        }

        public VariableGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            this.columnWidth = computeSpanCount(context,spanCount);
        }

        /**
         * Returns a column width rather than a count: the display width in pixels divided by r,
         * plus one. For example, 1080 / 3 + 1 = 361.
         */
        private static int computeSpanCount(Context context, int r) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.widthPixels/r +1;
        }

        @Override
        public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);

            // Span count is width / columnWidth + 1. With a column width of 361, a 1080 px width
            // gives 2 + 1 = 3 spans and a 1440 px width gives 4.
            int newSpanCount = spanCountFor(View.MeasureSpec.getSize(widthSpec), columnWidth);
            if ( getSpanCount() != newSpanCount ) {

                SpacingDecoration decoration = listenerRef != null ? listenerRef.get() : null;
                if (decoration != null) {
                    decoration.setSpanCount(newSpanCount);
                }
                setSpanCount(newSpanCount);
            }
        }


        private int spanCountFor(int contentWidth, int columnWidth) {
            return contentWidth/columnWidth + 1;
        }
    }

    public static class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int layoutMode;

        private int topEdgeMode;

        private int spanCount;
        private int spacing;

        private int verticalSpacing;

        public void setSpanCount(int newSpanCount) {
            spanCount = newSpanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // Views being removed or not yet bound have no adapter position, so they get zero
            // offsets.
            int itemPosition = parent.getChildAdapterPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                outRect.set(0, 0, 0, 0);
                return;
            }

            int column = itemPosition % spanCount;

            // Mode 0 keeps the outer edges flush and splits each gap between neighbours. With
            // spacing 30 and 3 spans, left/right come out as 0/20, 10/10 and 20/0, so each item
            // gives up 20 px and each gap is 30. Top spacing is added only from the second row on,
            // and only when topEdgeMode is 1.
            switch (layoutMode) {
                case 0:
                    outRect.left = spacing * column / spanCount;
                    outRect.right = spacing - ((column + 1) * spacing / spanCount);

                    if (itemPosition >= spanCount && topEdgeMode == 1) {
                        outRect.top = verticalSpacing;
                    }
                    break;
                // Other modes also pad the outer edges, using the integer step spacing /
                // spanCount. With spacing 30 and 3 spans this gives 30/10, 20/20 and 10/30, and
                // every row gets top spacing.
                default:
                    outRect.left = spacing - column * (spacing / spanCount);
                    outRect.right = (column + 1) * (spacing / spanCount);
                    outRect.bottom = 0;
                    outRect.top = verticalSpacing;
                    break;
            }
        }
    }

}
