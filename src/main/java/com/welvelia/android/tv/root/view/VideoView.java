/*
 * Wraps one lazily created TextureView that is moved between containers, and hands its surface to
 * whichever player registers a surface listener. Texture availability, destruction and size
 * changes arrive through an inner SurfaceTextureListener. They are forwarded to the
 * VideoSurfaceListener, which carries surfaces and attach changes, and to the SurfaceListener,
 * which carries sizes. The mode set before a move decides whether destruction is reported as
 * attached, in NONE, or detached, in any other mode, after which the mode returns to NONE. release
 * tears down the player, listener and texture, so the next getTextureView builds a new view.
 */
package com.welvelia.android.tv.root.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wrapper pour la vue de lecture vidéo (TextureView).
 *
 */
public class VideoView {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VideoView.class);

	//// View or PIP
	/**
	 * Mode d'affichage de la vidéo.
	 */
	public enum ViewMode {
		NONE,

		/**
		 * Affichage player vers PIP.
		 */
		VIEW_TO_PIP,

		/**
		 * PIP video vers nouveau PIP.
		 */
		PIP_TO_PIP,

		/**
		 * Affichage de PIP de MULTIDISP vers liste PIP.
		 */
		PIP_TO_PIPTOUCH,

		/**
		 * Affichage de liste PIP vers MULTIDISP.
		 */
		PIPTOUCH_TO_PIP,

		/**
		 * Affichage d'un PIP vers le player.
		 */
		PIP_TO_VIEW
	}

	/**
	 * Only NONE versus any other mode matters, in onTextureDestroyed; it is reset to NONE after
	 * one destruction.
	 */
	private ViewMode viewMode = ViewMode.NONE;

	private VideoPlayer player;

	private VideoTextureView textureView;

	private VideoSurfaceListener surfaceListener;

	private boolean surfaceReady;
	private Context context;

	private SurfaceListener sizeListener;

	/**
	 * Listener pour la surface video.
	 */
	public interface VideoSurfaceListener {

		/**
		 * Lorsque le surface est disponible.
		 */
		void onSurface(Surface surface);

		/**
		 * Lorsque le surface a été modifié dans le ViewTree.
		 */
		void onSurfaceChanged(boolean attached);
	}

	public VideoView(Context context) {
		this.context = context;
	}

	/**
	 * Use to force set surface.
	 */
	public void refreshSurface() {
		updateSurface();
	}

	public void setSurfaceListener(VideoSurfaceListener listener) {
		this.surfaceListener = listener;
		updateSurface();
	}

	/**
	 * Wraps the existing SurfaceTexture in a new Surface on each call; nothing happens before the
	 * texture exists or while no listener is set.
	 */
	private void updateSurface() {
		SurfaceTexture surface = getTextureView().getSurfaceTexture();
		if (surface != null && this.surfaceListener != null) {
			this.surfaceListener.onSurface(new Surface(surface));
		}
	}

	/**
	 * Throws ViewException instead of returning null when no player is set; release catches it.
	 */
	public VideoPlayer getPlayer() throws ViewException {
		if (player == null) {
			throw new ViewException("No " + VideoPlayer.class.getSimpleName() + " available");
		}
		return player;
	}

	public void setPlayer(VideoPlayer player) {
		this.player = player;
	}

	public void clearSizeListener() {
		setSizeListener(null);
	}

	/**
	 * Order: the player is released, the surface listener is told the surface is detached and
	 * dropped, the texture view is removed through removeFromParent so its detach runs with
	 * exceptions suppressed, and the view reference is cleared.
	 */
	public void release() {
		try {
			getPlayer().release();
		} catch (ViewException e) {
		}
		if (surfaceListener != null) {
			surfaceListener.onSurfaceChanged(false);
			surfaceListener = null;
		}
		if (textureView != null) {
			textureView.removeFromParent();
		}
		textureView = null;
		surfaceReady = false;
	}


	/**
	 * True only when the texture's direct parent is a ViewGroup tagged with the string
	 * pip_video_view, in any case; calling it creates the texture view if none exists.
	 */
	public boolean isPipView() {
		View view = getTextureView();
		if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
			Object tag = ((ViewGroup) view.getParent()).getTag();
			if (tag instanceof String && ((String) tag).equalsIgnoreCase("pip_video_view")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * parentView is not used: the view is removed from whatever parent it has, then the registered
	 * player is released.
	 */
	public void detachFromParent(ViewGroup parentView) {
		View v = getTextureView();
		if (v != null) {
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
		}
		if (this.player != null) {
			this.player.release();
		}
	}

	/**
	 * Attache la vue au view natif parent (TextureView).
	 */
	public void attachTo(ViewGroup parentView) {
		// No-op when already under parentView; otherwise the view leaves its old parent first,
		// since a view may have only one parent and addView would throw.
		View v = getTextureView();
		if (v.getParent() != parentView) {
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			parentView.addView(v);
		}
	}

	public void setViewMode(ViewMode mode) {
		viewMode = mode;
	}

	public void setSizeListener(SurfaceListener sizeListener) {
		this.sizeListener = sizeListener;
	}

	void onTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (surfaceListener != null) {
			surfaceListener.onSurface(new Surface(surface));
		}
	}

	/**
	 * Example: attach from a PiP container sets PIP_TO_VIEW, so the destruction caused by the move
	 * calls onSurfaceChanged(false), which keeps the player running, and resets to NONE. A
	 * destruction in NONE notifies the size listener and calls onSurfaceChanged(true), which makes
	 * NativePlayer stop.
	 */
	void onTextureDestroyed(SurfaceTexture surface) {
		if (viewMode == ViewMode.NONE) {
			if (this.sizeListener != null) {
				this.sizeListener.onSurfaceDestroyed();
			}
			// View mode
			if (this.surfaceListener != null) {

				surfaceListener.onSurfaceChanged(true);
			}
		} else {
			if (surfaceListener != null) {
				surfaceListener.onSurfaceChanged(false);
			}
			getTextureView().getSurfaceTexture();
			setViewMode(VideoView.ViewMode.NONE);
		}
	}

	private class TextureListener implements TextureView.SurfaceTextureListener {

		private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TextureListener.class);

		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			onTextureAvailable(surface, width, height);
			surfaceReady = true;
			if (sizeListener != null) {
				sizeListener.onSurfaceAvailable();
			}
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			surfaceReady = false;
			VideoView.this.onTextureDestroyed(surface);
			// Returning true lets TextureView release the SurfaceTexture.
			return true;
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			if (sizeListener != null) {
				sizeListener.onSurfaceSizeChanged(width, height);
			}
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	/**
	 * TextureView whose window-detach work runs only during removeFromParent.
	 */
	public static class VideoTextureView extends TextureView {

		private final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(VideoTextureView.class);

		private boolean detaching = false;

		public VideoTextureView(Context context) {
			super(context);
		}

		@Override
		protected void onAttachedToWindow() {
			super.onAttachedToWindow();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			// Changes to GONE are not forwarded
			if (visibility != GONE) {
				super.onVisibilityChanged(changedView, visibility);
			}
		}

		/**
		 * Outside removeFromParent the superclass call is skipped entirely; inside it, runtime
		 * exceptions are swallowed.
		 */
		@Override
		protected void onDetachedFromWindow() {
			if (this.detaching) {
				try {
					super.onDetachedFromWindow();
				} catch (RuntimeException e) {
					// IGNORE RUNTIME EXCEPTION DURING DETACH
				}
			}
		}

		/**
		 * detaching brackets removeView, so the detach callback triggered by the removal reaches
		 * the superclass.
		 */
		public void removeFromParent() {
			if (getParent() != null) {
				this.detaching = true;
				((ViewGroup) getParent()).removeView(this);
				this.detaching = false;

			}
		}
	}

	/**
	 * Lazily builds the single texture view and its listener; after release a new one is created
	 * on the next call.
	 */
	public VideoTextureView getTextureView() {
		if (textureView == null) {
			textureView = new VideoTextureView(context);
			textureView.setSurfaceTextureListener(new TextureListener());

		}
		return textureView;
	}


}
