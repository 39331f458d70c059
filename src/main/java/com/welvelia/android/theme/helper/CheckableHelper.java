package com.welvelia.android.theme.helper;

import android.widget.Checkable;

import d.b.b_2;
import d.b.c_2;

/**
 * <p>Helper for {@link Checkable} views.</p>
 */
public class CheckableHelper {

    private static final b_2 LOG = c_2.a(CheckableHelper.class);

    private static final int[] expandedStateSet = new int[] {
        android.R.attr.state_expanded,
    };

    private static final int[] emptyStateSet = new int[0];

    /**
     * Coche ou décoche si la vue n'est pas nulle.
     * @param checkable vue cochable
     * @param checked état
     */
    public static void setCheckedSafe(Checkable checkable, boolean checked) {
        // Null is ignored, so the result of a view lookup can be passed without a check.
        if (checkable != null) { checkable.setChecked(checked);}
    }
}
