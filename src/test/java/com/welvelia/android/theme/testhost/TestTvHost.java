package com.welvelia.android.theme.testhost;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.ViewCallbacks;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.TvBundleHelper;

/**
 * The launcher activity's theme part, as it builds it: the theme page (TvBundleHelper) over the main layout; subclasses
 * give it its screens. reset() records the hand-over to the main screens.
 */
public class TestTvHost extends AppCompatActivity implements ThemeHost, ViewCallbacks {
    public volatile boolean reset;
    protected BezelThemeDelegate themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        themeHelper = TvBundleHelper.createPage(this, savedInstanceState, R.id.main_content, true);
        setContentView(R.layout.main);
        onPageCreated((TestTvApp) getApplication());
    }

    /** Registers the screens of the page. */
    protected void onPageCreated(TestTvApp app) {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        themeHelper.onCreate(savedInstanceState);
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public BezelThemeDelegate getThemeHelper() {
        return themeHelper;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onResult(int resultCode) {
    }

    @Override
    public void logEvent(int code, String category, String action) {
    }

    @Override
    public boolean isReady() {
        return reset;
    }

    @Override
    public void setBusy(boolean busy) {
    }

    @Override
    public void reset() {
        reset = true;
    }
}
