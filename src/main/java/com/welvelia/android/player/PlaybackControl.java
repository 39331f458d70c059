/*
 * Defines the contract for a media player: state queries, transport calls from prepare through
 * release, seeking, and selection among tracks and quality levels. Progress, state, errors, cues
 * and video size reach clients through listeners registered with one setter per listener type.
 * PlaybackException carries failures, and Cue2 holds one immutable subtitle cue with its layout
 * values.
 */
package com.welvelia.android.player;

import android.view.Surface;
import android.widget.MediaController;

import com.google.android.exoplayer.chunk.Format;
import com.welvelia.android.media.content.Content;

import java.io.IOException;
import java.util.List;

public interface PlaybackControl {

	/**
	 * Marker interface with no members.
	 */
	interface Track {
	}

	/**
	 * The states returned by getState and passed to StateListener; as a type nested in an
	 * interface it is implicitly public and static.
	 */
	static enum PlayerState {
		IDLE,
		PREPARING,
		BUFFERING,
		READY,
		ENDED
	}

	static interface CompletionListener {
		public void onCompleted (PlaybackControl player);
	}

	static interface PreparedListener {
		public void onPrepared(PlaybackControl player);
	}

	static interface ProgressListener {
		public void onProgress(PlaybackControl player, int progess);
	}

	static interface SourceListener {
		public void onSourceReady(PlaybackControl player);
	}

	static interface ErrorListener {
		public void onLoadError(int errorType, IOException error);
		public boolean onRecoverableError(PlaybackControl player, PlaybackException error);
	}

	static interface PrepareListener {
		public void onPrepareFailed(PlaybackControl player);
	}

	static interface CueListener {
		public void onCue(PlaybackControl player, Cue2 cue);
	}
	
	static interface VideoSizeListener {
		/**
		 * Reports the new width and height together with the rotation in degrees not yet applied
		 * and the pixel width-to-height ratio.
		 */
		void onVideoSizeChanged(PlaybackControl playbackControlImpl, int width,
				int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}


	static interface StateListener {
		void onStateChanged(PlaybackControl playbackControl, PlayerState newState);
	}

	// ===========================================================================

	void setProgressListener(ProgressListener progressListener);

	void setPrepareListener(PrepareListener prepareListener);

	void setErrorListener(ErrorListener errorListener);

	void setCompletionListener(CompletionListener completionListener);

	void setPreparedListener(PreparedListener preparedListener);

	void setSourceListener(SourceListener listener);

	void setCueListener(CueListener listener);

	void setVideoSizeListener(VideoSizeListener listener);

	PlayerState getState();

	// ---------------------------------------------------------------------------

	void setSurface(Surface surface);

	void prepare();

	void pause();

	void stop();

	void release();

	void reset();

	void resume();

	void seekTo(long position);

	long getCurrentPosition();

	long getBufferedPosition();

	boolean isPlaying();

	// ---------------------------------------------------------------------------

	MediaController.MediaPlayerControl getMediaControl();

	// ---------------------------------------------------------------------------
	// --- Tracks & Renditions ---------------------------------------------------

	void refreshTracks();

	/**
	 * Each of the three groups below pairs a setter and a getter over one info type with a list of
	 * candidates of that type or its subtypes.
	 */
	void setSelectedTrack(Content.VideoTrackInfo track);
	Content.VideoTrackInfo getSelectedTrack();
	List<? extends Content.VideoTrackInfo> getVideoTracks();

	void setSelectedQualityLevel(Content.TextTrackInfo qualityLevel);
	Content.TextTrackInfo getSelectedQualityLevel();
	List<? extends Content.TextTrackInfo> getQualityLevels();

	void setSelectedTextTrack(Content.AudioTrackInfo track);
	Content.AudioTrackInfo getSelectedTextTrack();
	List<? extends Content.AudioTrackInfo> getTextTracks();

	// ---------------------------------------------------------------------------

	Format getFormat();

	// ------------------------------------------------------------------------

	static class PlaybackException extends PlayerException {
		/**
		 * Each constructor passes its arguments straight to PlayerException, so message and cause
		 * behave as in Exception.
		 */
		public PlaybackException() {
			super();
		}

		public PlaybackException(String message, Throwable cause) {
			super(message, cause);
		}

		public PlaybackException(String detailMessage) {
			super(detailMessage);
		}

		public PlaybackException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * Class representing a subtitle cue.
	 * <p>A cue element represents displayable text and/or images with
	 * information about how the text should be laid out.
	 * Cues can be obtained from a {@link PlaybackControl} set as
	 * the {@link CueListener}.
	 */
	class Cue2 {

		private final CharSequence text;
		private final float line;
		private final float position;
		/**
		 * Alignment is a plain string; no value is checked here.
		 */
		private final String  alignment;
		private final float size;

		/**
		 * Builds a text-only cue: line, position and size become -1 and alignment becomes null.
		 */
		public Cue2(String s) {
			this(s, -1.0F, -1.0F, null, -1.0F);
		}

		/**
		 * All fields are final and set only here, so a cue's values cannot change after
		 * construction and the getters return them as given.
		 */
		public Cue2(CharSequence text, float line, float position, String alignment,
				float size) {
			this.text = text;
			this.line = line;
			this.position = position;
			this.alignment = alignment;
			this.size = size;
		}

		public CharSequence getText() {
			return text;
		}

		public float getLine() {
			return line;
		}

		public float getPosition() {
			return position;
		}

		public String getAlignment() {
			return alignment;
		}

		public float getSize() {
			return size;
		}
	}
}
