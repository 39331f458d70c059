/*
 * Thrown when a request context has not been bound to a session.
 */
package com.welvelia.android.hls.proxy;

public class SessionNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public SessionNotFoundException(String msg) {
		super(msg);
	}
}
