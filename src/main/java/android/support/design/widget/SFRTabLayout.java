/*
 * Joins TabLayout to the PageIndicator contract. A ViewPager may be bound or not, and that choice
 * decides where things go. The one listener set through setOnPageChangeListener gets the pager's
 * page events when a pager is bound, and gets tab selections as onPageSelected when none is.
 * setCurrentItem drives the pager if there is one, and otherwise the tabs. Saved state wraps
 * TabLayout's own state in a Bundle along with the selected position.
 */
package android.support.design.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.welvelia.android.theme.viewpagerindicator.PageIndicator;

/**
 * The app's tab row used as a page indicator: bound to a ViewPager it follows the pager, and without
 * one its tabs stand for the pages, a selected tab being told to the page change listener.
 */
public class SFRTabLayout extends TabLayout implements PageIndicator {

    /**
     * Null means no pager is bound; setCurrentItem and the tab listener both branch on it.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * One fixed instance, so setViewPager can remove exactly the listener it added. It reads
     * pageChangeListener on each event, so a listener set after binding still receives the events.
     */
    private final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SFRTabLayout(Context context) {
        this(context, null);
    }

    public SFRTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnTabSelectedListener(new OnTabSelectedListener() {
            @Override
            public void onTabSelected(Tab tab) {
                // With a pager, the pager tells its own page change.
                if (viewPager == null && pageChangeListener != null) {
                    pageChangeListener.onPageSelected(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(Tab tab) {
            }

            @Override
            public void onTabReselected(Tab tab) {
            }
        });
    }

    @Override
    public void setViewPager(ViewPager pager) {
        // Detaches from the previous pager first; otherwise the old pager would keep forwarding
        // its events to the listener.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerListener);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(pagerListener);
        }
        setupWithViewPager(pager);
    }

    @Override
    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item, smoothScroll);
        } else {
            // An item with no tab, such as one out of range or one asked for before any tab
            // exists, is ignored.
            Tab tab = getTabAt(item);
            if (tab != null) {
                tab.select();
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Replaces any earlier listener; null stops all forwarding.
        pageChangeListener = listener;
    }

    @Override
    public ViewPager.OnPageChangeListener getOnPageChangeListener() {
        return pageChangeListener;
    }

    /** The tab row's state with the selected tab, so a screen can keep the selected day. */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Holds -1 when no tab is selected, which the restore step skips.
        state.putInt("selected", getSelectedTabPosition());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only state saved by this class is a Bundle; any other state goes to TabLayout unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("super"));
            int selected = bundle.getInt("selected", -1);
            if (selected >= 0) {
                // Without a pager this selects the tab, which fires the tab listener, so a saved 2
                // reaches the listener as onPageSelected(2). With a pager, the pager scrolls
                // smoothly to page 2.
                setCurrentItem(selected);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }
}
