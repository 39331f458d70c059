package com.welvelia.android.theme.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.common.ActivityHost;
import com.welvelia.android.common.KeyHandlingScreen.PanelPosition;
import com.welvelia.android.theme.common.view.fragment.ThemeScreenController;
import com.welvelia.android.theme.common.view.screen.HelpHomeScreen;
import com.welvelia.android.theme.toolbar.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for list-style help screens; subclasses add their items after super.inflateScreen returns.
 */
public abstract class HelpListFragment extends ThemeScreenController {

	// --------------------------------------------------------------------------------------------
	// Static
	// --------------------------------------------------------------------------------------------

	private static final Logger log = LoggerFactory.getLogger(HelpListFragment.class);

	// --------------------------------------------------------------------------------------------
	// Life cycle
	// --------------------------------------------------------------------------------------------

	/**
	 * Create a new controller for help list
	 *
	 * @param context Activity host
	 * @param argument Navigation arguments
	 */
	public HelpListFragment(ActivityHost context, Bundle argument) {
		super(context, argument);
	}

	/**
	 * Called when an item is clicked
	 *
	 * @param item Clicked item
	 */
	protected void onItemClicked(View item) {
		// Open corresponding link on click
		Object target = item.getTag();
		// Items whose tag is not a String route are ignored.
		if (target instanceof String) {
			getRouter().navigate((String)target);
		}
	}

	/**
	 * (Re)initialize the view
	 *
	 * @param inflater Layout inflater
	 * @param container Layout container
	 * @param href Link to content
	 * @param argument Argument bundle
	 * @return the help list view
	 */
	public HelpHomeScreen inflateScreen(LayoutInflater inflater, ViewGroup container, String href, Bundle argument) {
		// On reuse the existing items are cleared, so subclasses must add all items again on each
		// call.
		super.inflateScreen(inflater, container, href, argument);

		// Get presenter
		BaseToolbarManager presenter = getPresenter(href, argument);

		// Init view
		if (screen == null) {
			// GUI
			screen = new HelpHomeScreen(activity, inflater, container, presenter);
			((HelpHomeScreen) screen).setItemClickListener(new View.OnClickListener() {
				// Dispatches to the overridable onItemClicked, so subclasses can add navigation
				// arguments.
				@Override
				public void onClick(View v) {
					onItemClicked(v);
				}
			});
		} else {
			((HelpHomeScreen) screen).clearItems();
		}

		return (HelpHomeScreen) screen;
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController overrides
	// ---------------------------------------------------------------------------------------------

	@Override
	public void onTitleChanged(String href) {
		super.onTitleChanged(href);
		// Releasing and dropping the screen makes the next createView create a new one with a
		// fresh click listener.
		if (screen != null) {
			((HelpHomeScreen) screen).release();
			screen = null;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// ThemeScreenController implementation
	// ---------------------------------------------------------------------------------------------

	@Override
	public PanelPosition resolvePanel(String href, Bundle argument) {
		return PanelPosition.OUTER;
	}
}
