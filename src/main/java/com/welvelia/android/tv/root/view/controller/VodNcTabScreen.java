/*
 * Hosts a row of tabs, one per VOD category, where each tab page is a VodNcPagerScreen for that
 * category. createTabScreen builds the tab view and adapter once. It then fills the tabs either
 * from an asynchronous load of the root categories, answered in onCategories, or directly from a
 * category passed in the params. CategoryAdapter turns each category into a page with a fresh key
 * and the params that the pager screen reads. Either kind of fill first cancels a pending root
 * load, so a late answer cannot replace the newer tabs.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodNcSource;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.helpers.AppBarHelper;
import com.welvelia.android.tv.root.view.content.adapter.ContentPagerAdapter;
import com.welvelia.android.tv.root.view.screen.ViewPagerTabScreen;
import com.welvelia.android.tv.service.VodNcCategoryService;
import com.welvelia.android.util.executor.Executors2;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class VodNcTabScreen extends BaseContentView implements VodNcSource.VodNcCategoryCallback {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodNcTabScreen.class);

    private final VodNcSource repository;

    private CategoryAdapter categoryAdapter;
    /**
     * The pending root category load. It is cleared when it answers and cancelled when a new fill
     * starts.
     */
    private AsyncTask categoryTask;

    public VodNcTabScreen(ActivityHost host, Bundle params) {

        super(host, params);

        repository = new VodNCRepository((SFRTvApplication) app);

    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {
        return createTabScreen(inflater, container, basePath, params);
    }

    @Override
    public ViewPagerTabScreen createTabScreen(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {

        super.createTabScreen(inflater, container, basePath, params);

        // The tab view and its adapter are created only on the first call, and later calls reuse
        // them.
        if (screen == null) {
            screen = new ViewPagerTabScreen(inflater, container, activity, false);
            if (categoryAdapter == null) {
                categoryAdapter = new CategoryAdapter();
            }
            setAdapter(categoryAdapter);
        }

        // Set on every call; it is the query given to each page the adapter creates afterwards.
        categoryAdapter.setQuery(basePath);

        if (params != null) {

            // Root view: loads the root categories asynchronously and reports a videoclub category
            // view.
            if (params.containsKey("displayRootItems")) {

                ((ViewPagerTabScreen) screen).resetTabs();
                ((ViewPagerTabScreen) screen).setFloatingAction(false, 0, null);

                // Cancels any pending root load so its late onCategories cannot replace the
                // tabs built by this call.
                if (categoryTask != null) {
                    categoryTask.cancel(true);
                }
                categoryTask = repository.loadCategories(((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService().getRootCategory(), this);

                ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_VOD_CATEGORY).setMessage(VodTypes.VodCategory.VIDEOCLUB.getLabel()).build());

            } else if (params.containsKey("displayCategoryItems")) {

                ((ViewPagerTabScreen) screen).resetTabs();
                ((ViewPagerTabScreen) screen).setFloatingAction(false, 0, null);

                // Single-category view: its title becomes the spotlight overlay, and the tabs are
                // built without any load.
                final VodNCCategory category = params.getParcelable("displayCategoryItems");

                spotlightLogo = new AppBarHelper.OverlayParams(category.getTitle());

                // The videostore report check runs only when the account profile is enabled.
                if (((SFRTvApplication) app).getServiceProvider().getAppContext().getAccountProfile().isEnabled()) {
                    trackCategoryView(category);
                }

                if (categoryTask != null) {
                    categoryTask.cancel(true);
                }
                // A contentByNode category shows one tab per node, e.g. three nodes give three
                // tabs. Any other type shows one tab for the category itself.
                if (category.getCategoryType().equals("contentByNode")) {
                    categoryAdapter.setItems(category.getNodeList());
                    refresh();
                } else {
                    categoryAdapter.setItems(Collections.singletonList(category));
                    refresh();
                    ((ViewPagerTabScreen) screen).setStatusFlags(true, true, false);
                }
            }
        }
        disableBackground = true;
        return (ViewPagerTabScreen) screen;
    }

    /**
     * Runs on the shared background executor. It reports a videostore category view only when the
     * category id equals the default category's id, and a null on either side reports nothing.
     */
    private void trackCategoryView(VodNCCategory category) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return trackCategory(params);
            }

            protected Void trackCategory(Void[] params) {
                VodNCCategory defaultCategory = ((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService().getDefaultCategory();
                if (category != null && category.getId() != null && defaultCategory != null && category.getId().equals(defaultCategory.getId())) {
                    ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_VOD_CATEGORY).setMessage(VodTypes.VodCategory.VIDEOSTORE.getLabel()).build());
                }
                return null;
            }

        }.executeOnExecutor(Executors2.defaultExecutor);
    }

    /**
     * Replaces all tabs with the loaded categories. The last status flag is true only with more
     * than one tab, so one loaded category gives false.
     */
    @Override
    public void onCategories(List<VodNCCategory> items) {
        categoryTask = null;
        categoryAdapter.setItems(items);
        refresh();
        if (screen != null) {
            ((ViewPagerTabScreen) screen).setStatusFlags(true, true, items.size() > 1);
        }
    }

    /**
     * An empty root result only clears the pending task and leaves the current tabs as they are.
     */
    @Override
    public void onVodNcCategoriesEmpty() {
        categoryTask = null;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vodnctab"};
    }

    /**
     * Makes one VodNcPagerScreen page per category. The counter gives each created page a new key
     * starting at 1, so a page created again for the same category gets a different key.
     */
    public class CategoryAdapter extends ContentPagerAdapter<VodNCCategory> {

        private String query;

        private final AtomicInteger counter = new AtomicInteger(0);

        public void setQuery(String query) {
            this.query = query;
        }

        @Override
        public String getItemTitle(VodNCCategory item) {
            return item.getTitle();
        }

        @Override
        public PageItem createItem(VodNCCategory item, int position) {
            PageItem result = null;

            if (item != null) {
                final int key = counter.incrementAndGet();

                // The pager is created without params and receives its category through the page
                // item's params. It shares this screen's router for its navigation.
                final VodNcPagerScreen controller = new VodNcPagerScreen(host, null);
                controller.setRouter(getRouter());
                final Bundle params = new Bundle();
                params.putBoolean("tc_td", true);
                params.putParcelable("pid", item);
                params.putInt("tca_bki_ti", key);

                VodNcCategoryService categoryService = ((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService();

                // Favorite, recent and top categories get no "cio", so the pager keeps its
                // PORTRAIT default. Other categories pass their image orientation, or PORTRAIT
                // when they have none.
                if (categoryService.isCategoryFavorite(item) ||
                        categoryService.isCategoryRecent(item) ||
                        categoryService.isCategoryTop(item)) {
                    params.putParcelable("pid", item);
                } else {
                    params.putParcelable("pid", item);
                    if (item.getImageOrientation() != null) {
                        params.putString("cio", item.getImageOrientation().toString());
                    } else {
                        params.putString("cio", VodTypes.Orientation.PORTRAIT.name());
                    }
                }

                result = new PageItem(controller, query, params, key, false);
            }

            return result;
        }
    }
}
