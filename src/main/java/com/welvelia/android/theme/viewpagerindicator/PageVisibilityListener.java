package com.welvelia.android.theme.viewpagerindicator;

/**
 * A page of a pager told when it becomes the shown page and when it stops being it.
 */
public interface PageVisibilityListener {

    void onPageShown();

    void onPageHidden();
}
