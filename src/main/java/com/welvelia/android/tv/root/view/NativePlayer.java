/*
 * Plays a stream through Android's MediaPlayer on a shared VideoView surface, optionally routing
 * HLS through a local proxy server that bounds the bitrate. attach and attachSurface bind the view
 * taken from the playback service's payload to this player, so surfaces and size changes flow back
 * into setSurface and notifyVideoSize. open releases the current player and marks the service
 * active with this player as payload. It then resolves the source URL on a background executor,
 * sets the data source and prepares asynchronously on the main thread, and seeks and starts once
 * prepared. The mediaPlayer field, the session and the selected quality are shared by open,
 * setQuality, getAvailableQualities and the proxy listener, which fills the session's quality
 * list.
 */
package com.welvelia.android.tv.root.view;

import android.media.MediaPlayer;
import android.media.TimedText;
import android.os.AsyncTask;
import android.view.Surface;
import android.view.ViewGroup;

import com.welvelia.android.hls.proxy.core.ProxyListener;
import com.welvelia.android.hls.proxy.core.ProxyServer;
import com.welvelia.android.hls.proxy.HlsProxyServer;
import com.welvelia.android.tv.model.ad.AdMetadata;
import com.welvelia.android.tv.model.ad.AdTiming;
import com.welvelia.android.tv.model.common.SFRCommonType.VIDEO_PIXEL_QUALITY;
import com.welvelia.android.tv.model.common.SFRStream;
import com.welvelia.android.tv.model.common.util.DateUtils;
import com.welvelia.android.tv.model.report.Report;
import com.welvelia.android.tv.service.ConfigProvider;
import com.welvelia.android.tv.service.ServiceException;
import com.welvelia.android.util.executor.Executors2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class NativePlayer implements VideoPlayer {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(NativePlayer.class);

	/**
	 * Holds the stream, proxy URL and proxy-reported qualities of the current proxied playback;
	 * stream and url are set only in open's proxy branch, qualities only by updateQualities, and
	 * clear resets all three.
	 */
	private class PlaybackSession {
		public SFRStream stream;
		public String url;
		public List<VIDEO_PIXEL_QUALITY> qualities;

		public void clear() {
			this.stream = null;
			this.url = null;
			this.qualities = null;
		}
	}

	protected PlayerListener listener;

	/**
	 * Current player, or null when none; created in open's background step and released and nulled
	 * by stopPlayer, so every public method checks it for null first.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Last position captured by setQuality through onShow, then used as the start position when
	 * the stream is reopened.
	 */
	AdTiming position = AdTiming.NONE;
	/**
	 * Its minimum and maximum bitrates bound the layers allowed in the proxy URL built by open;
	 * handleNoLayer replaces it with the fallback quality.
	 */
	VIDEO_PIXEL_QUALITY quality = VIDEO_PIXEL_QUALITY._576p;
	ProxyServer proxyServer;
	/**
	 * Public and also written by setProxyEnabled; assigning it directly does not start or stop the
	 * proxy server, so proxyServer can still be null while this is true, which open checks before
	 * building a proxy URL.
	 */
	public boolean proxyEnabled = false;
	/**
	 * Passed unchanged into every proxy URL built in open; nothing in this class changes either
	 * flag.
	 */
	private boolean allowCache = true;
	private boolean allowRewind = true;
	private PlaybackSession session = new PlaybackSession();

	/**
	 * Receives texture size changes from the VideoView; only the size change is acted on, by
	 * forwarding it to notifyVideoSize.
	 */
	private SurfaceListener surfaceListener = new SurfaceListener() {
		@Override
		public void onSurfaceAvailable() {

		}

		@Override
		public void onSurfaceSizeChanged(int width, int height) {
			notifyVideoSize(width, height);

		}

		@Override
		public void onSurfaceDestroyed() {

		}
	};

	protected ConfigProvider host;

	public NativePlayer(ConfigProvider host) {
		this.host = host;
	}

	/**
	 * Enabling creates a proxy server on local port 4001, registers the proxy listener and starts
	 * it; if construction or start throws IOException the error is only logged and proxyEnabled
	 * stays true. Disabling removes the listener, shuts the server down and nulls it.
	 */
	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
		if (proxyEnabled) {
			try {
				proxyServer = new HlsProxyServer(4001);
				proxyServer.addListener(proxyListener);
				proxyServer.start();
			} catch (IOException e) {
				log.error("Unable to create proxy server", e);
			}
		} else if (proxyServer != null) {
			proxyServer.removeListener(proxyListener);
			proxyServer.shutdown();
			proxyServer = null;
		}
	}

	/**
	 * Both branches attach the surface; a view hosted in the PiP container is first switched to
	 * PIP_TO_VIEW, so the texture destruction caused by the move reports a detach instead of
	 * stopping the player. The listener is stored and a playing service is stopped afterwards.
	 */
	@Override
	public void attach(ViewGroup container, PlayerListener listener) {
		VideoView view = (VideoView) host.getServiceProvider().getPlaybackService().getPayload();
		if (view.isPipView()) {
			view.setViewMode(VideoView.ViewMode.PIP_TO_VIEW);
			attachSurface(container);
		} else {
			attachSurface(container);
		}
		setListener(listener);
		if (host.getServiceProvider().getPlaybackService().isPlaying()) {
			host.getServiceProvider().getPlaybackService().stop();
		}
	}

	/**
	 * Reparents the texture view under container and registers this player. The new surface
	 * listener is pushed the current surface at once, if the texture exists; a surface change
	 * reporting true stops the player through onPipChanged.
	 */
	public void attachSurface(ViewGroup container) {
		VideoView view = (VideoView) host.getServiceProvider().getPlaybackService().getPayload();
		view.attachTo(container);
		view.setPlayer(this);
		view.setSurfaceListener(new VideoView.VideoSurfaceListener() {
			@Override
			public void onSurface(Surface surface) {
				setSurface(surface);
			}

			@Override
			public void onSurfaceChanged(boolean attached) {
				onPipChanged(attached);
			}
		});
		view.setSizeListener(surfaceListener);
	}

	/**
	 * Ignored while no player exists; open calls refreshSurface twice so the surface reaches the
	 * new player.
	 */
	public void setSurface(Surface surface) {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
	}

	/**
	 * The VideoView reports true when the texture is destroyed in NONE mode, which stops and
	 * releases the player; false leaves it running.
	 */
	public void onPipChanged(boolean pip) {
		if (pip) {
			stopPlayer();
		}
	}

	@Override
	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Called from both the view's texture size callback and MediaPlayer's video size callback, so
	 * the listener can receive several size notifications per playback.
	 */
	private void notifyVideoSize(int width, int height) {
		if (listener != null) {
			listener.onVideoSizeChanged(width, height);
			// onFinished ends the loading indicator (setLoading(false)), not the playback.
			listener.onFinished();
		}
	}


	////// ------- MEDIA PLAYER ---------- /////

	@Override
	public void open(final SFRStream stream, final long position) {

		// Reports the play action with content type, protocol and DRM type before anything else,
		// so it is tracked even when the stream is then rejected.
		host.getServiceProvider().getEventDispatcher().trackEvent(Report.builder()
				.setType(Report.ReportType.USER_ACTION)
				.setKey(Report.ReportKey.USER_ACTION_PLAY_STREAM)
				.setMessage(stream.getContentType() + "/" + stream.getProtocol() + "/" + stream.getDrmType() + " native").build());

		// Releases any previous player and clears the active flag before setting it again with
		// this player as payload; a stream rejected in the background step leaves the service
		// marked active.
		stopPlayer();
		host.getServiceProvider().getPlaybackService().setStateWithPayload(true, this);

		// The background step creates the player and resolves the source. It records a rejection
		// in error, which onPostExecute checks first on the main thread.
		new AsyncTask<SFRStream, Void, String>() {
			Exception error;
			SFRStream playStream;

			@Override
			protected String doInBackground(SFRStream... streams) {
				String source = streams[0].getToken();
				playStream = streams[0];
				// Created before the checks, so a rejected stream leaves an unprepared player in
				// the field until the next stopPlayer.
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setLooping(false);

				// Live-restart content is rejected whatever its protocol.
				switch (streams[0].getContentType()) {
					case LIVE_RESTART:
						source = null;
						error = new ServiceException(ServiceException.contentNotSupported, "Native MediaPlayer does not support " + SFRStream.ContentType.LIVE_RESTART.name());
						return source;
				}

				// SS is always rejected; HLS is rejected only when the proxy is enabled and the
				// DRM type is anything but NONE; other protocols pass.
				switch (streams[0].getProtocol()) {
					case SS:
						source = null;
						error = new ServiceException(ServiceException.contentNotSupported, "Native MediaPlayer does not support " + SFRStream.Protocol.SS.name());
						return source;
					case HLS:
						if (proxyEnabled) {
							if (streams[0].getDrmType() != SFRStream.DrmType.NONE) {
								source = null;
								error = new ServiceException(ServiceException.contentNotSupported, ProxyServer.class.getSimpleName() + " does not support any protection");
								return source;
							}
						}
						break;
				}

				// If using proxy, set token url as the HLS url
				if (proxyEnabled && streams[0].getProtocol() == SFRStream.Protocol.HLS) {
					// The stream is stored even when proxyServer is null, in which case the raw
					// token is played.
					session.stream = streams[0];
					if (proxyServer != null) {
						int minLevel = quality.getMinBitrate();
						int maxLevel = quality.getMaxBitrate();
						// The token, the loopback host, both flags and the selected quality's
						// bitrate range go to buildUrl; the session keeps the result so setQuality
						// and the proxy listener can refer to it.
						session.url = proxyServer.buildUrl("127.0.0.1", source, allowCache, allowRewind, minLevel, maxLevel);
						source = session.url;
					}
				}

				// Without the proxy this is the stream token unchanged; after a rejection it is
				// null.
				return source;
			}

			@Override
			protected void onPostExecute(String source) {
				// A rejected stream is only reported; the player created in the background is
				// never prepared.
				if (error != null) {
					if (listener != null) {
						listener.onError(playStream, error);
					}
				} else {
					try {
						mediaPlayer.setDataSource(source);

						// Refresh surface
						VideoView view = (VideoView) host.getServiceProvider().getPlaybackService().getPayload();
						// Pushes the current surface to the new player before preparing, since
						// setSurface did nothing while mediaPlayer was still null.
						view.refreshSurface();

						// Once prepared, the surface is pushed again, a positive position is cast
						// to int milliseconds and sought, then playback starts; with position 0
						// playback starts from the beginning.
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								NativePlayer.this.mediaPlayer = mediaPlayer;
								VideoView view = (VideoView) host.getServiceProvider().getPlaybackService().getPayload();
								view.refreshSurface();
								if (position > 0) {
									mediaPlayer.seekTo((int) position);
								}
								mediaPlayer.start();
							}
						});
						// Registers the buffering, error, size, timed text, seek and completion
						// callbacks before prepareAsync, so preparation errors reach the listener.
						attachListeners(playStream, mediaPlayer);
						// prepareAsync() returns at once. Any failure in this block is reported as
						// readStreamError.
						mediaPlayer.prepareAsync();
					} catch (Exception e) {
						if (listener != null) {
							listener.onError(playStream, new ServiceException(ServiceException.readStreamError, e));
						}
					}
				}
			}
		}.executeOnExecutor(Executors2.backgroundExecutor, stream);
	}

	/**
	 * The time is cast to int for MediaPlayer; without a player the call does nothing.
	 */
	@Override
	public void seek(long time) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo((int) time);
		}
	}

	/**
	 * 0 without a player, otherwise the duration MediaPlayer reports in ms.
	 */
	@Override
	public int getDuration() {
		return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * Packs the current position in ms into a non-linear AdTiming whose first value is 0; without
	 * a player the position is 0.
	 */
	@Override
	public AdTiming onShow() {
		return this.mediaPlayer != null ? new AdTiming(0L, this.mediaPlayer.getCurrentPosition(), TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR) : new AdTiming(0L, 0L, TimeUnit.MILLISECONDS, AdTiming.AdType.NON_LINEAR);
	}

	/**
	 * Always returns null here; the chosen quality comes from getSelectedQuality.
	 */
	@Override
	public VIDEO_PIXEL_QUALITY getCurrentQuality() {
		return null;
	}

	/**
	 * With the proxy on and layers known, each reported quality is kept if isAllowed accepts it
	 * given those already kept, then the selected quality is appended if missing. Example:
	 * reported [480p, 720p], both allowed, selected 576p, gives [480p, 720p, 576p]. Without layers
	 * it is _404p and _480p; with the proxy off only the selected quality.
	 */
	@Override
	public List<VIDEO_PIXEL_QUALITY> getAvailableQualities() {
		// If proxy activated, return available layers
		if (proxyEnabled) {
			if (session != null && session.qualities != null) {
				// Filter with other restrictions
				List<VIDEO_PIXEL_QUALITY> filteredQualities = new ArrayList<>();
				for (VIDEO_PIXEL_QUALITY quality : session.qualities) {
					if (VIDEO_PIXEL_QUALITY.isAllowed(quality, session.stream.getContentType(), filteredQualities)) {
						filteredQualities.add(quality);
					}
				}

				if (!filteredQualities.contains(quality)) {
					filteredQualities.add(quality);
				}

				if (filteredQualities.size() > 0) {
					return filteredQualities;
				}

				return session.qualities;
			}

			List<VIDEO_PIXEL_QUALITY> ret = new ArrayList<>();
			ret.add(VIDEO_PIXEL_QUALITY._404p);
			ret.add(VIDEO_PIXEL_QUALITY._480p);
			return ret;
		}

		List<VIDEO_PIXEL_QUALITY> ret = new ArrayList<>();
		ret.add(quality);
		return ret;
	}

	@Override
	public AdMetadata getSubtitleTrack() {
		return null;
	}

	@Override
	public VIDEO_PIXEL_QUALITY getSelectedQuality() {
		return quality;
	}

	@Override
	public void play() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * Pauses the current player; no effect without one.
	 */
	@Override
	public void requiredPermissions() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * LOADING while no player exists, otherwise PLAY or PAUSE from isPlaying; IDLE is never
	 * returned.
	 */
	@Override
	public PlayerState onHide() {
		return mediaPlayer == null ? PlayerState.LOADING : mediaPlayer.isPlaying() ? PlayerState.PLAY : PlayerState.PAUSE;
	}

	/**
	 * Acts only with the proxy on: stores the quality, captures the current position and reopens
	 * the session's stream so a fresh proxy URL carries the new bitrate range. With the proxy off
	 * the call is ignored and the selected quality keeps its old value.
	 */
	@Override
	public void setQuality(VIDEO_PIXEL_QUALITY quality) {
		if (proxyEnabled) {
			this.quality = quality;
			position = onShow();
			open(session.stream, position.getPositionMs(TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Shuts the proxy down only while enabled, then releases the player and drops the view's size
	 * listener; the surface listener and the view's parent are left as they are.
	 */
	@Override
	public void release() {
		if (proxyEnabled && proxyServer != null) {
			proxyServer.removeListener(proxyListener);
			proxyServer.shutdown();
			proxyServer = null;
		}
		stopPlayer();
		detachView();
	}

	/**
	 * The player is always released and nulled; the session is cleared only while it is playing.
	 * An IllegalStateException is ignored. The active flag is always cleared.
	 */
	private void stopPlayer() {
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					session.clear();
				}
			} catch (IllegalStateException ex) {
				// Player in an illegal state, ignored
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		host.getServiceProvider().getPlaybackService().setStateWithPayload(false, this);
	}
	////// ------- END MEDIA PLAYER ---------- /////


	private void detachView() {
		// Stops texture size changes from reaching notifyVideoSize after release.
		VideoView view = (VideoView) host.getServiceProvider().getPlaybackService().getPayload();
		view.clearSizeListener();
	}
	///// ------- MEDIA PLAYER LISTENER ----- /////

	private void handleNoLayer() {
		// Reports a readStreamError for the session's stream and drops the selected quality to the
		// fallback, so the next proxy URL built by open uses the fallback's bitrate range.
		if (proxyEnabled && session != null) {
			if (listener != null) {
				listener.onError(session.stream, new ServiceException(ServiceException.readStreamError, "From " + ProxyServer.class.getSimpleName()));
			}
			quality = VIDEO_PIXEL_QUALITY.fallbackQuality;
		}
	}

	/**
	 * Stored only while the proxy is enabled; getAvailableQualities reads it.
	 */
	private void updateQualities(List<VIDEO_PIXEL_QUALITY> qualities) {
		if (proxyEnabled && session != null) {
			session.qualities = qualities;
		}
	}

	private void onBandwidthChanged(VIDEO_PIXEL_QUALITY quality) {

	}

	/**
	 * Turns a proxy-reported HTTP 403 into a streamConcurentAccessHttp403 error for the session's
	 * stream.
	 */
	private void onHttpForbidden() {
		if (proxyEnabled && session != null) {
			if (listener != null) {
				listener.onError(session.stream, new ServiceException(ServiceException.streamConcurentAccessHttp403, "From " + ProxyServer.class.getSimpleName()));

			}
		}
	}

	/**
	 * The listener registers itself on the player in its constructor, so no reference is kept
	 * here.
	 */
	private void attachListeners(final SFRStream stream, MediaPlayer player) {
		new MediaEventListener(stream, player);
	}

	/**
	 * One instance per opened stream; errors it reports carry that stream.
	 */
	private class MediaEventListener implements MediaPlayer.OnBufferingUpdateListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener,
			MediaPlayer.OnSeekCompleteListener,
			MediaPlayer.OnTimedTextListener,
			MediaPlayer.OnVideoSizeChangedListener {

		private SFRStream stream;

		protected int bufferPercent;
		private long lastBufferTime = 0;

		private MediaEventListener(SFRStream stream, MediaPlayer player) {
			this.stream = stream;
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnVideoSizeChangedListener(this);
			player.setOnTimedTextListener(this);
			player.setOnSeekCompleteListener(this);
		}

		/**
		 * Stores each nonzero buffered percentage in bufferPercent, while a zero leaves the last
		 * value; lastBufferTime is set on every callback, zeros included.
		 */
		@Override
		public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
			long now = DateUtils.now();
			if (i != 0) {
				if ((bufferPercent != i) || (bufferPercent == i) && (lastBufferTime + 1000) < now) {
					bufferPercent = i;
				}
			}
			lastBufferTime = now;
		}

		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
		}

		/**
		 * The two extra codes listed become contentNotSupported and every other extra code
		 * streamError, both with what and extra in the message; returning true marks the error
		 * handled, so MediaPlayer does not call the completion callback.
		 */
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int i, final int i2) {
			switch (i2) {
				case -1007:
				case -1010:
					if (listener != null) {
						listener.onError(stream, new ServiceException(ServiceException.contentNotSupported, "Native MediaPlayer error (" + i + ", " + i2 + ")"));
					}
					break;
				default:
					if (listener != null) {
						listener.onError(stream, new ServiceException(ServiceException.streamError, "Native MediaPlayer error (" + i + ", " + i2 + ")"));
					}
					break;
			}
			return true;
		}

		@Override
		public void onSeekComplete(MediaPlayer mediaPlayer) {

		}

		/**
		 * Only the text is kept; position and size are passed as -1 and the font as null.
		 */
		@Override
		public void onTimedText(MediaPlayer mediaPlayer, TimedText timedText) {
			CharSequence chars = timedText.getText();
			TimedTextCue cue = new TimedTextCue(chars, -1, -1, null, -1);
			if (listener != null) {
				listener.onSubtitle(cue);
			}
		}

		/**
		 * Forwards the decoded video dimensions through notifyVideoSize.
		 */
		@Override
		public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i2) {
			notifyVideoSize(i, i2);
		}
	}

	////// ------- END MEDIA PLAYER LISTENER ---------- /////

	////// ------- PROXY SERVER LISTENER ---------- /////

	private ProxyListener proxyListener = new ProxyListener() {
		@Override
		public void onEvent(ProxyEvent e, Object obj) {
			switch (e) {
				case NO_LAYER_IN_GLOBAL_PLAYLIST:
					// No available layer for this stream
					handleNoLayer();
					break;
				// Rebuilds the quality list from the layer values the proxy reports for the
				// session URL, converting each through fromBitrate; skipped until open has built a
				// proxy URL.
				case GLOBAL_PLAYLIST_DESCRIPTION:
					if (proxyServer != null && session != null && session.url != null) {
						// Updated qualities
						int[] qualities = proxyServer.getLayerIndexes(session.url);
						List<VIDEO_PIXEL_QUALITY> updatedQualities = new ArrayList<>();
						for (int i = 0; i < qualities.length; i++) {
							updatedQualities.add(VIDEO_PIXEL_QUALITY.fromBitrate(qualities[i]));
						}
						updateQualities(updatedQualities);
					}
					break;
				// Only a String payload containing 403 is handled; other HTTP errors are ignored.
				case HTTP_ERROR_CODE:
					if (obj instanceof String && ((String) obj).contains("403")) {
						// Handle Forbidden
						onHttpForbidden();
					}
					break;
				// Integer payloads are converted to a quality, but onBandwidthChanged does nothing
				// with it.
				case BANDWIDTH_CHANGED:
					if (obj instanceof Integer) {
						onBandwidthChanged(VIDEO_PIXEL_QUALITY.fromBitrate((Integer) obj));
					}
					break;
				default:
					break;
			}
		}
	};

	////// ------- END PROXY SERVER LISTENER ---------- /////

}
