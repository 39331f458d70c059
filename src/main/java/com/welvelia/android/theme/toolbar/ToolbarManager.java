/*
 * Toolbar manager that wraps each screen layout in a toolbar layout and connects the toolbar
 * either to the bezel drawer or to the activity's options handling. createToolbarView inflates
 * layoutRes, keeps its toolbar, inflates the screen layout inside it, then registers with the
 * theme delegate when the bezel is enabled or else forwards navigation and menu clicks to the
 * activity. release undoes whichever wiring was set up.
 */
package com.welvelia.android.theme.toolbar;

import android.app.Activity;
import android.support.v7.view.menu.ActionMenuItem;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.R;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

public class ToolbarManager extends BaseToolbarManager {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ToolbarManager.class);

	protected Toolbar toolbar;
	/**
	 * Set only when the bezel path registers a listener; release uses it to unregister.
	 */
	protected BezelThemeDelegate.DrawerBezelListener toolbarState;
	/**
	 * Layout that wraps each screen; subclasses replace it after this constructor runs.
	 */
	protected int layoutRes;

	public ToolbarManager(Activity activity, BezelThemeDelegate helper) {
		super( activity, helper );
		setToolbarLayout();
	}

	private void setToolbarLayout() {
		layoutRes = R.layout.theme_toolbar_manager;
	}

	@Override
	public View createView( LayoutInflater inflater, ViewGroup container, int fragLayout ) {
		return createToolbarView( inflater, container, fragLayout, true );
	}

	public View createToolbarView( LayoutInflater inflater, ViewGroup container, final int fragLayout, boolean enabled ) {
		// retrieve the view parent
		View view = inflater.inflate( layoutRes, container, false );

		// lookup the toolbar
		toolbar = (Toolbar) view.findViewById( R.id.theme_toolbar );

		// inflate the fragment layout in the parent
		inflater.inflate( fragLayout, (ViewGroup) view, true );

		// Bezel wiring needs enabled true, a live delegate and the bezel enabled; if any is
		// missing, clicks are forwarded to the activity instead.
		final BezelThemeDelegate helper = helperRef.get();
		if( enabled && helper != null && helper.isBezelEnabled() ) {
			// register this frag to the drawer toolbar listener
			toolbarState = helper.attachToolbar( toolbar );
			helper.addLeftBezelListener( toolbarState );
		} else {
			// forward toolbar clicks to the activity
			final Activity activity = activityRef.get();
			// With a null toolbar or a collected activity, no click handling is set up at all.
			if (toolbar != null && activity != null) {
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					// Synthetic item with the android.R.id.home id, so the activity handles a
					// navigation icon tap as a home selection; it is created once per listener.
					final ActionMenuItem homeItem = new ActionMenuItem(activity, 0, android.R.id.home, 0, 0, "");

					@Override
					public void onClick(View v) {
						activity.onOptionsItemSelected(homeItem);
					}
				});
				toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return activity.onOptionsItemSelected(item);
					}
				});
			}
		}

		return view;
	}

	@Override
	public void setTitle(int res) {
		if( toolbar != null ) {
			toolbar.setTitle(res);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if( toolbar != null ) {
			toolbar.setTitle(title);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		if( toolbar != null ) {
			toolbar.setVisibility(visibility);
		}
	}

	@Override
	public void release() {
		BezelThemeDelegate helper = helperRef.get();
		// toolbarState stays null if the bezel path never ran, so only a registered listener is
		// removed.
		if( helper != null && toolbarState != null ) {
			helper.removeLeftBezelListener( toolbarState );
		}

		if( toolbar != null ) {
			// Clearing both listeners drops the anonymous handlers that hold the activity.
			toolbar.setNavigationOnClickListener( null );
			toolbar.setOnMenuItemClickListener( null );
		}
	}
}
