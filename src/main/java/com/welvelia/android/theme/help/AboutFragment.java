package com.welvelia.android.theme.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * About page listing maintenance, licensing, security, reinitialisation and support links, with
 * the first three optional.
 */
public class AboutFragment extends HelpListFragment {

	private static final Logger log = LoggerFactory.getLogger(AboutFragment.class);

	/** Legacy maintenance screens required */
	protected final boolean legacy;

	/** Licensing screens required */
	protected final boolean licensing;

	/** Google Play licensing screen required */
	protected final boolean googlePlayLicensing;

	/**
	 * Create a new AboutFragment
	 *
	 * @param context Activity host
	 * @param argument Navigation arguments
	 * @param licensing Licensing flag
	 * @param googlePlayLicensing Google Play licensing flag
	 * @param legacy Legacy maintenance flag
	 */
	public AboutFragment(ActivityHost context, Bundle argument, boolean licensing, boolean googlePlayLicensing, boolean legacy) {
		super(context, argument);
		this.legacy = legacy;
		this.licensing = licensing;
		this.googlePlayLicensing = googlePlayLicensing;
	}

	// ---------------------------------------------------------------------------------------------
	// Composition
	// ---------------------------------------------------------------------------------------------

	protected void addHelpItems(HelpHomeScreen screen) {
		// Legacy maintenance
		if (legacy) {
			// Items appear in call order: optional entries first, then the three that are always
			// present.
			screen.addItem(R.string.theme_help_home_about_legacy, "/theme/legacy");
		}
		// Licensing application
		if (licensing) {
			screen.addItem(R.string.theme_help_home_about_licensing, "/theme/licensing");
		}

		// Google Play licensing
		if (googlePlayLicensing) {
			screen.addItem(R.string.theme_help_home_about_licensing_google_play, "/theme/licences_googleplay_services");
		}

		// Security page
		screen.addItem(R.string.theme_help_home_about_security, "/theme/security");

		// Preferences and initialisation
		screen.addItem(R.string.theme_help_home_prefs_reinitialisation, "/theme/reinit");

		// Support
		screen.addItem(R.string.theme_help_home_about_support, "/theme/support");
	}

	@Override
	protected void onItemClicked(View item) {
		// Open corresponding link on click
		Object target = item.getTag();
		if (target instanceof String) {
			Bundle arguments = new Bundle();
			String targetUrl = (String)target;
			// Prefix match, so subroutes get the breadcrumb too.
			// "/theme/licences_googleplay_services" does not match "/theme/licensing", so it
			// receives an empty bundle.
			if (targetUrl.startsWith("/theme/legacy") || targetUrl.startsWith("/theme/licensing")) {
				// Breadcrumb in URL
				arguments.putString("ac_bst", app.getText(R.string.theme_help_home_about_title).toString());
			}
			// Every String-tagged item navigates, with or without the breadcrumb argument.
			getRouter().navigate((String)target, arguments);
		}
	}

	@Override
	public HelpHomeScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String href, Bundle argument) {
		// Init base class
		screen = super.inflateScreen(inflater, container, href, argument);

		// The base class has either just created the screen or cleared its items, so adding them
		// here never duplicates entries.
		if (screen != null) {
			// Get presenter
			BaseToolbarManager presenter = getPresenter(href, argument);

			// Compose about page
			addHelpItems((HelpHomeScreen) screen);

			// Display version number
			((HelpHomeScreen) screen).showVersion();

			// Update title
			if (presenter != null) {
				presenter.setTitle(R.string.theme_help_home_about_title);
			}
		}

		return (HelpHomeScreen) screen;
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public String[] requiredPermissions() {
		// Access to the whole page depends on this permission, not on the individual item routes.
		return new String[]{"/theme/version"};
	}
}
