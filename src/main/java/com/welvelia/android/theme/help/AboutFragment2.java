/*
 * Shows the About screen as a ResetScreen whose reset requests come back through onReset.
 * inflateScreen delegates to createContentView, which reuses the screen held in the inherited
 * screen field or builds a new one with this controller as its listener. onTitleChanged releases
 * that screen and clears the field, so the next inflate builds a fresh one.
 */
package com.welvelia.android.theme.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen;
import com.welvelia.android.common.ViewProvider;
import com.welvelia.android.theme.R;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.common.view.screen.ResetScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

public class AboutFragment2 extends ThemeScreenController implements ResetScreen.ResetListener {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AboutFragment2.class);

	public AboutFragment2(ActivityHost host, Bundle args ) {
		super(host, args );
	}

	@Override
	public ViewProvider inflateScreen( LayoutInflater inflater, ViewGroup container, String title, Bundle arguments ) {
		return createContentView( inflater, container, title, arguments );
	}

	public ResetScreen createContentView(LayoutInflater inflater, ViewGroup container, String title, Bundle arguments ) {
		super.inflateScreen( inflater, container, title, arguments );

		BaseToolbarManager presenter = getPresenter( title, arguments );
		// The cast expects the inherited screen field to hold only a ResetScreen for this
		// controller; null means none was built yet or it was released in onTitleChanged.
		ResetScreen res = (ResetScreen) screen;
		if( res == null ) {
			res = new ResetScreen( activity, inflater, container, presenter );
			res.setListener( this );

			screen = res;
		}

		if( presenter != null ) {
			presenter.setTitle( app.getText( R.string.theme_help_home_about ) );
		}

		return res;
	}

	@Override
	public void onReset( boolean keepUserData ) {
		// The flag is inverted: keepUserData true passes false to resetData, and the session is
		// reset after that call returns.
		app.resetData( !keepUserData );
		getSeaContext().resetSession();
	}

	@Override
	public String[] requiredPermissions() {
		return new String[] { "/theme/reinit" };
	}

	@Override
	public void onTitleChanged( String tag ) {
		super.onTitleChanged(tag);
		// Null means the screen was already released or never built, so a second title change does
		// nothing.
		if( screen != null ) {
			((ResetScreen)screen).release();
			screen = null;
		}
	}

	@Override
	public KeyHandlingScreen.PanelPosition resolvePanel(String tag, Bundle arguments) {
		return KeyHandlingScreen.PanelPosition.OUTER;
	}
}
