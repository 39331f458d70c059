package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.util.DimensionUtils;

/**
 * Building blocks for displaying track and bandwidth pickers.
 */
public abstract class TvPicker extends LinearLayout {
    
    /** Shared empty String. */
    protected static final String EMPTY = "";
    /** Bandwidth title item. */
    protected final BandwidthPickerItem bandwidthItem;
    /** Container for track items. */
    protected final LinearLayout itemContainer;
    /** Runnable to launch after picker visibility changes. */
    protected Runnable toggleListener = null;
    /** Listener for click events. */
    protected final OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(final View v) {
            // This listener must only be attached to TvPickerItem views, because of the cast.
            TvPicker.this.onItemClicked((TvPickerItem) v);
        }
    };
    
    /** Constructs an instance of a TvPicker associated to a context. */
    public TvPicker(final Context context) {
        this(context, null);
    }
    
    /** Constructs an instance of a TvPicker associated to a context and a set of attributes. */
    public TvPicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.setBackgroundResource(R.drawable.tv_picker_bg);
        this.setOrientation(VERTICAL);
        // Sets 2 dp of padding on every side.
        final int padding = DimensionUtils.dpToPx(context, 2);
        this.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = null;
        // bandwidth item
        this.bandwidthItem = new BandwidthPickerItem(context);
        this.bandwidthItem.resetTextColor();
        this.bandwidthItem.setTitle(context.getString(R.string.bandwidth_picker_title));
        this.bandwidthItem.setEnabled(false);
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        this.addView(this.bandwidthItem, params);
        // item container
        this.itemContainer = new LinearLayout(context);
        this.itemContainer.setOrientation(VERTICAL);
        params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        this.addView(this.itemContainer, params);
        // items
        this.populateItems();
    }
    
    /** Populate items. */
    protected abstract void populateItems();
    
    /** Handles item click. */
    abstract void onItemClicked(TvPickerItem i);
    
    /** Set the toggle listener. */
    public final void setToggleListener(final Runnable listener) {
        this.toggleListener = listener;
    }
    
    /**
     * Alternate between visible and invisible.
     */
    public final void toggle() {
        // GONE frees the picker's layout space. On showing, focus goes to the item list so key
        // navigation starts there.
        if (this.getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
            this.itemContainer.requestFocus();
        }
        // The listener runs after every toggle, in both directions.
        if (this.toggleListener != null) {
            this.toggleListener.run();
        }
    }
    
}
