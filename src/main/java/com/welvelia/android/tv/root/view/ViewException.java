package com.welvelia.android.tv.root.view;

/**
 * Technical specific exceptions for UI and view
 */
public class ViewException extends Exception {

	/**
	 * Thrown by VideoView.getPlayer when no player has been set.
	 */
	public ViewException(String message) {
		super(message);
	}
}
