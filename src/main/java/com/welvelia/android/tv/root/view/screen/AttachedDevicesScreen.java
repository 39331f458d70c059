/*
 * Settings screen listing attached devices in a vertical RecyclerView, with a progress bar that
 * the caller shows and hides around loading. The list gets its rows only through setDeviceAdapter,
 * which also makes the list visible, and release drops the adapter.
 */
package com.welvelia.android.tv.root.view.screen;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.welvelia.android.theme.common.view.screen.LegacyScreen;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.MainView;
import com.welvelia.android.tv.root.view.content.adapter.DevicesAdapter;

public class AttachedDevicesScreen extends LegacyScreen {

    /**
     * Logger
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AttachedDevicesScreen.class);

    private ProgressBar progressBar;
    private final RecyclerView recyclerView;

    public AttachedDevicesScreen(final Activity activity, final LayoutInflater inflater, final ViewGroup parent, final boolean joinInProgress) {
        super(activity, inflater, parent, R.layout.tv_settings_attached_devices_screen, ((MainView)activity).getThemeHelper());

        // hidePage receives VISIBLE while a join is in progress and GONE otherwise.
        this.hidePage(joinInProgress ? View.VISIBLE : View.GONE);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes need not resize it.
        recyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void release() {
        super.release();
        // Detaching the adapter after the base release makes the RecyclerView drop its reference
        // to the DevicesAdapter.
        recyclerView.setAdapter(null);
    }

    public void setDeviceAdapter(DevicesAdapter deviceAdapter) {
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }
}
