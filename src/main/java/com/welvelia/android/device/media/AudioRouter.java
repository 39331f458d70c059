package com.welvelia.android.device.media;

import android.media.AudioManager;

/**
 * Speaker and earpiece switch for SDKs older than 4, used by CallAudioController.
 */
public final class AudioRouter {

	/**
	 * Route the normal mode output to the speaker or to the earpiece, using the deprecated,
	 * pre-Froyo API method.
	 * @param enable true for the speaker, false for the earpiece
	 */
	@SuppressWarnings("deprecation")
	public static void setRouting (AudioManager audioManager, boolean enable){
		// The mask names both earpiece and speaker, so only those two routes change. Other route
		// bits are left as they are.
		audioManager.setRouting(AudioManager.MODE_NORMAL, (enable)? AudioManager.ROUTE_SPEAKER:AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_EARPIECE | AudioManager.ROUTE_SPEAKER);
	}
}
