/*
 * One callback that receives the name of the selected page.
 */
package com.welvelia.android.theme.common.view.selection;

public interface PageSelectionListener {
    public void onPageSelected(String name);
}
