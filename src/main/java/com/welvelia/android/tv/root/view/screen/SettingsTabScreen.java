/*
 * Wraps a settings layout holding a view pager and a tab page indicator, built with the activity's
 * theme helper, so the activity must be a MainView. bindAdapter ties an adapter to the pager,
 * links the indicator to it and selects a starting tab. Page changes reach the caller through the
 * indicator's listener, set by setPageChangeListener. release detaches the adapter from the pager
 * and the pager from the indicator.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.support.design.widget.SFRTabLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.theme.viewpagerindicator.PageIndicator;
import com.welvelia.android.theme.widget.SFRViewPager;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.controller.PagerController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsTabScreen extends LegacyScreen {

    private static final Logger logger = LoggerFactory.getLogger(SettingsTabScreen.class);

    private final SFRViewPager viewPager;

    private final PageIndicator tabIndicator;

    /**
     * Constructeur pour wrapper la vue.
     */
    public SettingsTabScreen(Activity activity, LayoutInflater inflater, ViewGroup container) {
        super(activity, inflater, container, R.layout.tv_settings_tab_screen, ((MainView) activity).getThemeHelper());
        this.viewPager = (SFRViewPager) view.findViewById(R.id.view_pager);
        this.tabIndicator = (PageIndicator) view.findViewById(R.id.tab_page_indicator);
    }

    @Override
    public void release() {
        super.release();
        this.viewPager.setAdapter(null);
        this.tabIndicator.setViewPager(null);
    }

    /**
     * Enregistre le listener pour les changements de tab.
     */
    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.tabIndicator.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Désactive ou non le scroll du view pager.
     */
    public void setScrollDisabled(boolean disabled) {
        viewPager.setNoScroll(disabled);
    }

    /**
     * Met à jour l'adapteur du viewpager.
     */
    public void bindAdapter(PagerController.PageAdapter adapter, int currentTab) {
        this.viewPager.setAdapter(adapter);
        this.tabIndicator.setViewPager(viewPager);
        // Exactly two pages switch an SFRTabLayout indicator to fixed mode; any other count keeps
        // the layout's current mode.
        if ((tabIndicator instanceof SFRTabLayout) && (adapter.getCount() == 2)) {
            ((SFRTabLayout) tabIndicator).setTabMode(TabLayout.MODE_FIXED);
        }

        int oldTab = viewPager.getCurrentItem();
        // A negative tab is clamped to the first page, e.g. -1 becomes 0.
        if (currentTab < 0) {
            currentTab = 0;
        }
        this.tabIndicator.setCurrentItem(currentTab);
        // When the requested tab equals the pager's current item, the indicator's page listener is
        // called by hand so onPageSelected still runs on this bind. For example, with the pager on
        // 0 and currentTab -1, the tab clamps to 0 and onPageSelected(0) is triggered directly.
        if (oldTab == currentTab) {
            this.tabIndicator.getOnPageChangeListener().onPageSelected(currentTab);
        }
    }

    /**
     * Met à jour le tab courant.
     */
    public void setCurrentPage(int page) {
        tabIndicator.setCurrentItem(page);
    }
}
