/*
 * Wraps a paged image viewer: a view pager with a zoom transition that shows pages from a
 * TabAdapter, and an optional page indicator that tracks and drives the current page. Callers
 * install pages with showPages, listen through setPageListener, and call clearAdapter to unhook
 * both.
 */
package com.welvelia.android.tv.root.view.screen;

import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;
import com.welvelia.android.theme.widget.SFRViewPager;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.transition.TransitionPageTransformer;
import com.welvelia.android.tv.root.view.controller.ImageViewerTabScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageTabScreen implements ViewProvider {
    private static final Logger log = LoggerFactory.getLogger(ImageTabScreen.class);

    private final View view;
    private final SFRViewPager viewPager;
    private final PageIndicator pageIndicator;

    public ImageTabScreen(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        view = layoutInflater.inflate(R.layout.upnp_image_tab_viewer,
                viewGroup, false);
        viewPager = (SFRViewPager) view.findViewById(R.id.upnp_image_tab_viewer_viewpager);
        pageIndicator = (PageIndicator) view.findViewById(R.id.upnp_image_tab_pageindicator);
        // false keeps the normal child drawing order; the zoom transformer animates pages as they
        // scroll.
        viewPager.setPageTransformer(false, new TransitionPageTransformer(TransitionPageTransformer.TransitionType.ZOOM));

    }

    /**
     * Detaches the page listener and the adapter; the indicator is null-checked because
     * findViewById returns null when the layout lacks it.
     */
    public void clearAdapter() {
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(null);
        }
        viewPager.setAdapter(null);
    }

    public void setPageListener(ViewPager.OnPageChangeListener listener) {
        if (pageIndicator != null) {
            pageIndicator.setOnPageChangeListener(listener);
        }
    }

    public void setScrollDisabled(boolean disabled) {
        viewPager.setNoScroll(disabled);
    }

    /**
     * A negative start is clamped to 0, so -1 opens page 0 and 3 opens page 3. Without an
     * indicator, the start position is ignored and the pager stays on its default page.
     */
    public void showPages(ImageViewerTabScreen.TabAdapter adapter, int startPosition) {
        viewPager.setAdapter(adapter);
        if (pageIndicator != null) {
            pageIndicator.setViewPager(viewPager);
            pageIndicator.setCurrentItem(0 > startPosition ? 0 : startPosition);
        }
    }

    /**
     * Moves the page through the indicator, so this does nothing when the layout has no indicator.
     */
    public void setCurrentPage(int position) {
        if (pageIndicator != null) {
            pageIndicator.setCurrentItem(position);
        }
    }

    @Override
    public View getView() {
        return view;
    }
}
