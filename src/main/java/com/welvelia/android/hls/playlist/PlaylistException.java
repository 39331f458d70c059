/*
 * Checked exception that carries an integer error code next to its message.
 */
package com.welvelia.android.hls.playlist;

public class PlaylistException extends Exception {
	private int errorCode;
	PlaylistException(String e, int errorCode) {
		super(e);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
}
