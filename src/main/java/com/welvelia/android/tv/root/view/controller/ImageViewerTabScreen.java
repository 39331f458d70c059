/*
 * Pages through a list of images in a ViewPager. createScreen builds one ImageTabScreen, then
 * setItems turns each ListVariable with a non-empty name from DeviceInfoFactory into a Tab that
 * holds an ImageViewerScreen and its "imagePath" args, and installs a new TabAdapter snapshot of
 * that list at the requested position. TabAdapter creates and removes page views by Tab id, which
 * it stores as each view's tag. onPageSelected uses currentPosition to move the hidden and shown
 * notifications from the previous page to the new one. Show, hide, back, config and result events
 * are passed to each tab whose screen is not null, and onTitleChanged drops the view so the next
 * createScreen starts over.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.viewpagerindicator.PageVisibilityListener;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.transition.DeviceInfoFactory;
import com.welvelia.android.tv.root.view.screen.ImageTabScreen;
import com.welvelia.android.upnp.service.model.variable.ListVariable;
import com.welvelia.android.upnp.service.model.variable.VariableBase;

/**
 * Controller screen for images tabs
 *
 */
public class ImageViewerTabScreen extends BaseTvScreen implements ViewPager.OnPageChangeListener {

    /** Class logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ImageViewerTabScreen.class);

    /** Current page */
    protected int currentPosition = -1;

    /** Tabs shown in the pager */
    protected final ArrayList<Tab> tabs = new ArrayList<Tab>();

    /** Tab identifier generator */
    private final AtomicInteger tabIdCounter = new AtomicInteger(0);

    /**
     * Adapter installed on the pager; it is replaced whole whenever the tabs change, because it
     * copies the list into an array when it is constructed.
     */
    protected TabAdapter pagerAdapter = null;


    /**
     * @see BaseTvScreen
     */
    @Override
    public ViewProvider inflateScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        return createScreen(inflater, parent, path, args);
    }

    /**
     *
     * @param host The parent {@link com.welvelia.android.common.ActivityHost}
     * @param results
     */
    public ImageViewerTabScreen(final ActivityHost host, final Bundle results) {
        super(host, results);
    }

    /**
     * Create the view
     *
     * @param inflater
     * @param parent
     * @param path
     * @param args
     * @return created view
     */
    public ImageTabScreen createScreen(final LayoutInflater inflater, final ViewGroup parent, final String path, final Bundle args) {
        getToolbarController().show();

        // On a reused view the pager only returns to the last selected page; the tab list is still
        // rebuilt below by setItems.
        if (screen != null) {
            ((ImageTabScreen)screen).setCurrentPage(currentPosition);
        } else {
            screen = new ImageTabScreen(inflater, parent);

            ((ImageTabScreen)screen).setPageListener(this);

            // A first adapter is built from the current tab list, which may be empty or left from
            // an earlier call, so the pager has an adapter before setItems replaces it.
            this.pagerAdapter = new TabAdapter(tabs);
            ((ImageTabScreen)screen).showPages(pagerAdapter, 0);
            selectTab(0);
            // Setting 0 instead of -1 means the next onPageSelected will tell page 0 it was
            // hidden.
            currentPosition = 0;
        }

        // The args must hold a List of VariableBase under "items_list"; with that key absent
        // getSerializable returns null and the loop in setItems fails. A missing position reads as
        // 0.
        setItems((List<VariableBase>) args.getSerializable("items_list"), args.getInt("current_item_position"), args.getString("container_id"));

        return ((ImageTabScreen)screen);
    }

    /**
     * Select the specified tab
     *
     * @param index The page index
     */
    public void selectTab(final int index) {
        if (screen != null) {
            ((ImageTabScreen)screen).setCurrentPage(index);
        }
    }

    /**
     * Add a new tab
     *
     * @param screen
     * @param args
     * @param title
     * @param scrollDisabled true if scroll should be disabled in this tab
     * @return This object for method chaining
     */
    private ImageViewerTabScreen addTab(final KeyHandlingScreen screen, final Bundle args, final String path, final String title, final boolean scrollDisabled) {
        // Ids start at 1 and only grow, even across setItems calls, so a view tag from an old
        // adapter never matches a tab of a new one.
        final int id = tabIdCounter.incrementAndGet();
        tabs.add(new Tab(screen, path, args, title, id, scrollDisabled));
        return this;
    }

    /**
     * Only ListVariable items with a non-empty name become tabs. For example, three items where
     * the second is not a ListVariable give two tabs. The pager is then shown at currentPosition
     * as given.
     */
    private void setItems(final List<VariableBase> items, final int currentPosition, final String id) {
        // Clearing first makes each call replace the tab list instead of appending to it.
        tabs.clear();
        for (VariableBase item : items) {
            if (item instanceof ListVariable) {
                Bundle args = new Bundle();
                String uri = DeviceInfoFactory.create(item).name;
                if (!TextUtils.isEmpty(uri)) {
                    args.putString("imagePath", uri);
                    // Each tab gets its own ImageViewerScreen up front, with the item's namespace
                    // as title and scrolling left enabled; activity must be a MainView for the
                    // cast to succeed.
                    addTab(new ImageViewerScreen((MainView)activity, null), args, "/imageviewer", item.getNamespace(), false);
                }

            }
        }

        // A new adapter is needed because TabAdapter copies the tabs into an array; the old
        // adapter would go on showing the previous list.
        this.pagerAdapter = new TabAdapter(tabs);
        if (screen != null) {
            ((ImageTabScreen)screen).showPages(pagerAdapter, currentPosition);
        }
    }

    /**
     * @see BaseTvScreen#onTitleChanged(String)
     */
    @Override
    public void onTitleChanged(final String path) {
        super.onTitleChanged(path);

        if (screen != null) {
            if (pagerAdapter != null) {
                int len = pagerAdapter.getCount();
                Tab tab;
                for (int i=0; i<len; ++i) {
                    tab = pagerAdapter.getTab(i);
                    if (tab.screen != null) {
                    }
                }
            }
            ((ImageTabScreen)screen).clearAdapter();
            // Nulling the view makes the next createScreen rebuild the pager, its listener and its
            // adapter.
            screen = null;
        }
    }

    /**
     * @see BaseTvScreen#requiredPermissions()
     */
    @Override
    public String[] requiredPermissions() {
        return new String[]{
                "/imageviewertab"
        };
    }

    /* Listen for page scrolling */
    @Override
    public void onPageScrolled(final int page, final float percent, final int value) {
        // NOP
    }

    @Override
    public void onPageSelected(final int page) {
        // -1 means no page has been selected yet, so there is no previous page to notify. getTab
        // returns null for an index out of range, which covers a position left over from a longer
        // list.
        if (this.currentPosition != -1 && pagerAdapter != null) {
            // Notify hidden to the previous page
            final Tab tab = pagerAdapter.getTab(this.currentPosition);
            if (tab != null) {
                // isAssignableFrom on the runtime class acts like instanceof here: only screens
                // that implement PageVisibilityListener are told they were hidden.
                if ((tab.screen != null) && PageVisibilityListener.class.isAssignableFrom(tab.screen.getClass())) {
                    ((PageVisibilityListener)tab.screen).onPageHidden();
                }
            }
        }

        // currentPosition must change between the two notifications, so that the hidden call
        // reaches the old page and the shown call reaches the new one.
        this.currentPosition = page;

        if (pagerAdapter != null) {
            // Notify shown to the selected page
            final Tab tab = pagerAdapter.getTab(this.currentPosition);
            if (tab != null) {
                if ((tab.screen != null) && PageVisibilityListener.class.isAssignableFrom(tab.screen.getClass())) {
                    ((PageVisibilityListener)tab.screen).onPageShown();
                }

                // The pager's scrolling follows the selected tab's flag; every tab made by
                // setItems passes false, so scrolling stays on.
                if (screen != null) {
                    // Notify scroll disabling for tab
                    ((ImageTabScreen)screen).setScrollDisabled(tab.scrollDisabled);
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(final int arg0) {
        // NOP
    }

    /**
     * @see BaseTvScreen#onConfigChanged(Configuration, boolean)
     */
    @Override
    public void onConfigChanged(final Configuration config, final boolean isDifferent) {
        // Tabs whose screen was nulled by the adapter's destroyItem are skipped, here and in the
        // other pass-through methods below.
        if (pagerAdapter != null) {
            int len = pagerAdapter.getCount();
            for (int i=0; i<len; ++i) {
                final Tab tab = pagerAdapter.getTab(i);
                if (tab.screen != null) {
                    tab.screen.onConfigChanged(config, isDifferent);
                }
            }
        }
    }

    /**
     * @see BaseTvScreen#onHide()
     */
    @Override
    public void onHide() {
        // The controller's own hide runs before its tabs are told.
        super.onHide();

        if (pagerAdapter != null) {
            // Notify to tabs
            int len = pagerAdapter.getCount();
            for (int i=0; i<len; ++i) {
                final Tab tab = pagerAdapter.getTab(i);
                if (tab.screen != null) {
                    tab.screen.onHide();
                }
            }
        }
    }

    /**
     * @see BaseTvScreen#onShow()
     */
    @Override
    public void onShow() {
        if (pagerAdapter != null) {
            // Notify to tabs
            int len = pagerAdapter.getCount();
            for (int i=0; i<len; ++i) {
                final Tab tab = pagerAdapter.getTab(i);
                if (tab.screen != null) {
                    tab.screen.onShow();
                }
            }
        }
    }

    /**
     * @see BaseTvScreen#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Back is passed to every tab that has a screen, not only the visible one.
        if (pagerAdapter != null) {
            // Notify to tabs
            int len = pagerAdapter.getCount();
            for (int i=0; i<len; ++i) {
                final Tab tab = pagerAdapter.getTab(i);
                if (tab.screen != null) {
                    tab.screen.onBackPressed();
                }
            }
        }
    }


    /**
     * @see BaseTvScreen#onResultReceived(int, int, Intent)
     */
    @Override
    public void onResultReceived(final int requestCode, final int resultCode, final Intent data) {
        if (pagerAdapter != null) {
            // Notify to tabs
            int len = pagerAdapter.getCount();
            for (int i=0; i<len; ++i) {
                final Tab tab = pagerAdapter.getTab(i);
                if (tab.screen != null) {
                    tab.screen.onResultReceived(requestCode, resultCode, data);
                }
            }
        }
    }

    /**
     * Tabs adapter
     */
    public class TabAdapter extends PagerAdapter {

        /**
         * Starts empty, so a null list gives an adapter with zero pages instead of a null array.
         */
        private Tab[] tabs = new Tab[0];

        public TabAdapter(final ArrayList<Tab> tabs) {
            if (tabs != null) {
                // Snapshot copy: later changes to the controller's tab list do not reach this
                // adapter.
                this.tabs = tabs.toArray(new Tab[tabs.size()]);
            }
        }

        /**
         * Return the tab with the specified page index
         *
         * @param index Page index
         * @return The tab at the specified position, null if not found
         */
        public Tab getTab(final int index) {
            // The bounds check returns null instead of throwing; getPageTitle and instantiateItem
            // index the array directly and need a valid position.
            return (index >= 0 && index < tabs.length) ? tabs[index] : null;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return tabs[position].title;
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Pairs a page view with its Tab through the Integer tag set in instantiateItem; a
            // view with no tag fails when the null is unboxed.
            return (object instanceof Tab) && ((Integer)view.getTag()).intValue() == ((Tab)object).id;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final Tab tab = tabs[position];

            // A tab whose screen was nulled by destroyItem gets a new ImageViewerScreen; its args
            // still hold the image path, so the image is loaded again.
            if (tab.screen == null) {
                // Create the tab's screen
                tab.screen = new ImageViewerScreen(host, null);
            }

            // Request new view
            final LayoutInflater inflater = (LayoutInflater)container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View view = tab.screen.createView(inflater, container, tab.path, tab.args);

            // Add to view hierarchy
            if (view != null) {

                // The tab id is stored as the tag so that isViewFromObject and destroyItem can
                // find this view later.
                view.setTag(Integer.valueOf(tab.id));

                // A reused view may still be attached to an earlier parent; it is detached first
                // because ViewGroup.addView rejects a child that already has a parent.
                ViewParent testParent = view.getParent();
                if (testParent instanceof ViewGroup) {
                    ((ViewGroup)testParent).removeView(view);
                }
                container.addView(view);

                if ((tab.screen != null) && (ErrorListener.class.isAssignableFrom(tab.screen.getClass()))) {
                    ((ErrorListener)tab.screen).onBack();
                }
            }

            // The Tab, not the view, is the page key handed back to the pager.
            return tab;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            if (object instanceof Tab) {

                final Tab tab = (Tab)object;

                // Remove view from hierarchy
                int id = tab.id;
                // Views are matched by tag rather than by position, because child order in the
                // container need not follow page order; only the first match is removed.
                int len = container.getChildCount();
                for (int i=0; i<len; ++i) {
                    View v = container.getChildAt(i);
                    if (((Integer)v.getTag()).intValue() == id) {
                        container.removeViewAt(i);
                        break;
                    }
                }

                // onTitleChanged and then onHide let the ImageViewerScreen clear its image and
                // drop its view before the reference is released; instantiateItem builds a new one
                // when the page comes back.
                if (tab.screen != null) {
                    tab.screen.onTitleChanged(tab.path);
                    tab.screen.onHide();
                    tab.screen = null;
                }
            }
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no adapter state.
            return null ;
        }
    }

    /** Inner class that store tab info */
    protected static final class Tab {
        /**
         * Not final: the adapter nulls the screen and creates it again as pages leave and enter.
         */
        public KeyHandlingScreen screen;
        public final String path;
        public final Bundle args;
        public final String title;
        public final int id;
        public final boolean scrollDisabled;

        public Tab(final KeyHandlingScreen screen, final String path, final Bundle args, final String title, final int id, final boolean scrollDisabled) {
            this.screen = screen;
            this.path = path;
            // The mappings are copied into a new Bundle, so later changes to the caller's bundle
            // do not reach the tab; null args give an empty bundle.
            this.args = new Bundle();
            if (args != null) {
                this.args.putAll(args);
            }
            this.title = title;
            this.id = id;
            this.scrollDisabled = scrollDisabled;
        }

        @Override
        public String toString() {
            return "";
        }
    }
}
