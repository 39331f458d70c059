/*
 * Builds the tabbed companion page: a toolbar with a three-item menu above a tab strip and a view
 * pager. The toolbar's navigation icon reports back presses to a TabListener, while menu clicks,
 * page changes and the pages themselves are supplied later through setters. updateMenuItems
 * chooses which menu items show from the set-top box state, the decoder type and whether the phone
 * can act as a remote. release drops the listener and detaches each callback and the adapter.
 */
package com.welvelia.android.tv.root.view.screen;

import android.graphics.Color;
import android.support.design.widget.SFRTabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.widget.SFRViewPager;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.data.source.StbController.StbState;
import com.welvelia.android.tv.model.remote.DecoderType;
import com.welvelia.android.tv.root.view.controller.PagerController2.TabPagerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TabPageView implements ViewProvider {

    private static final Logger log = LoggerFactory.getLogger(TabPageView.class);
    private TabListener listener;
    private final View rootView;
    private final Toolbar toolbar;
    private final SFRViewPager viewPager;
    private final SFRTabLayout tabLayout;
    /**
     * Fetched by position 0 to 2 from menu_companion, so that menu must hold at least three items
     * in this order.
     */
    private final MenuItem firstItem;
    private final MenuItem secondItem;
    private final MenuItem thirdItem;

    public TabPageView(LayoutInflater inflater, ViewGroup container, TabListener tabListener) {


        this.listener = tabListener;

        rootView = inflater.inflate(R.layout.companion_viewpagerindicator_tabpage, container, false);

        viewPager = (SFRViewPager) rootView.findViewById(R.id.theme_viewpagerindicator_pager);
        tabLayout = (SFRTabLayout) rootView.findViewById(R.id.theme_viewpagerindicator_indicator);
        toolbar = (Toolbar) rootView.findViewById(R.id.tv_companion_toolbar);
        toolbar.setBackgroundColor(Color.TRANSPARENT);
        toolbar.inflateMenu(R.menu.menu_companion);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TabPageView.this.listener != null) {
                    TabPageView.this.listener.onNavigateBack();
                }
            }
        });
        firstItem = toolbar.getMenu().getItem(0);
        secondItem = toolbar.getMenu().getItem(1);
        thirdItem = toolbar.getMenu().getItem(2);
        toolbar.setTitle(R.string.tv_companion_title);

    }

    public void release() {
        // Nulling the listener makes a late navigation click a no-op, because the click handler
        // checks it before calling onNavigateBack.
        listener = null;
        toolbar.setOnMenuItemClickListener(null);
        viewPager.setAdapter(null);
        tabLayout.setOnPageChangeListener(null);
        toolbar.setNavigationOnClickListener(null);
    }

    public void setMenuItemClickListener(Toolbar.OnMenuItemClickListener clickListener) {
        toolbar.setOnMenuItemClickListener(clickListener);
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        tabLayout.setOnPageChangeListener(listener);
    }

    public void setScrollLocked(boolean lock) {
        viewPager.setNoScroll(lock);
    }

    /**
     * The tab strip is bound after the adapter so it reads the new pages; a negative selectedPage
     * falls back to page 1, so setPages(adapter, -1) opens the second tab.
     */
    public void setPages(TabPagerAdapter adapter, int selectedPage) {
        viewPager.setAdapter(adapter);

        tabLayout.setViewPager(viewPager);
        tabLayout.setCurrentItem((selectedPage >= 0) ? selectedPage : 1);
    }

    public void selectPage(int idx) {
        tabLayout.setCurrentItem(idx);
    }

    public void setIndicatorVisible(boolean visible) {
        tabLayout.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * For DECODEUR_DSL_STB7 all three items are hidden whatever the state. Otherwise, while
     * searching, with no box or in error, all are hidden and the third keeps the off icon; with
     * the box off only the third shows, with the off icon. With the box on in any session, and
     * only if the phone can act as a remote, the first and third show, the third with the on icon,
     * and the second shows only for DECODEUR_FIBRE_ONE_BOX; otherwise an on box leaves the items
     * unchanged.
     */
    public void updateMenuItems(StbState stbState, DecoderType currentDecoderType, boolean smartphoneCanBeUsedAsRemote) {
        if (currentDecoderType == DecoderType.DECODEUR_DSL_STB7) {
            thirdItem.setVisible(false);
            firstItem.setVisible(false);
            secondItem.setVisible(false);
        } else
            switch (stbState) {
                case SEARCHING_STB:
                case NO_STB:
                case STB_IN_ERROR_STATE:
                    thirdItem.setIcon(rootView.getResources().getDrawable(R.drawable.remote_powerbutton_off));
                    thirdItem.setVisible(false);
                    firstItem.setVisible(false);
                    secondItem.setVisible(false);
                    break;
                case STB_OFF:
                    thirdItem.setVisible(true);
                    thirdItem.setIcon(rootView.getResources().getDrawable(R.drawable.remote_powerbutton_off));
                    firstItem.setVisible(false);
                    secondItem.setVisible(false);
                    break;
                case STB_ON:
                case STB_ON_LIVE_SESSION:
                case STB_ON_VOD_SESSION:
                case STB_ON_NO_SESSION:
                    if (smartphoneCanBeUsedAsRemote) {
                        thirdItem.setVisible(true);
                        thirdItem.setIcon(rootView.getResources().getDrawable(R.drawable.remote_powerbutton));
                        firstItem.setVisible(true);
                        secondItem.setVisible(currentDecoderType == DecoderType.DECODEUR_FIBRE_ONE_BOX);
                    }
                    break;
                default:
                    break;
            }
    }

    public interface TabListener {

        void onNavigateBack();

    }

}
