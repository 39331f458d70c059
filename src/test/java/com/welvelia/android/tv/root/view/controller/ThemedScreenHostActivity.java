/*
 * Extends the screen host with the main activity's theme page. onCreate creates the bezel helper
 * for R.id.main_content, sets R.layout.main as the content, and installs a ScreenFactory that maps
 * six routes to screens built with this activity and a null second argument. Other routes go to
 * the factory's default lookup. onPostCreate then runs the helper's onCreate with the saved state,
 * and getThemeHelper returns this helper in place of the base class's null.
 */
package com.welvelia.android.tv.root.view.controller;

import android.os.Bundle;

import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.mobiletv.R;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.ScreenFactory;
import com.welvelia.android.theme.helper.BezelThemeDelegate;
import com.welvelia.android.theme.helper.TvBundleHelper;

/**
 * The screens' host with the main activity's theme page (the bezel over the main layout, TvBundleHelper), whose
 * router opens the tab screens from their routes as the main activity's page factory does.
 */
public class ThemedScreenHostActivity extends ScreenHostActivity implements ThemeHost {

    private BezelThemeDelegate themeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created here, but its onCreate waits for onPostCreate, after the layout
        // and the provider are both in place.
        themeHelper = TvBundleHelper.createPage(this, savedInstanceState, R.id.main_content, true);
        // Replaces the base class's FrameLayout as the content view, so the inherited content
        // field no longer points at a shown view.
        setContentView(R.layout.main);
        themeHelper.setProvider(new ScreenFactory(this) {
            @Override
            public KeyHandlingScreen findScreen(String uri) {
                // A switch on a String throws NullPointerException when uri is null.
                switch (uri) {
                    case "/live":
                        return new LiveTvFragment(ThemedScreenHostActivity.this, null);
                    case "/pvr":
                        return new PvrScreen(ThemedScreenHostActivity.this, null);
                    case "/pvr/records":
                        return new PvrRecordsScreen(ThemedScreenHostActivity.this, null);
                    case "/option":
                        return new OptionsScreen(ThemedScreenHostActivity.this, null);
                    case "/option/category":
                        return new OptionCategoryFragment(ThemedScreenHostActivity.this, null);
                    case "/option/item":
                        return new OptionItemScreen(ThemedScreenHostActivity.this, null);
                    default:
                        return super.findScreen(uri);
                }
            }
        });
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
}
