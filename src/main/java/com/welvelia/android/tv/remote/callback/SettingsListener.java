/*
 * Callbacks reporting changes to volume, mute, playback position and the playing, connected and
 * ready flags.
 */
package com.welvelia.android.tv.remote.callback;

public interface SettingsListener {
	void onVolumeChanged(int volume);
	void onMuteChanged(boolean mute);
	void onPositionChanged(int position);
	void onPlayingChanged(boolean playing);
	void onConnectedChanged(boolean connected);
	void onReadyChanged(boolean ready);
}
