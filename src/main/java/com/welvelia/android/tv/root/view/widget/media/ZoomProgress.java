package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress view displaying the current zooming ratio for the video 
 * element.
 */
public class ZoomProgress extends MediaProgressView {

	/**
	 * Ctor.
	 * 
	 * @param context application context
	 */
	public ZoomProgress(final Context context) {
		this(context, null);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public ZoomProgress(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public ZoomProgress(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// INVISIBLE keeps the bar's and icon's room so the percentage sits where the other
		// indicators put their text.
		this.progressBar.setVisibility(View.INVISIBLE);
		this.imageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * super is not called: the bar is hidden, and the value is only shown as text, e.g. 150 gives
	 * "150%".
	 */
	@Override
	public void updateProgress(int newProgress, boolean fromUser) {
		showMessage(newProgress + "%", fromUser);
	}
	
}
