/*
 * Makes an auto-complete field filter on empty input and open its suggestions on focus.
 */
package com.welvelia.android.auth;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.welvelia.android.theme.widget.ThemeAutoCompleteTextView;

/**
 * Login field that offers the known logins as soon as it gets the focus, before anything is typed.
 */
public class GenericLoginInstantAutoCompleteTextView extends ThemeAutoCompleteTextView {

    public GenericLoginInstantAutoCompleteTextView(Context context) {
        super(context);
    }

    public GenericLoginInstantAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GenericLoginInstantAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so filtering runs even with zero characters typed.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs only on gaining focus, with at least one login in the adapter, and while the window
        // is visible. Filtering the current text first fills the drop-down before it opens.
        if (focused && getAdapter() != null && getAdapter().getCount() > 0 && getWindowVisibility() == VISIBLE) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
