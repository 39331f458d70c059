/*
 * Lists VOD items from a category or from a search on a reused VodItemsScreen. Inflation picks the
 * requests from screen parameters, and VodRepository answers through onContents or
 * onContentsEmpty, which fill the SectionedContentAdapter or show the no-item message. A click
 * forwards the whole list and the chosen item to "/vod/tab/item". offerContent feeds the
 * BaseContentView slideshow with a random item's image, or shows a fallback background itself.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRContent;
import com.welvelia.android.tv.model.vod.VodCategory;
import com.welvelia.android.tv.model.vod.VodTypes;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.VodSource;
import com.welvelia.android.tv.root.data.account.VodRepository;
import com.welvelia.android.tv.root.view.content.adapter.SectionedContentAdapter;
import com.welvelia.android.tv.root.view.screen.VodItemsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Screen to display a list of VOD items
 */
public class VodItemsView extends BaseTvScreen implements VodSource.VodContentListCallback, SectionedContentAdapter.ContentClickListener, BaseContentView.SlideshowSource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodItemsView.class);

    private final VodSource vodDataSource;
    private final SectionedContentAdapter itemAdapter;

    private VodCategory category;
    private String categoryId;
    private String categoryTitle;
    private String searchText;
    private String searchId;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        return createItemsScreen(inflater, parent, screenId, screenParams);
    }

    public VodItemsView(final ActivityHost activity, final Bundle params) {
        super(activity, params);
        vodDataSource = new VodRepository((SFRTvApplication) app);
        itemAdapter = new SectionedContentAdapter(this);
        itemAdapter.setActivity(this.activity);
    }

    public VodItemsScreen createItemsScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        // call super class (inflate view, handle interceptor, apply default background)
        super.inflateScreen(inflater, parent, screenId, screenParams);

        // init a new screen
        if (screen == null) {
            // The screen is built once and kept across inflates until onTitleChanged nulls it, so
            // the adapter is attached only when the screen is created.
            screen = new VodItemsScreen(activity, inflater, parent);
            ((VodItemsScreen) screen).setAdapter(itemAdapter);
        }

        // reset params
        categoryId = null;
        categoryTitle = null;
        searchText = null;
        // Search values are reset together with the pass-through id and title on every inflate;
        // category is overwritten only when a new one is passed.
        searchId = null;

        if (screenParams != null) {
            if (screenParams.containsKey("category")) {
                category = (VodCategory) screenParams.getSerializable("category");
                if (screen != null) {
                    ((VodItemsScreen) screen).setProgressVisible(true);
                }
                // This load does not exclude a search load below: when both a category and a
                // search key are given, two requests share this callback and each answer goes
                // through onContents into the adapter.
                vodDataSource.loadCategoryContents(category, this);
            }
            if (screenParams.containsKey("pass_category_id")) {
                categoryId = screenParams.getString("pass_category_id");
            }
            if (screenParams.containsKey("pass_category_title")) {
                categoryTitle = screenParams.getString("pass_category_title");
            }
            // A search id takes precedence, since the "search" text is read only when no
            // "search_id" is present. In both cases a missing "search_catalog" passes a null
            // provider.
            if (screenParams.containsKey("search_id")) {
                // search id in param, search
                searchId = screenParams.getString("search_id");
                final VodTypes.Provider provider;
                if (screenParams.containsKey("search_catalog")) {
                    provider = (VodTypes.Provider) screenParams.getSerializable("search_catalog");
                } else {
                    provider = null;
                }
                if (screen != null) {
                    ((VodItemsScreen) screen).setProgressVisible(true);
                }
                vodDataSource.loadItemsFor(searchId, provider, this);
            } else if (screenParams.containsKey("search")) {
                searchText = screenParams.getString("search");
                final VodTypes.Provider provider;
                if (screenParams.containsKey("search_catalog")) {
                    provider = (VodTypes.Provider) screenParams.getSerializable("search_catalog");
                } else {
                    provider = null;
                }
                if (screen != null) {
                    ((VodItemsScreen) screen).setProgressVisible(true);
                }
                vodDataSource.loadProviderItems(searchText, provider, this);
            }
        }

        return (VodItemsScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {
        // we update the background later in def callback
    }

    @Override
    public String[] requiredPermissions() {
        final String[] permissions = new String[1];
        permissions[0] = "/vod/category/items";
        return permissions;
    }

    /**
     * Destroys the screen so the next createItemsScreen builds a fresh one and attaches the
     * adapter again.
     */
    @Override
    public void onTitleChanged(String screenId) {
        super.onTitleChanged(screenId);

        // force screen refresh
        if (screen != null) {
            // destroy screen
            ((VodItemsScreen) screen).destroy();
            // set screen to null, will be created on next request
            screen = null;
        }
    }

    @Override
    public void onContents(final List<SFRContent> contentList) {
        // A null list is ignored entirely, leaving the progress indicator as it was; an empty list
        // is still stored but shows the no-item message instead of refreshing the adapter.
        if (contentList != null) {
            // pass to our adapter
            itemAdapter.setContents(contentList);

            // notify our sub views
            if (screen != null) {
                ((VodItemsScreen) screen).setProgressVisible(false);
                if (contentList.isEmpty()) {
                    ((VodItemsScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_item));
                } else {
                    itemAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onContentsEmpty() {
        // notify our sub views
        if (screen != null) {
            ((VodItemsScreen) screen).setProgressVisible(false);
            ((VodItemsScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_item));
        }
    }

    @Override
    public void onContentClick(SFRContent vodContent) {
        final Bundle params;

        params = new Bundle();
        // pass parent category name
        if (category != null) {
            // The category is absent when the screen was opened for a search only, so the title
            // under "tvptdc_bkspt", which BaseContentView reads as its spotlight text, is added
            // only when a category was passed.
            params.putString("tvptdc_bkspt", category.getTitle());
        }

        // we should pass the content list to detailed view
        final List<SFRContent> items = itemAdapter.getContents();
        // The Bundle call takes an ArrayList, so an ArrayList from the adapter goes in as it is
        // and any other List is first copied into a new one.
        if (items instanceof ArrayList) {
            params.putParcelableArrayList("items", (ArrayList<? extends Parcelable>) items);
        } else {
            params.putParcelableArrayList("items", new ArrayList<Parcelable>(items));
        }

        params.putParcelable("selectedItem", vodContent);

        // we pass screen categories when browsing categories chain to page indicator
        if (!TextUtils.isEmpty(categoryId)) {
            params.putString("pass_category_id", categoryId);
        }
        if (!TextUtils.isEmpty(categoryTitle)) {
            params.putString("pass_category_title", categoryTitle);
        }

        // pass background image info
        params.putParcelable("tvptgc_bks", vodContent.getImageInfo());

        // apply background settings
        params.putBoolean("tca_bkb_nf", useSfrBackground);

        // open item screen
        getRouter().navigate("/vod/tab/item", params);
    }

    @Override
    public boolean offerContent(final ImageInfoListener listener) {
        final Random random = new Random();

        // pick random item
        final List<SFRContent> items = itemAdapter.getContents();

        // Always returns true, so BaseContentView reposts the task after 8000 ms and never counts
        // a retry here. When the inherited background flag is set, or the list is missing or
        // empty, no image info reaches the listener: a background is built, stored in
        // backgroundImage and shown directly.
        if (useSfrBackground) {
            backgroundImage = createSfrPlayBackground();
            showBackground(backgroundImage, null);
        } else {
            if (items != null && items.size() >= 1) {
                final int count = items.size();
                // Example: with 3 items nextInt(3) yields 0, 1 or 2, and that item's image info is
                // reported under this view's sourceId.
                final int index = random.nextInt(count);
                // pass the picked item's image to the listener
                listener.onImageInfoReceived(sourceId, items.get(index).getImageInfo());
            } else {
                // if list is empty, no need to fetch
                backgroundImage = createAdaptiveBackground();
                showBackground(backgroundImage, null);
            }
        }

        return true;
    }

}
