/*
 * Supplies ViewPager pages from a list of data items; the subclass builds each page as a PageItem
 * in createItem, and the page's KeyHandlingScreen renders it. instantiateItem goes through
 * createPage, which merges stored state into the page's arguments, adds the screen's view tagged
 * with the pageId and tracks the page in pageItems. destroyItem saves the screen's state into
 * savedStates, keyed by the data object, then removes the view by tag and hides the screen.
 * setPrimaryItem tracks the selected page, notifying PageIndicatorItem screens and the selection
 * listener, while the lifecycle methods pass calls on to every live screen. setItems has to run
 * before any page is created, because createPage reads items without a null check.
 */
package com.welvelia.android.tv.root.view.content.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.screen.ScreenStateListener;
import com.welvelia.android.theme.common.MenuItemListener;
import com.welvelia.android.theme.viewpagerindicator.PageIndicatorItem;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.root.view.controller.ErrorListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ContentPagerAdapter<Data> extends PagerAdapter {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ContentPagerAdapter.class);

	// ===========================================================
	// Fields
	// ===========================================================

    private List<Data> items;
    /**
     * Adapter position last passed to setPrimaryItem, -1 until the first call; used only to detect
     * position changes for the listener.
     */
    private int primaryPosition;
	/**
	 * Keyed by the data object rather than by position, so a page's state outlives its destruction
	 * and is restored when a page for an equal data item is created again; lookups rely on the
	 * Data type's equals and hashCode.
	 */
	private final Map<Data, Bundle> savedStates;
	/**
	 * Pages instantiated and not yet destroyed, in creation order; the lifecycle and menu methods
	 * iterate this list.
	 */
	private final ArrayList<PageItem<Data>> pageItems;
	
	private PageItem<Data> primaryItem;
	private PageSelectionListener<Data> selectionListener;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public ContentPagerAdapter() {
		savedStates = new HashMap<>();
		pageItems = new ArrayList<>();
		primaryItem = null;
		selectionListener = null;
        primaryPosition = -1;
	}

	// ===========================================================
	// Getters & Setters
	// ===========================================================

    public void setItems(List<Data> items) {
        this.items = items;
    }

    public List<Data> getItems() {
        return items;
    }

    public void setSelectionListener(PageSelectionListener<Data> listener) {
		selectionListener = listener;
	}

	// ===========================================================
	// Inherited methods
	// ===========================================================

	@Override
	public int getCount() {
		// Zero pages while no items are set.
		return items != null ? items.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
        return items != null ? getItemTitle(items.get(position)) : "";
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// createPage tags each view with its page's pageId, so a view belongs to a page object
		// when the tag matches that object's pageId.
		return object instanceof PageItem && ((Integer) view.getTag()).intValue() == ((PageItem<?>) object).pageId;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return createPage(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		PageItem<Data> pageItem = (PageItem<Data>) object;
		// A position whose createItem gave null has no page to destroy.
		if (pageItem == null) {
			return;
		}
		// State is saved before the screen reference is dropped below, so a later createPage for
		// the same data can restore it.
		saveState(pageItem);
		pageItems.remove(pageItem);
		int pageId = pageItem.pageId;
		int count = container.getChildCount();
		for (int i = 0; i < count; i++) {
			// Only the first child whose tag equals the pageId is removed.
			if(((Integer) container.getChildAt(i).getTag()).intValue() == pageId) {
				container.removeViewAt(i);
				break;
			}
		}
        if(pageItem.fragment != null) {
            // The screen receives the page's own tag as its title, is hidden, and is then released
            // so the PageItem no longer holds it.
            pageItem.fragment.onTitleChanged(pageItem.tag);
		    pageItem.fragment.onHide();
		    pageItem.fragment = null;
        }
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {

		// ViewPager calls this repeatedly with the same object, so selection callbacks fire only
		// on a change, and pages compare by pageId through PageItem.equals. Example: old pageId 3,
		// new pageId 3 gives no unselect and no select call.
		PageItem<Data> oldPrimaryItem = primaryItem;
        int oldPrimaryPosition = primaryPosition;
		boolean primaryChanged = false;

		if(oldPrimaryItem != null && !oldPrimaryItem.equals(object)
				&& oldPrimaryItem.fragment != null
				&& PageIndicatorItem.class.isAssignableFrom(oldPrimaryItem.fragment.getClass())) {
			((PageIndicatorItem) oldPrimaryItem.fragment).onPageUnselected();
		}

		primaryItem = (PageItem<Data>) object;
		primaryPosition = position;

		// primaryChanged stays false when the new object is null or has the same pageId as the old
		// one.
		if(primaryItem != null && !primaryItem.equals(oldPrimaryItem)) {
			primaryChanged = true;
		}
		
		if(primaryChanged
				&& primaryItem.fragment != null
				&& PageIndicatorItem.class.isAssignableFrom(primaryItem.fragment.getClass())) {
			((PageIndicatorItem) primaryItem.fragment).onPageSelected();
		}

		// The listener also fires when only the position moves; for example, if a page stays
		// primary but shifts from position 2 to 1 after an earlier item is removed, it is called
		// with position 1 even though no screen got a select call.
		if(selectionListener != null && (primaryPosition != oldPrimaryPosition || primaryChanged)) {
			selectionListener.onPageSelected(primaryItem, position);
		}
	}

    public int getPrimaryPosition() {
        // Returns the primary page's pageId rather than the adapter position held in
        // primaryPosition.
        return primaryItem != null ? primaryItem.pageId : -1;
    }

	public PageItem<Data> getPrimaryItem() {
		return primaryItem;
	}

    @Override
    public int getItemPosition(Object pageItem) {
        // Reports where the page's data now sits in items, or POSITION_NONE when it is gone so
        // ViewPager destroys that page. Example: items [a, b, c], the page for c gives 2; after a
        // is removed it gives 1.
        int position = POSITION_NONE;
        if(items != null && pageItem instanceof PageItem) {
            PageItem<Data> item = (PageItem<Data>) pageItem;
            int index = items.indexOf(item.data);
            if(index >= 0) {
                position = index;
            }
        }
        return position;
    }

	// ===========================================================
	// Methods
	// ===========================================================

	public void onConfigurationChanged(Configuration newConfig, boolean isLeft) {
		for (PageItem<Data> pageItem : pageItems) {
			if(pageItem.fragment != null) {
				pageItem.fragment.onConfigChanged(newConfig, isLeft);
			}
		}
	}

	public boolean onMenuItemSelected(MenuItem item) {
		boolean handled = false;
		// Only MenuItemListener screens are asked, in creation order, and the first one that
		// returns true stops the search.
		for(PageItem<Data> pageItem : pageItems) {
			if(pageItem.fragment != null && pageItem.fragment instanceof MenuItemListener) {
				handled = ((MenuItemListener) pageItem.fragment).onMenuItemSelected(item);
				if(handled) {
					break;
				}
			}
		}
		return handled;
	}

	public void onPause() {
		for (PageItem<Data> pageItem : pageItems) {
			if(pageItem.fragment != null) {
				pageItem.fragment.onHide();
			}
		}
	}
	
	public void onResume() {
		for (PageItem<Data> pageItem : pageItems) {
			if(pageItem.fragment != null) {
				pageItem.fragment.onShow();
			}
		}
	}
	
	public void onDestroy() {
		for (PageItem<Data> pageItem : pageItems) {
			if(pageItem.fragment != null) {
				// On destroy, each live screen receives onBackPressed.
				pageItem.fragment.onBackPressed();
			}
		}
	}

	/**
	 * Saves every page's state and hands each screen the given title, then forgets all pages;
	 * their views are not removed from any container here.
	 */
	public void destroyAllPages(String bottomBarTitle) {
		for (PageItem<Data> pageItem : pageItems) {
			saveState(pageItem);
			if(pageItem.fragment != null) {
				pageItem.fragment.onTitleChanged(bottomBarTitle);
			}
		}
		pageItems.clear();
	}

	public PageItem<Data> createPage(ViewGroup container, int position) {
        // Throws if setItems has not supplied a list covering this position.
        Data data = items.get(position);
		// createItem may return null; then nothing is tracked, no view is added and null is
		// returned, which destroyItem later ignores.
		PageItem<Data> pageItem = createItem(data, position);
        if(pageItem != null) {
            pageItem.data = data;
            pageItems.add(pageItem);
        }
        LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // State saved by an earlier page for the same data, or null if there is none.
        Bundle pageArguments = savedStates.get(data);
		View view = (pageItem != null && pageItem.fragment != null)
				? pageItem.fragment.createView(inflater, container, pageItem.tag, mergeArguments(pageItem, pageArguments))
				: null;
		if(view != null) {
			view.setTag(pageItem.pageId);
			// A screen may hand back a view still attached to another parent; it is detached
			// first, because addView rejects a child that already has a parent.
			ViewParent parent = view.getParent();
			if(parent instanceof ViewGroup) {
				((ViewGroup) parent).removeView(view);
			}
			container.addView(view);
			// Screens that are also ErrorListener get onBack once their view is in the container.
			if(pageItem.fragment != null && ErrorListener.class.isAssignableFrom(pageItem.fragment.getClass())) {
				((ErrorListener) pageItem.fragment).onBack();
			}
		}
		return pageItem;
	}

	public void saveState(PageItem<Data> pageItem) {
		// Only ScreenStateListener screens save state; each data item keeps one Bundle that later
		// saves write into again.
		if(pageItem.fragment instanceof ScreenStateListener) {
			Bundle savedState = savedStates.get(pageItem.data);
			if(savedState == null) {
				savedState = new Bundle();
				savedStates.put(pageItem.data, savedState);
			}
			((ScreenStateListener) pageItem.fragment).onSaveState(savedState);
		}
	}

    public abstract String getItemTitle(Data data);

    public abstract PageItem<Data> createItem(Data data, int position);

	public Bundle mergeArguments(PageItem<Data> pageItem, Bundle savedState) {
		// Saved-state keys override the page's own arguments. Example: arguments {tab=1} and saved
		// {tab=2, scroll=40} merge to {tab=2, scroll=40}. With no saved state the page's own
		// Bundle is returned, not a copy.
		Bundle arguments = savedState;
		if(pageItem.arguments != null) {
            if (savedState == null) {
                arguments = pageItem.arguments;
            } else {
                arguments = new Bundle();
                arguments.putAll(pageItem.arguments);
                arguments.putAll(savedState);
            }
		}

		return arguments;
	}
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	public interface PageSelectionListener<T> {
        public void onPageSelected(PageItem<T> pageItem, int position);
    }
	
	public static final class PageItem <T> {
        /**
         * Filled in by createPage with the data item that produced this page.
         */
        public T data;
		/**
		 * Not final, because destroyItem clears it once the page is gone.
		 */
		public KeyHandlingScreen fragment;
		public final String tag;
		public final Bundle arguments;
		public final int pageId;
		public final boolean keepAlive;
		public final SFRImageInfo imageInfo;
		public final boolean showBadge;
		public final View.OnClickListener clickListener;

		public PageItem(KeyHandlingScreen fragment, String text, Bundle arguments, int pageId, boolean keepAlive) {
			this(fragment, text, arguments, pageId, keepAlive, null, false, null);
		}
		
		public PageItem(KeyHandlingScreen fragment, String text, Bundle arguments, int pageId, boolean keepAlive, SFRImageInfo imageInfo) {
			this(fragment, text, arguments, pageId, keepAlive, imageInfo, false, null);
		}

		public PageItem(KeyHandlingScreen fragment, String text, Bundle arguments, int pageId, boolean keepAlive, SFRImageInfo imageInfo, boolean showBadge, View.OnClickListener clickListener) {
			this.fragment = fragment;
			this.tag = text;
			// The caller's Bundle is copied into a new one, so arguments is never null and later
			// edits to the caller's Bundle do not reach the page.
			this.arguments = new Bundle();
			if(arguments != null) {
				this.arguments.putAll(arguments);
			}
			this.pageId = pageId;
			this.keepAlive = keepAlive;
			this.imageInfo = imageInfo;
			this.showBadge = showBadge;
			this.clickListener =  clickListener;
		}
		
		@Override
		public boolean equals(Object o) {
			// Two items with the same pageId are equal whatever their data or screen;
			// setPrimaryItem depends on this to detect a changed selection.
			return o instanceof PageItem && pageId == ((PageItem<?>) o).pageId;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}

}
