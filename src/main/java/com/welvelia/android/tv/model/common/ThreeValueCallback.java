/*
 * Callback that delivers three result values at once on success, or an exception of type U on
 * failure.
 */
package com.welvelia.android.tv.model.common;

public interface ThreeValueCallback<P1, P2, P3, U extends Exception> {
	public void onSuccess(P1 val1, P2 val2, P3 val3);
	
	public void onError(U error);
}
