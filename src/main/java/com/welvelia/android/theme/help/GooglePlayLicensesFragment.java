/*
 * Shows the open-source license text of Google Play services on a help view. Each inflateScreen
 * starts a GooglePlayLicenseLoader whose result comes back through onLicense or onUnavailable.
 * Those callbacks fill whatever HelpView the screen field holds at that moment. onTitleChanged
 * drops the view, so the next inflation builds a new one.
 */
package com.welvelia.android.theme.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.common.view.screen.HelpView;
import com.welvelia.android.theme.licensing.GooglePlayLicenseLoader;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GooglePlayLicensesFragment extends ThemeScreenController implements GooglePlayLicenseLoader.Callback {

	private static final Logger log = LoggerFactory.getLogger(GooglePlayLicensesFragment.class);

	/**
	 * Create a new Google Play licences screen
	 *
	 * @param context Activity host
	 * @param argument Navigation arguments
	 */
	public GooglePlayLicensesFragment(ActivityHost context, Bundle argument) {
		super(context, argument);
	}

	@Override
	public HelpView inflateScreen(LayoutInflater inflater, ViewGroup container, String href, Bundle argument) {
		super.inflateScreen(inflater, container, href, argument);

		// Get presenter
		BaseToolbarManager presenter = getPresenter(href, argument);

		// Init view
		if (screen == null) {
			// The view is created only once; a reused view is still reloaded, because the loader
			// below runs on every inflation.
			screen = new HelpView(activity, inflater, container, presenter);
		}

		// Load content
		new GooglePlayLicenseLoader(app).load(this);

		// Update title
		if (presenter != null) {
			presenter.setTitle(R.string.theme_help_home_about_title);
		}

		return (HelpView) screen;
	}

	// ---------------------------------------------------------------------------------------------
	// GooglePlayLicenseLoader.Callback implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onLicense(String license) {
		// The result arrives asynchronously, so onTitleChanged may already have dropped the
		// screen; in that case the text is discarded.
		if (screen != null) {
			((HelpView) screen).loadData(license, "text/enriched");
		}
	}

	@Override
	public void onUnavailable() {
		// Reached when the loader gets no text or fails, and shows a default HTML description
		// instead.
		if (screen != null) {
			((HelpView) screen).loadHtml(activity.getString(R.string.theme_google_play_services_license_description_default));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public String[] requiredPermissions() {
		// Matches the route that the About screen links to for this page.
		return new String[]{"/theme/licences_googleplay_services"};
	}

	@Override
	public void onTitleChanged(String href) {
		super.onTitleChanged(href);
		// Dropping the view makes the next inflateScreen create a new HelpView.
		if (screen != null) {
			screen = null;
		}
	}

	@Override
	public PanelPosition resolvePanel(String href, Bundle argument) {
		return PanelPosition.OUTER;
	}
}
