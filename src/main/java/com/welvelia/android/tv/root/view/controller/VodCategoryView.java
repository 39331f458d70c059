/*
 * Shows the VOD items of one category on a reused VodItemsScreen. Inflation reads the category
 * from "parent_category" and asks VodRepository for its content; onContents or
 * onCountedContentsEmpty then fills the SectionedContentAdapter or shows the no-item message and
 * hides the progress indicator. A click opens "/vod/tab/item" with the whole item list and the
 * chosen item, and offerContent lets the BaseContentView slideshow pick a random item's image from
 * the same list.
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
 * Screen to display a list of VOD items in a category
 */
public class VodCategoryView extends BaseTvScreen implements VodSource.VodContentListCallbackWithCount, SectionedContentAdapter.ContentClickListener, BaseContentView.SlideshowSource {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VodCategoryView.class);

    private final VodSource vodDataSource;
    private final SectionedContentAdapter itemAdapter;

    private VodCategory category;
    private String categoryId;
    private String categoryTitle;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        return createCategoryScreen(inflater, parent, screenId, screenParams);
    }

    public VodCategoryView(final ActivityHost activity, final Bundle params) {
        super(activity, params);
        vodDataSource = new VodRepository((SFRTvApplication) app);
        itemAdapter = new SectionedContentAdapter(this);
        itemAdapter.setActivity(this.activity);
    }

    public VodItemsScreen createCategoryScreen(LayoutInflater inflater, ViewGroup parent, String screenId, Bundle screenParams) {
        // call super class (init view, handle interceptor, apply default background)
        super.inflateScreen(inflater, parent, screenId, screenParams);

        // init a new screen
        if (screen == null) {
            // The screen is built once and kept across inflates until onTitleChanged nulls it, so
            // the adapter is attached only when the screen is created.
            screen = new VodItemsScreen(activity, inflater, parent);
            ((VodItemsScreen) screen).setAdapter(itemAdapter);
        }

        // reset extras
        categoryId = null;
        // The pass-through id and title are cleared on every inflate so values from an earlier
        // call are not forwarded; category is kept unless a new one is passed.
        categoryTitle = null;

        if (screenParams != null) {
            if (screenParams.containsKey("parent_category")) {
                category = (VodCategory) screenParams.getSerializable("parent_category");
                if (screen != null) {
                    ((VodItemsScreen) screen).setProgressVisible(true);
                }
                // Loads asynchronously with this as callback; the progress indicator shown above
                // is hidden by onContents with a non-null list or by onCountedContentsEmpty.
                vodDataSource.loadCategoryContent(category, this);
            }
            if (screenParams.containsKey("pass_category_id")) {
                categoryId = screenParams.getString("pass_category_id");
            }
            if (screenParams.containsKey("pass_category_title")) {
                categoryTitle = screenParams.getString("pass_category_title");
            }
        }

        // return instance
        return (VodItemsScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {
        // we update the background later in def callback
    }

    @Override
    public String[] requiredPermissions() {
        final String[] permissions = new String[1];
        permissions[0] = "/vod/category/espots";
        return permissions;
    }

    @Override
    public void onTitleChanged(String screenId) {
        // Destroys the screen so the next createCategoryScreen builds a fresh one and attaches the
        // adapter again.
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
    public void onCountedContentsEmpty() {
        // notify our sub views
        if (screen != null) {
            ((VodItemsScreen) screen).setProgressVisible(false);
            ((VodItemsScreen) screen).setMessage(activity.getString(R.string.tv_vod_no_item));
        }
    }

    @Override
    public void onContentClick(final SFRContent vodContent) {
        final Bundle params;

        // The category title goes under "tvptdc_bkspt", the key BaseContentView.createTabScreen
        // turns into a text spotlight overlay, and "tvptgc_bks" below is the key it reads as its
        // initial image.
        params = new Bundle();
        // pass parent category name
        params.putString("tvptdc_bkspt", category.getTitle());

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
        final boolean newInfo;
        final int count;
        final Random random = new Random();

        newInfo = true;

        // pick random item
        final List<SFRContent> items = itemAdapter.getContents();
        // Example: with 12 items nextInt(12) picks an index from 0 to 11, and that item's image
        // info is reported under this view's sourceId before true is returned. A missing or empty
        // list returns false, which BaseContentView treats as a retry after 200 ms.
        if (items != null && items.size() >= 1) {
            count = items.size();
            final int index = random.nextInt(count);
            // pass the picked item's image to the listener
            listener.onImageInfoReceived(sourceId, items.get(index).getImageInfo());
        } else {
            // no new background info
            return false;
        }

        return newInfo;
    }
}
