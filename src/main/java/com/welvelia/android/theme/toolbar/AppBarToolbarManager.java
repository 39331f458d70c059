package com.welvelia.android.theme.toolbar;

import android.app.Activity;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

public class AppBarToolbarManager extends ToolbarManager {

	private static final d.b.b_2 LOG = d.b.c_2.a(AppBarToolbarManager.class);

	/**
	 * Overrides layoutRes after the super constructor has set the default. Each setToolbarLayout
	 * is private, so the super call never reaches this one.
	 */
	public AppBarToolbarManager( Activity activity, BezelThemeDelegate helper ) {
		super( activity, helper );
		setToolbarLayout();
	}

	private void setToolbarLayout() {
		layoutRes = R.layout.theme_toolbar_manager_appbar;
	}

}
