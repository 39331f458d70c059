/*
 * Shows one VOD category as a grid, either of sub-categories or of content items. bindView reads
 * the category, orientation and search text from the params. The category type then decides the
 * column count, the adapter and which repository load to start. The load answers through
 * onCategories or onItems, and each of these keeps its own list and clears the other, so at most
 * one of them is held. For sold items an OTG content pair is fetched, and each result updates one
 * adapter entry. offerContent draws a random image from the loaded data for the slideshow, and
 * onTitleChanged cancels the load and drops the screen so later callbacks are ignored.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.otg.OTGContent;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.model.vodnc.VodNCCategory;
import com.welvelia.android.tv.model.vodnc.VodNCItem;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.OtgContentSource;
import com.welvelia.android.tv.root.data.source.VodNcSource;
import com.welvelia.android.tv.root.data.account.OtgRepositoryImpl;
import com.welvelia.android.tv.root.data.account.VodNCRepository;
import com.welvelia.android.tv.root.view.content.adapter.GenreAdapter;
import com.welvelia.android.tv.root.view.content.adapter.LaUneAdapter;
import com.welvelia.android.tv.root.view.content.adapter.OtgContentAdapter;
import com.welvelia.android.tv.root.view.content.adapter.VodNcCategoryAdapter;
import com.welvelia.android.tv.root.view.screen.ItemsScreen;
import com.welvelia.android.tv.service.OtgService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VodNcPagerScreen extends BaseTvScreen implements OtgContentSource.OtgContentPairCallback, VodNcSource.VodNcCategoryCallback, VodNcSource.VodNcItemListCallback, BaseContentView.SlideshowSource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodNcPagerScreen.class);

    /**
     * The adapter bound to the grid. The callbacks check whether it is an OtgContentAdapter or a
     * VodNcCategoryAdapter to decide which results they apply.
     */
    private RecyclerView.Adapter adapter;
    /**
     * Set only by the category-grid branches, so that onTitleChanged can detach its click
     * listener.
     */
    VodNcCategoryAdapter categoryAdapter;

    private VodNcSource repository;
    /**
     * The single pending repository load. Every branch cancels it before starting another, and
     * onTitleChanged cancels it on teardown.
     */
    private AsyncTask loadTask;

    private VodNCCategory category;
    private List<VodNCCategory> categories;
    private List<VodNCItem> items;

    private final OtgContentSource vodItemSource;
    /**
     * Registered in bindView and unregistered in onTitleChanged. Updates are dropped once the
     * screen is gone or while the grid holds a category adapter.
     */
    private OtgService.OtgCallback<OTGContent> itemObserver = new OtgService.OtgCallback<OTGContent>(true) {
        @Override
        public void onResult(OTGContent content) {

            if ((screen != null) && (adapter instanceof OtgContentAdapter)) {
                ((OtgContentAdapter) adapter).updateContent(content);
            }
        }
    };

    private VodTypes.Orientation orientation = VodTypes.Orientation.PORTRAIT;

    /**
     * Stays empty unless the params carry "sit", and only the search branch reads it.
     */
    private String searchQuery = "";
    /**
     * The base path given to bindView, used as the prefix for tile navigation.
     */
    private String sessionPath = null;

    /**
     * Used by the vodTiles adapter. It opens the tapped category below this screen's own path,
     * e.g. base path "/vodnctab/2" and position 3 navigate to "/vodnctab/2/3".
     */
    private VodNcCategoryAdapter.ItemClickListener categoryClickListener = new VodNcCategoryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position, VodNCCategory item) {
            final Bundle params = new Bundle();
            params.putParcelable("displayCategoryItems", item);
            params.putString("tvptdc_bkspt", item.getTitle());
            params.putParcelable("tvptgc_bks", item.getImageInfo());

            getRouter().navigate(sessionPath + "/" + position, params);
        }
    };

    /**
     * Used by the genre grids. It navigates to "/vodnctab/" plus the position, e.g. "/vodnctab/0"
     * for the first tile, and passes the category under "displayCategoryItems", the key
     * VodNcTabScreen reads to build its tabs from one category.
     */
    private VodNcCategoryAdapter.ItemClickListener categoryListener = new VodNcCategoryAdapter.ItemClickListener() {
        @Override
        public void onItemClick(View view, int position, VodNCCategory item) {
            final Bundle params = new Bundle();
            params.putParcelable("displayCategoryItems", item);
            params.putInt("bksp", position);
            params.putString("tvptdc_bkspt", item.getTitle());
            params.putParcelable("tvptgc_bks", item.getImageInfo());


            getRouter().navigate("/vodnctab/" + position,
                    params);
        }
    };

    /**
     * Opens the item page with the tapped content and a copy of the current item list, so the page
     * gets the list as it was at the tap.
     */
    private OtgContentAdapter.ContentClickListener contentClickListener = new OtgContentAdapter.ContentClickListener() {

        @Override
        public void onContentClick(SFRContent content, int position) {
            final Bundle params = new Bundle();
            params.putParcelable("selectedItem", content);
            params.putParcelableArrayList("items", new ArrayList<>(items));
            params.putString("tvptdc_bkspt", category.getTitle());
            params.putBoolean("tca_bkb_nf", useSfrBackground);

            getRouter().navigate("/vod/tab/item", params);
        }
    };

    /**
     * Both data sources are built once per controller and reused by every later bind.
     */
    public VodNcPagerScreen(ActivityHost host, Bundle params) {
        super(host, params);

        repository = new VodNCRepository((SFRTvApplication) app);

        vodItemSource = new OtgRepositoryImpl((SFRTvApplication) app);

    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {
        return bindView(inflater, container, basePath, params);
    }

    public ItemsScreen bindView(LayoutInflater inflater, ViewGroup container, String basePath, Bundle params) {

        super.inflateScreen(inflater, container, basePath, params);

        sessionPath = basePath;

        // "sit" is read after "pid", so a search text replaces any passed category with the
        // service's search category.
        if (params != null) {
            if (params.containsKey("pid")) {
                category = params.getParcelable("pid");
            }
            if (params.containsKey("cio")) {
                orientation = VodTypes.Orientation.fromName(params.getString("cio"));
            }

            if (params.containsKey("sit")) {
                searchQuery = params.getString("sit");
                category = ((SFRTvApplication) app).getServiceProvider().getVodNcCategoryService().getSearchCategory();
            }
        }

        // An existing screen is kept, so a second bind reuses the same view.
        if (this.screen == null) {
            this.screen = new ItemsScreen(inflater, container);
        }

        // Registered on every bind; onTitleChanged is where it is removed.
        vodItemSource.registerCallback(itemObserver);

        // Item grids use OtgContentAdapter with loadCategoryItems, category grids use GenreAdapter
        // or LaUneAdapter with loadCategories, and search uses searchItems. Each load reports back
        // to this screen.
        if (category != null) {
            switch (category.getCategoryType()) {
                case "bookmarks": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(R.integer.tv_vod_nc_cart_column));

                    OtgContentAdapter itemAdapter = new OtgContentAdapter(orientation);
                    itemAdapter.setActivity(activity);
                    itemAdapter.setListener(contentClickListener);
                    adapter = itemAdapter;

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    break;
                }

                // Rent and cart items use the cart column count and arrive through onItems.
                case "rent":
                case "cart": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(R.integer.tv_vod_nc_cart_column));

                    OtgContentAdapter itemAdapter = new OtgContentAdapter(orientation);
                    itemAdapter.setActivity(activity);
                    itemAdapter.setListener(contentClickListener);
                    adapter = itemAdapter;

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.loadCategoryItems(category, this);

                    break;
                }

                // Sub-categories arrive through onCategories, and tapping one opens a tab screen
                // for it.
                case "thematics":
                case "categories": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(R.integer.tv_vod_nc_category_column));

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.loadCategories(category, this);

                    categoryAdapter = new GenreAdapter(activity);

                    categoryAdapter.setItemClickListener(categoryListener);
                    adapter = categoryAdapter;

                    break;
                }

                // One full-width column of tiles whose taps navigate below this screen's path
                // rather than to "/vodnctab/".
                case "vodTiles": {

                    ((ItemsScreen) screen).setSpanCount(1);

                    ((ItemsScreen) screen).setLoading(true);

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.loadCategories(category, this);

                    categoryAdapter = new LaUneAdapter(activity);

                    categoryAdapter.setItemClickListener(categoryClickListener);
                    adapter = categoryAdapter;

                    break;
                }

                // The column count follows the orientation: LANDSCAPE uses the horizontal count,
                // and every other orientation uses the vertical count.
                case "contentByThematic":
                case "contentByCategory":
                case "recommendationBySmartCard":
                case "contentByNode": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(
                            (orientation == VodTypes.Orientation.LANDSCAPE) ?
                                    R.integer.tv_vod_nc_content_horizontal_column : R.integer.tv_vod_nc_content_vertical_column));

                    OtgContentAdapter itemAdapter = new OtgContentAdapter(orientation);
                    itemAdapter.setActivity(activity);
                    itemAdapter.setListener(contentClickListener);
                    adapter = itemAdapter;

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.loadCategoryItems(category, this);

                    break;
                }

                // Built like the thematics grid, but with the pass column count.
                case "tvodShops":
                case "svodShops":
                case "pass": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(R.integer.tv_vod_nc_pass_column));

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.loadCategories(category, this);

                    categoryAdapter = new GenreAdapter(activity);

                    categoryAdapter.setItemClickListener(categoryListener);
                    adapter = categoryAdapter;

                    break;
                }

                // No adapter and no load are set here, so the grid shows only the empty message,
                // and adapter keeps its previous value, which is null on a first bind.
                case "downloads": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));

                    break;
                }

                // Searches with the text from "sit"; the results come back as items through
                // onItems.
                case "search": {

                    ((ItemsScreen) screen).setLoading(true);

                    ((ItemsScreen) screen).setSpanCount(activity.getResources().getInteger(R.integer.tv_vod_nc_cart_column));

                    OtgContentAdapter itemAdapter = new OtgContentAdapter(orientation);
                    itemAdapter.setActivity(activity);
                    itemAdapter.setListener(contentClickListener);
                    adapter = itemAdapter;

                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }

                    loadTask = repository.searchItems(searchQuery, this);

                    break;
                }

                default:
                    break;
            }

            // Skipped when no branch chose an adapter, e.g. for downloads or an unknown type.
            if (adapter != null) {

                ((ItemsScreen) screen).setAdapter(adapter);
            }

            return (ItemsScreen) screen;
        }

        // Without a category, no view is built and null is returned.
        return null;
    }

    /**
     * Overridden with an empty body, so this screen applies no default background of its own.
     */
    @Override
    protected void applyDefaultBackground() {

    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/vodncviewpager"};
    }

    /**
     * Undoes bindView. It cancels the load, empties the grid and nulls the screen, so
     * onCategories, onItems and content updates that arrive later do nothing. It then detaches the
     * category listener and the observer.
     */
    @Override
    public void onTitleChanged(String basePath) {

        super.onTitleChanged(basePath);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        if (screen != null) {
            ((ItemsScreen) screen).clearAdapter();
            screen = null;
        }

        if (categoryAdapter != null) {
            categoryAdapter.setItemClickListener(null);
            categoryAdapter = null;
        }

        vodItemSource.unregisterCallback(itemObserver);

        categoryClickListener = null;

    }

    /**
     * Same update path as itemObserver, for the content pairs requested in onItems.
     */
    @Override
    public void onContentPair(SFRContent contentId, OTGContent otgContent) {

        if ((screen != null) && (adapter instanceof OtgContentAdapter)) {
            ((OtgContentAdapter) adapter).updateContent(otgContent);
        }
    }

    /**
     * A failed content pair lookup is ignored, and the entry keeps the data it already shows.
     */
    @Override
    public void onError(SFRContent contentId, Exception e) {
    }

    @Override
    public void onConfigChanged(Configuration newConfig, boolean restored) {

        super.onConfigChanged(newConfig, restored);
    }

    /**
     * Stores the categories and clears items so offerContent draws from categories. An empty list
     * shows the empty message, and loading is turned off in every case while the screen exists.
     */
    @Override
    public void onCategories(List<VodNCCategory> items) {
        if (screen != null) {
            categories = items;
            this.items = null;
            if (items.size() == 0) {
                ((ItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));
            }
            if (adapter instanceof VodNcCategoryAdapter) {
                ((VodNcCategoryAdapter) adapter).setCategories(items);
                adapter.notifyDataSetChanged();
            }

            ((ItemsScreen) screen).setLoading(false);
        }
    }

    @Override
    public void onVodNcCategoriesEmpty() {
    }

    /**
     * Ignored once the screen is dropped. Clearing categories makes offerContent fall back to item
     * images. Only sold items get their OTG content pair fetched. Results arrive through
     * onContentPair and update single entries of the adapter.
     */
    @Override
    public void onItems(List<VodNCItem> items) {

        if (screen != null) {
            this.items = items;
            categories = null;

            ((ItemsScreen) screen).setLoading(false);

            // Loading is turned off before the message is set. Example: 4 items of which 2 are
            // sold give the adapter a copy of all 4 and start 2 content pair loads.
            if (items.size() == 0) {
                ((ItemsScreen) screen).setMessage(activity.getResources().getString(R.string.tv_vod_no_item));
            } else if (adapter instanceof OtgContentAdapter) {
                ((OtgContentAdapter) adapter).setItems(new ArrayList<>(items));
                adapter.notifyDataSetChanged();

                for (VodNCItem item : items) {
                    if (item.isSold()) {
                        vodItemSource.loadContentPair(item, this);
                    }
                }
            }
        }
    }

    @Override
    public void onVodNcItemsEmpty() {

    }

    /**
     * Returns true only when an image was found and passed to the listener under this screen's
     * sourceId, and false when neither list is loaded. Example: 3 categories give an index from 0
     * to 2, and the main image is used whenever that category's secondary image is null or has an
     * empty URI.
     */
    @Override
    public boolean offerContent(ImageInfoListener listener) {
        boolean result = false;

        SFRImageInfo imageInfo = null;
        Random r = new Random();
        int position;

        // Picks a random category (secondary image or main image at random) or a random item image
        if (categories != null && categories.size() > 0) {
            position = r.nextInt(categories.size());
            imageInfo = categories.get(position).getImageInfo2();
            if (imageInfo == null || TextUtils.isEmpty(imageInfo.getUri())) {
                imageInfo = categories.get(position).getImageInfo();
            } else {
                Random random = new Random();
                if (random.nextBoolean()) {
                    imageInfo = categories.get(position).getImageInfo();
                }
            }
        } else if (items != null && items.size() > 0) {
            position = r.nextInt(items.size());
            imageInfo = items.get(position).getImageInfo();
        }

        if (imageInfo != null) {
            listener.onImageInfoReceived(sourceId, imageInfo);
            result = true;
        }

        return result;
    }
}
