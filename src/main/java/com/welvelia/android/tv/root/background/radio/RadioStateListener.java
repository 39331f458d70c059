/*
 * Callbacks for a radio's mute changes and its stop event.
 */
package com.welvelia.android.tv.root.background.radio;

public interface RadioStateListener {

	void onMuteChanged(final boolean isMuted);
	void onStopped();
	
}
