/*
 * Toolbar manager that reuses the toolbar held by the theme delegate rather than inflating one.
 * Both constructors fetch that toolbar once, and if the delegate is missing every title and
 * visibility call does nothing.
 */
package com.welvelia.android.theme.toolbar;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.helper.BezelThemeDelegate;

public class BasicToolbarManager extends BaseToolbarManager {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BasicToolbarManager.class);

	protected Toolbar toolbar;

	public BasicToolbarManager( Activity activity, BezelThemeDelegate helperRef ) {
		super(activity, helperRef);
		loadToolbar();
	}

	public BasicToolbarManager( Activity activity ) {
		super( activity );
		loadToolbar();
	}

	/**
	 * Reads helperRef from the base class; the constructor parameter of the same name is only
	 * passed to super.
	 */
	public void loadToolbar() {
		BezelThemeDelegate helper = helperRef.get();
		if( helper != null ) {
			toolbar = helper.getToolbar();
		}
	}

	@Override
	public View createView( LayoutInflater inflater, ViewGroup container, int res ) {
		// Inflates only the given layout without attaching it, leaving placement in the container
		// to the caller.
		return inflater.inflate( res, container, false );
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

	/**
	 * Nothing to detach, since this class adds no listeners.
	 */
	@Override
	public void release() {

	}
}
