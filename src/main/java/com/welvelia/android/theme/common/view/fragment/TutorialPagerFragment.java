/*
 * Shows tutorial items as swipeable pages. The view is built only on the first call, and each
 * batch of loaded items is wrapped in a new FragmentStatePagerAdapter that turns each item into a
 * TutorialPageFragment.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.common.view.data.TutorialData;
import com.welvelia.android.theme.common.view.screen.TutorialView;
import com.welvelia.android.theme.common.view.tutorial.TutorialPageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Tutorial screen with pager
 */
public class TutorialPagerFragment extends TutorialFragment {

    /**
     * Journal
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TutorialPagerFragment.class);

    /**
     * Pager adapter
     */
    private PagerAdapter pagerAdapter = null;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {
        return createTutorialView(inflater, container, pageTag, args);
    }

    /*****************************************************************************
     * Builder
     *****************************************************************************/

    public TutorialPagerFragment(ActivityHost host, Bundle args) {
        super(host, args);
    }

    /*****************************************************************************
     * Interface methods
     *****************************************************************************/

    @Override
    public TutorialView createTutorialView(LayoutInflater inflater, ViewGroup container, String pageTag, Bundle args) {

        // Create view
        if (screen == null) {
            // Later calls return the existing view without running the index restore or loading
            // again.
            screen = super.createTutorialView(inflater, container, pageTag, args);
        }

        return (TutorialView) screen;
    }

    @Override
    public void onTutorialsLoaded(List<TutorialData> result) {
        // super stores the list first, so the adapter below reads the new tutorials.
        super.onTutorialsLoaded(result);

        // Items that arrive while no view exists are stored but not paged.
        if (screen != null) {
            // Init pager
            pagerAdapter = new TutorialPagerAdapter(((AppCompatActivity) activity).getSupportFragmentManager(), tutorials);
            ((TutorialView) screen).setPagerAdapter(pagerAdapter);
        }
    }

    protected static class TutorialPagerAdapter extends FragmentStatePagerAdapter {

        private final List<TutorialData> tutorialList;

        public TutorialPagerAdapter(FragmentManager fm, List<TutorialData> tutorialList) {
            super(fm);
            // A null list becomes empty, so getCount() returns 0 and no page is built.
            if (tutorialList != null) {
                this.tutorialList = tutorialList;
            } else {
                this.tutorialList = new ArrayList<>();
            }
        }

        @Override
        public Fragment getItem(int i) {
            TutorialData tutorial = tutorialList.get(i);
            // Page i is built from item i, with the secondary text passed before the primary text.
            return TutorialPageFragment.newInstance(tutorial.getSecondaryText(), tutorial.getPrimaryText());
        }

        @Override
        public int getCount() {
            return tutorialList.size();
        }

    }

}
