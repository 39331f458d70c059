/*
 * Callback that reports completion with no value, or failure with an exception of type U.
 */
package com.welvelia.android.tv.model.common;

public interface ResultCallback2<U extends Exception> {
	public void onSuccess();
	
	public void onError(U error);
}
