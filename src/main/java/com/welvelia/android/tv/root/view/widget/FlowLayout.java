package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.tv.root.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FlowLayout is a ViewGroup that positions its children in a fashion similar
 * to text flow, filling each row as much as possible then moving on to next row.
 */
public class FlowLayout extends ViewGroup {

    private static final Logger LOG = LoggerFactory.getLogger(FlowLayout.class);

    /**
     * tagMargin and rowHeight are written by onMeasure and read by onLayout, so layout reflects
     * the last measure pass.
     */
    private int rowCount = 1;
    private int tagMargin = 0;
    private int rowHeight = 0;

    public FlowLayout(Context context) {
        super(context);

    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns a set of default layout parameters. These parameters are requested
     * when the View passed to {@link #addView(android.view.View)} has null
     * layout parameters. Generally, this method returns the same type of
     * layout parameters as {@link #generateLayoutParams(android.util.AttributeSet)}
     * but with default values as defined in
     * {@link ViewGroup.LayoutParams}.
     *
     * @return a set of default layout parameters
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }

    /**
     * Returns a safe set of layout parameters based on the supplied layout params.
     * When a ViewGroup is passed a View whose layout params do not pass the test of
     * {@link #checkLayoutParams(android.view.ViewGroup.LayoutParams)}, this method
     * is invoked. This method should return a new set of layout params suitable for
     * this ViewGroup, possibly by copying the appropriate attributes from the
     * specified set of layout params.
     *
     * @param p The layout params to convert into a suitable set of layout params
     *          for this ViewGroup.
     * @return an instance of {@link android.view.ViewGroup.LayoutParams} or a subclass thereof
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return createLayoutParams(p);
    }

    /**
     * Returns a new set of layout parameters based on the supplied attribute set.
     *
     * @param attrs the attributes to build the layout parameters from
     * @return an instance of {@link android.view.ViewGroup.LayoutParams} or a subclass thereof
     */
    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    protected FlowLayoutParams createDefaultLayoutParams() {
        return new FlowLayoutParams(FlowLayoutParams.WRAP_CONTENT, FlowLayoutParams.WRAP_CONTENT);
    }

    public FlowLayoutParams createLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    protected FlowLayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    /**
     * Every child must carry FlowLayoutParams, or the casts below fail. All items share one
     * height, the tallest child's, and the measured width is always the full available width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Re-read on each measure. The same margin is used between items of a row and between
        // rows.
        tagMargin = getContext().getResources().getDimensionPixelSize(R.dimen.tv_detailed_content_view_tags_margin);
        int desiredHeight = 0;

        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        int viewWidth = width - getPaddingLeft() - getPaddingRight();

        int rowCount = 0;
        int columnCount = 0;
        int rowStartIndex = 0;

        int treatedWidth = viewWidth;

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                // If child is gone, do not treat it.
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            int childWidthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                    0, lp.width);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec,
                    0, lp.height);
            child.measure(childWidthSpec, childHeightSpec);

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // lp.flowWidth holds the pixel width, and the row stretch below adds to it; lp.width
            // keeps the requested size.
            lp.flowWidth = child.getMeasuredWidth();

            if (childHeight > desiredHeight) {
                desiredHeight = childHeight;
            }

            // If this item doesn't fit on the current row, spread the remaining
            // width over the items of that row and start a new row.
            if (columnCount != 0 && treatedWidth < childWidth + tagMargin) {

                // Compute new child width if possible.
                int previousChildIndex = rowStartIndex;
                int remainingCount = columnCount;
                // Leftover width is split over the row's items, the remainder going to the later
                // ones. For example, 31 px over 3 items gives 10, 10 and 11. The last row is never
                // stretched, since this runs only on a break.
                for (int j = previousChildIndex; j < i; j++) {
                    View previousChild = getChildAt(j);
                    if (previousChild.getVisibility() == GONE) {
                        continue;
                    }
                    FlowLayoutParams previousChildLp = (FlowLayoutParams) previousChild.getLayoutParams();
                    int replaceWidth = treatedWidth / remainingCount;
                    remainingCount--;
                    previousChildLp.flowWidth += replaceWidth;
                    treatedWidth -= replaceWidth;
                }

                rowCount++;
                columnCount = 0;
                treatedWidth = viewWidth;
                rowStartIndex = i;
            }

            // onLayout starts a new row whenever rowIndex changes.
            lp.rowIndex = rowCount;
            lp.columnIndex = columnCount;

            // Only items other than the first of the row need a margin.
            treatedWidth -= (columnCount != 0 ? tagMargin : 0);

            treatedWidth -= childWidth;
            columnCount++;
        }

        // Set the height now every row have been define.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                // If child is gone, do not treat it.
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            int childWidth = lp.flowWidth;

            // Second pass: each child is measured EXACTLY at its stretched width and the common
            // row height.
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
        }

        // rowCount was the zero-based index of the last row; this turns it into a count. With no
        // visible children it is 1 and the content height is 0.
        rowCount++;

        this.rowCount = rowCount;
        this.rowHeight = desiredHeight;

        int desiredWidth2 = viewWidth + getPaddingRight() + getPaddingLeft();
        // Margins sit only between rows. For example, 3 rows of 40 px with an 8 px margin give 48
        // * 3 - 8 = 136, plus vertical padding.
        int desiredHeight2 = (desiredHeight + tagMargin) * rowCount - tagMargin + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(desiredWidth2, desiredHeight2);
    }

    /**
     * Places children only from the rowIndex and width stored by onMeasure, ignoring l, t, r and
     * b. Each change of rowIndex moves down by exactly one row, since row indexes are consecutive.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int rowIndex = 0;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                // If child is gone, do not treat it.
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            if (lp.rowIndex != rowIndex) {
                rowIndex = lp.rowIndex;
                paddingLeft = getPaddingLeft();
                paddingTop += tagMargin + rowHeight;
            }

            int childWidth = lp.flowWidth;
            int childHeight = rowHeight;

            int leftPos = paddingLeft;

            int topPos = paddingTop;

            int rightPos = leftPos + childWidth;
            int bottomPos = topPos + childHeight;

            child.layout(leftPos, topPos, rightPos, bottomPos);
            paddingLeft += childWidth + tagMargin;
        }
    }

    /**
     * Per-child layout information associated with FlowLayout.
     */
    public static class FlowLayoutParams extends MarginLayoutParams {

        /**
         * The index of the row this view needs to be place.
         */
        private int rowIndex = Integer.MIN_VALUE;

        /**
         * The index of the column this view needs to be place.
         */
        private int columnIndex = Integer.MIN_VALUE;

        /**
         * The stretched pixel width computed by the last measure pass.
         */
        private int flowWidth = 0;

        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        public FlowLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * Only the row and column indexes are compared; sizes and margins are ignored, and
         * hashCode follows the same rule.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FlowLayoutParams other = (FlowLayoutParams) o;

            if (columnIndex != other.columnIndex) return false;
            return !(rowIndex != other.rowIndex);

        }

        @Override
        public int hashCode() {
            int result = rowIndex;
            result = 31 * result + columnIndex;
            return result;
        }
    }

}
