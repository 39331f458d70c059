/*
 * Base checked exception for player failures, whose text form also shows the cause.
 */
package com.welvelia.android.player;

/**
 * Base class for player exceptions.
 */
public class PlayerException extends Exception {

	public PlayerException() {
		super();
	}

	public PlayerException(String message, Throwable cause) {
		super(message, cause);
	}

	public PlayerException(String detailMessage) {
		super(detailMessage);
	}

	public PlayerException(Throwable cause) {
		super(cause);
	}

	/**
	 * With a cause it appends ": " and cause.toString(), so message "load" with cause
	 * IOException("eof") gives "com.welvelia.android.player.PlayerException: load:
	 * java.io.IOException: eof".
	 */
	@Override
	public String toString() {
		Throwable cause = getCause();
		if (cause != null) {
			return super.toString() + ": " + cause.toString();
		} else {
			return super.toString();
		}
	}
}
