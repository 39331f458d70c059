/*
 * Callback that delivers a single value on success, or an exception of type U on failure.
 */
package com.welvelia.android.tv.model.common;

public interface ValueCallback<P1, U extends Exception> {
	public void onValue(P1 value);
	
	public void onError(U error);
}
