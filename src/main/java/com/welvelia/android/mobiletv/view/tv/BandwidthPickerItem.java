package com.welvelia.android.mobiletv.view.tv;

import android.content.Context;
import android.util.AttributeSet;

/**
 * {@link TvPickerItem} implementation to listen for click events when bandwidth need to be selected.
 */
public class BandwidthPickerItem extends TvPickerItem {

    protected static final String EMPTY_TEXT = "";

    public BandwidthPickerItem(Context context) {
        this(context, null);
    }

    public BandwidthPickerItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with a null attribute set and default style 0. The picker
     * tells items apart by the tag it sets.
     */
    public BandwidthPickerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
