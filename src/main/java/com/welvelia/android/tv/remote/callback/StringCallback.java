/*
 * Single-method callback that receives one string event.
 */
package com.welvelia.android.tv.remote.callback;

public interface StringCallback {

	void accept(String event);
	
}
