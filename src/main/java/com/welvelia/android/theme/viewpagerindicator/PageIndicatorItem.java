package com.welvelia.android.theme.viewpagerindicator;

/**
 * A page of a pager that is told when it becomes the current page and when it stops being it.
 */
public interface PageIndicatorItem {

    void onPageSelected();

    void onPageUnselected();
}
