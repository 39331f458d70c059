/*
 * Builds the preferences list: a notifications entry always, plus Facebook and Twitter entries
 * when sharing was enabled at construction. Soft references keep the two sharing rows so the set
 * state methods can rewrite their text, doing nothing once a row is gone. inflateScreen relies on
 * the base class to create or clear the list, then adds the rows and sets the title.
 */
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

import java.lang.ref.SoftReference;

public class SharingPrefsFragment extends HelpListFragment {

	private static final Logger log = LoggerFactory.getLogger(SharingPrefsFragment.class);

	/** Social sharing is available */
	private boolean showSharing = false;

	/** Facebook helper view */
	private SoftReference<View> facebookView = null;

	/** Twitter helper view */
	private SoftReference<View> twitterView = null;

	// --------------------------------------------------------------------------------------------
	// Life cycle
	// --------------------------------------------------------------------------------------------

	/**
	 * Create a new controller for sharing preferences
	 *
	 * @param context Activity host
	 * @param argument Navigation arguments
	 */
	public SharingPrefsFragment(ActivityHost context, Bundle argument, boolean showSharing) {
		super(context, argument);
		// Fixed for the life of this controller; on every inflation it decides whether the sharing
		// rows are added.
		this.showSharing = showSharing;
	}

	// --------------------------------------------------------------------------------------------
	// Sharing interface
	// --------------------------------------------------------------------------------------------

	/**
	 * Show Facebook disconnected state
	 */
	protected void showFacebookDisconnected() {
		// Used by addHelpItems to reset the row right after it is added.
		setFacebookState(false, null);
	}

	/**
	 * Show Twitter disconnected state
	 */
	protected void showTwitterDisconnected() {
		setTwitterState(false, null);
	}

	protected void setFacebookState(boolean connected, String name) {
		// The row may be missing because sharing is off, because nothing has been inflated yet, or
		// because only a soft reference held it and it was collected; in each case nothing is
		// updated.
		View helper = facebookView != null ? facebookView.get() : null;
		if (helper != null) {
			if (connected) {
				HelpHomeScreen.setTextResource(helper, R.string.theme_help_home_sharing_facebook_connected);
			} else {
				HelpHomeScreen.setTextResource(helper, R.string.theme_help_home_sharing_facebook_disconnected);
			}
		}
	}

	protected void setTwitterState(boolean connected, String name) {
		View helper = twitterView != null ? twitterView.get() : null;
		if (helper != null) {
			if (connected) {
				HelpHomeScreen.setTextResource(helper, R.string.theme_help_home_sharing_twitter_connected);
			} else {
				HelpHomeScreen.setTextResource(helper, R.string.theme_help_home_sharing_twitter_disconnected);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Composition
	// ---------------------------------------------------------------------------------------------

	protected void addHelpItems(HelpHomeScreen screen) {
		// Notifications
		screen.addItem(R.string.theme_help_home_prefs_notifications, "/theme/alert");
		// Social
		if (showSharing) {
			// Each inflation adds new rows and replaces the references, so the state methods
			// target the rows of the current list.
			facebookView = new SoftReference<>(screen.addItem(R.string.theme_help_home_sharing_facebook_disconnected, "/theme/facebook"));
			twitterView = new SoftReference<>(screen.addItem(R.string.theme_help_home_sharing_twitter_disconnected, "/theme/twitter"));
		}

		// Both rows start in the disconnected state after every inflation, whatever state was
		// shown before.
		if (showSharing) {
			// Initialize states
			showFacebookDisconnected();
			showTwitterDisconnected();
		}
	}

	@Override
	public HelpHomeScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String href, Bundle argument) {
		// The base call either builds a new HelpHomeScreen or clears the items of the reused one,
		// so the rows added below are never duplicated.
		screen = super.inflateScreen(inflater, container, href, argument);

		if (screen != null) {
			// Compose preferences
			addHelpItems((HelpHomeScreen) screen);

			// Get presenter
			BaseToolbarManager presenter = getPresenter(href, argument);

			// Update title
			if (presenter != null) {
				presenter.setTitle(app.getText(R.string.theme_help_home_prefs));
			}
		}

		return (HelpHomeScreen) screen;
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public String[] requiredPermissions() {
		return new String[]{"/theme/prefs"};
	}
}
