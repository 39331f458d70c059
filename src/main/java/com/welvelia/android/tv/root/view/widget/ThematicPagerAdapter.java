/*
 * Feeds a pager with one page per channel thematic, whose page views the listener builds. Until
 * setThematics supplies a list, thematics come from TvGenericChannelSelectorView's static count
 * and array, with the configured selected thematic filling positions past the array's end. In
 * SINGLE_PAGE mode there is one page, showing the thematic at selectedPosition. setPrimaryItem
 * records the visible page in currentItem and reports it to the listener. onPageReady attaches
 * that page's channel list, or defers it through pendingLoading until the first primary page
 * arrives.
 */
package com.welvelia.android.tv.root.view.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.tv.model.esg.SFRChannelThematic;
import com.welvelia.android.tv.service.ConfigProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pager adapter showing one page per channel thematic<br/>
 */
public class ThematicPagerAdapter extends PagerAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ThematicPagerAdapter.class);

    private PagerType pagerType;
    private PageMode pageMode;

    private Context context;
    private ThematicPagerListener listener;

    private int selectedPosition;
    /**
     * -1 means no primary page yet. setPrimaryItem uses it to spot the first page and to skip
     * repeated calls for the same position.
     */
    private int primaryPosition;
    /**
     * Set by onPageReady when no page is primary yet, and cleared once the first primary page has
     * attached its channel list.
     */
    private boolean pendingLoading;
    private List<SFRChannelThematic> thematics;
    private PagerItem currentItem;


    public enum PageMode {
        SINGLE_PAGE,
        MULTIPLE_PAGES
    }

    private enum PagerType {
        THEMATIC_PAGER
    }



    /**
     * Listener creating the thematic pages and notified of thematic selection
     */
    public interface ThematicPagerListener {
        void onThematicSelected(int pagePosition, SFRChannelThematic thematic);
        TvGenericChannelSelectorView.ThematicPageView createItemView(int pagePosition, SFRChannelThematic thematic);
    }

    public ThematicPagerAdapter(Context context, ThematicPagerListener listener) {
        this.thematics = null;
        this.pageMode = PageMode.MULTIPLE_PAGES;
        // Only SINGLE_PAGE mode reads this, to choose which thematic its one page shows. It stays
        // 0 until selectThematic finds a matching label.
        this.selectedPosition = 0;
        this.primaryPosition = -1;
        this.pendingLoading = false;

        this.context = context;
        this.pagerType = PagerType.THEMATIC_PAGER;
        this.listener = listener;
    }

    public void setPageMode(PageMode pageMode) {
        this.pageMode = pageMode;
    }

    /**
     * With no list set, MULTIPLE_PAGES counts TvGenericChannelSelectorView.thematicCount pages,
     * and getThematic must resolve every position in that range.
     */
    @Override
    public int getCount() {
        int itemCount;
        switch (pageMode) {
            default:
            case MULTIPLE_PAGES:
                switch (pagerType) {
                    case THEMATIC_PAGER:
                        itemCount = (thematics == null) ? TvGenericChannelSelectorView.thematicCount : thematics.size();
                        break;
                    default:
                        itemCount = 2;
                }
                break;
            case SINGLE_PAGE:
                itemCount = 1;
                break;
        }
        return itemCount;
    }

    /**
     * Select a thematic
     * @param thematic label of the thematic to select
     */
    public void selectThematic(String thematic) {
        if (pageMode == PageMode.MULTIPLE_PAGES) {
        }
        switch (pagerType) {
            case THEMATIC_PAGER:
                // Labels match ignoring case, and only the first match counts. With no list or no
                // match, nothing changes and the listener is not called. This only records the
                // position and notifies the listener; it does not move the pager.
                if (thematics != null) {
                    for (int i = 0; i < thematics.size(); i++) {
                        SFRChannelThematic chanThematic = thematics.get(i);
                        if (chanThematic.getLabel().equalsIgnoreCase(thematic)) {
                            selectedPosition = i;
                            this.listener.onThematicSelected(i, chanThematic);
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // In SINGLE_PAGE mode the pager's only page, position 0, is built for selectedPosition.
        // Example: with selectedPosition 3, page 0 shows thematics.get(3) and the item's position
        // field holds 3.
        int pagerPos = position;
        switch (pageMode) {
            default:
            case MULTIPLE_PAGES:
                break;
            case SINGLE_PAGE:
                pagerPos = selectedPosition;
                break;
        }

        for (int p = 0; p < container.getChildCount(); p++) {
        }

        PagerItem item = new PagerItem();
        item.position = pagerPos;
        switch (pagerType) {
            case THEMATIC_PAGER:
                SFRChannelThematic thematic = getThematic(pagerPos);
                item.view =  createItemView(pagerPos, thematic);
                item.thematic = thematic;

                // A view returned by the listener may still sit in another parent. Detaching it
                // first avoids the IllegalStateException addView throws for a child that already
                // has a parent.
                if (item.view.getParent() != null) {
                    ((ViewGroup)item.view.getParent()).removeView(item.view);
                }
                container.addView(item.view);
                break;
            default:
                item = null;
        }

        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Matches on the page view's own getPagePosition rather than on the item object, and
        // removes only the first match. Other child types and other positions are left in place.
        for (int p = 0; p < container.getChildCount(); p++) {
            View childView = container.getChildAt(p);
            if (childView instanceof TvGenericChannelSelectorView.ThematicPageView) {
                TvGenericChannelSelectorView.ThematicPageView mit = (TvGenericChannelSelectorView.ThematicPageView) childView;
                if (mit.getPagePosition() == position) {
                    container.removeView(mit);
                    break;
                }
            }
        }
    }

    /**
     * The label tag set here is what isViewFromObject compares to link a view to its PagerItem.
     */
    private TvGenericChannelSelectorView.ThematicPageView createItemView(int position, SFRChannelThematic thematic) {
        TvGenericChannelSelectorView.ThematicPageView itemView = listener.createItemView(position, thematic);
        itemView.setTag(thematic.getLabel());
        return itemView;
    }


    @Override
    public boolean isViewFromObject(View viewType, Object pagerItem) {
        boolean isFromPage = false;
        if (pagerItem instanceof PagerItem) {
            PagerItem p = (PagerItem)pagerItem;
            if (p.thematic != null) {
                 // Views and items are linked by label ignoring case, not by identity; an item
                 // without a thematic never matches. This cast needs the String tag that
                 // createItemView sets.
                 isFromPage = ((String) viewType.getTag()).equalsIgnoreCase(p.thematic.getLabel());
            }
        }

        return isFromPage;
    }

    public void onPageReady(Object pagerItem) {
        // The argument is ignored; the work targets currentItem. Before any primary page exists,
        // the work is deferred to setPrimaryItem.
        if (currentItem != null) {
            currentItem.view.attachChannelsRecycler();
            currentItem.view.setLoadingMode(false);
        } else {
            // no primary page yet: attach when it is set
            pendingLoading = true;
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this again and again with the same position. Comparing with
        // primaryPosition lets the rest run only on a change, so a move from page 2 to 3 notifies
        // the listener once.
        boolean primaryItemReset = this.primaryPosition == position;
        super.setPrimaryItem(container, position, object);

        if (!primaryItemReset) {
            int previousPosition = this.primaryPosition;
            this.primaryPosition = position;

            if (object instanceof PagerItem) {
                currentItem = (PagerItem) object;
                // A deferred onPageReady is honoured only for the very first primary page, when
                // the previous position is still -1.
                if ((previousPosition == -1)
                        && (pendingLoading)) {
                    currentItem.view.attachChannelsRecycler();
                    currentItem.view.setLoadingMode(false);
                    pendingLoading = false;
                }

                switch (pagerType) {
                    case THEMATIC_PAGER:
                        // This passes the pager position, which in SINGLE_PAGE mode is 0 even
                        // though currentItem.thematic is the one at selectedPosition.
                        listener.onThematicSelected(position, currentItem.thematic);
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        switch (pagerType) {
            case THEMATIC_PAGER:
                // Uses getThematic's fallback, so titles exist even before setThematics is called.
                title = getThematic(position).getLabel();
                break;
            default:
                break;
        }
        return title;
    }

    public SFRChannelThematic getThematic(int position) {
        // Example with no list and three entries in allThematics: positions 0 to 2 return those
        // entries, and 3 or higher return the feature config's selected thematic. That branch
        // needs the application context to implement ConfigProvider.
        SFRChannelThematic thematic = null;
        if (thematics == null) {
            if (position < TvGenericChannelSelectorView.allThematics.length) {
                thematic = TvGenericChannelSelectorView.allThematics[position];
            } else {
                ConfigProvider configProvider = (ConfigProvider) context.getApplicationContext();
                thematic = configProvider.getServiceProvider().getFeatureConfig().getSelectedThematic();
            }
        } else {
            thematic = thematics.get(position);
        }
        return thematic;
    }

    public void setThematics(List<SFRChannelThematic> thematics) {
        // notifyDataSetChanged makes the pager re-read getCount and its pages. Passing null
        // returns to the static fallback thematics.
        this.thematics = thematics;
        notifyDataSetChanged();
    }


    /**
     * Object the pager keys each page by, holding the thematic's position (selectedPosition in
     * SINGLE_PAGE mode), its page view and its thematic.
     */
    public class PagerItem {
        public int position;
        public TvGenericChannelSelectorView.ThematicPageView view;
        public SFRChannelThematic thematic;

        @Override
        public String toString() {
            // Leaves out the view, and prints the thematic only when it is set.
            StringBuffer sb = new StringBuffer();
            sb.append(getClass().getSimpleName()).append("={");

            sb.append("position=").append(position).append(", ");

            if (thematic != null) {
                sb.append("thematic=").append(thematic);
            }

            sb.append("}");
            return sb.toString();
        }
    }
}
