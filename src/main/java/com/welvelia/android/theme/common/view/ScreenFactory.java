/*
 * Maps a screen path string to a new screen controller bound to the host given at construction.
 * Each call builds a fresh instance with a null bundle, so no state carries over between lookups.
 * Unknown paths yield null.
 */
package com.welvelia.android.theme.common.view;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.screen.ScreenProvider;
import com.welvelia.android.theme.common.view.fragment.AboutScreen;
import com.welvelia.android.theme.common.view.fragment.SecurityScreen;
import com.welvelia.android.theme.common.view.fragment.TutorialPagerFragment;
import com.welvelia.android.theme.common.view.fragment.WebScreenController;
import com.welvelia.android.theme.help.AboutFragment;
import com.welvelia.android.theme.help.AlertPrefsFragment;
import com.welvelia.android.theme.help.AppsFragment;
import com.welvelia.android.theme.help.GooglePlayLicensesFragment;
import com.welvelia.android.theme.help.AboutFragment2;
import com.welvelia.android.theme.help.SharingPrefsFragment;
import com.welvelia.android.theme.nps.NpsScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenFactory implements ScreenProvider {

	private static final Logger logger = LoggerFactory.getLogger(ScreenFactory.class);

	protected final ActivityHost host;

	public ScreenFactory(ActivityHost host) {
		this.host = host;
	}

	@Override
	public KeyHandlingScreen findScreen(String path) {

		// Switching on a String throws NullPointerException when path is null, so callers must
		// pass a non-null path.
		switch (path) {

			// Three distinct paths share one web controller; a path added here is routed to that
			// same screen.
			case "/theme/legacy":
			case "/theme/licensing":
			case "/theme/webview":
				return new WebScreenController(host, null);

			case "/theme/reinit":
				return new AboutFragment2(host, null);

			case "/theme/version":
				return new AboutFragment(host, null, true, true, true);

			case "/theme/support":
				return new AboutScreen(host, null);

			case "/theme/prefs":
				return new SharingPrefsFragment(host, null, false);

			case "/theme/security":
				return new SecurityScreen(host, null);

			case "/theme/applis":
				return new AppsFragment(host, null);

			case "/theme/alert":
				return new AlertPrefsFragment(host, null);

			case "/theme/licences_googleplay_services":
				return new GooglePlayLicensesFragment(host, null);

			case "/theme/nps":
				return new NpsScreen(host, null);

			case "/theme/tutorial":
				return new TutorialPagerFragment(host, null);
		}

		// Reached for any path not listed, including one with different case or a trailing slash,
		// since matching is exact.
		return null;
	}
}
