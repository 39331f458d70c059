/*
 * Contract for objects that reload their state on a single no-argument call.
 */
package com.welvelia.android.tv.model.common;

public interface Refreshable {
	
	public void refresh();
}
