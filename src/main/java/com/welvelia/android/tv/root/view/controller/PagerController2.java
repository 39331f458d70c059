/*
 * Base for screens made of tabs shown in a ViewPager. Subclasses append TabPage entries with
 * addTab and publish them through pagerAdapter.setTabs and notifyDataSetChanged; the adapter keeps
 * an array snapshot and recreates every page on each change. The selected index lives in
 * currentTab, updated by onPageSelected, which tells the old and new pages they were hidden or
 * shown. Show, hide, back, result and configuration calls go to every published tab, key events
 * only to the selected one, and onTitleChanged releases all tabs and drops the view.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.viewpagerindicator.PageVisibilityListener;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.view.screen.TabPageView;
import com.welvelia.android.tv.root.view.screen.TabPageView.TabListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Écran composé d'onglets affichés dans un ViewPager
 */
public abstract class PagerController2 extends BaseTvScreen implements ViewPager.OnPageChangeListener, TabListener {
   private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(PagerController2.class);

   /**
    * Source of tab ids, starting at 1; each id tags its page view so the adapter can find that
    * view again.
    */
   private final AtomicInteger tabIdCounter = new AtomicInteger(0);

   /**
    * Index of the selected tab, or -1 before any selection; kept when the view is dropped and
    * rebuilt.
    */
   private int currentTab = -1;

   protected TabPagerAdapter pagerAdapter = null;

   protected final ArrayList<TabPage> tabs = new ArrayList<TabPage>();

   public PagerController2(ActivityHost activity, Bundle args) {
      super(activity, args);
   }

   @Override
   public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args) {
      return createScreen(inflater, parent, path, args);
   }

   public TabPageView createScreen(LayoutInflater inflater, ViewGroup parent, String path, Bundle args) {

      // Only while nothing is selected does the "tp" argument set the start page; a missing key
      // gives 0.
      if ((currentTab == -1) && (args != null)) {
         currentTab = args.getInt("tp");
      }

      // The first call builds the view and an adapter over the current tabs; later calls only
      // reselect currentTab.
      if (screen == null) {
         screen = new TabPageView(inflater, parent, this);
         ((TabPageView) screen).setPageChangeListener(this);

         pagerAdapter = new TabPagerAdapter(tabs);
         ((TabPageView) screen).setPages(pagerAdapter, currentTab);
      } else {
         ((TabPageView) screen).selectPage(currentTab);
      }

      return (TabPageView) screen;
   }

   @Override
   protected void applyDefaultBackground() {
      // Do nothing
   }

   public void selectTab(int position) {
      if (screen != null) {
         ((TabPageView) screen).selectPage(position);
      }
   }

   public int getCurrentTab() {
      return currentTab;
   }

   public static class TabPagerAdapter extends PagerAdapter {

      /**
       * Snapshot of the tab list: later changes to the list stay invisible until setTabs is called
       * again.
       */
      private TabPage[] pages = {};

      public TabPagerAdapter(ArrayList<TabPage> tabs) {
         setTabs(tabs);
      }

      public void setTabs(ArrayList<TabPage> tabs) {
         // A null list keeps the previous pages.
         if (tabs != null) {
            pages = tabs.toArray(new TabPage[tabs.size()]);
         }
      }

      public TabPage getTab(int position) {
         // Out-of-range positions, including -1, give null, which callers check before use.
         return ((position >= 0) && (position < pages.length)) ? pages[position] : null;
      }

      @Override
      public int getCount() {
         return pages.length;
      }

      @Override
      public CharSequence getPageTitle(int position) {
         return pages[position].title;
      }

      @Override
      public boolean isViewFromObject(View view, Object object) {
         // Pages are keyed by their TabPage; a view belongs to it when its tag equals the tab id.
         return (object instanceof TabPage) && ((Integer) view.getTag() == ((TabPage) object).id);
      }

      @Override
      public Object instantiateItem(ViewGroup parent, int position) {
         TabPage tab = pages[position];

         LayoutInflater layoutInflater =
               (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         // Each instantiation asks the tab's screen for its view; a null view adds nothing, but
         // the TabPage is still returned as the key.
         View view = tab.screen.createView(layoutInflater, parent, tab.path, tab.args);
         if (view != null) {
            view.setTag(tab.id);
            // A screen may hand back a view that still has a parent; it is detached first, since a
            // view cannot be added under two parents.
            ViewParent vParent = view.getParent();
            if (vParent instanceof ViewGroup) {
               ((ViewGroup) vParent).removeView(view);
            }
            parent.addView(view);
         }

         return tab;
      }

      @Override
      public void destroyItem(ViewGroup parent, int position, Object object) {
         if (object instanceof TabPage) {
            TabPage tab = (TabPage) object;
            int id = tab.id;

            // Removes only the first child whose tag matches the id, then ends the screen's page
            // through onTitleChanged with the tab's path.
            int count = parent.getChildCount();
            for (int i = 0; i < count; i++) {
               View child = parent.getChildAt(i);
               if (((Integer) child.getTag()).intValue() == id) {
                  parent.removeViewAt(i);
                  break;
               }
            }

            tab.screen.onTitleChanged(tab.path);
         }
      }

      @Override
      public int getItemPosition(Object object) {
         // POSITION_NONE makes every notifyDataSetChanged destroy and re-instantiate all pages, so
         // a rebuilt tab list is fully redrawn.
         return POSITION_NONE;
      }
   }

   public PagerController2 addTab(KeyHandlingScreen screen, Bundle args, String path, String title, boolean keepAlive) {
      // The tab is only appended; it shows once the list is passed to the adapter. keepAlive locks
      // paging while this tab is selected.
      int tabId = tabIdCounter.incrementAndGet();
      tabs.add(new TabPage(screen, path, args, title, tabId, keepAlive));
      return this;
   }

   public PagerController2 addTab(KeyHandlingScreen screen, Bundle args, String path, String title) {
      // Tabs added this way leave paging unlocked.
      return addTab(screen, args, path, title, false);
   }

   @Override
   public void onTitleChanged(String path) {
      super.onTitleChanged(path);

      // Each published tab is told its page ended, the page listener is detached and the view
      // reference cleared, so the next createScreen builds a new view and adapter; the tab list
      // and currentTab are kept.
      if (screen != null) {
         if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();

            for (int i = 0; i < count; i++) {
               TabPage tab = pagerAdapter.getTab(i);
               tab.screen.onTitleChanged(tab.path);
            }
         }

         ((TabPageView) screen).setPageChangeListener((ViewPager.OnPageChangeListener) null);
         screen = null;
      }
   }

   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public void onPageSelected(int position) {
      // Appeler onPageHidden sur l'ancien onglet
      if ((currentTab != -1) && (pagerAdapter != null)) {
         // currentTab is read against the adapter's present pages, so after a tab rebuild it may
         // name a different page. Passing the same index hides and then shows that same page.
         TabPage oldTab = pagerAdapter.getTab(currentTab);
         if ((oldTab != null)
               && ((oldTab.screen != null) && PageVisibilityListener.class.isAssignableFrom(oldTab.screen.getClass()))) {
            ((PageVisibilityListener) oldTab.screen).onPageHidden();
         }
      }

      // Mettre à jour l'onglet courant et appeler onPageShown
      currentTab = position;
      // Example: moving from 0 to 2 hides tab 0, shows tab 2 and locks paging if tab 2 was added
      // with keepAlive.
      if (pagerAdapter != null) {
         TabPage newTab = pagerAdapter.getTab(currentTab);
         if (newTab != null) {
            if ((newTab.screen != null)
                  && PageVisibilityListener.class.isAssignableFrom(newTab.screen.getClass())) {
               ((PageVisibilityListener) newTab.screen).onPageShown();
            }

            TabPageView pageView = (TabPageView) screen;
            if (pageView != null) {
               pageView.setScrollLocked(newTab.keepAlive);
            }
         }
      }
   }

   @Override
   public void onPageScrollStateChanged(int state) {
   }

   @Override
   public void onConfigChanged(Configuration newConfig, boolean expected) {
      if (this.pagerAdapter != null) {
         int count = pagerAdapter.getCount();

         for (int i = 0; i < count; i++) {
            TabPage tab = pagerAdapter.getTab(i);
            tab.screen.onConfigChanged(newConfig, expected);
         }
      }
   }

   @Override
   public void onHide() {
      super.onHide();

      if (pagerAdapter != null) {
         int count = pagerAdapter.getCount();

         for (int i = 0; i < count; i++) {
            pagerAdapter.getTab(i).screen.onHide();
         }
      }
   }

   @Override
   public void onShow() {
      if (pagerAdapter != null) {
         int count = pagerAdapter.getCount();

         for (int i = 0; i < count; i++) {
            pagerAdapter.getTab(i).screen.onShow();
         }
      }
   }

   @Override
   public void onBackPressed() {
      // Every published tab gets the back press, not only the selected one.
      if (pagerAdapter != null) {
         int count = pagerAdapter.getCount();

         for (int i = 0; i < count; i++) {
            pagerAdapter.getTab(i).screen.onBackPressed();
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if (pagerAdapter != null) {
         // Keys go only to the selected tab; with no tab at that index or no adapter the key is
         // reported unhandled.
         TabPage tab = pagerAdapter.getTab(currentTab);
         if (tab != null) {
            return tab.screen.onKeyDown(keyCode, event);
         }
      }

      return false;
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      if (pagerAdapter != null) {
         TabPage tab = pagerAdapter.getTab(currentTab);
         if (tab != null) {
            return tab.screen.onKeyUp(keyCode, event);
         }
      }

      return false;
   }

   @Override
   public void onResultReceived(int requestCode, int resultCode, Intent data) {
      if (pagerAdapter != null) {
         int count = pagerAdapter.getCount();

         for (int i = 0; i < count; i++) {
            pagerAdapter.getTab(i).screen.onResultReceived(requestCode, resultCode, data);
         }
      }
   }

   @Override
   public void onNavigateBack() {
      ((MainView) activity).getThemeHelper().navigateBack(true);
   }

   /**
    * Unchanging description of one tab; screen, path and args are what instantiateItem passes to
    * createView.
    */
   protected static final class TabPage {
      public final KeyHandlingScreen screen;

      public final String path;

      public final Bundle args;

      public final String title;

      public final int id;

      public final boolean keepAlive;

      public TabPage(KeyHandlingScreen s, String p, Bundle a, String t, int i, boolean k) {
         screen = s;
         path = p;
         // The argument bundle is copied, so later changes to the caller's bundle do not reach
         // this tab; a null bundle becomes an empty one.
         args = new Bundle();
         if (a != null) {
            args.putAll(a);
         }
         title = t;
         id = i;
         keepAlive = k;
      }

      @Override
      public String toString() {
         return "";
      }
   }
}
