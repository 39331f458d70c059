/*
 * Hooks for querying readiness, toggling a busy state and resetting a view.
 */
package com.welvelia.android.theme.common.view;

public interface ViewCallbacks {

	boolean isReady();
	void setBusy(boolean busy);
	void reset();
}
