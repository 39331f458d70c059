package com.welvelia.android.theme.helper;

import android.widget.Checkable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Helper for {@link Checkable} views.</p>
 */
public class CheckableHelper {

    private static final Logger LOG = LoggerFactory.getLogger(CheckableHelper.class);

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
