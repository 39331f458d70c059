/*
 * Lists applications in a ListScreen and opens the one the user taps. createContentView reuses the
 * cached screen or builds one around an adapter that outlives releases, then starts a ThemeLoader
 * on every inflate. Its onApplicationsLoaded callback fills the adapter only while a screen
 * exists. A tap launches the installed app, or else opens its store details page, and reports the
 * outcome through the sea context.
 */
package com.welvelia.android.theme.help;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.data.PromoteData;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.common.view.fragment.adapter.ApplicationListAdapter;
import com.welvelia.android.theme.common.view.screen.ListScreen;
import com.welvelia.android.theme.licensing.ThemeLoader;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import java.util.List;

public class AppsFragment extends ThemeScreenController implements ApplicationListAdapter.ApplicationClickListener, ThemeLoader.ApplicationListener {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AppsFragment.class);

	/**
	 * Created on the first screen build and kept when the screen is released, so a rebuilt
	 * ListScreen gets the same adapter and its last loaded list.
	 */
	protected ApplicationListAdapter appsAdapter = null;

	public AppsFragment(ActivityHost host, Bundle args ) {
		super(host, args );
	}

	@Override
	public ViewProvider inflateScreen( LayoutInflater inflater, ViewGroup container, String title, Bundle arguments ) {
		return createContentView(inflater, container, title, arguments);
	}

	public ListScreen createContentView( LayoutInflater inflater, ViewGroup container, String title, Bundle arguments ) {
		super.inflateScreen( inflater, container, title, arguments );

		BaseToolbarManager presenter = getPresenter( title, arguments );
		ListScreen ls = (ListScreen) screen;
		if( ls == null ) {
			ls = new ListScreen( activity, inflater, container, presenter );
			if( appsAdapter == null ) {
				appsAdapter = new ApplicationListAdapter( activity, this );
				appsAdapter.setListener( this );
			}

			ls.setAdapter( appsAdapter );

			screen = ls;
		}

		if( presenter != null ) {
			presenter.setTitle( R.string.theme_help_home_apps );
		}

		(new ThemeLoader( app )).loadApplications( this );

		return ls;
	}

	@Override
	public String[] requiredPermissions() {
		return new String[] {"/theme/applis"};
	}

	@Override
	public void onApplicationsLoaded( List<PromoteData> applications) {
		// Results that arrive after onTitleChanged released the screen are dropped; appsAdapter is
		// set whenever a screen was built through createContentView.
		if( screen != null ) {
			appsAdapter.setApplications( applications );
			appsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Load failures are ignored, so the list keeps whatever the adapter already held.
	 */
	@Override
	public void onFailure() {
	}

	@Override
	public void onTitleChanged( String tag ) {
		super.onTitleChanged( tag );
		if( screen != null ) {
			((ListScreen)screen).release();
			screen = null;
		}
	}

	@Override
	public void onApplicationClick( PromoteData application ) {
		Intent launchIntent;
		// A null launch intent, for a package that is not installed or has no launchable activity,
		// sends control to the store fallback below.
		if( (launchIntent = activity.getPackageManager().getLaunchIntentForPackage( application.getPackageName() )) != null ) {
			try {
				launchIntent.putExtra( "com.welvelia.android.applicationmanager.trigger.method.from_xref", activity.getPackageName() );
				activity.startActivity( launchIntent );
				// openApp is reported only after startActivity returns without throwing, and the
				// return skips the store fallback.
				getSeaContext().openApp( application.getPackageName() );
				return;
			} catch( ActivityNotFoundException e ) {
				// just continue
			}
		}

		// Fallback to the store details URI; if no activity can handle it the tap is dropped and
		// downloadApp is not reported.
		Intent intent = new Intent( Intent.ACTION_VIEW, application.getStoreDetailsUri() );
		try {
			activity.startActivity( intent );
			getSeaContext().downloadApp( application.getPackageName() );
		} catch( ActivityNotFoundException e ) {
			return;
		}
	}

	@Override
	public KeyHandlingScreen.PanelPosition resolvePanel( String tag, Bundle arguments ) {
		return KeyHandlingScreen.PanelPosition.OUTER;
	}
}
