/*
 * Builds the replay home screen from two feeds loaded through a ReplayRepository: hub categories
 * shown as shortcuts and editorial categories shown in a separate strip. createScreen starts both
 * loads. The ReplaySource callbacks fill hubAdapter or leafAdapter while the screen exists, show a
 * no-content message or hide the editorial strip when a result is empty, and clicks open either
 * the tabbed category route or the leaf category route. onTitleChanged refreshes the subscription
 * and drops both adapters and the screen.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.Refreshable;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.replay.SFRReplayCategory;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.data.source.ReplaySource;
import com.welvelia.android.tv.root.data.account.ReplayRepository;
import com.welvelia.android.tv.root.view.content.adapter.AbstractContentAdapter;
import com.welvelia.android.tv.root.view.content.adapter.EditorialAdapter;
import com.welvelia.android.tv.root.view.content.adapter.SelectableAdapter;
import com.welvelia.android.tv.root.view.screen.NewsScreen;
import com.welvelia.android.tv.service.ServiceException;

import java.util.List;

public class ReplayHubController extends BaseTvScreen implements ReplaySource.ReplayCategoryListCallback, ReplaySource.ReplayCategoriesCallback {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ReplayHubController.class);

    private final ReplaySource repository;

    /**
     * Handle returned by loadCategories; onTitleChanged calls refresh on it.
     */
    private Refreshable subscription;
    private EditorialAdapter leafAdapter;
    private AbstractContentAdapter<SFRReplayCategory, ReplayHubAdapter.ReplayHubViewHolder> hubAdapter;

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        return createScreen(inflater, parent, title, args);
    }

    public ReplayHubController(ActivityHost activity, Bundle args) {
        super(activity, args);
        repository = new ReplayRepository(((SFRTvApplication) app));
    }

    public NewsScreen createScreen(LayoutInflater inflater, ViewGroup parent, String title, Bundle args) {
        ((SFRTvApplication) app).getServiceProvider().getEventDispatcher().trackEvent(
                Report.builder()
                        .setType(Report.ReportType.VIEW)
                        .setKey(Report.ReportKey.VIEW_REPLAY_HOME)
                        .build()
        );
        super.inflateScreen(inflater, parent, title, args);
        getToolbarController().show();
        Toolbar toolbar = getToolbarController().getToolbar();
        if (toolbar != null) {
            toolbar.setTitle(R.string.tv_menu_replay);
        }
        // Both adapters are created only together with the screen and cleared together in
        // onTitleChanged, so the callbacks can use them whenever screen is non-null.
        if (screen == null) {
            screen = new NewsScreen(inflater, parent, activity.getResources().getInteger(R.integer.tv_hub_square_column_base));
            hubAdapter = new ReplayHubAdapter();
            hubAdapter.setActivity(activity);
            ((NewsScreen) screen).setShortcutAdapter(hubAdapter);
            leafAdapter = new EditorialAdapter<>(app, new ReplayHubItemCallbacks());
            leafAdapter.setActivity(activity);
            ((NewsScreen) screen).setEditoAdapter(leafAdapter);
        }

        // The loading state is cleared only by onCategories with a non-null list or by
        // onCategoryListEmpty.
        if (screen != null) ((NewsScreen) screen).setLoading(true);

        subscription = repository.loadCategories(this);

        repository.loadCategory(this);

        return (NewsScreen) screen;
    }

    @Override
    protected void applyDefaultBackground() {
    }

    @Override
    public void onTitleChanged(String currentTitle) {
        super.onTitleChanged(currentTitle);
        if (subscription != null) {
            subscription.refresh();
        }
        leafAdapter = null;
        hubAdapter = null;
        if (screen != null) {
            ((NewsScreen) screen).clearAdapters();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/replay/hub"};
    }

    @Override
    public void onCategories(List<SFRReplayCategory> categories) {
        // A null list, or a callback arriving after the screen was torn down, changes nothing and
        // leaves the loading state as it was.
        if (categories != null && screen != null) {
            ((NewsScreen) screen).setLoading(false);
            if (categories.isEmpty()) {
                ((NewsScreen) screen).setMessage(this.activity.getString(R.string.tv_replay_hub_no_bundle));
            } else {
                hubAdapter.setItems(categories);
                hubAdapter.notifyDataSetChanged();
                if (showImage) {
                    hubAdapter.setSelectedPosition(0);
                    showImage = false;
                }
                // silent makes the hub open the adapter's selected category once, without user
                // input, and then turns itself off.
                if (silent) {
                    silent = false;
                    openCategory(hubAdapter.getSelectedItem());
                }
            }
        }
    }

    @Override
    public void onCategoryListEmpty() {
        if (screen != null) {
            ((NewsScreen) screen).setLoading(false);
            ((NewsScreen) screen).setMessage(this.activity.getString(R.string.tv_replay_hub_no_bundle));
        }
    }

    /**
     * Passes the HUB screen mode as its ordinal under "bkls", together with the category, to the
     * tabbed category route.
     */
    private void openCategory(SFRReplayCategory category) {
        Bundle bundle = new Bundle();
        bundle.putInt("bkls", ScreenMode.HUB.ordinal());
        bundle.putParcelable("category", category);

        getRouter().navigate("/replay/tab/category", bundle);
    }

    @Override
    public void onCategoriesEmpty() {
        if (screen != null) {
            ((NewsScreen) screen).hideEdito();
            // With no editorial items there is no image to apply, so the background is recomputed.
            refreshBackground();
        }
    }

    @Override
    public void onCategoriesLoaded(List<SFRReplayCategory> categories) {
        if (screen != null) {
            if (categories.isEmpty()) {
                ((NewsScreen) screen).hideEdito();
            } else {
                ((NewsScreen) screen).showEdito();
                leafAdapter.setItems(categories);
                leafAdapter.notifyDataSetChanged();
                // The first editorial category's image becomes the screen background.
                applyImage(categories.get(0).getImageInfo(), null);
            }
        }
    }

    public class ReplayHubItemCallbacks implements EditorialAdapter.EditorialListener<SFRReplayCategory> {

        @Override
        public void onItemClick(SFRReplayCategory item) {
            Bundle arguments = new Bundle();
            // A null item leads to no navigation.
            if(item != null) {
                arguments.putParcelable("category", item);
                arguments.putBoolean("tca_bkb_eau", true);
                getRouter().navigate("/replay/leaf_category", arguments);
            }

        }

        @Override
        public void bindItemView(SFRReplayCategory bundle, TextView labelView) {
            labelView.setText(bundle.getTitle());
        }

        @Override
        public SFRImageInfo getImageInfo(SFRReplayCategory bundle) {
            return bundle.getImageInfo();
        }

    }

    public class ReplayHubAdapter extends AbstractContentAdapter {
        @Override
        public ReplayHubViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return newViewHolder(parent, viewType);
        }

        public ReplayHubViewHolder newViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_replay_item, parent, false);
            return new ReplayHubViewHolder(view);
        }

        public class ReplayHubViewHolder extends AbstractContentAdapter<SFRReplayCategory, ReplayHubViewHolder>.ContentViewHolder {
            public ReplayHubViewHolder(View v) {
                super(v);
            }

            /**
             * bindCategory runs the base click handling first and then navigates.
             */
            @Override
            public void onItemClicked(int position, SFRReplayCategory item) {
                // Clicking a hub item opens that category, as openCategory does for the silent
                // case.
                bindCategory(position, item);
            }

            public void onAttach() {

            }

            public void onDetach() {

            }

            /**
             * Rebinding only reloads the image.
             */
            public void rebindItem(int position, SFRReplayCategory item) {
                loadImage(position, item);
            }

            public void onPreload(int position, int delta) {

            }

            public void bindCategory(int position, SFRReplayCategory category) {
                super.onItemClicked(position, category);
                openCategory(category);
            }

            public void loadImage(int position, SFRReplayCategory itemData) {
                // Charge l'image de façon asynchrone
                try {
                    // The view holder itself is passed as the load listener; a ServiceException
                    // leaves the image empty.
                    ImageLoader.getInstance(ReplayHubController.this.activity)
                            .loadInfo(itemData.getImageInfo())
                            .into(image, this);
                } catch (ServiceException e) {
                    // the image is left empty
                }
            }
        }
    }
}
