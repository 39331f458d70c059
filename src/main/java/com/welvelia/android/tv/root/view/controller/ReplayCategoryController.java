/*
 * Shows the subcategories of one replay category in a grid, reads them from the "parent_category"
 * and "sub_categories" arguments, and navigates to the leaf category screen when one is clicked.
 * It also serves as a slideshow source by offering the image of a random subcategory. The screen
 * is built once and cleared in onTitleChanged.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.view.content.adapter.AbstractContentAdapter;
import com.welvelia.android.tv.root.view.content.adapter.SelectableAdapter;
import com.welvelia.android.tv.root.view.screen.ItemsScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ReplayCategoryController extends BaseTvScreen implements BaseContentView.SlideshowSource{

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ReplayCategoryController.class);

    /**
     * Starts as an empty list, but the arguments can replace it with null when "sub_categories" is
     * absent; offerContent checks for that.
     */
    private List<SFRReplayCategory> subCategories = new ArrayList<>();
    private SFRReplayCategory currentCategory;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        return createScreen(inflater, parent, title, args);
    }

    public ReplayCategoryController(ActivityHost activity, Bundle args) {
        super(activity, args);
    }

    public ItemsScreen createScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        super.inflateScreen(inflater, parent, title, args);
        if (screen == null) {
            screen = new ItemsScreen(inflater, parent, activity.getResources().getInteger(R.integer.tv_replay_category_column));
        }
        // Both fields are read only when "parent_category" is present; without it, the previous
        // values, or the initial empty list, remain.
        if (args != null && args.containsKey("parent_category")) {
            currentCategory = args.getParcelable("parent_category");
            subCategories = args.getParcelableArrayList("sub_categories");
        }

        // A new adapter is built on every call, even when the screen is reused.
        ReplayCategoryAdapter adapter = new ReplayCategoryAdapter();

        adapter.setItems(subCategories);
        adapter.setActivity(activity);

        ((ItemsScreen) screen).setAdapter(adapter);

        // showImage selects the first cell once, then is cleared so later calls leave the
        // selection alone.
        if (showImage) {
            adapter.setSelectedPosition(0);
            showImage = false;
        }
        return (ItemsScreen) screen;
    }

    /**
     * Empty override, so no default background is applied for this screen.
     */
    @Override
    protected void applyDefaultBackground() {

    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/replay/category"};
    }

    @Override
    public void onTitleChanged(String currentTitle) {
        super.onTitleChanged(currentTitle);
        if (screen != null) {
            ((ItemsScreen) screen).clearAdapter();
            screen = null;
        }
    }

    @Override
    public boolean offerContent(ImageInfoListener listener) {
        // With 4 subcategories, nextInt(4) picks index 0 to 3, and that category's image goes to
        // the listener; a null or empty list returns false without calling the listener.
        Random r = new Random();
        if (subCategories != null &&  subCategories.size() >= 1) {
            int index = r.nextInt(subCategories.size());
            SFRReplayCategory replayCategory = subCategories.get(index);
            listener.onImageInfoReceived(sourceId, replayCategory.getImageInfo());
            return true;
        }

        return false;
    }

    public class ReplayCategoryAdapter extends AbstractContentAdapter {

        @Override
        public ReplayCategoryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public ReplayCategoryViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_bucket_item_with_image, parent, false);
            return new ReplayCategoryViewHolder(view);
        }


        public class ReplayCategoryViewHolder extends AbstractContentAdapter<SFRReplayCategory, ReplayCategoryViewHolder>.ContentViewHolder {

            public ReplayCategoryViewHolder(View v) {
                super(v);
            }

            @Override
            public void onItemClicked(int position, SFRReplayCategory category) {
                // Clicking an item navigates straight to its leaf category. The title comes from
                // currentCategory, which is only set when the arguments carried "parent_category".
                super.onItemClicked(position, category);
                Bundle arguments = new Bundle();
                arguments.putParcelable("category", category);
                // The title comes from the parent category, not from the clicked subcategory.
                arguments.putString("title", currentCategory.getTitle());
                arguments.putBoolean("tca_bkb_eau", true);
                getRouter().navigate("/replay/leaf_category", arguments);
            }



        }
    }

}
