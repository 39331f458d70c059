/*
 * Carries the row, column, index, view type and stable key that the 2D adapter view reads from
 * each child when locating, measuring or recycling it.
 */
package com.welvelia.android.list2d.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class List2DLayoutParams extends ViewGroup.LayoutParams {
    int column;
    long index = -1;
    boolean recycled;
    int row;
    long stableKey = -1;
    int viewType = 0;

    public List2DLayoutParams() {
        super(MATCH_PARENT, WRAP_CONTENT);
    }

    public List2DLayoutParams(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public List2DLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super(layoutParams);
    }
}
