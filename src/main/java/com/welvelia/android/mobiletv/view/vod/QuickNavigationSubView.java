/*
 * Shows a vertical, centered list of the children of an ItemNode, with a fixed cursor image over
 * the centered row and an optional full-size view that swallows clicks. The gallery draws its rows
 * through the inner ItemAdapter, and the public getters read the adapter's ItemNode. setItems must
 * be called before getSelectedItem or getItem can return anything but null. The three child views
 * are added in the order gallery, cursor, blocker, so the blocker lies on top and the cursor lies
 * above the rows.
 */
package com.welvelia.android.mobiletv.view.vod;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.adapter.DataAdapter;
import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.widget.FlatBase;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.model.node.ItemNode;
import com.welvelia.android.mobiletv.util.FontHelper;

public class QuickNavigationSubView extends RelativeLayout {

    private final View touchBlocker;
    private final ImageView cursor;
    protected final QuickNavigationGallery gallery;

    public QuickNavigationSubView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Horizontal scrolling is turned off so the gallery moves only vertically, and its
        // selection is kept centered.
        setBackgroundResource(R.drawable.tv_channel_fade_transparent_landscape);

        // Add item gallery
        this.gallery = new QuickNavigationGallery(context);
        this.gallery.setHorizontalScrollEnabled(false);
        this.gallery.setVerticalScrollEnabled(true);
        this.gallery.centerSelection();
        final int itemWidth = getResources().getDimensionPixelSize(R.dimen.quick_nav_item_width);
        final int itemHeight = getResources().getDimensionPixelSize(R.dimen.quick_nav_item_height);
        this.gallery.setItemWidth(itemWidth);
        this.gallery.setItemHeight(itemHeight);

        this.gallery.setAdapter(new ItemAdapter());
        this.gallery.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
        addView(this.gallery, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // Add cursor
        this.cursor = new ImageView(context);
        this.cursor.setImageResource(R.drawable.quick_navigation_cursor);
        // The cursor is one item tall and centered in the view, so it lines up with the centered
        // selected row of the gallery.
        RelativeLayout.LayoutParams cursorLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, itemHeight);
        cursorLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(this.cursor, cursorLayoutParams);

        // Covers the whole view and swallows clicks while visible
        this.touchBlocker = new View(context);
        // An empty click listener makes the view clickable, so taps on it are consumed and never
        // reach the gallery below.
        this.touchBlocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // do nothing
            }
        });
        addView(this.touchBlocker, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public final ItemNode getSelectedItem() {
        final ItemAdapter adapter = (ItemAdapter) this.gallery.getAdapter();
        // Returns null when no data is set or the selected row is not below the node's child
        // count.
        return adapter.getItem(this.gallery.getSelectedRow());
    }

    public final ItemNode getItem(final int position) {
        final ItemAdapter adapter = (ItemAdapter) this.gallery.getAdapter();
        return adapter.getItem(position);
    }

    public final void setItemListener(final TwoDimensionsAdapterView.OnSelectionChangeListener listener) {
        this.gallery.setOnSelectionChangeListener(listener);
    }

    /**
     * node must be non-null because the adapter reads its child count to set the number of rows.
     */
    public final void setItems(final ItemNode node) {
        final ItemAdapter adapter = (ItemAdapter) this.gallery.getAdapter();
        adapter.setData(node);
    }

    /**
     * GONE rather than INVISIBLE is used because an INVISIBLE view can still take clicks when it
     * has a click listener attached.
     */
    public final void setTouchBlockerVisible(final boolean shown) {
        this.touchBlocker.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public final void setCursorVisible(final boolean shown) {
        this.cursor.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    private final class ItemAdapter extends DataAdapter {
        private ItemNode data;

        public ItemAdapter() {
            super(1, 1);
        }

        @Override
        public final View getView(int row, int column, View reuse, ViewGroup parent) {
            TextView itemView;

            // A new row is inflated only when there is no view to reuse; reused views already have
            // the font and single-line setting.
            if (reuse == null) {
                itemView = (TextView) LayoutInflater.from(getContext())
                        .inflate(R.layout.quick_navigation_item, null);
                FontHelper.applyFont(itemView);
                itemView.setLines(1);

            } else {
                itemView = (TextView) reuse;
            }

            // With no data set, the row is returned without text or tag.
            if (this.data != null) {
                ItemNode item = getItem(row);
                itemView.setText(item.title);
                // The tag holds the ItemNode so a listener can read the node from the row view
                // itself.
                itemView.setTag(item);
            }

            return itemView;
        }

        @Override
        public final int getItemViewType(int row, int column) {
            // no special view
            return 0;
        }

        @Override
        public final int getViewTypeCount() {
            return 1;
        }

        /**
         * The row count is taken from the node's children, so a later change to those children is
         * not picked up until setData is called again.
         */
        public final void setData(final ItemNode data) {
            this.data = data;
            setRowCount(this.data.getChildCount());
        }

        public final ItemNode getItem(int position) {
            // Only the upper bound is checked: a position at or beyond the child count gives null.
            if (this.data != null && this.data.getChildCount() > position) {
                return (ItemNode) this.data.getChild(position);
            } else {
                return null;
            }
        }
    }

    protected final class QuickNavigationGallery extends FlatBase {
        private final Handler handler = new Handler();

        public QuickNavigationGallery(final Context context) {
            super(context);
        }

        /**
         * Also redraws the enclosing view so its background and the cursor overlay stay in step
         * with the gallery.
         */
        @Override
        public final void invalidate() {
            super.invalidate();
            QuickNavigationSubView.this.invalidate();
        }

        /**
         * Runnables go through a Handler made when the gallery was constructed, so they run on
         * that thread's looper even if the view is not attached, and true is always returned.
         */
        @Override
        public final boolean post(final Runnable action) {
            this.handler.post(action);
            return true;
        }
    }
}
