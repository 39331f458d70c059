/*
 * Hosts a set of pages in a view pager and forwards screen events to them. Subclasses call addPage
 * to collect PageEntry records and then setupAdapter, which copies the list into a PageAdapter and
 * binds it to the screen. The adapter inflates each page's view from its KeyHandlingScreen and
 * tags the view with the entry id, so it can later match views to entries and remove them.
 * onPageSelected tracks the active index and sends hidden or shown callbacks to pages that support
 * them. Key and menu events go only to the active page, while config, show, hide and back events
 * go to every page.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.theme.viewpagerindicator.PageVisibilityListener;
import com.welvelia.android.tv.root.view.screen.SettingsTabScreen;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstraction des controlleurs d'onglets
 *
 */
public abstract class PagerController extends BaseTvScreen<SettingsTabScreen> implements ViewPager.OnPageChangeListener, MenuItemListener {

    /** LOG_TAG */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PagerController.class);

    /** Scroll du pager */
    protected boolean scrollEnabled = true;

    /**
     * Pages du compagnon
     */
    protected static final class PageEntry {

        /** Ecran de la page */
        public final KeyHandlingScreen fragment;

        /** Tag de la page */
        public final String tag;

        /** Bundle d'initialisation de la page */
        public final Bundle arguments;

        /** Titre de la page */
        public final String title;

        /** Identifiant de la page */
        public final int id;

        /** Notification de selection */
        public final boolean notifyOnSelect;

        /**
         * The arguments are copied into a new Bundle owned by the entry; a null argument gives an
         * empty bundle rather than a null field.
         */
        public PageEntry(final KeyHandlingScreen fragment, //
                         final String tag, //
                         final Bundle arguments, //
                         final String title, //
                         final int id, //
                         final boolean notifyOnSelect) {
            this.fragment = fragment;
            this.tag = tag;
            this.arguments = new Bundle();
            if (arguments != null) {
                this.arguments.putAll(arguments);
            }
            this.title = title;
            this.id = id;
            this.notifyOnSelect = notifyOnSelect;
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Every entry prints as an empty string.
            return "";
        }
    }

    /**
     * incrementAndGet hands out ids starting at 1, so every page added to one controller gets a
     * distinct id to use as its view tag.
     */
    protected final AtomicInteger idCounter = new AtomicInteger(0);

    // Page active
    protected int selectedIndex = -1;

    /** Adapteur de pages */
    protected PageAdapter pageAdapter = null;

    /** Ajout de page */
    protected final ArrayList<PageEntry> pages = new ArrayList<PageEntry>();

    /**
     * Instancie un nouveau controleur d'onglets
     *
     * @param host Room d'activité
     * @param bundle Bundle d'initialisation
     */
    public PagerController(final ActivityHost host, final Bundle bundle) {
        super(host, bundle);
    }

    /** {@inheritDoc} */
    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(final String path, final Bundle p) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    /**
     * Ajout d'une page au controlleur
     * @param fragment Contenu de la page
     * @param arguments Arguments de la page
     * @param title Titre de la page
     * @return Controlleur chainable
     */
    public PagerController addPage(final KeyHandlingScreen fragment, final Bundle arguments, final String tag, final String title, boolean notifyOnSelect) {
        int id = this.idCounter.incrementAndGet();
        this.pages.add(new PageEntry(fragment, tag, arguments, title, id, notifyOnSelect));
        return this;
    }

    /**
     * Ajout d'une page au controlleur
     * @param fragment Contenu de la page
     * @param arguments Arguments de la page
     * @param title Titre de la page
     * @return Controlleur chainable
     */
    public PagerController addPage(final KeyHandlingScreen fragment, final Bundle arguments, final String tag, final String title) {
        return this.addPage(fragment, arguments, tag, title, false);
    }

    /**
     * Clears pages
     */
    protected void clearPages() {
        this.pages.clear();
    }

    /**
     * Bindings adapter
     */
    public void setupAdapter() {
        // The adapter takes a snapshot of pages, so pages added or cleared afterwards only appear
        // after setupAdapter is called again. this.screen must already be set.
        this.pageAdapter = new PageAdapter(this.pages);
        this.screen.bindAdapter(this.pageAdapter, this.selectedIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTitleChanged(final String title) {
        // Each page is told with its own tag, then the screen's page listener is detached and the
        // screen dropped, so a later build starts from a new screen.
        super.onTitleChanged(title);
        if (this.screen != null) {
            if (this.pageAdapter != null) {
                for (int i = 0, count = this.pageAdapter.getCount(); i < count; ++i) {
                    final PageEntry page = this.pageAdapter.getPage(i);
                    page.fragment.onTitleChanged(page.tag);
                }
            }
            this.screen.setPageChangeListener(null);
            this.screen = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPageScrolled(final int index, final float positionOffset, final int positionOffsetPixels) {
    }

    /** {@inheritDoc} */
    @Override
    public void onPageSelected(final int index) {
        // Mise en pause du precedant
        if (this.selectedIndex != -1 && this.pageAdapter != null) {
            // getPage returns null for an out-of-range index, so a stale selectedIndex after the
            // adapter is rebuilt only skips the hidden callback.
            final PageEntry e = this.pageAdapter.getPage(this.selectedIndex);
            // Only pages that implement PageVisibilityListener get the hidden and shown callbacks.
            if (e != null && e.fragment != null && PageVisibilityListener.class.isAssignableFrom(e.fragment.getClass())) {
                ((PageVisibilityListener) e.fragment).onPageHidden();
            }
        }

        // The index is updated before the new page is looked up, so later key and menu events go
        // to this page.
        this.selectedIndex = index;

        // Resume du nouveau
        if (this.pageAdapter != null) {
            final PageEntry e = this.pageAdapter.getPage(this.selectedIndex);
            if (e != null) {
                if (e.fragment != null && PageVisibilityListener.class.isAssignableFrom(e.fragment.getClass())) {
                    ((PageVisibilityListener) e.fragment).onPageShown();
                }
                if (this.screen != null) {
                    // A page added with notifyOnSelect set to true turns off swiping while it is
                    // shown; selecting a page added with false turns it back on.
                    this.screen.setScrollDisabled(e.notifyOnSelect);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    /** {@inheritDoc} */
    @Override
    public void onConfigChanged(final Configuration config, final boolean repopulated) {
        // Unlike onHide, this does not call the parent class first; it only passes the change to
        // each page.
        if (this.pageAdapter != null) {
            for (int i = 0, count = this.pageAdapter.getCount(); i < count; ++i) {
                this.pageAdapter.getPage(i).fragment.onConfigChanged(config, repopulated);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onHide() {
        super.onHide();
        if (this.pageAdapter != null) {
            for (int i = 0, count = this.pageAdapter.getCount(); i < count; ++i) {
                this.pageAdapter.getPage(i).fragment.onHide();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onShow() {
        if (this.pageAdapter != null) {
            for (int i = 0, count = this.pageAdapter.getCount(); i < count; ++i) {
                this.pageAdapter.getPage(i).fragment.onShow();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed() {
        if (this.pageAdapter != null) {
            for (int i = 0, count = this.pageAdapter.getCount(); i < count; ++i) {
                this.pageAdapter.getPage(i).fragment.onBackPressed();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (this.pageAdapter != null) {
            // Only the active page gets key presses; with selectedIndex at -1 getPage returns null
            // and the key is reported as not handled.
            final PageEntry e = this.pageAdapter.getPage(this.selectedIndex);
            if (e != null) {
                return e.fragment.onKeyDown(keyCode, event);
            }
        }
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onMenuItemSelected(final MenuItem menuItem) {
        if (this.pageAdapter != null) {
            final PageEntry e = this.pageAdapter.getPage(this.selectedIndex);
            // The active page only gets menu selections if its screen also implements
            // MenuItemListener; otherwise the item is reported as not handled.
            if (e != null && e.fragment instanceof MenuItemListener) {
                return ((MenuItemListener) e.fragment).onMenuItemSelected(menuItem);
            }
        }
        return false;
    }

    /**
     * Adapteur de page
     */
    public static class PageAdapter extends PagerAdapter {

        /**
         * Starts as an empty array, so a null list gives an adapter with zero pages.
         */
        private PageEntry[] pages = new PageEntry[0];

        public PageAdapter(final ArrayList<PageEntry> pages) {
            if (pages != null) {
                this.pages = pages.toArray(new PageEntry[pages.size()]);
            }
        }

        public PageEntry getPage(int index) {
            // For example, with 3 pages, indexes 0 to 2 return an entry while -1 or 3 return null.
            if (index >= 0 && index < this.pages.length) {
                return this.pages[index];
            } else {
                return null;
            }
        }

        /** {@inheritDoc} */
        @Override public int getCount() {
            return this.pages.length;
        }

        /** {@inheritDoc} */
        @Override public CharSequence getPageTitle(final int position) {
            // Unlike getPage there is no range check here; the pager only asks for positions below
            // getCount.
            return this.pages[position].title;
        }

        /** {@inheritDoc} */
        @Override public boolean isViewFromObject(final View view, final Object object) {
            // The pager uses the PageEntry returned by instantiateItem as its key, and the view
            // matches it when its Integer tag equals that entry's id.
            return object instanceof PageEntry && ((Integer) view.getTag()).intValue() == ((PageEntry) object).id;
        }

        /** {@inheritDoc} */
        @Override public Object instantiateItem(final ViewGroup container, final int position) {

            final PageEntry page = this.pages[position];

            // On inflate la vue et on l'ajoute au container
            LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The page's own screen creates the view; if it returns null nothing is added, but the
            // entry is still returned as the key.
            View view = page.fragment.createView(inflater, container, page.tag, page.arguments);
            if (view != null) {

                // The id tag is what isViewFromObject and destroyItem use to find this view again.
                view.setTag(page.id);
                // A view can have only one parent, so it is taken off any previous container
                // before addView; otherwise a reused view would make addView throw.
                ViewParent vp = view.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeView(view);
                }
                container.addView(view);
            }
            return page;
        }

        /** {@inheritDoc} */
        @Override public void destroyItem(final ViewGroup container, final int position, final Object object) {
            if (object instanceof PageEntry) {

                final PageEntry page = (PageEntry) object;
                final int pageId = page.id;

                // On cherche la vue pour la retirer du container
                for (int i = 0, childCount = container.getChildCount(); i < childCount; ++i) {
                    View child = container.getChildAt(i);
                    int childId = ((Integer) child.getTag()).intValue();
                    if (childId == pageId) {
                        container.removeViewAt(i);
                        break;
                    }
                }

                // After its view is removed, the page gets onTitleChanged with its tag, the same
                // call used when the whole controller releases its screen.
                page.fragment.onTitleChanged(page.tag);

            }
        }
    }
}
