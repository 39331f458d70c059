/*
 * Thrown by HlsResponse.buildPlaylist when no variant passes the session's filters.
 */
package com.welvelia.android.hls.proxy;

public class EmptyPlaylistException extends Exception {

	private static final long serialVersionUID = 1L;

	public EmptyPlaylistException() { }

}
