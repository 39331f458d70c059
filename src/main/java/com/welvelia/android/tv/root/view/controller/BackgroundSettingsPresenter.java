/*
 * Lets the user choose the app background from a list of drawables paired with tint colours taken
 * from resource arrays, and turn a dynamic background flag on or off. createScreen builds the
 * screen once and sets this presenter as its listener. On every call it fills a new
 * BackgroundAdapter from getBackgrounds and marks the entry matching the drawable and tint stored
 * in SettingsStore. A click on an item stores both values and refreshes the background.
 * onDynamicChanged stores the flag the screen reports.
 */
package com.welvelia.android.tv.root.view.controller;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.ImageLoader;
import com.welvelia.android.imageloader.AbstractImageLoader;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.tv.model.common.SFRImageInfo;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.SFRTvApplication;
import com.welvelia.android.tv.root.helpers.ImageLoader.ResourceImage;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.content.adapter.SelectableAdapter;
import com.welvelia.android.tv.root.view.screen.BackgroundSettingsScreen;

import java.util.ArrayList;
import java.util.List;

public class BackgroundSettingsPresenter extends BaseTvScreen implements BackgroundSettingsScreen.BackgroundDynamicListener {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BackgroundSettingsPresenter.class);

    private BackgroundAdapter listAdapter;

    public BackgroundSettingsPresenter(ActivityHost activityHost, Bundle arguments) {
        super(activityHost, arguments);
    }

    @Override
    public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        return createScreen(inflater, container, panelPath, screenData);
    }

    public BackgroundSettingsScreen createScreen(LayoutInflater inflater, ViewGroup container, String panelPath, Bundle screenData) {
        // Envoi rapport
        ((SFRTvApplication)app).getServiceProvider().getEventDispatcher().trackEvent(Report.builder().setType(Report.ReportType.VIEW).setKey(Report.ReportKey.VIEW_SETTINGS_BACKGROUND).build());
        super.inflateScreen(inflater, container, panelPath, screenData);

        // The listener is set only when the screen is created; a reused screen keeps it until
        // onTitleChanged releases it.
        if (screen == null){
            screen = new BackgroundSettingsScreen(activity, inflater, container, getPresenter(panelPath, screenData));
            ((BackgroundSettingsScreen) screen).setListener(this);
        }

        ((BackgroundSettingsScreen)screen).showPage(R.string.tv_settings_background_title);
        // A new adapter is made on each call. The selection is set after the adapter is attached,
        // from the stored drawable and tint.
        listAdapter = new BackgroundAdapter();
        listAdapter.setItems(getBackgrounds());
        listAdapter.setActivity(activity);
        ((BackgroundSettingsScreen)screen).setAdapter(listAdapter);
        listAdapter.setSelectedItem(new ResourceImage(activity, SettingsStore.getBackgroundDrawable(activity), SettingsStore.getBackgroundTint(activity)));

        ((BackgroundSettingsScreen)screen).setDynamicChecked(SettingsStore.isBackgroundDynamic(activity));

        return (BackgroundSettingsScreen)screen;
    }

    @Override
    public void onTitleChanged(String title) {
        super.onTitleChanged(title);

        if (screen != null) {
            ((BackgroundSettingsScreen)screen).release();
            screen = null;
        }
    }

    /**
     * Each row shows a background image and a favourite marker on the selected entry.
     */
    public class BackgroundAdapter extends SelectableAdapter<ResourceImage, BackgroundAdapter.BackgroundViewHolder> {

        @Override
        public BackgroundViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tv_settings_background_item, parent, false);

            return new BackgroundViewHolder(view);
        }

        public class BackgroundViewHolder extends SelectableAdapter<ResourceImage, BackgroundViewHolder>.SelectableViewHolder {

            private View favoriteView;
            /**
             * The tint colour resource for the bound item; 0 means none, so loadImage sets no
             * fallback colour.
             */
            private int selectedColor = 0;

            public BackgroundViewHolder(View view) {
                super(view);

                favoriteView = view.findViewById(R.id.item_favorite);
            }

            @Override
            public void onPostBind(int position, ResourceImage item) {
                // The image URI is built from the package name and the resource entry name of the
                // item's drawable.
                SFRImageInfo img = SFRImageInfo.builder()
                        .setUri(AbstractImageLoader.buildResUri(BackgroundSettingsPresenter.this.activity.getPackageName(), BackgroundSettingsPresenter.this.activity.getResources().getResourceEntryName(item.resourceId)))
                        .build();

                // Stored before loading starts so that loadImage can read the tint for its
                // fallback.
                this.selectedColor = item.tintResId;

                loadImageInfo(img);
            }

            @Override
            public void loadImage(int width, int height) {
                // Any exception while building or starting the request is caught, and the row is
                // left without its image.
                try {
                    final ImageLoader.ImageRequest req = ImageLoader.getInstance(itemView.getContext())
                            .loadInfo(info)
                            .resizeFit(width, height)
                            .centerCrop();

                    // The guard is needed because getColor on resource id 0 throws
                    // Resources.NotFoundException.
                    if(this.selectedColor != 0){
                        req.fallback(BackgroundSettingsPresenter.this.activity.getResources().getColor(this.selectedColor));
                    }

                    req.fit()
                            .intoCallback(this);

                } catch (Exception e) {
                }
            }

            /**
             * Updates the selection, saves the drawable and the tint together, then redraws the
             * background at once.
             */
            @Override
            public void onItemClicked(int position, ResourceImage item) {
                super.onItemClicked(position, item);

                listAdapter.setSelectedItem(item);

                SettingsStore.setBackgroundDrawable(BackgroundSettingsPresenter.this.activity, item.resourceId);
                SettingsStore.setBackgroundTint(BackgroundSettingsPresenter.this.activity, item.tintResId);

                BackgroundSettingsPresenter.this.refreshBackground();
            }

            @Override
            public void updateSelection(int position, ResourceImage item) {
                // Only the row at the adapter's selected position shows the marker.
                favoriteView.setVisibility( position == BackgroundAdapter.this.selectedPosition ? View.VISIBLE : View.GONE );
            }
        }
    }

    /**
     * Pairs the two arrays by index and stops at the shorter one; for example, 5 drawables and 4
     * tints give 4 entries. A missing drawable id reads as -1, and a missing tint reads as 0,
     * which means no fallback colour. Both arrays are recycled before returning.
     */
    private List<ResourceImage> getBackgrounds() {
        final TypedArray typedDrawables = activity.getResources().obtainTypedArray(R.array.tv_background_list);
        final TypedArray typedIds = activity.getResources().obtainTypedArray(R.array.tv_background_color_list);
        final List<ResourceImage> backgroundDrawables = new ArrayList<ResourceImage>();

        int len = typedDrawables.length();
        long lenTintTab = typedIds.length();

        for(int i = 0; i < len && i < lenTintTab; i++) {
            backgroundDrawables.add(new ResourceImage(activity, typedDrawables.getResourceId(i, -1), typedIds.getResourceId(i, 0)));
        }

        typedDrawables.recycle();
        typedIds.recycle();

        return  backgroundDrawables;
    }

    @Override
    public void onDynamicChanged(boolean checked) {
        SettingsStore.setBackgroundDynamic(activity, checked);
    }

    @Override
    public PanelPosition resolvePanel(String panelPath, Bundle state) {
        return PanelPosition.OUTER;
    }

    @Override
    public String[] requiredPermissions() {
        return new String[] { "/settings/background" };
    }
}
