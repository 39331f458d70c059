/*
 * Abstract base for toolbar managers that create a screen's view and set the toolbar's title and
 * visibility. It holds the activity and theme delegate through soft references, so subclasses must
 * check get() for null before use.
 */
package com.welvelia.android.theme.toolbar;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.helper.BezelThemeDelegate;

import java.lang.ref.SoftReference;

public abstract class BaseToolbarManager {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BaseToolbarManager.class);

	protected final SoftReference<Activity> activityRef;
	protected final SoftReference<BezelThemeDelegate> helperRef;

	public BaseToolbarManager(Activity activity) {
		// Takes the delegate from the activity when it is a ThemeHost, otherwise passes null.
		this(activity, (activity instanceof ThemeHost ) ? ((ThemeHost)activity).getThemeHelper() : null );
	}

	public BaseToolbarManager(Activity activity, BezelThemeDelegate helper) {
		activityRef = new SoftReference<>( activity );
		helperRef = new SoftReference<>( helper );
	}

	public abstract View createView( LayoutInflater inflater, ViewGroup container, int res );
	public abstract void setTitle(int res );
	public abstract void setTitle(CharSequence title );
	public abstract void setVisibility( int visibility );

	/**
	 * Does nothing by default; subclasses override it to detach listeners.
	 */
	public void release() {};
}
