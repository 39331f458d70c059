package com.welvelia.android.tv.root.view;

/**
 * Interface for Surface listener (do not create ambiguity with Surface.Callback)
 */
public interface SurfaceListener {

	/**
	 * Called when the video surface becomes available
	 */
	void onSurfaceAvailable();

	/**
	 * Fired on texture size changes. NativePlayer reports them as video size.
	 */
	void onSurfaceSizeChanged(int width, int height);

	void onSurfaceDestroyed();
}
