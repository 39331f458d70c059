/*
 * Presents the bandwidth-test settings page as an outer panel. It builds one BandwidthTestScreen
 * per title and shows the stored test flag on it. When the screen reports a toggle, it writes the
 * flag back to SettingsStore.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.tv.root.R;
import com.welvelia.android.tv.root.helpers.SettingsStore;
import com.welvelia.android.tv.root.view.screen.BandwidthTestScreen;

public class BandwidthTestPresenter extends BaseTvScreen implements BandwidthTestScreen.BandwidthTestListener {

    private final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(BandwidthTestPresenter.class);

    public BandwidthTestPresenter(ActivityHost activity, Bundle data) {
        super(activity, data);
    }

    @Override
    public BandwidthTestScreen inflateScreen(LayoutInflater layoutInflater, ViewGroup root, String layout, Bundle data) {
        super.inflateScreen(layoutInflater, root, layout, data);

        BandwidthTestScreen page;
        // The screen is reused across inflations until a title change drops it, and only a newly
        // built screen gets this presenter as its listener, so the listener is set once.
        if (screen != null) {
            page = (BandwidthTestScreen) screen;
        } else {
            page = new BandwidthTestScreen(activity, layoutInflater, root);
            page.setListener(this);
            screen = page;
        }

        // Title and switch state are refreshed on every inflation, including reuse, so the page
        // shows the flag currently stored.
        page.showPage(R.string.tv_settings_bandwidth_test_title);
        page.setTestEnabled(SettingsStore.isBandwidthTestEnabled(app));
        return page;
    }

    @Override
    public void onTitleChanged(String newTitle) {
        super.onTitleChanged(newTitle);
        // Releasing and nulling the screen here makes the next inflateScreen build a fresh one.
        if (screen != null) {
            ((BandwidthTestScreen) screen).release();
            screen = null;
        }
    }

    @Override
    public String[] requiredPermissions() {
        return new String[]{"/settings/test_bandwidth"};
    }

    @Override
    public KeyHandlingScreen.PanelPosition resolvePanel(String layoutName, Bundle data) {
        return KeyHandlingScreen.PanelPosition.OUTER;
    }

    @Override
    public void onTestEnabledChanged(boolean enabled) {
        SettingsStore.setBandwidthTestEnabled(app, enabled);
    }
}
