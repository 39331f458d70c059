/*
 * ToolbarManager variant that wraps screens in the app-bar toolbar layout instead of the default
 * one. This constructor runs after the parent's, so its layoutRes assignment wins.
 */
package com.welvelia.android.theme.toolbar;

import android.app.Activity;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

public class AppBarToolbarManager extends ToolbarManager {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AppBarToolbarManager.class);

	public AppBarToolbarManager( Activity activity, BezelThemeDelegate helper ) {
		super( activity, helper );
		setToolbarLayout();
	}

	private void setToolbarLayout() {
		layoutRes = R.layout.theme_toolbar_manager_appbar;
	}

}
