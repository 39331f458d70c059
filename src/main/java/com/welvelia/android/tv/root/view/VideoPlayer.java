/*
 * Declares the playback contract used by the UI: attaching to a container, opening a stream at a
 * position, transport control, quality selection and position or state queries. It also defines
 * the listener callbacks a player emits and a subtitle cue wrapper; NativePlayer implements it.
 */
package com.welvelia.android.tv.root.view;

import android.view.ViewGroup;

import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.common.SFRCommonType.VIDEO_PIXEL_QUALITY;
import com.welvelia.android.tv.model.common.SFRStream;

import java.util.List;

public interface VideoPlayer {

	void attach(ViewGroup container, PlayerListener listener);

	void setListener(PlayerListener listener);

	/**
	 * pos is the start position; NativePlayer seeks to it in ms only when it is positive.
	 */
	void open(SFRStream token, long pos);

	void play();

	void seek(long time);

	/**
	 * @return duration in ms.
	 */
	int getDuration();

	void release();

	/**
	 * @return current player position.
	 */
	AdTiming onShow();

	VIDEO_PIXEL_QUALITY getCurrentQuality();

	List<VIDEO_PIXEL_QUALITY> getAvailableQualities();

	AdMetadata getSubtitleTrack();

	VIDEO_PIXEL_QUALITY getSelectedQuality();

	void setQuality(VIDEO_PIXEL_QUALITY quality);

	/**
	 * In NativePlayer this pauses playback.
	 */
	void requiredPermissions();

	/**
	 * NativePlayer returns LOADING, PLAY or PAUSE here.
	 */
	PlayerState onHide();

	/**
	 * Player states.
	 */
	enum PlayerState {
		/**
		 * Chargement du flux.
		 */
		LOADING,

		/**
		 * Lecture.
		 */
		PLAY,

		/**
		 * Pause.
		 */
		PAUSE,

		IDLE
	}

	/**
	 * Interface pour les notifications de la vidéo.
	 */
	interface PlayerListener {

		void onStart();

		void onStep(ListenerStep step);

		void onError(SFRStream stream, Exception e);

		void onVideoSizeChanged(int width, int height);

		void onSubtitle(TimedTextCue cue);

		void onStreamChanged(SFRStream newStream);

		/**
		 * NativePlayer calls this after every video size change.
		 */
		void onFinished();

		enum ListenerStep {
			STEP1,
			STEP2,
			STEP3,
			FINISHED
		}

	}

	/**
	 * Wrapper over {@link android.media.TimedText}.
	 */
	class TimedTextCue {
		private final CharSequence text;
		private final float left;
		private final float top;
		private final String fontFamily;
		private final float textSize;

		/**
		 * NativePlayer fills only the text, passing -1 for left, top and size and null for the
		 * font; getText is the only accessor.
		 */
		public TimedTextCue(final CharSequence text, final float left, final float top, final String fontFamily, final float textSize) {
			this.text = text;
			this.left = left;
			this.top = top;
			this.fontFamily = fontFamily;
			this.textSize = textSize;
		}

		public CharSequence getText() {
			return this.text;
		}
	}

}
