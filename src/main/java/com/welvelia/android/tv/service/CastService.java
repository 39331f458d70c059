package com.welvelia.android.tv.service;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaStatus;
import com.welvelia.android.tv.model.channel.StreamItem;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.epg.SFREpgProgram;
import com.welvelia.android.tv.model.esg.SFRChannel;

/**
 * Google Chromecast service API.
 *
 */
public interface CastService {

	/**
	 * Chromecast connection states
	 */
	public enum CastConnectionState {
		UNKNOWN,
		DISCONNECTED,
		CONNECTING,
		CONNECTED;
	}

	/**
	 * Cast menu item getter
	 * 
	 * @return the cast menu item
	 */
	MenuItem getMenuItem(Menu menu, int menuId);

	/**
	 * Handle callbacks from Chromecast sdk
	 *
	 */
	interface CastCallback {

		/**
		 * Chromecast is connected
		 */
		void onConnected();

		/**
		 * Chromecast is disconnected
		 */
		void onDisconnected();
	}

	void getCastState();

	void setVolume(double volume);

	void seek(long position) throws CastException2;

	/**
	 * Bind the cast menu item with the new activity
	 * 
	 * @param menuItem the cast menu item
	 * @param context the new cast activity context
	 */
	void bindMenuItem(MenuItem menuItem, Context context);

	void addCallback(CastCallback callback);

	/**
	 * Start TV cast
	 *
	 * @param streamUrl : stream
	 * @param programTitle : program title
	 * @param channel : channel
	 * @param program : program
	 */
	void startCast(SFRStream streamUrl, String programTitle, SFRChannel channel, SFREpgProgram program);

	void startCast(SFRStream streamUrl, String programTitle, String channelTitle, String posterUrl);

	void startCast(StreamItem streamItem);

	/**
	 * Selects the receiver's audio language
	 *
	 * @param lang Language
	 */
	void selectAudioLanguage(String lang);

	/**
	 * Disconnect Chromecast
	 */
	void disconnect();

	void selectCaptionLanguage(String lang);

	boolean isConnected();

	boolean isPlaying();

	void play() throws CastException2;

	void pause() throws CastException2;

	MediaStatus getMediaStatus();

	int getVolumeStep();

	long getPosition() throws CastException2;

	long getDuration() throws CastException2;

	SFRChannel getChannel();

	String getSelectedAudioLanguage();

	String[] getAudioLanguages();

	String getDeviceName();

	String getSelectedCaptionLanguage();

	String[] getCaptionLanguages();

	double getVolume();

	/**
	 * Stop cast from a device
	 */
	void stop();

	/**
	 * Every constructor takes a CastErrorCode, which keeps the cast in getErrorCode valid for
	 * instances built through them.
	 */
	class CastException2 extends ServiceException {

		public static class CastErrorCode extends ErrorType {

			/**
			 * Public, so new codes can be created outside this class. A new instance is never the
			 * same object as these constants.
			 */
			public CastErrorCode(String code) {
				super(code);
			}

			public static final CastErrorCode NO_CAST_CONNECTION = new CastErrorCode("NO_CAST_CONNECTION");

			public static final CastErrorCode CAST_ERROR = new CastErrorCode("CAST_ERROR");

		}

		public CastException2(CastErrorCode code) {
			super(code);
		}

		public CastException2(CastErrorCode code, String message) {
			super(code, message);
		}

		public CastException2(CastErrorCode code, Throwable cause) {
			super(code, cause);
		}

		/**
		 * Returns the same object as getErrorCode, only typed as the base ErrorType.
		 */
		@Override
		public ErrorType getErrorType() {
			return getErrorCode();
		}

		public CastErrorCode getErrorCode() {
			// Throws ClassCastException if errorType holds anything other than a CastErrorCode.
			return (CastErrorCode) errorType;
		}
	}

}
