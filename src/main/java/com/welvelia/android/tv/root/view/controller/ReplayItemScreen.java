/*
 * Shows the items of one replay category as a pager with one page per item. createTabScreen reads
 * the category from the arguments, starts an asynchronous item load and keeps the Refreshable
 * handle it returns. onItems then fills the shared ItemAdapter, whose pages are ReplayItemFragment
 * instances given this screen. onTitleChanged reloads the list through the stored handle.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.replay.SFRReplayItem;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplayItemScreen extends BaseContentView implements ReplaySource.ReplayItemsCallback {

    private static final Logger logger = LoggerFactory.getLogger(ReplayItemScreen.class);
    /**
     * Kept across calls, so if later arguments lack "category" the earlier one still supplies the
     * title.
     */
    private SFRReplayCategory category;
    private final ReplaySource replayManager;
    /**
     * Created once with the toolbarHidden value at that moment; later changes to toolbarHidden do
     * not reach existing or new pages.
     */
    private ItemAdapter adapter;
    /**
     * Handle returned by loadItems; null until a category has been loaded.
     */
    private Refreshable contentController;

    @Override
    public ViewProvider inflateScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        return createTabScreen(infl, container, url, args);
    }

    public ReplayItemScreen(ActivityHost hostActivity, Bundle args) {
        super(hostActivity, args);
        this.replayManager = new ReplayRepository((SFRTvApplication) app);
    }

    @Override
    public ViewPagerTabScreen createTabScreen(LayoutInflater infl, ViewGroup container, String url, Bundle args) {
        super.createTabScreen(infl, container, url, args);

        // The pager and adapter are built on the first call only.
        if (screen == null) {
            screen = new ViewPagerTabScreen(infl, container, activity, false);

            if (adapter == null) {
                adapter = new ItemAdapter(toolbarHidden);
            }
            setAdapter(adapter);
        }
        ((ViewPagerTabScreen) screen).reset();

        if (args != null) {
            if (args.containsKey("category")) {
                category = (SFRReplayCategory) args.getParcelable("category");
                // Results arrive through onItems or onItemsEmpty.
                contentController = replayManager.loadItems(category, this);
            }

        }
        if (category != null) {
            ((ViewPagerTabScreen) screen).showTitle(category.getTitle());
        }
        disableBackground = true;
        return (ViewPagerTabScreen) screen;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/replay/tab/item"};
    }

    @Override
    public void onItems(List<SFRReplayItem> items, boolean complete, boolean isEpisode) {
        // A null list is ignored; a non-null one replaces all pages, even when it is empty.
        if (items != null) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemsEmpty() {
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);
        // Starts a fresh item load, which again reports through onItems.
        if (contentController != null) {
            contentController.refresh();
        }
    }

    public class ItemAdapter extends ContentPagerAdapter<SFRReplayItem> {

        private final AtomicInteger counter = new AtomicInteger(0);
        /**
         * Copied into each page bundle so every fragment gets the same date setting.
         */
        private final boolean showDate;

        public ItemAdapter(boolean showDate) {
            this.showDate = showDate;
        }

        @Override
        public String getItemTitle(SFRReplayItem item) {
            return item.getTitle();
        }

        @Override
        public PageItem createItem(SFRReplayItem item, int cbi) {
            PageItem it = null;
            // A null item yields a null page; otherwise the id from counter starts at 1 and keeps
            // growing across refills.
            if (item != null) {
                final Bundle bundle = new Bundle();
                final int bki = counter.incrementAndGet();
                bundle.putInt("tca_bki_ti", bki);
                bundle.putParcelable("item", item);
                bundle.putBoolean("tca_bkb_dtu", showDate);
                ReplayItemFragment fragment = new ReplayItemFragment(host, null, ReplayItemScreen.this);
                fragment.setRouter(getRouter());
                it = new ContentPagerAdapter.PageItem<>(fragment, "/replay/item", bundle, bki, false);
            }
            return it;
        }
    }
}
