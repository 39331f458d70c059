/*
 * Controller for the support screen: it lazily builds a ReportScreen, sets the toolbar title, and
 * forwards the report's send action to FeedbackReporter with no preset message. The view is reused
 * across builds until a title change releases it.
 */
package com.welvelia.android.theme.common.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.screen.ReportScreen;
import com.welvelia.android.theme.helper.FeedbackReporter;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutScreen extends ThemeScreenController implements ReportScreen.ReportListener {

	private static final Logger logger = LoggerFactory.getLogger(AboutScreen.class);

	@Override
	public ViewProvider inflateScreen(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		return buildView(inflater, container, path, bundle);
	}

	public AboutScreen(ActivityHost host, Bundle bundle) {
		super(host, bundle);
	}

	/**
	 * Calls the superclass inflateScreen rather than this class's override, which would loop back
	 * here; the ReportScreen is created once and reused while screen stays non-null.
	 */
	public ReportScreen buildView(LayoutInflater inflater, ViewGroup container, String path, Bundle bundle) {
		super.inflateScreen(inflater, container, path, bundle);

		BaseToolbarManager presenter = getPresenter(path, bundle);

		if(screen == null) {
			screen = new ReportScreen(activity, inflater, container, presenter);
			((ReportScreen) screen).setListener(this);
		}

		if (presenter != null) {
			presenter.setTitle(app.getText(R.string.theme_help_home_about));
		}

		return (ReportScreen) screen;
	}

	@Override
	public void onSend() {
		FeedbackReporter.reportFeedback(activity, (String) null);
	}

	@Override
	public String[] requiredPermissions() {
		// Returns the same path ScreenFactory uses to create this screen.
		return new String[] { "/theme/support" };
	}

	@Override
	public void onTitleChanged(String id) {
		super.onTitleChanged(id);
		// Releasing and clearing the view forces the next buildView to create a fresh
		// ReportScreen.
		if (screen != null) {
			((ReportScreen) screen).release();
			screen = null;
		}
	}

	@Override
	public KeyHandlingScreen.PanelPosition resolvePanel(String path, Bundle bundle) {
		return KeyHandlingScreen.PanelPosition.OUTER;
	}
}
