package com.welvelia.android.tv.root.view.widget.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress displaying the seek location in the media.
 */
public class SeekProgress extends MediaProgressView {

	/**
	 * Ctor.
	 * 
	 * @param context application context
	 */
	public SeekProgress(final Context context) {
		this(context, null);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 */
	public SeekProgress(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Ctor.
	 * 
	 * @param context application context
	 * @param attrs XML attributes
	 * @param defStyle custom style
	 */
	public SeekProgress(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// No seek bar and no icons needed in this layout.
		this.progressBar.setVisibility(View.INVISIBLE);
		// INVISIBLE rather than GONE keeps their room, so the message sits where it does in the
		// other progress views.
		this.imageView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Display and updates the current seek message.
 	 */
	public void showSeekMessage(String primary, String secondary) {
		showMessage(primary, true);
		// The secondary text is wrapped in brackets, e.g. "+00:30" gives "[+00:30]". A null value
		// gives "[null]".
		setSecondaryMsg(String.format("[%s]", secondary));
	}
}
