/*
 * Controller for the security screen: it builds a security view and shows its privacy-policy link
 * only when a policy URL is known. When that link is clicked, it opens the URL in an external
 * viewer. The URL comes from the hsc_bks_pp bundle key, read at construction and again on each
 * build.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityScreen extends ThemeScreenController implements com.welvelia.android.theme.common.view.screen.SecurityScreen.PolicyListener {

	private static final Logger logger = LoggerFactory.getLogger(SecurityScreen.class);

	protected String url = null;

	@Override
	public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		return buildView(inflater, container, path, bundle);
	}

	public SecurityScreen(ActivityHost host, Bundle bundle) {
		super(host, bundle);
		if (bundle != null) {
			url = bundle.getString("hsc_bks_pp");
		}
	}

	public com.welvelia.android.theme.common.view.screen.SecurityScreen buildView(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		super.inflateScreen(inflater, container, path, bundle);

		BaseToolbarManager presenter = getPresenter(path, bundle);

		if (screen == null) {
			screen = new com.welvelia.android.theme.common.view.screen.SecurityScreen(activity, inflater, container, presenter);
			((com.welvelia.android.theme.common.view.screen.SecurityScreen) screen).setListener(this);
		}

		// Overwrites url only when the key is present, so a later bundle without it keeps the
		// earlier URL; a null or empty URL hides the link.
		if (bundle != null && bundle.containsKey("hsc_bks_pp")) {
			url = bundle.getString("hsc_bks_pp");
		}
		((com.welvelia.android.theme.common.view.screen.SecurityScreen) screen).setPrivacyPolicyVisible(!TextUtils.isEmpty(url));

		if (presenter != null) {
			presenter.setTitle(app.getText(R.string.theme_help_home_about_title));
		}

		return (com.welvelia.android.theme.common.view.screen.SecurityScreen) screen;
	}

	@Override
	public String[] requiredPermissions() {
		return new String[] { "/theme/security" };
	}

	@Override
	public void onPolicyClick() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// When no installed app can handle ACTION_VIEW for the URL, the click is silently ignored.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			/* nothing to do */
		}
	}

	@Override
	public void onTitleChanged(String id) {
		super.onTitleChanged(id);
		// Clearing the reference makes the next buildView construct a new security view.
		if (screen != null) {
			screen = null;
		}
	}

	@Override
	public KeyHandlingScreen.PanelPosition resolvePanel(String path, Bundle bundle) {
		// Always placed in the outer panel, whatever the path or bundle.
		return KeyHandlingScreen.PanelPosition.OUTER;
	}
}
