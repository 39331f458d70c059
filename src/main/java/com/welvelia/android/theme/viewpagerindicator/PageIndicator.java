package com.welvelia.android.theme.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is current and follows its page changes.
 */
public interface PageIndicator {

    /** Binds the indicator to the pager; null unbinds it. */
    void setViewPager(ViewPager pager);

    void setCurrentItem(int item);

    void setCurrentItem(int item, boolean smoothScroll);

    /** The listener told of the page changes of the bound pager. */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    ViewPager.OnPageChangeListener getOnPageChangeListener();
}
